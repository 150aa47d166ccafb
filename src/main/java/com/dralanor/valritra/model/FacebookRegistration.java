/*
 * Holds the user's Facebook login state: id, name, profile picture URL, access token with its
 * expiry, and the post-to-Facebook choice. It stores them in the "facebook_registration"
 * preferences through the save and load hooks of SharedPrefModelObject. The setters shown change
 * only the in-memory fields, so nothing reaches storage until save runs. Registration means a
 * non-null Facebook id, and posting is reported as enabled only while registered.
 */
package com.dralanor.valritra.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Optional;
import com.dralanor.valritra.technical.helper.SharedPrefModelObject;

public class FacebookRegistration extends SharedPrefModelObject
{
    private String facebookProfilePictureUrl;
    private String accessToken;
    private long accessExpires;
    private String facebookId;
    private String facebookName;
    private boolean postToFacebook;

    /**
     * Preference keys; renaming any of them leaves values already stored under the old key unread.
     */
    public static final String PREF_POST_TO_FACEBOOK = "POST_TO_FACEBOOK";
    public static final String PREF_TOKEN_EXPIRE = "TOKEN_EXPIRE";
    public static final String PREF_TOKEN = "TOKEN";
    public static final String PREF_ID = "ID";
    public static final String PREF_NAME = "NAME";
    public static final String PREF_FACEBOOK_PROFILE_PICTURE_URL = "FACEBOOK_PROFILE_PICTURE_URL";

    public FacebookRegistration(Context context)
    {
        super(context, "facebook_registration");
    }

    public void setFacebookProfilePictureUrl(String url)
    {
        facebookProfilePictureUrl = url;
    }

    /**
     * Returns absent rather than null when no picture URL is known.
     */
    public Optional<String> getFacebookProfilePictureUrl()
    {
        return Optional.fromNullable(facebookProfilePictureUrl);
    }

    public void setAccessToken(String accessToken)
    {
        this.accessToken = accessToken;
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public long getAccessExpires()
    {
        return accessExpires;
    }

    public void setAccessExpires(long accessExpires)
    {
        this.accessExpires = accessExpires;
    }

    public void setFacebookId(String facebookId)
    {
        this.facebookId = facebookId;
    }

    public String getFacebookId()
    {
        return facebookId;
    }
    public String getName()
    {
        return facebookName;
    }
    public void setFacebookName(String facebookName)
    {
        this.facebookName = facebookName;
    }


    /**
     * Only the id is checked, so a registration with an id but a null or expired token still
     * counts as registered.
     */
    public boolean isRegistered()
    {
        return this.facebookId != null;
    }

    @Override
    protected void save(SharedPreferences preferences)
    {
        // Passing a null string to putString removes that key, so load reads it back as its null
        // default; commit writes synchronously on the calling thread.
        preferences.edit()
                .putString(PREF_TOKEN, accessToken)
                .putString(PREF_FACEBOOK_PROFILE_PICTURE_URL, facebookProfilePictureUrl)
                .putString(PREF_ID, facebookId)
                .putString(PREF_NAME, facebookName)
                .putLong(PREF_TOKEN_EXPIRE, accessExpires)
                .putBoolean(PREF_POST_TO_FACEBOOK, postToFacebook)
                .commit();
    }

    @Override
    protected void load(SharedPreferences preferences)
    {
        facebookProfilePictureUrl = preferences.getString(PREF_FACEBOOK_PROFILE_PICTURE_URL, null);
        facebookId = preferences.getString(PREF_ID, null);
        facebookName = preferences.getString(PREF_NAME, null);
        accessToken = preferences.getString(PREF_TOKEN, null);
        // Missing values fall back to 0 for the expiry and false for posting, the same state as a
        // fresh, unregistered object.
        accessExpires = preferences.getLong(PREF_TOKEN_EXPIRE, 0);
        postToFacebook = preferences.getBoolean(PREF_POST_TO_FACEBOOK, false);
    }

    /**
     * Returns false whenever no id is set, even if the stored choice is true, so clearing the id
     * turns posting off without touching the flag itself.
     */
    public boolean isPostToFacebook()
    {
        return isRegistered() && postToFacebook;
    }

    public void setPostToFacebook(boolean post)
    {
        this.postToFacebook = post;
    }

}
