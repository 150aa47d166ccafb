/*
 * Gson model of the jouezAvecNous block: a show id, name, end hour and URL. The outer class wraps
 * the block under "data" and reports isActive when it was present; its other getters read the
 * block without a check. LiveShow also uses PlayWithUsData on its own.
 */
package com.dralanor.valritra.model;

public class PlayWithUs
{
    private PlayWithUsData data;

    /**
     * Boxes the int uid, so this never returns null; it throws NullPointerException when data is
     * absent.
     */
    public Integer getShowId() {
      return data.uid;
    }

    public String getName() {
      return data.nom;
    }

    public String getEndHour() {
      return data.heureFin;
    }

    public String getUrl() {
      return data.url;
    }

    public boolean isActive() {
      return data != null;
    }

    public static class PlayWithUsData
    {
        private int uid;
        private String nom;
        private String heureFin;
        private String url;

        public int getUid() { return uid; }
        
        public String getName() { return nom; }
        
        public String getEndHour() { return heureFin; }
        
        public String getUrl() { return url; }
    }
}
