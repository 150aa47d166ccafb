/*
 * Gson-mapped entry for one show in a list, carrying an id, names, and broadcast and availability
 * values as raw strings, along with a nested jouezAvecNous block and a banner.
 */
package com.dralanor.valritra.model;

import com.google.gson.annotations.SerializedName;

public class ShowListItem {
    @SerializedName("uid")
    private int uid;

    @SerializedName("nom")
    private String nom;

    @SerializedName("nomListe")
    private String nomListe;

    @SerializedName("vod")
    private String vod;

    @SerializedName("dateDiffusion")
    private String dateDiffusion;

    @SerializedName("webtele")
    private String webtele;

    @SerializedName("live")
    private String live;

    /**
     * Nested object read from "jouezAvecNous", holding heureFin and url strings.
     */
    @SerializedName("jouezAvecNous")
    private JouezAvecNous jouezAvecNous;

    /**
     * ShowList.getBanner reads this field from the entry stored under "ads".
     */
    @SerializedName("banner")
    private Banner banner;

    public int getUid() {
        return uid;
    }

    public String getNom() {
        return nom;
    }

    public String getNomListe() {
        return nomListe;
    }

    public String getVod() {
        return vod;
    }

    public String getDateDiffusion() {
        return dateDiffusion;
    }

    public String getWebtele() {
        return webtele;
    }

    public String getLive() {
        return live;
    }

    public JouezAvecNous getJouezAvecNous() {
        return jouezAvecNous;
    }

    public Banner getBanner() {
        return banner;
    }

    private class JouezAvecNous {
        @SerializedName("heureFin")
        String heureFin;

        @SerializedName("url")
        String url;
    }

    /**
     * Banner payload with a single url field, returned by ShowList.getBanner.
     */
    public static class Banner {
        @SerializedName("url")
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
