/*
 * Runs each branch of user management through a full start-up: a first start, a stored
 * registration, a social-network user and the two failure cases. Each test prepares the user,
 * favorites and back-end state, launches the app with AppRun.launch, and checks through
 * assertOpensHost that HostActivity is started. It then reads what user management left in the
 * User, its PushTypes and FavoriteHelper, and in the BackendServer state. serverHas posts forms
 * straight to the API URL from R.string.v_api_url to recreate what an earlier install sent. The
 * failure tests register this object on the application's event bus, which sets the two flags.
 */
package com.dralanor.valritra.controller.activity.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import ca.valritra.vmobile.R;

import com.google.common.eventbus.Subscribe;
import com.google.gson.JsonArray;
import com.dralanor.valritra.AppRun;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.controller.activity.HostActivity;
import com.dralanor.valritra.controller.event.UserManagementFailedEvent;
import com.dralanor.valritra.controller.event.UserManagementSuccessEvent;
import com.dralanor.valritra.model.FacebookRegistration;
import com.dralanor.valritra.model.PushTypes;
import com.dralanor.valritra.model.User;
import com.dralanor.valritra.technical.helper.FavoriteHelper;
import com.dralanor.valritra.technical.helper.GCMUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

/**
 * Each branch of UserManagementController.startUserManagementProcess, run by the splash screen
 * launched as a launcher does, against the back end's replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class UserManagementControllerTest {

    private VApplication application;
    private User user;
    private FavoriteHelper favorites;
    /**
     * Set only by the subscribed methods below, so they stay false unless a test registers this
     * object on the event bus.
     */
    private boolean failed;
    private boolean succeeded;

    @Before
    public void startBackend() throws Exception {
        AppRun.backend();
        application = VApplication.getApplication();
        user = application.getCurrentUser();
        favorites = user.getFavoriteHelper();
    }

    @Test
    public void firstStartRegistersWithGcmAndPushesLocalFavorites() throws Exception {
        // A fresh back end: the stand-in's GCM id is the same in every run and must be new to it.
        BackendServer running = AppRun.backend();
        // The server is stopped and a new one started on the same port, so the app's API URL still
        // reaches it, now without the earlier registration.
        running.stop();
        final BackendServer backend = BackendServer.start(running.getPort());
        // Chosen before any registration, so kept on the device only.
        favorites.performSwitch(null, "2");

        assertOpensHost(AppRun.launch());

        final String token = user.getRegistrationId();
        assertNotNull(token);
        // The token is also what GCMUtils returns for the application.
        assertEquals(token, GCMUtils.getRegistrationId(application));
        JsonArray types = backend.getState().getAsJsonObject("pushRegistrations").getAsJsonArray(token);
        // Three push types are registered for the new token.
        assertEquals(3, types.size());
        // String.valueOf turns the stored JSON array into text and a missing entry into "null".
        // The poll waits until the token's favorites read exactly ["2"].
        assertTrue(AppRun.waitFor(() -> "[\"2\"]".equals(String.valueOf(backend.getState().getAsJsonObject("favorites").get(token))), 5000));
    }

    @Test
    public void storedRegistrationTakesPushTypesAndFavoritesFromServer() throws Exception {
        favorites.performSwitch(null, "2");
        // A saved registration id sends start-up down the branch for an existing registration.
        user.setRegistrationId("stored-token");
        user.save();
        // The server knows only "direct" for this token; it comes back as live alone.
        serverHas("users/push", "method", "post", "pushToken", "stored-token", "pushTypes", "direct");
        // The server's favorites 1 and 3 replace the local 2.
        serverHas("users/favorite", "method", "put", "action", "replace", "pushToken", "stored-token", "favoriteShows", "1,3");

        assertOpensHost(AppRun.launch());

        PushTypes pushTypes = user.getPushTypes();
        assertTrue(pushTypes.isLive());
        assertFalse(pushTypes.isOthers());
        assertFalse(pushTypes.isOffline());
        assertTrue(AppRun.waitFor(() -> favorites.isFavorite("1") && favorites.isFavorite("3") && !favorites.isFavorite("2"), 5000));
    }

    @Test
    public void socialNetworkUserTakesFavoritesOfItsAccount() throws Exception {
        user.setRegistrationId("social-token");
        user.save();
        FacebookRegistration facebook = user.getFacebookRegistration();
        facebook.setFacebookId("fb-social");
        facebook.setAccessToken("fb-token");
        // A saved Facebook id and access token make this a social-network user, whose favorites
        // the server keys by fbId.
        facebook.save();
        serverHas("users/push", "method", "post", "pushToken", "social-token", "pushTypes", "suppl");
        serverHas("users/favorite", "method", "put", "action", "replace", "fbId", "fb-social", "favoriteShows", "4");

        assertOpensHost(AppRun.launch());

        // The server's "suppl" push type comes back as others, not live.
        assertTrue(user.getPushTypes().isOthers());
        assertFalse(user.getPushTypes().isLive());
        assertTrue(AppRun.waitFor(() -> favorites.isFavorite("4"), 5000));
    }

    @Test
    public void failedUserManagementStillOpensHost() throws Exception {
        assertOpensHost(AppRun.launch());
        // Registered after the first launch, so only the events of the second launch set the
        // flags.
        application.getEventBus().register(this);

        // The back end goes away; the next launch gets the config from the app's cache only.
        BackendServer.getRunning().stop();
        assertOpensHost(AppRun.launch());
        assertTrue(failed);
    }

    @Test
    public void socialNetworkUserWhoseLookupFailsGetsOnlyTheFailure() throws Exception {
        assertOpensHost(AppRun.launch());
        // Saved with only a Facebook id, before the back end is stopped.
        user.getFacebookRegistration().setFacebookId("fb-social");
        user.getFacebookRegistration().save();
        application.getEventBus().register(this);

        BackendServer.getRunning().stop();
        assertOpensHost(AppRun.launch());
        assertTrue(failed);
        // When the lookup fails, only the failure event is posted, never a success.
        assertFalse(succeeded);
    }

    @Subscribe
    public void userManagementFailed(UserManagementFailedEvent event) {
        failed = true;
    }

    @Subscribe
    public void userManagementSucceeded(UserManagementSuccessEvent event) {
        succeeded = true;
    }

    /**
     * Waits up to 20 s for the splash's next intent and requires it to target HostActivity.
     */
    private static void assertOpensHost(Activity splash) throws Exception {
        Intent next = AppRun.nextStarted(splash, 20000);
        assertNotNull(next);
        assertEquals(HostActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Gives the back end what an earlier install of the app had sent it.
     */
    private void serverHas(String path, String... params) throws Exception {
        // Params alternate name and value, and only values are URL-encoded:
        // ("method","post","pushToken","a b") gives method=post&pushToken=a+b. An odd count throws
        // ArrayIndexOutOfBoundsException.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection post = (HttpURLConnection) new URL(application.getString(R.string.v_api_url) + path).openConnection();
        // Setting output makes HttpURLConnection send a POST.
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the status sends the request; anything but 200 fails the test before the app is
        // launched.
        assertEquals(200, post.getResponseCode());
    }
}
