package com.dralanor.valritra;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.controller.activity.HostActivity;
import com.dralanor.valritra.controller.activity.internal.VTab;
import com.dralanor.valritra.view.schedule.ScheduleTabBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;

import standin.BackendServer;

/**
 * The start of the schedule tab: from the launcher to the host, then the schedule tab as a user
 * taps it, on a phone and on a tablet. Today's shows scrolled to the one on air, tomorrow's, a
 * like on a show and the favorites tab. Pictures: target/screens/schedule-phone-*.png,
 * schedule-tablet-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartSchedule {

    @Test
    public void phone() throws Exception {
        run("schedule-phone");
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tablet() throws Exception {
        run("schedule-tablet");
    }

    private void run(String name) throws Exception {
        // A fresh back end, so the like below adds the show.
        if (BackendServer.getRunning() != null) {
            BackendServer.getRunning().stop();
        }
        AppRun.backend();
        // Set before the launch so the activities start in touch mode, as after a finger tap.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        final HostActivity host = AppRun.launchUntil(HostActivity.class, 20000);
        HostTabs.open(host, VTab.SCHEDULE);
        // Up to 10 s for the list and its adapter. The result is not checked, so a timeout fails
        // further on, at the first use of the views.
        AppRun.waitFor(() -> host.findViewById(R.id.schedule_list) != null
                && ((ListView) host.findViewById(R.id.schedule_list)).getAdapter() != null, 10000);
        ScheduleTabBar tabs = (ScheduleTabBar) host.findViewById(R.id.schedule_menu);
        ListView list = (ListView) host.findViewById(R.id.schedule_list);
        // The condition never holds, so this is a plain 3 s wait for the list to scroll to the
        // show on air.
        AppRun.waitFor(() -> false, 3000);
        System.out.println(name + ": today " + tabs.getSelectedDay() + ", first row " + list.getFirstVisiblePosition());
        shot(host, name + "-today");

        // Tomorrow's tab (favorites, separator, yesterday, separator, today, separator, tomorrow).
        tabs.getChildAt(6).performClick();
        // Back to the top, so the row at position 1 is on screen.
        list.setSelection(0);
        AppRun.waitFor(() -> false, 3000);
        System.out.println(name + ": tomorrow " + tabs.getSelectedDay());
        // A like on the first show that has an id.
        View row = list.getChildAt(1 - list.getFirstVisiblePosition());
        row.findViewById(R.id.schedule_like_button).performClick();
        AppRun.waitFor(() -> false, 1500);
        System.out.println(name + ": favorites on the server " + BackendServer.getRunning().getState().get("favorites"));
        shot(host, name + "-tomorrow");

        // Child 0 is the favorites tab.
        tabs.getChildAt(0).performClick();
        AppRun.waitFor(() -> false, 1500);
        System.out.println(name + ": favorites tab rows " + list.getCount());
        shot(host, name + "-favorites");
    }

    private static void shot(Activity activity, String name) throws Exception {
        AppRun.screenshot(activity, name);
    }
}
