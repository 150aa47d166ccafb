/*
 * Checks the play-with-us flow. With the back end's play-with-us flag on, the live comments screen
 * shows a button that starts PlayWIthUsActivity. That activity's WebView loads
 * pages/jouezavecnous.html from the back end, and its back and forward buttons move through the
 * WebView's history. Setup turns the flag on and teardown turns it off, so later tests find it
 * off.
 */
package com.dralanor.valritra.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.AppRun;
import com.dralanor.valritra.HostTabs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PlayWIthUsActivityTest {

    private BackendServer backend;

    @Before
    public void turnOn() throws Exception {
        backend = AppRun.backend();
        // The flag is set before the app is launched, so the live screen already sees it when it
        // loads.
        backend.setPlayWithUsActive(true);
    }

    @After
    public void turnOff() {
        // Reset after every test, whether it passed or failed.
        backend.setPlayWithUsActive(false);
    }

    @Test
    public void liveShowButtonOpensThePageAtItsUrlWithBackAndForward() throws Exception {
        HostActivity host = AppRun.launchUntil(HostActivity.class, 20000);
        HostTabs.openLive(host, "gab_bouchard");
        final View button = host.findViewById(R.id.comment_btn_play_with_us);
        // The button is polled until visible, for up to 5 s.
        assertTrue(AppRun.waitFor(() -> button.getVisibility() == View.VISIBLE, 5000));
        button.performClick();
        Intent open = AppRun.nextStarted(host, 5000);
        assertEquals(PlayWIthUsActivity.class.getName(), open.getComponent().getClassName());

        // The page activity is built from the very intent the host started, so it gets the URL the
        // host chose.
        PlayWIthUsActivity page = Robolectric.buildActivity(PlayWIthUsActivity.class, open).setup().get();
        WebView web = (WebView) page.findViewById(R.id.pwu_webview);
        String url = backend.getBaseUrl() + "pages/jouezavecnous.html";
        assertEquals(url, web.getUrl());

        // Robolectric's WebView keeps no history of its own: a link followed in the page, as a
        // WebView records it, then back and forward.
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).pushEntryToHistory(backend.getBaseUrl() + "pages/question2.html");
        page.findViewById(R.id.pwu_back_button).performClick();
        // The back button moves the WebView from question2.html back to the first page; forward
        // then returns to question2.html.
        assertEquals(url, web.getUrl());
        page.findViewById(R.id.pwu_forward_button).performClick();
        assertEquals(backend.getBaseUrl() + "pages/question2.html", web.getUrl());
    }
}
