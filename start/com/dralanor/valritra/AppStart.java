package com.dralanor.valritra;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.controller.activity.HostActivity;
import com.dralanor.valritra.controller.activity.SettingsActivity;
import com.dralanor.valritra.controller.activity.SplashScreenActivity;
import com.dralanor.valritra.controller.activity.internal.VTab;
import com.dralanor.valritra.technical.helper.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: starts the stand-in servers, launches the launcher activity as a launcher
 * does and saves a picture of each screen it reaches under target/screens/: the splash, then the
 * host at home and at each tab, on a phone and on a tablet.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        run("phone");
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void startOnTablet() throws Exception {
        run("tablet");
    }

    private static void run(String device) throws Exception {
        AppRun.backend();
        SplashScreenActivity splash = AppRun.launch();
        // A condition that never holds lets the splash draw for the full 0.9 s before its picture.
        AppRun.waitFor(() -> false, 900);
        AppRun.screenshot(splash, device + "-splash");
        // Robolectric does not start the next activity itself. The host is built from the intent
        // the splash started, waiting up to 20 s for it.
        final HostActivity host = Robolectric.buildActivity(HostActivity.class, AppRun.nextStarted(splash, 20000)).setup().get();
        assertNotNull(host);
        final AdapterView<?> videos = (AdapterView<?>) host.findViewById(R.id.most_recents);
        // The home picture waits until the most-recent list has rows.
        AppRun.waitFor(() -> videos.getAdapter() != null && videos.getChildCount() > 0, 10000);
        // The home ad spot counts down first; the pictures loads meanwhile.
        AppRun.waitFor(() -> host.findViewById(R.id.host_ad_container).getVisibility() != View.VISIBLE, 20000);
        AppRun.screenshot(host, device + "-home");

        // Each other tab as a tap on the tab bar or the menu opens it.
        for (VTab tab : new VTab[] {VTab.SHOWS, VTab.LIVE, VTab.SCHEDULE, VTab.SETTINGS}) {
            // On a tablet the settings are a tab like the others. Only a phone opens them as a
            // separate activity.
            if (tab == VTab.SETTINGS && !Device.isTablet(host)) {
                // A phone reaches the settings through the header's button.
                host.findViewById(R.id.settings_button).performClick();
                Activity settings = Robolectric.buildActivity(SettingsActivity.class, AppRun.nextStarted(host, 5000)).setup().get();
                // One second for the settings screen to draw.
                AppRun.waitFor(() -> false, 1000);
                AppRun.screenshot(settings, device + "-settings");
                continue;
            }
            HostTabs.open(host, tab);
            // Three seconds for the tab's content to load.
            AppRun.waitFor(() -> false, 3000);
            // The file is named after the tab in lower case, for example phone-shows.
            AppRun.screenshot(host, device + "-" + tab.name().toLowerCase());
        }
    }
}
