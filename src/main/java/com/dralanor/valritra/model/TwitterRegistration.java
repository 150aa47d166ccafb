/*
 * Holds a Twitter login's token pair, numeric id, name, profile picture URL and a post-to-Twitter
 * flag, persisted through SharedPrefModelObject's save and load hooks. Setters change fields in
 * memory only; save writes the persisted fields to the given preferences, and load reads them back
 * with defaults of null, 0 and false. A non-zero id is what marks the account as registered, and
 * posting is reported as enabled only while that holds.
 */
package com.dralanor.valritra.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Optional;
import com.dralanor.valritra.technical.helper.SharedPrefModelObject;

public class TwitterRegistration extends SharedPrefModelObject {
    private static final String PREF_PROFILE_PICTURE_URL = "TWITTER_PROFILE_PICTURE_URL";
    private static final String PREF_TOKEN = "TOKEN";
    private static final String PREF_TOKEN_SECRET = "TOKEN_SECRET";
    private static final String PREF_ID = "ID";
    private static final String PREF_NAME = "NAME";
    private static final String PREF_USERNAME = "USERNAME";
    private static final String PREF_POST_TO_TWITTER = "POST_TO_TWITTER"; //Default is false

    private String accessToken;
    private String accessTokenSecret;
    /**
     * A value of 0 means not registered; it is also the value load uses when no id has been
     * stored.
     */
    private long id;
    private String name;
    private String screenName;
    private String profilePictureUrl;
    private boolean postToTwitter;

    public TwitterRegistration(Context context) {
        super(context, "twitter_registration");
    }

    public void setProfilePictureUrl(String profilePictureUrl) {
        this.profilePictureUrl = profilePictureUrl;
    }

    public Optional<String> getProfilePictureUrl() {
        return Optional.fromNullable(profilePictureUrl);
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getName() { return name; }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRegistered() {
        return id != 0;
    }

    @Override
    protected void save(SharedPreferences preferences) {
        // Writes the persisted fields in one edit, and commit writes them synchronously. A null
        // string passed to putString removes that key, so load then reads back its null default.
        preferences.edit()
                .putString(PREF_TOKEN, accessToken)
                .putString(PREF_TOKEN_SECRET, accessTokenSecret)
                .putString(PREF_PROFILE_PICTURE_URL, profilePictureUrl)
                .putLong(PREF_ID, id)
                .putString(PREF_NAME, name)
                .putBoolean(PREF_POST_TO_TWITTER, postToTwitter)
                .commit();
    }

    @Override
    protected void load(SharedPreferences preferences) {
        profilePictureUrl = preferences.getString(PREF_PROFILE_PICTURE_URL, null);
        id = preferences.getLong(PREF_ID, 0);
        name = preferences.getString(PREF_NAME, null);
        accessToken = preferences.getString(PREF_TOKEN, null);
        accessTokenSecret = preferences.getString(PREF_TOKEN_SECRET, null);
        postToTwitter = preferences.getBoolean(PREF_POST_TO_TWITTER, false);
    }

    public boolean isPostToTwitter() {
        // A stored true flag is ignored while id is 0, so an unregistered account never reports
        // posting as on.
        return isRegistered() && postToTwitter;
    }

    public void setPostToTwitter(boolean postToTwitter) {
        this.postToTwitter = postToTwitter;
    }

    public void setAccessTokenSecret(String accessTokenSecret) {
        this.accessTokenSecret = accessTokenSecret;
    }

    public String getAccessTokenSecret() {
        return accessTokenSecret;
    }
}
