// Stand-in for Facebook's old Android SDK (com.facebook.android): sign-in completes here with a token of its own, and the graph's "me" answers a stand-in user.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

/**
 * No Facebook server or login dialog can be had: authorize ends on the main looper, as a dialog
 * closing would, with a new token, unless a test has asked the next one to be cancelled or to fail.
 */
public class Facebook {
    public static final int FORCE_DIALOG_AUTH = -1;

    public static final String USER_ID = "100000000000001";
    public static final String USER_NAME = "Utilisateur Facebook";

    /** Token lifetime handed out on sign-in: 60 days, in milliseconds. */
    private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

    /** How the next authorize ends. */
    public enum Outcome { COMPLETE, CANCEL, ERROR }

    private static Outcome nextOutcome = Outcome.COMPLETE;
    private static boolean failNextRequest;

    private final String appId;
    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
        this.appId = appId;
    }

    /**
     * For tests: the next authorize ends with this outcome (CANCEL calls onCancel, ERROR calls
     * onError); the ones after it complete again.
     */
    public static void setNextAuthorizeOutcome(Outcome outcome) {
        nextOutcome = outcome;
    }

    /**
     * For tests: the next graph request fails with an IOException, as a dropped connection would.
     */
    public static void setNextRequestFails() {
        failNextRequest = true;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    /**
     * Valid with a token that has not expired; an expiry of 0 means none.
     */
    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    /**
     * Permissions and the activity code are ignored, and no login dialog or browser opens, unlike
     * the SDK's authorize, which shows Facebook's login.
     */
    public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
        final Outcome outcome = nextOutcome;
        nextOutcome = Outcome.COMPLETE;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (outcome == Outcome.CANCEL) {
                    listener.onCancel();
                } else if (outcome == Outcome.ERROR) {
                    listener.onError(new DialogError("Sign-in failed for app " + appId));
                } else {
                    accessToken = UUID.randomUUID().toString();
                    accessExpires = System.currentTimeMillis() + TOKEN_LIFETIME;
                    Bundle values = new Bundle();
                    values.putString("access_token", accessToken);
                    listener.onComplete(values);
                }
            }
        });
    }

    /**
     * Answers as for "me", the only path asked: the stand-in user's id and name, as JSON.
     */
    public String request(String graphPath) throws IOException {
        // Any path gets the same user here, while the SDK fetches the asked path from the Graph
        // API.
        if (failNextRequest) {
            failNextRequest = false;
            throw new IOException("Graph request failed: " + graphPath);
        }
        return "{\"id\":\"" + USER_ID + "\",\"name\":\"" + USER_NAME + "\"}";
    }

    public void logout(Context context) {
        accessToken = null;
        accessExpires = 0;
    }

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
