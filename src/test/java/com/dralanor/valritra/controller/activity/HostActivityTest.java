/*
 * Drives HostActivity through Robolectric after a real start-up. Setup starts the back end, runs
 * SplashScreenActivity from a launcher intent, and builds the host from the intent the splash
 * starts, so each test begins on the home pane. The phone test switches tabs with HostTabs, pushes
 * a show with openShow and pops it with Back. It checks the fragment in R.id.host_fragment and the
 * TabBar's selected index at each step. The tablet tests, under the xlarge-land qualifier, also
 * read R.id.second_pane, and two tests check the intents the host starts for settings and on
 * coming back from the background.
 */
package com.dralanor.valritra.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.AppRun;
import com.dralanor.valritra.HostTabs;
import com.dralanor.valritra.controller.activity.internal.VTab;
import com.dralanor.valritra.controller.fragment.FeaturedShowFragment;
import com.dralanor.valritra.controller.fragment.HomeFragment;
import com.dralanor.valritra.controller.fragment.LiveCommentsFragment;
import com.dralanor.valritra.controller.fragment.SettingsFragment;
import com.dralanor.valritra.controller.fragment.ShowDetailFragment;
import com.dralanor.valritra.controller.fragment.ShowListFragment;
import com.dralanor.valritra.view.TabBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.BackendServer;

/**
 * The host's tabs, back stack and settings button, as the launch reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class HostActivityTest {
    /**
     * Kept so the lifecycle tests can pause, stop, restart and resume the same host that setup
     * built.
     */
    private ActivityController<HostActivity> controller;
    private HostActivity host;

    @Before
    public void launchToHost() throws Exception {
        // A server still running from an earlier test is stopped before AppRun.backend() is called
        // for this one.
        if (BackendServer.getRunning() != null) {
            BackendServer.getRunning().stop();
        }
        AppRun.backend();
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Waits up to 20 s for the splash to start its next activity; a null here means start-up
        // never got past the splash.
        Intent next = AppRun.nextStarted(splash.get(), 20000);
        assertNotNull(next);
        // The splash pauses, the host comes up, and only then does the system stop the splash.
        splash.pause();
        // Built from the splash's own intent, so the host receives whatever extras the splash put
        // on it.
        controller = Robolectric.buildActivity(HostActivity.class, next).setup();
        host = controller.get();
        splash.stop().destroy();
    }

    /**
     * Returns the fragment the host's support fragment manager holds in the container with this
     * id, or null when it holds none.
     */
    private Fragment pane(int id) {
        return host.getSupportFragmentManager().findFragmentById(id);
    }

    private int selectedTab() {
        return ((TabBar) host.findViewById(R.id.tabbar)).getSelectedTab();
    }

    @Test
    public void phoneTabChangeBackStackAndReselect() throws Exception {
        // Before any tab is opened the host shows HomeFragment.
        assertTrue(pane(R.id.host_fragment) instanceof HomeFragment);

        HostTabs.open(host, VTab.LIVE);
        // The pane is polled for up to 5 s instead of checked at once, so the assertion holds
        // whether the fragment change lands at once or later.
        assertTrue(AppRun.waitFor(() -> pane(R.id.host_fragment) instanceof LiveCommentsFragment, 5000));
        assertEquals(VTab.LIVE.tabIndex, selectedTab());
        Fragment live = pane(R.id.host_fragment);
        // A root tab chosen again is left as it is.
        HostTabs.open(host, VTab.LIVE);
        // A condition that never holds just lets 300 ms pass, leaving time for any late swap;
        // assertSame then proves the very same fragment instance stayed.
        AppRun.waitFor(() -> false, 300);
        assertSame(live, pane(R.id.host_fragment));

        // A show opened from a tab is pushed; the tab bar follows it, and Back returns.
        host.openShow(1);
        assertTrue(AppRun.waitFor(() -> pane(R.id.host_fragment) instanceof ShowDetailFragment, 5000));
        // The tab bar moves to Shows while a show's detail is on top, although it was opened from
        // Live.
        assertEquals(VTab.SHOWS.tabIndex, selectedTab());
        // One back stack entry: only the detail is pushed, over the live tab's root.
        assertEquals(1, host.getSupportFragmentManager().getBackStackEntryCount());
        host.onBackPressed();
        assertTrue(AppRun.waitFor(() -> pane(R.id.host_fragment) instanceof LiveCommentsFragment, 5000));
        assertEquals(VTab.LIVE.tabIndex, selectedTab());

        // Another tab chosen over a show's detail clears the stack.
        host.openShow(1);
        assertTrue(AppRun.waitFor(() -> pane(R.id.host_fragment) instanceof ShowDetailFragment, 5000));
        HostTabs.open(host, VTab.HOME);
        assertTrue(AppRun.waitFor(() -> pane(R.id.host_fragment) instanceof HomeFragment, 5000));
        // A count of zero proves the detail entry was cleared, not left buried under Home.
        assertEquals(0, host.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void settingsButtonOpensSettings() throws Exception {
        host.findViewById(R.id.settings_button).performClick();
        // The settings button starts SettingsActivity as its own activity, read from the intent
        // Robolectric's shadow recorded.
        assertEquals(SettingsActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void comingBackFromTheBackgroundGoesThroughTheSplash() throws Exception {
        // Pause and stop, then restart and resume, is what the host goes through when it is sent
        // to the background and brought back.
        controller.pause().stop();
        controller.restart().resume();
        Intent splash = shadowOf(host).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        // The splash is told it comes from the background, and the host finishes itself behind it.
        assertTrue(splash.getBooleanExtra(BaseActivity.EXTRA_FROM_BACKGROUND, false));
        assertTrue(host.isFinishing());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletComingBackFromAnotherAppsWindowGoesThroughTheSplash() throws Exception {
        // The tablet is already in landscape; another app's window over the host pauses it only.
        controller.pause().resume();
        Intent splash = shadowOf(host).getNextStartedActivity();
        assertNotNull(splash);
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletShowsFillsBothPanesAndSettingsOnlyTheFirst() throws Exception {
        HostTabs.open(host, VTab.SHOWS);
        assertTrue(AppRun.waitFor(() -> pane(R.id.host_fragment) instanceof ShowListFragment
                && pane(R.id.second_pane) instanceof FeaturedShowFragment, 5000));
        assertEquals(View.VISIBLE, host.findViewById(R.id.second_pane).getVisibility());
        // The menu's root tab chosen again is left as it is.
        Fragment list = pane(R.id.host_fragment);
        HostTabs.open(host, VTab.SHOWS);
        AppRun.waitFor(() -> false, 300);
        assertSame(list, pane(R.id.host_fragment));

        HostTabs.open(host, VTab.SETTINGS);
        assertTrue(AppRun.waitFor(() -> pane(R.id.host_fragment) instanceof SettingsFragment, 5000));
        // Settings takes the first pane alone and hides the second with GONE, so it no longer
        // takes space.
        assertEquals(View.GONE, host.findViewById(R.id.second_pane).getVisibility());
    }
}
