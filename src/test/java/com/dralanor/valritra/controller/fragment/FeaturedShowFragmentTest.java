/*
 * Checks the tablet's featured-show pane, a ListView whose first child is the show header and
 * whose further rows each hold two recent videos. Each test restarts the BackendServer, so the
 * change the second test makes to its data stays within that test. Both open the shows tab through
 * ShowListFragmentTest.openShowsTab and wait for the pane's adapter and more than two children.
 * The first test also follows a thumbnail tap into the show detail in the second pane.
 */
package com.dralanor.valritra.controller.fragment;

import static com.dralanor.valritra.HostTabs.text;
import static com.dralanor.valritra.controller.fragment.ShowListFragmentTest.fragment;
import static com.dralanor.valritra.controller.fragment.ShowListFragmentTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.AppRun;
import com.dralanor.valritra.controller.activity.HostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.BackendServer;

/**
 * The featured show, the shows tab's second pane on a tablet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class FeaturedShowFragmentTest {

    @Before
    public void freshBackend() throws Exception {
        // The other test edits the server's data in place, so any running server is stopped and a
        // new one starts with its original data.
        if (BackendServer.getRunning() != null) {
            BackendServer.getRunning().stop();
        }
        AppRun.backend();
    }

    @Test
    public void headsTheRecentVideosTwoToARowAndATapOpensTheVideosShowWithItsRowChecked() throws Exception {
        final HostActivity host = ShowListFragmentTest.openShowsTab();
        final ListView featured = (ListView) host.findViewById(R.id.featured_show);
        // More than two children means the header and at least two video rows have been laid out,
        // so getChildAt(0) and (1) exist.
        assertTrue(AppRun.waitFor(() -> featured.getAdapter() != null && featured.getChildCount() > 2, 10000));

        View header = featured.getChildAt(0);
        assertEquals("LES ROUTES DU NORD", text(header, R.id.name));
        // The back end's eight most recent videos, two to a row, under the header.
        assertEquals(1 + 4, featured.getCount());
        View row = featured.getChildAt(1);
        View left = row.findViewById(R.id.left_video);
        assertEquals("LE GRAND DIRECT", text(left, R.id.show_title));
        assertEquals("ÉMISSION DU JOUR", text(left, R.id.episode_title));
        assertEquals("QUIZ DE LA BELLE PROVINCE", text(row.findViewById(R.id.right_video), R.id.show_title));

        left.findViewById(R.id.thumbnail).performClick();
        // The thumbnail tap must replace the second pane with a ShowDetailFragment and check row 0
        // of the shows list; both happen asynchronously, hence the polling.
        assertTrue(AppRun.waitFor(() -> fragment(host, R.id.second_pane) instanceof ShowDetailFragment
                && list(host) != null && list(host).getCheckedItemPosition() == 0, 5000));
        // The tapped video belongs to the show with uid 1.
        assertEquals(1, ((ShowDetailFragment) fragment(host, R.id.second_pane)).getShowUid());
    }

    @Test
    public void aFeaturedShowWithoutAnImageStillHeadsTheList() throws Exception {
        // The featured show is the back end's third, uid 3.
        AppRun.backend().getData().getAsJsonArray("shows").get(2).getAsJsonObject().remove("image");
        final HostActivity host = ShowListFragmentTest.openShowsTab();
        final ListView featured = (ListView) host.findViewById(R.id.featured_show);
        assertTrue(AppRun.waitFor(() -> featured.getAdapter() != null && featured.getChildCount() > 2, 10000));
        // Without an image the header row is still built and still carries the show's name.
        assertEquals("LES ROUTES DU NORD", text(featured.getChildAt(0), R.id.name));
    }
}
