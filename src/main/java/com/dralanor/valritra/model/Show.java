/*
 * Wraps a Data object of raw show fields and exposes them through typed getters. Flags stored as
 * text become booleans, optional fields become Optional, and the next-episode string is parsed
 * into a Date. That Date drives both formatted strings and hasNextEpisode.
 */
package com.dralanor.valritra.model;

import com.google.common.base.Optional;
import com.dralanor.valritra.technical.helper.DateHelper;

import java.util.Date;

public class Show {
    private Data data;

    public String getUid() {
        return data.uid;
    }

    public String getName() {
        return data.nom;
    }

    public String getNameListe() {
        return data.nomListe;
    }

    public String getDescription() {
        return data.description;
    }

    public String getVod() {
        return data.vod;
    }

    public Boolean isLive() {
        // True only for a non-null value equal to "yes" in any case, so "YES" counts while null
        // and "no" do not.
        return data.live != null && data.live.equalsIgnoreCase("yes");
    }

    public Boolean isWebTv() {
        return data.webtele != null && data.webtele.equalsIgnoreCase("yes");
    }

    public Optional<String> getImage() {
        return Optional.fromNullable(data.image);
    }

    public Optional<PlayWithUs.PlayWithUsData> getPlayWithUs() {
        return Optional.fromNullable(data.jouezAvecNous);
    }

    public Date getNextAirDateTime() {
        Date date = null;
        try {
            date = DateHelper.parseDateAndTime(data.nextEpisode);
        } catch (Exception e) {
            // no next air date time
        }
        return date;
    }

    public String getNextAirDateFormatted() {
        Date date = getNextAirDateTime();
        if (date == null) {
            return "";
        }

        return DateHelper.formatForDisplay(date);
    }

    public String getNextAirTimeFormatted() {
        Date date = getNextAirDateTime();
        if (date == null) {
            return "";
        }

        // Prefixes the 24-hour time with "À " and uppercases it; when there is no next air date,
        // both formatters return an empty string instead.
        return "À " + DateHelper.formatTime24h(date).toUpperCase();
    }

    public boolean hasNextEpisode() {
        return getNextAirDateTime() != null;
    }

    private static class Data {
        String uid;
        String nom;
        String nomListe;
        String description;
        String image;
        String nextEpisode;
        String vod;
        String live;
        String webtele;
        String dateDiffusion;
        PlayWithUs.PlayWithUsData jouezAvecNous;

    }
}
