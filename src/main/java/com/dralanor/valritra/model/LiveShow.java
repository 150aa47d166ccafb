/*
 * Gson model of the live show response, with every field under a nested Data object that the
 * getters read directly, so any getter throws when "data" is missing. Besides the show's id, name,
 * subtitle, image and Twitter accounts and hashtags, it may carry an optional jouezAvecNous block
 * parsed as PlayWithUs.PlayWithUsData.
 */
package com.dralanor.valritra.model;

import com.google.common.base.Optional;
import com.google.gson.annotations.SerializedName;

public class LiveShow
{
    private Data data;

    public int getUid()
    {
        return data.uid;
    }

    public String getNom()
    {
        return data.nom;
    }

    public String getSousTitre()
    {
        return data.soustitre;
    }

    public String getImage()
    {
        return data.image;
    }

    public String[] getTwUserId()
    {
        return data.twUserId;
    }

    public String[] getTwUserName()
    {
        return data.twUserName;
    }

    public String[] getAllTwHashTags()
    {
        return data.twHashtag;
    }

    public String getTwHashTag()
    {
        String[] tags = data.twHashtag;
        // Prefers the second hashtag, then the first, falling back to "valritra". For example,
        // {"a","b"} gives "b", {"a"} gives "a", and null or {} gives "valritra".
        return tags == null ? "valritra" : (tags.length >= 2 ? tags[1] : tags.length >= 1 ? tags[0] : "valritra");
    }

    public int getTimestamp()
    {
        return data.timestamp;
    }

    /**
     * Returns absent when the JSON has no jouezAvecNous object.
     */
    public Optional<PlayWithUs.PlayWithUsData> getPlayWithUs()
    {
      return Optional.fromNullable(data.jouezAvecNous);
    }

    private static class Data
    {
        int uid;
        String nom;
        PlayWithUs.PlayWithUsData jouezAvecNous;
        /**
         * The JSON key contains a hyphen, which a Java field name can't, so the key is mapped
         * explicitly.
         */
        @SerializedName("sous-titre")
        String soustitre;
        String image;
        String[] twUserId;
        String[] twUserName;
        String[] twHashtag;
        int timestamp;
    }
}
