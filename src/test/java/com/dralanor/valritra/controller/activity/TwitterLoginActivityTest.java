/*
 * Runs the Twitter sign-in that the settings toggle starts. Setup starts the back end and, once
 * per run, starts TwitterServer and configures twitter4j to use it. It then launches the app
 * through the splash, clicks the Twitter toggle in SettingsActivity and builds
 * TwitterLoginActivity from the intent that starts, waiting until its WebView has a URL. Each test
 * fetches that page over HTTP, pulls the allow or deny link from its HTML and hands it to follow.
 * The tests then check the user's TwitterRegistration, the favorites and the users the back end
 * recorded.
 */
package com.dralanor.valritra.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.AppRun;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.model.TwitterRegistration;
import com.dralanor.valritra.model.User;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;
import standin.TwitterServer;

/**
 * The sign-in that the settings' Twitter toggle starts, against the Twitter stand-in; the page's
 * links are followed as the WebView follows them, through the activity's WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterLoginActivityTest {
    private BackendServer backend;
    /** One stand-in for the run: twitter4j keeps the URLs it read first. */
    private static TwitterServer twitter;
    private User user;
    private TwitterLoginActivity login;
    private WebView web;

    @Before
    public void openSignIn() throws Exception {
        backend = AppRun.backend();
        if (twitter == null) {
            // Port 0 is passed; the port actually used is read back with getPort() when building
            // expected URLs.
            twitter = TwitterServer.start(0);
            twitter.configureTwitter4j();
        }
        assertNotNull(AppRun.nextStarted(AppRun.launch(), 20000));
        // The user start-up produced; its registration id serves as the push token in the favorite
        // request below.
        user = VApplication.getApplication().getCurrentUser();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.twitter).performClick();
        login = Robolectric.buildActivity(TwitterLoginActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        web = (WebView) login.findViewById(R.id.twitter_webview);
        // Polled up to 10 s, until the activity has given its WebView the sign-in page URL.
        assertTrue(AppRun.waitFor(() -> web.getUrl() != null, 10000));
    }

    @Test
    public void allowedSignInSavesUserRegistersOnServerAndReplacesFavorites() throws Exception {
        // The uid of the second show (index 1) in the back end's data.
        String show = backend.getData().getAsJsonArray("shows").get(1).getAsJsonObject().get("uid").getAsString();
        // Adds that show as a favorite on the server for this device's push token before signing
        // in. After the allowed sign-in, the local favorites are expected to contain it.
        request(backend.getBaseUrl() + "users/favorite", "method=put&action=add&pushToken=" + user.getRegistrationId() + "&favoriteShows=" + show);

        follow("allow");
        // The allowed path finishes later, so it is polled; the denied path below is checked at
        // once.
        assertTrue(AppRun.waitFor(login::isFinishing, 10000));
        TwitterRegistration registration = user.getTwitterRegistration();
        assertEquals(TwitterServer.USER_ID, registration.getId());
        assertEquals(TwitterServer.SCREEN_NAME, registration.getName());
        // Built from the server's actual port and the screen name, with Optional.get() failing the
        // test if no picture URL was stored.
        assertEquals("http://localhost:" + twitter.getPort() + "/images/" + TwitterServer.SCREEN_NAME + ".png", registration.getProfilePictureUrl().get());
        assertTrue(AppRun.waitFor(() -> user.getFavoriteHelper().isFavorite(show), 5000));
        // The back end keys Twitter users as "tw:" followed by the Twitter user id.
        assertTrue(backend.getState().getAsJsonObject("users").has("tw:" + TwitterServer.USER_ID));
    }

    @Test
    public void deniedSignInCancels() throws Exception {
        follow("deny");
        assertTrue(login.isFinishing());
        // A deny leaves the registration unregistered and the back end without the user.
        assertFalse(user.getTwitterRegistration().isRegistered());
        assertFalse(backend.getState().getAsJsonObject("users").has("tw:" + TwitterServer.USER_ID));
    }

    /**
     * Reads the sign-in page the WebView was given and follows one of its links.
     */
    private void follow(String link) throws Exception {
        // A null form makes request send a GET for the page the WebView holds. The pattern needs
        // the id attribute directly followed by href, and group 1 captures the href value.
        Matcher href = Pattern.compile("id=\"" + link + "\" href=\"([^\"]*)\"").matcher(request(web.getUrl(), null));
        assertTrue(href.find());
        // Attribute values in HTML escape & as &amp;, so it is turned back into & before the URL
        // reaches shouldOverrideUrlLoading, as a WebView would resolve it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, href.group(1).replace("&amp;", "&"));
    }

    /**
     * With a null form this is a GET. With a form, setDoOutput makes HttpURLConnection send a POST
     * whose UTF-8 body is the form. The reply body is decoded as UTF-8, and an error status makes
     * getInputStream throw.
     */
    private static String request(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
