/*
 * Takes pictures of the live tab with play-with-us turned on in the back end after the app has
 * started. On a phone, it waits for the live tab's play-with-us button, then follows its click to
 * the page it starts. On a tablet, it moves the clock forward so a poll brings the menu's badge,
 * shows the badge from another tab, then opens the live tab and follows its full-screen comments
 * button. Activities started by a click are built from the intent AppRun.nextStarted returns.
 */
package com.dralanor.valritra;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.controller.activity.HostActivity;
import com.dralanor.valritra.controller.activity.LiveCommentsFullscreenActivity;
import com.dralanor.valritra.controller.activity.PlayWIthUsActivity;
import com.dralanor.valritra.controller.activity.internal.VTab;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import standin.BackendServer;

/**
 * The live tab from the start, with play-with-us turned on in the back end after the launch: on a
 * phone the live comments and the live show's play-with-us page (live-phone.png,
 * live-playwithus.png); on a tablet the menu's badge after the next poll, the live tab and its
 * full-screen comments (live-tablet-badge.png, live-tablet.png, live-fullscreen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartLive {

    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = AppRun.backend();
        // The flag starts off, so turning it on after launch is a change the app can only learn
        // about later; After sets it off again for whatever runs next.
        backend.setPlayWithUsActive(false);
    }

    @After
    public void turnOff() {
        backend.setPlayWithUsActive(false);
    }

    @Test
    public void phone() throws Exception {
        HostActivity host = AppRun.launchUntil(HostActivity.class, 20000);
        // The flag is turned on only once the host is up.
        backend.setPlayWithUsActive(true);
        HostTabs.openLive(host, "gab_bouchard");
        final View button = host.findViewById(R.id.comment_btn_play_with_us);
        // The wait's result isn't checked; after at most 5 s the picture is taken either way.
        AppRun.waitFor(() -> button.getVisibility() == View.VISIBLE, 5000);
        settle(host);
        AppRun.screenshot(host, "live-phone");

        button.performClick();
        // The click only records an intent, so PlayWIthUsActivity is built and set up from it
        // here.
        Intent open = AppRun.nextStarted(host, 5000);
        PlayWIthUsActivity page = Robolectric.buildActivity(PlayWIthUsActivity.class, open).setup().get();
        System.out.println("play with us: " + ((WebView) page.findViewById(R.id.pwu_webview)).getUrl());
        settle(page);
        AppRun.screenshot(page, "live-playwithus");
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tablet() throws Exception {
        HostActivity host = AppRun.launchUntil(HostActivity.class, 20000);
        backend.setPlayWithUsActive(true);
        // The badge appears only after a poll, and five minutes on the shadow clock brings the
        // next one due.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        final View badge = host.findViewById(R.id.tab_pwu_badge);
        AppRun.waitFor(() -> badge.getVisibility() == View.VISIBLE, 5000);
        // The picture is taken from the settings tab because opening the live tab clears the
        // badge.
        HostTabs.open(host, VTab.SETTINGS);
        settle(host);
        AppRun.screenshot(host, "live-tablet-badge");

        HostTabs.openLive(host, "gab_bouchard");
        settle(host);
        AppRun.screenshot(host, "live-tablet");

        // As with the play-with-us page, the full-screen activity is built from the intent the
        // click started.
        host.findViewById(R.id.comment_fullscreen_enable).performClick();
        Intent open = AppRun.nextStarted(host, 5000);
        LiveCommentsFullscreenActivity full = Robolectric.buildActivity(LiveCommentsFullscreenActivity.class, open).setup().get();
        settle(full);
        AppRun.screenshot(full, "live-fullscreen");
    }

    /**
     * Lets the back end's answers and pictures arrive for three seconds.
     */
    static void settle(Activity activity) throws Exception {
        // The condition is never true, so the looper runs the whole three seconds whatever the
        // activity.
        AppRun.waitFor(() -> false, 3000);
    }
}
