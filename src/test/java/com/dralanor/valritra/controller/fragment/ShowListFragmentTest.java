/*
 * Tests the shows tab's list. openShowsTab takes a back end, launches until HostActivity, opens
 * the SHOWS tab and waits for four rows. The list and fragment lookups are static and are also
 * used by ShowDetailFragmentTest. On a phone, a tap on a filtered row puts that show's detail in
 * host_fragment. On a tablet, the detail goes in the second pane with its row checked, and a
 * second tap on the same row brings back the featured show and clears the check.
 */
package com.dralanor.valritra.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.AppRun;
import com.dralanor.valritra.HostTabs;
import com.dralanor.valritra.controller.activity.HostActivity;
import com.dralanor.valritra.controller.activity.internal.VTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The shows tab's list as the tab bar (phone) or the menu (tablet) opens it after the launch.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowListFragmentTest {

    static HostActivity openShowsTab() throws Exception {
        AppRun.backend();
        final HostActivity host = AppRun.launchUntil(HostActivity.class, 20000);
        HostTabs.open(host, VTab.SHOWS);
        // The wait's result is ignored; callers check the count themselves.
        AppRun.waitFor(() -> list(host) != null && list(host).getCount() == 4, 10000);
        return host;
    }

    static ListView list(HostActivity host) {
        return (ListView) host.findViewById(R.id.shows);
    }

    static Fragment fragment(HostActivity host, int pane) {
        return host.getSupportFragmentManager().findFragmentById(pane);
    }

    @Test
    public void listsTheShowsFiltersAsOneTypesAndATapOpensTheShow() throws Exception {
        final HostActivity host = openShowsTab();
        final ListView list = list(host);
        assertEquals(4, list.getCount());
        assertEquals("GRAND DIRECT (LE)", list.getItemAtPosition(0).toString());

        ((EditText) host.findViewById(R.id.showsearch)).setText("rou");
        assertTrue(AppRun.waitFor(() -> list.getCount() == 1, 3000));
        assertEquals("ROUTES DU NORD (LES)", list.getItemAtPosition(0).toString());

        // The tap takes the row of the filtered list.
        shadowOf(list).performItemClick(0);
        assertTrue(AppRun.waitFor(() -> fragment(host, R.id.host_fragment) instanceof ShowDetailFragment, 3000));
        // The filtered row's show has uid 3, not the uid of the first unfiltered row.
        assertEquals(3, ((ShowDetailFragment) fragment(host, R.id.host_fragment)).getShowUid());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletTheShowOpensInTheSecondPaneWithItsRowCheckedAndASecondTapUnchecks() throws Exception {
        final HostActivity host = openShowsTab();
        final ListView list = list(host);
        // Before any tap, the tablet's second pane holds the featured show.
        assertTrue(fragment(host, R.id.second_pane) instanceof FeaturedShowFragment);

        shadowOf(list).performItemClick(1);
        assertTrue(AppRun.waitFor(() -> fragment(host, R.id.second_pane) instanceof ShowDetailFragment, 3000));
        // Row 1's show has uid 2, and the list keeps row 1 checked.
        assertEquals(2, ((ShowDetailFragment) fragment(host, R.id.second_pane)).getShowUid());
        assertEquals(1, list.getCheckedItemPosition());

        shadowOf(list).performItemClick(1);
        assertTrue(AppRun.waitFor(() -> fragment(host, R.id.second_pane) instanceof FeaturedShowFragment, 3000));
        // INVALID_POSITION means no row is checked after the second tap.
        assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
    }
}
