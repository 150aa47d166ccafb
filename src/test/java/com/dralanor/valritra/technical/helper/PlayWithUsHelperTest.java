/*
 * Checks the tablet host's play-with-us badge against BackendServer, whose flag each test sets. A
 * change in the back end shows only after the next poll, which the tests reach by moving
 * Robolectric's clock forward, and opening the live tab hides the badge again. The second test
 * holds one poll's answer back, stops the helper meanwhile, and checks that no later poll shows
 * the badge.
 */
package com.dralanor.valritra.technical.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.AppRun;
import com.dralanor.valritra.HostTabs;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.controller.activity.HostActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import standin.BackendServer;

/**
 * The poll that VApplication starts, seen through the tablet menu's badge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class PlayWithUsHelperTest {

    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = AppRun.backend();
        // The flag is set off before each test and again after it, so a test that fails midway
        // still leaves it off for whatever runs next.
        backend.setPlayWithUsActive(false);
    }

    @After
    public void turnOff() {
        backend.setPlayWithUsActive(false);
    }

    @Test
    public void turnedOnInBackEndShowsBadgeAfterNextPollAndLiveTabClearsIt() throws Exception {
        HostActivity host = AppRun.launchUntil(HostActivity.class, 20000);
        final View badge = host.findViewById(R.id.tab_pwu_badge);
        assertEquals(View.GONE, badge.getVisibility());

        backend.setPlayWithUsActive(true);
        // A never-true condition makes waitFor run the looper for the full second; the badge must
        // stay gone because no poll has run since the flag changed.
        AppRun.waitFor(() -> false, 1000);
        assertEquals(View.GONE, badge.getVisibility());
        // Five minutes on the shadow clock is enough for the next poll to fall due.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        assertTrue(AppRun.waitFor(() -> badge.getVisibility() == View.VISIBLE, 5000));

        HostTabs.openLive(host, "gab_bouchard");
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void stoppedWhilePollIsOnItsWayPollsNoMore() throws Exception {
        HostActivity host = AppRun.launchUntil(HostActivity.class, 20000);
        final View badge = host.findViewById(R.id.tab_pwu_badge);
        // The poll due is sent while the back end is busy, and the helper stops before the answer.
        synchronized (backend) {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
            // Idling the main looper while the lock is still held sends the due poll, so
            // stopUpdating runs before that poll's answer can come back.
            shadowOf(Looper.getMainLooper()).idle();
            VApplication.getApplication().getPlayWithUsHelper().stopUpdating();
        }
        AppRun.waitFor(() -> false, 1000);

        backend.setPlayWithUsActive(true);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        // With the flag now on and another five minutes gone, the badge must not appear within 3
        // s, which shows the stopped helper sent no further poll.
        assertFalse(AppRun.waitFor(() -> badge.getVisibility() == View.VISIBLE, 3000));
    }
}
