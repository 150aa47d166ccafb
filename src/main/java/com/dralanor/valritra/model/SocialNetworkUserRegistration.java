/*
 * Reads which social network ids the server holds for a user from a nested data object; a missing
 * data object means neither network is registered.
 */
package com.dralanor.valritra.model;

public class SocialNetworkUserRegistration {
    private Data data;

    private boolean twitterRegistered;

    public boolean isRegistered() {
        return isFacebookRegistered() || isTwitterRegistered();
    }

    public boolean isFacebookRegistered() {
        return getFacebookId() != null;
    }

    public String getFacebookId() {
        String fbId = null;
        if (data != null) {
            fbId = data.fbId;
        }
        return fbId;
    }

    public boolean isTwitterRegistered() {
        // A Twitter id of 0, which is also the result when data is absent, means Twitter is not
        // registered.
        return getTwitterId() != 0;
    }

    public long getTwitterId() {
        return data == null ? 0 : data.twId;
    }

    private static class Data {
        private String fbId;
        private long twId;
    }
}
