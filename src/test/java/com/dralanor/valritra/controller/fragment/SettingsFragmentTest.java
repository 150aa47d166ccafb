/*
 * Tests the settings screen of SettingsActivity under Robolectric. Before each test, any running
 * back end is stopped and a new one is taken. The app is launched until the splash screen starts
 * its next activity. SettingsActivity is then built and set up directly, and the current User is
 * kept. Tests tap the Facebook, Twitter and push-type toggles and check both the User's
 * registrations and the back end's JSON state. Others check the clear-favorites dialog and the
 * intents that the help, support and site buttons start. Facebook outcomes are set through static
 * setters on the Facebook class before the tap, and post sends forms straight to the back end.
 */
package com.dralanor.valritra.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.AppRun;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.controller.activity.HelpActivity;
import com.dralanor.valritra.controller.activity.SettingsActivity;
import com.dralanor.valritra.controller.activity.TwitterLoginActivity;
import com.dralanor.valritra.controller.event.FacebookRegistrationFailedEvent;
import com.dralanor.valritra.model.User;
import com.facebook.android.Facebook;
import com.google.common.eventbus.Subscribe;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BackendServer;

/**
 * The settings screen as the header's settings button opens it, after the launch, against a
 * fresh back end.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private BackendServer backend;
    /**
     * Kept so a test can pause and resume the activity after changing the user's registrations
     * behind its back.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;
    /**
     * The app's current user; its registrations, push types and favorites are what the settings
     * controls change.
     */
    private User user;

    @Before
    public void openSettings() throws Exception {
        if (BackendServer.getRunning() != null) {
            BackendServer.getRunning().stop();
        }
        backend = AppRun.backend();
        // The splash screen has the config and the push registration when it starts the host.
        assertNotNull(AppRun.nextStarted(AppRun.launch(), 20000));
        // setup() takes the activity through create, start and resume, so its views and listeners
        // are ready for clicks.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
        user = VApplication.getApplication().getCurrentUser();
    }

    @Test
    public void facebookOnRegistersAndReplacesFavoritesAndOffSignsOut() throws Exception {
        String show = firstShowUid();
        // Adds the show to the Facebook user's favorites on the server before this device signs
        // in. Seeing it locally afterwards shows that sign-in loads the server's list.
        post("users/favorite", "method=put&action=add&fbId=" + Facebook.USER_ID + "&favoriteShows=" + show);
        final ToggleButton facebook = (ToggleButton) settings.findViewById(R.id.facebook);

        facebook.performClick();
        assertTrue(AppRun.waitFor(() -> user.getFavoriteHelper().isFavorite(show), 5000));
        // The back end keys Facebook users as "fb:" followed by the user id.
        assertTrue(backend.getState().getAsJsonObject("users").has("fb:" + Facebook.USER_ID));
        assertTrue(facebook.isChecked());
        assertEquals(Facebook.USER_NAME, facebook.getText());
        // The name label shows the same name upper-cased.
        assertEquals(Facebook.USER_NAME.toUpperCase(), text(R.id.settings_username));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_username).getVisibility());

        // A second tap signs out: the registration is cleared and the connect-to-participate
        // prompt comes back.
        facebook.performClick();
        assertFalse(user.getFacebookRegistration().isRegistered());
        assertFalse(facebook.isChecked());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_connect_to_participate).getVisibility());
    }

    @Test
    public void facebookCancelledLeavesToggleOff() throws Exception {
        // Makes the next Facebook authorization end as cancelled.
        Facebook.setNextAuthorizeOutcome(Facebook.Outcome.CANCEL);
        ToggleButton facebook = (ToggleButton) settings.findViewById(R.id.facebook);

        facebook.performClick();
        // A cancel gives nothing to wait for, so a fixed half-second pause lets any pending work
        // run before the checks.
        AppRun.waitFor(() -> false, 500);
        assertFalse(facebook.isChecked());
        assertFalse(user.getFacebookRegistration().isRegistered());
        // No user record was created on the back end.
        assertEquals(0, backend.getState().getAsJsonObject("users").size());
    }

    @Test
    public void facebookGraphFailurePostsTheFailure() throws Exception {
        Facebook.setNextRequestFails();
        assertFacebookSignInFails();
        assertFalse(user.getFacebookRegistration().isRegistered());
        // A second try signs in.
        settings.findViewById(R.id.facebook).performClick();
        assertTrue(AppRun.waitFor(() -> user.getFacebookRegistration().isRegistered(), 5000));
    }

    @Test
    public void facebookTokenRefusedPostsTheFailure() throws Exception {
        // The back end refuses the Facebook token, so sign-in fails after authorization and no
        // user record is stored.
        backend.setRefuseFacebookTokens(true);
        assertFacebookSignInFails();
        assertEquals(0, backend.getState().getAsJsonObject("users").size());
    }

    /** Turns Facebook on and waits for the failure that the settings and the player listen for. */
    private void assertFacebookSignInFails() throws Exception {
        final List<FacebookRegistrationFailedEvent> failed = new ArrayList<FacebookRegistrationFailedEvent>();
        // The subscriber is registered on the app's Guava event bus before the tap, so a failure
        // posted at once is not missed. The list gathers what it receives.
        VApplication.getApplication().getEventBus().register(new Object() {
            @Subscribe
            public void failed(FacebookRegistrationFailedEvent event) {
                failed.add(event);
            }
        });
        settings.findViewById(R.id.facebook).performClick();
        assertTrue(AppRun.waitFor(() -> !failed.isEmpty(), 5000));
    }

    @Test
    public void twitterOnOpensSignInWithConfigKeysAndOffSignsOut() throws Exception {
        ToggleButton twitter = (ToggleButton) settings.findViewById(R.id.twitter);

        twitter.performClick();
        // The tap only starts the sign-in activity, with the consumer key and secret as extras.
        // The toggle stays off until a registration exists.
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(TwitterLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("standin-tw-consumer-key", login.getStringExtra(TwitterLoginActivity.EXTRA_TWITTER_CONSUMER_KEY));
        assertEquals("standin-tw-consumer-secret", login.getStringExtra(TwitterLoginActivity.EXTRA_TWITTER_CONSUMER_SECRET));
        assertFalse(twitter.isChecked());

        // Saves a registration directly, as a finished sign-in would. The pause and resume make
        // the screen read it again, and the toggle then shows the saved name.
        user.getTwitterRegistration().setId(42L);
        user.getTwitterRegistration().setName("abonne");
        user.getTwitterRegistration().save();
        controller.pause().resume();
        assertTrue(twitter.isChecked());
        assertEquals("abonne", twitter.getText());

        // Tapping while signed in signs out and unchecks the toggle.
        twitter.performClick();
        assertFalse(user.getTwitterRegistration().isRegistered());
        assertFalse(twitter.isChecked());
    }

    @Test
    public void pushTypeToggleIsSavedAndPosted() throws Exception {
        ToggleButton live = (ToggleButton) settings.findViewById(R.id.settings_live_show_toggle_button);
        // The live push type is on for a new user.
        assertTrue(live.isChecked());

        live.performClick();
        assertFalse(user.getPushTypes().isLive());
        final String token = user.getRegistrationId();
        assertNotNull(token);
        // The back end's pushRegistrations are keyed by this device's registration token. The
        // entry must exist and no longer mention "direct"; the wait allows up to 5 s.
        assertTrue(AppRun.waitFor(() -> {
            JsonObject registrations = backend.getState().getAsJsonObject("pushRegistrations");
            return registrations.has(token) && !registrations.get(token).toString().contains("direct");
        }, 5000));
    }

    @Test
    public void clearFavoritesAsksThenEmptiesLocallyAndOnServer() throws Exception {
        final String show = firstShowUid();
        // With the show not yet a favorite, the switch adds it; the wait then checks that it
        // reached the server.
        user.getFavoriteHelper().performSwitch(null, show);
        final String token = user.getRegistrationId();
        assertTrue(AppRun.waitFor(() -> backend.getState().getAsJsonObject("favorites").toString().contains("\"" + show + "\""), 5000));

        settings.findViewById(R.id.settings_clear_favorites).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation dialog's title is the clear-favorites message; its positive button
        // confirms.
        assertEquals(settings.getString(R.string.settings_clear_favorite_message), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(AppRun.waitFor(() -> !user.getFavoriteHelper().isFavorite(show), 1000));
        // Server favorites are keyed by the registration token; this token's array must become
        // empty.
        assertTrue(AppRun.waitFor(() -> backend.getState().getAsJsonObject("favorites").getAsJsonArray(token).size() == 0, 5000));
    }

    @Test
    public void helpSupportAndSiteButtonsStartTheirScreensAndVersionIsShown() throws Exception {
        settings.findViewById(R.id.settings_help).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.settings_support).performClick();
        Intent email = shadowOf(settings).getNextStartedActivity();
        // The support button starts a SENDTO intent whose address, the scheme-specific part of its
        // data, is the support email resource.
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(settings.getString(R.string.v_support_email), email.getData().getSchemeSpecificPart());

        settings.findViewById(R.id.settings_dralanor).performClick();
        Intent site = shadowOf(settings).getNextStartedActivity();
        // The site button starts a VIEW intent on the URL resource.
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(settings.getString(R.string.dralanor_url), site.getData().toString());

        assertEquals("Version: 1.0", text(R.id.settings_version));
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private String firstShowUid() {
        // The uid of the first show in the back end's seed data, as a string.
        return backend.getData().getAsJsonArray("shows").get(0).getAsJsonObject().get("uid").getAsString();
    }

    /**
     * Posts a form to the back end as another device of the same user would.
     */
    private void post(String path, String form) throws Exception {
        // setDoOutput makes the connection send a body, so the request goes out as a POST.
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.getBaseUrl() + path).openConnection();
        connection.setDoOutput(true);
        // The stream is closed before the response code is read. getResponseCode completes the
        // request, and any status other than 200 fails the test.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }
}
