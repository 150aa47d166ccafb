/*
 * Gson-mapped video episode with show info, images, an air date string, a playlist of playback
 * entries, comments and optional ad slots. The date getters parse stored strings through
 * DateHelper and fall back to the current time when parsing fails, so a ParseException never
 * reaches callers.
 */
package com.dralanor.valritra.model;

import android.util.Log;

import com.google.common.base.Optional;
import com.google.gson.annotations.SerializedName;
import com.dralanor.valritra.technical.helper.DateHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Video {
    public static final String TAG = Video.class.getSimpleName();
    @SerializedName("uid")
    private int uid;

    @SerializedName("emission")
    private String showTitle;

    @SerializedName("showId")
    private int showId;

    @SerializedName("titre")
    private String episodeTitle;

    /**
     * Array of date strings; getDateEpi parses only the first element.
     */
    @SerializedName("dateEpi")
    private String[] dateEpi;

    @SerializedName("description")
    private String description;

    @SerializedName("idBC")
    private String idbc;

    @SerializedName("image_tbn")
    private String imageThumbnail;

    @SerializedName("image")
    private String imageUrl;

    @SerializedName("dateandtime")
    private String date;

    /**
     * Has no SerializedName, so Gson reads it under the field's own name, "playlist"; the same
     * holds for ads.
     */
    private List<Playback> playlist;

    @SerializedName("comments")
    private Comment[] comments;

    private Ads ads;

    public int getUid() {
        return uid;
    }

    public String getShowTitle() {
        return showTitle;
    }

    public int getShowId() {
        return showId;
    }

    public String getDescription() {
        return description;
    }

    public String getIDBC() {
        return idbc;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getEpisodeTitle() {
        return episodeTitle;
    }

    public Date getAirDate() {
        Date date;
        try {
            date = DateHelper.parseDateAndTime(this.date);
        } catch (ParseException e) {
            Log.e(TAG, "could not parse date");
            // A ParseException is logged and replaced by the current time, so an unparsable date
            // shows up as now rather than as a failure.
            date = new Date();
        }
        return date;
    }

    public String getImageThumbnailUrl() {
        return imageThumbnail;
    }

    public List<Playback> getPlaylist() {
        return playlist;
    }

    public Comment[] getComments() {
        return comments;
    }

    public Optional<Ads> getAds() {
        return Optional.fromNullable(ads);
    }

    public Date getDateEpi() {
        Date date;
        try {
            // Only index 0 is used; any later dates in the array are ignored.
            date = DateHelper.parseDateAndTime(dateEpi[0]);
        } catch (ParseException e) {
            Log.e(TAG, "could not parse date");
            date = new Date();
        }
        return date;
    }

    /**
     * Three ad slots read from the "ads" object; any slot absent from the JSON stays null.
     */
    public static class Ads {
        private Ad preroll;
        private MidrollAd midroll;
        private Ad postroll;

        public Ad getPreroll() {
            return preroll;
        }

        public MidrollAd getMidroll() {
            return midroll;
        }

        public Ad getPostroll() {
            return postroll;
        }
    }

    /**
     * An ad slot: a URL read from "url" and an optional count read from "cap", which stays null
     * when absent.
     */
    public static class Ad {
        @SerializedName("url")
        private String vastUrl;

        @SerializedName("cap")
        private Integer adsCount;

        public String getVASTUrl() {
            return vastUrl;
        }

        public Integer getAdscount() {
            return adsCount;
        }
    }

    /**
     * Extends an ad slot with the list of integer timings read from "time".
     */
    public static class MidrollAd extends Ad {
        @SerializedName("time")
        private ArrayList<Integer> timing;

        public ArrayList<Integer> getTiming() {
            return timing;
        }
    }

    /**
     * One playlist entry; idBC and duree are boxed Longs that their getters return as primitive
     * long.
     */
    public static class Playback {
        private long uid;
        private Long idBC;
        private String titre;
        private String image;
        private Long duree;
        private boolean current;

        public long getBrightCoveId() {
            return idBC;
        }

        public long getUid() {
            return uid;
        }

        public String getTitle() {
            return titre;
        }

        public String getImage() {
            return image;
        }

        public long getDuration() {
            return duree;
        }

        public Boolean isCurrent() {
            return current;
        }
    }
}
