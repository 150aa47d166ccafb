/*
 * Gson-mapped list of seasons read from the "data" array, each with a numeric uid and a name read
 * from "nom".
 */
package com.dralanor.valritra.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SeasonList {
    @SerializedName("data")
    private List<Season> seasons;

    public int getCount() {
        // A missing "data" array leaves seasons null, which counts as zero seasons.
        return seasons == null ? 0 : seasons.size();
    }

    public Season get(int i) {
        return seasons.get(i);
    }

    public static class Season {
        private int uid;
        private String nom;

        public int getUid() {
            return uid;
        }

        public String getName() {
            return nom;
        }
    }
}
