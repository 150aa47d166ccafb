/*
 * Each test starts the back end, launches until HostActivity, and then reaches settings in one of
 * two ways. On a phone the header button starts SettingsActivity, which is built from the recorded
 * intent; on an xlarge landscape tablet the host's settings tab opens in place. help then taps
 * settings_help on whichever activity shows settings and builds HelpActivity from the intent it
 * starts. AppStartLive.settle runs before every screenshot.
 */
package com.dralanor.valritra;

import android.content.Intent;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.controller.activity.HelpActivity;
import com.dralanor.valritra.controller.activity.HostActivity;
import com.dralanor.valritra.controller.activity.SettingsActivity;
import com.dralanor.valritra.controller.activity.internal.VTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Settings and help from the start: on a phone the header's settings button opens SettingsActivity
 * (settings-phone.png), whose help button opens the help pages (help-phone.png); on a tablet the
 * menu's settings tab (settings-tablet.png) and its help (help-tablet.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartSettings {

    @Test
    public void phone() throws Exception {
        AppRun.backend();
        HostActivity host = AppRun.launchUntil(HostActivity.class, 20000);
        host.findViewById(R.id.settings_button).performClick();
        // Waits up to 5 s for the click's intent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, AppRun.nextStarted(host, 5000)).setup().get();
        AppStartLive.settle(settings);
        AppRun.screenshot(settings, "settings-phone");
        help(settings, "help-phone");
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tablet() throws Exception {
        AppRun.backend();
        HostActivity host = AppRun.launchUntil(HostActivity.class, 20000);
        // The tab opens inside the host, so the host itself holds settings_help for help.
        HostTabs.open(host, VTab.SETTINGS);
        AppStartLive.settle(host);
        AppRun.screenshot(host, "settings-tablet");
        help(host, "help-tablet");
    }

    /**
     * from must show settings_help: SettingsActivity on a phone, the host on a tablet.
     */
    private static void help(android.app.Activity from, String name) throws Exception {
        from.findViewById(R.id.settings_help).performClick();
        Intent open = AppRun.nextStarted(from, 5000);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, open).setup().get();
        AppStartLive.settle(help);
        AppRun.screenshot(help, name);
    }
}
