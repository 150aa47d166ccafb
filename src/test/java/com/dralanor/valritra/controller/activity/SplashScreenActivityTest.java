/*
 * Checks what the splash screen does on launch. It opens HostActivity with the home ad flag, stays
 * put with a network-error toast when the config is missing, and opens the host only once when it
 * comes back to the front. It also checks that Back on the host finishes it, and the manifest
 * gives the splash the no-history flag. Setup stops any server left running and starts the back
 * end for each test.
 */
package com.dralanor.valritra.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.dralanor.valritra.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        if (BackendServer.getRunning() != null) {
            BackendServer.getRunning().stop();
        }
        backend = AppRun.backend();
    }

    @Test
    public void launcherOpensHostWithHomeAdFlag() throws Exception {
        Intent next = AppRun.nextStarted(AppRun.launch(), 20000);
        assertNotNull(next);
        assertEquals(HostActivity.class.getName(), next.getComponent().getClassName());
        // The extra defaults to false when absent, so this only passes if the splash set it to
        // true.
        assertTrue(next.getBooleanExtra(HostActivity.EXTRA_SHOW_HOME_AD_SPOT, false));
    }

    @Test
    public void failedConfigShowsTheNetworkErrorAndStaysOnTheSplash() throws Exception {
        // Removing "config" from the back end's data makes the config request fail.
        backend.getData().remove("config");
        SplashScreenActivity splash = AppRun.launch();
        // Null after 8 s: the splash starts nothing when the config can't be read.
        assertNull(AppRun.nextStarted(splash, 8000));
        assertEquals("Une erreur réseau est survenue", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void returnToTheSplashOpensHostOnce() throws Exception {
        // The same launch intent the system builds for the package, rather than one assembled by
        // hand.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
        assertNotNull(AppRun.nextStarted(splash.get(), 20000));

        // The host is opened over the splash, and the splash comes back to the front.
        splash.pause().resume();
        // A one-element array lets the lambda count. Each poll drains every intent recorded on the
        // splash and returns true only once more than one is seen, so the wait runs its full 3 s
        // unless a second start appears.
        final int[] opened = {0};
        AppRun.waitFor(() -> {
            while (shadowOf(splash.get()).getNextStartedActivity() != null) {
                opened[0]++;
            }
            return opened[0] > 1;
        }, 3000);
        // Exactly one: the first start, taken before the pause, is still unread at this point and
        // is counted here.
        assertEquals(1, opened[0]);
    }

    @Test
    public void backAtHomeLeavesTheApp() throws Exception {
        SplashScreenActivity splash = AppRun.launch();
        HostActivity host = Robolectric.buildActivity(HostActivity.class, AppRun.nextStarted(splash, 20000)).setup().get();
        host.onBackPressed();
        assertTrue(host.isFinishing());
        // The system drops a no-history splash from the task once it opens the host, so nothing
        // is left under the host to bring the start-up back.
        ActivityInfo info = splash.getPackageManager().getActivityInfo(splash.getComponentName(), 0);
        // Read from the installed activity info, not from the running activity, so it reflects the
        // manifest entry.
        assertTrue((info.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
    }
}
