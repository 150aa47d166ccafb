/*
 * Gson model of a single comment: each field is bound to the JSON key named in its SerializedName
 * annotation and exposed through a getter. After parsing, only the like count and the local liked
 * flag can be changed.
 */
package com.dralanor.valritra.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Comment implements Serializable
{
    @SerializedName("uid")
    private int uid;

    /**
     * Read as an int, so a JSON value beyond int range or with a fractional part makes Gson throw
     * while parsing.
     */
    @SerializedName("microtime")
    private int microtime;

    @SerializedName("screen_name")
    private String screen_name;

    @SerializedName("profile_image_url")
    private String profile_image_url;

    @SerializedName("text")
    private String text;

    @SerializedName("like")
    private int like;

    @SerializedName("fbUserId")
    private String fbUserId;

    @SerializedName("twUserId")
    private String twUserId;

    @SerializedName("type")
    private String type;
    
    /**
     * Has no SerializedName, so Gson binds it only from a "liked" key matching the field name;
     * without one it stays false until setLiked changes it.
     */
    private boolean liked;

    public int getUid()
    {
        return uid;
    }

    public int getMicrotime()
    {
        return microtime;
    }

    public String getScreen_name()
    {
        return screen_name;
    }

    public String getProfile_image_url()
    {
        return profile_image_url;
    }

    public String getText()
    {
        return text;
    }

    public int getLike()
    {
        return like;
    }

    /**
     * Replaces the count outright; a caller adding or removing one like must read getLike first
     * and pass the adjusted value.
     */
    public void setLike(int val) 
    {
    	like = val;
    }
    public String getFbUserId()
    {
        return fbUserId;
    }

    public String getTwUserId()
    {
        return twUserId;
    }

    public String getType()
    {
        return type;
    }

	public boolean isLiked() 
	{
		return liked;
	}

	public void setLiked(boolean _liked) 
	{
		this.liked = _liked;
	}

}
