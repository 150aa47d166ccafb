/*
 * Holds show list items that Gson reads from a "data" map keyed by index strings, plus an "ads"
 * entry that supplies the banner.
 */
package com.dralanor.valritra.model;

import com.google.common.collect.Maps;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShowList {
    @SerializedName("data")
    private final Map<String, ShowListItem> shows = Maps.newHashMap();

    private List<ShowListItem> showLists;

    public List<ShowListItem> getShows() {
        if (showLists == null) {
            showLists = new ArrayList<ShowListItem>();
            // Collects keys "0" up to size minus 2: a map of 4 entries yields the items for "0",
            // "1" and "2". A key missing from that range adds null. The list is cached after the
            // first call.
            for (int i = 0; i < shows.size() - 1; i++) {
                showLists.add(shows.get(String.valueOf(i)));
            }
        }
        return showLists;
    }

    public ShowListItem.Banner getBanner() {
        return shows.get("ads").getBanner();
    }
}
