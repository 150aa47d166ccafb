/*
 * Represents the app user: a push registration id persisted through SharedPrefModelObject, plus
 * the Facebook and Twitter registrations, the push type settings and the favourites helper, all
 * created together in the constructor. The social getters combine both networks, preferring
 * Twitter's picture and name, falling back to Facebook's, and then to an empty string. save and
 * load handle only the registration id.
 */
package com.dralanor.valritra.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralanor.valritra.technical.helper.FavoriteHelper;
import com.dralanor.valritra.technical.helper.SharedPrefModelObject;

public class User extends SharedPrefModelObject {
    public static final String PREF_REGISTRATION_ID = "REGISTRATION_ID";

    private String registrationId;

    private final FacebookRegistration facebookRegistration;
    private final TwitterRegistration twitterRegistration;
    private final FavoriteHelper favoriteHelper;

    private PushTypes pushTypes;

    public User(Context context) {
        super(context, "USER");
        pushTypes = new PushTypes(context);
        facebookRegistration = new FacebookRegistration(context);
        twitterRegistration = new TwitterRegistration(context);
        favoriteHelper = new FavoriteHelper(context);
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public boolean isRegistered() {
        // A null registration id, which is also the load default, means the user has no push
        // registration.
        return registrationId != null;
    }

    public PushTypes getPushTypes() {
        return pushTypes;
    }

    public boolean isRegisteredToASocialNetwork() {
        return facebookRegistration.isRegistered() || twitterRegistration.isRegistered();
    }

    public FacebookRegistration getFacebookRegistration() {
        return facebookRegistration;
    }

    public TwitterRegistration getTwitterRegistration() {
        return twitterRegistration;
    }

    public String getPictureUrl(){
        // Picks Twitter's profile picture URL when present, else Facebook's, else an empty string;
        // this choice depends on whether a URL is present, not on registration state.
        return twitterRegistration.getProfilePictureUrl().isPresent() ? twitterRegistration.getProfilePictureUrl().get() : facebookRegistration.getFacebookProfilePictureUrl().isPresent() ? facebookRegistration.getFacebookProfilePictureUrl().get() : "";
    }

    public String getUserName(){
        // Twitter's name wins whenever its id is non-zero, even if that name is null; otherwise
        // Facebook's name is used if Facebook is registered, else an empty string.
        return twitterRegistration.isRegistered() ? twitterRegistration.getName() : facebookRegistration.isRegistered() ? facebookRegistration.getName() : "";
    }

    @Override
    protected void save(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_REGISTRATION_ID, registrationId);
        // commit writes synchronously; only the registration id is persisted here.
        editor.commit();
    }

    @Override
    protected void load(SharedPreferences preferences) {
        registrationId = preferences.getString(PREF_REGISTRATION_ID, null);
    }

    public FavoriteHelper getFavoriteHelper() {
        return favoriteHelper;
    }
}
