/*
 * run takes the same steps on a phone and on an xlarge landscape tablet, with only the picture
 * prefix differing: the list, a search, a show's detail after a like, and a season from the
 * filter. Each step acts on the host's views and then waits with AppRun.waitFor, either until a
 * condition holds or, with a condition that is never true, for a fixed time. shot then saves a
 * picture. list looks the shows ListView up afresh on each call.
 */
package com.dralanor.valritra;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.controller.activity.HostActivity;
import com.dralanor.valritra.controller.activity.internal.VTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BackendServer;

/**
 * The shows tab from the start: the list (phone) or the list beside the featured show (tablet),
 * a search, a show's detail after a like, and the season picked in its filter. Pictures under
 * target/screens/: shows-*.png (phone), shows-tablet-*.png (tablet).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartShows {

    @Test
    public void phone() throws Exception {
        run("shows");
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tablet() throws Exception {
        run("shows-tablet");
    }

    private void run(String name) throws Exception {
        AppRun.backend();
        final HostActivity host = AppRun.launchUntil(HostActivity.class, 20000);
        HostTabs.open(host, VTab.SHOWS);
        // Waits up to 10 s for the list to exist with all four shows.
        AppRun.waitFor(() -> list(host) != null && list(host).getCount() == 4, 10000);
        AppRun.waitFor(() -> false, 1500);
        shot(host, name + "-list");

        EditText search = (EditText) host.findViewById(R.id.showsearch);
        // "rou" narrows the list to one row. Clearing the search brings back all four before the
        // click, so position 0 is the first show of the full list.
        search.setText("rou");
        AppRun.waitFor(() -> list(host).getCount() == 1, 3000);
        AppRun.waitFor(() -> false, 300);
        shot(host, name + "-search");
        search.setText("");
        AppRun.waitFor(() -> list(host).getCount() == 4, 3000);

        // Opens the first show's detail, which is ready once show_list has an adapter.
        shadowOf(list(host)).performItemClick(0);
        AppRun.waitFor(() -> host.findViewById(R.id.show_list) != null
                && ((ListView) host.findViewById(R.id.show_list)).getAdapter() != null, 10000);
        host.findViewById(R.id.showdetail_like_button).performClick();
        AppRun.waitFor(() -> false, 1500);
        shot(host, name + "-detail");
        // Prints the back end's favorites, to check that the like reached it.
        System.out.println(name + ": favorites on the server: " + BackendServer.getRunning().getState().get("favorites"));

        host.findViewById(R.id.season_filter_box).performClick();
        AppRun.waitFor(() -> false, 300);
        // Picks the third entry of the season dialog opened by the filter box.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppRun.waitFor(() -> false, 1500);
        shot(host, name + "-season");
    }

    private static void shot(HostActivity host, String name) throws Exception {
        // Gives every picture 300 ms for the last changes to draw.
        AppRun.waitFor(() -> false, 300);
        AppRun.screenshot(host, name);
    }

    private static ListView list(HostActivity host) {
        // Null until the shows tab has shown this list, which the first wait allows for.
        return (ListView) host.findViewById(R.id.shows);
    }
}
