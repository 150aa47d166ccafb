/*
 * Tests the schedule tab of HostActivity under Robolectric. Before each test, any running back end
 * is stopped and AppRun.backend() is called. The app is then launched until HostActivity is up,
 * the SCHEDULE tab is opened, and the setup waits until the schedule list has an adapter. The
 * tests work through the day tab bar and the list: they select days by tap or in code, like a show
 * and follow it into the favorites tab and the back end's state, and open a show's detail on a
 * phone and a tablet layout. rowOf brings a row into view before a test touches it, and onAir
 * predicts which slot the list scrolls to at launch.
 */
package com.dralanor.valritra.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.AppRun;
import com.dralanor.valritra.HostTabs;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.controller.activity.HostActivity;
import com.dralanor.valritra.controller.activity.internal.VTab;
import com.dralanor.valritra.controller.adapter.FavoriteScheduleAdapterPhone;
import com.dralanor.valritra.controller.adapter.ScheduleAdapter;
import com.dralanor.valritra.model.Schedule;
import com.dralanor.valritra.technical.helper.DateHelper;
import com.dralanor.valritra.technical.helper.FavoriteHelper;
import com.dralanor.valritra.view.layout.CheckableLinearLayout;
import com.dralanor.valritra.view.schedule.ScheduleTabBar;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

import standin.BackendServer;

/**
 * The schedule tab as the host's tab bar opens it after the launch, against a fresh back end
 * (eight days from yesterday, the same seven slots each day; the last one has no show id).
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleFragmentTest {
    /**
     * The back end used by this test's launch; its JSON state is read to see favorites reach the
     * server.
     */
    private BackendServer backend;
    private HostActivity host;
    /**
     * Children by index: 0 is favorites, then day tabs with a separator between each two. With
     * eight days starting yesterday, yesterday sits at 2, today at 4 and tomorrow at 6: 1 + 8 days
     * + 8 separators = 17 children.
     */
    private ScheduleTabBar tabs;
    private ListView list;

    @Before
    public void openSchedule() throws Exception {
        // Stops a back end left running by an earlier test, so the one taken next starts from its
        // seed data.
        if (BackendServer.getRunning() != null) {
            BackendServer.getRunning().stop();
        }
        backend = AppRun.backend();
        // As on a device in a user's hands: a row that is not enabled can still be scrolled to.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // Waits up to 20 s for the launch to reach HostActivity before the tab bar can be used.
        host = AppRun.launchUntil(HostActivity.class, 20000);
        HostTabs.open(host, VTab.SCHEDULE);
        // Both the list and its adapter must exist, waited for up to 10 s, so the fields below
        // never hold a list that has no rows yet.
        assertTrue(AppRun.waitFor(() -> host.findViewById(R.id.schedule_list) != null
                && ((ListView) host.findViewById(R.id.schedule_list)).getAdapter() != null, 10000));
        tabs = (ScheduleTabBar) host.findViewById(R.id.schedule_menu);
        list = (ListView) host.findViewById(R.id.schedule_list);
    }

    @Test
    public void showsTodayScrolledToNowAndADayTabSwitchesTheList() throws Exception {
        // Favorites, then the eight days, with a separator between each two.
        assertEquals(17, tabs.getChildCount());
        // Right after launch the selected day is today's, not yesterday's at index 2.
        Schedule.Day today = tabs.getSelectedDay();
        assertTrue(DateHelper.isToday(today.getDate()));
        assertEquals(7, list.getCount());
        // The list scrolls to the slot on air; the wait allows up to 3 s for that scroll to bring
        // the slot between the first and last visible positions.
        final int onAir = onAir(today);
        assertTrue(AppRun.waitFor(() -> list.getFirstVisiblePosition() <= onAir && onAir <= list.getLastVisiblePosition(), 3000));

        // Index 6 is tomorrow (0 favorites, 2 yesterday, 4 today).
        CheckableLinearLayout tomorrow = (CheckableLinearLayout) tabs.getChildAt(6);
        tomorrow.performClick();
        assertTrue(tomorrow.isChecked());
        // The checked state reaches the tab's inner day_months view too, not only the tab layout.
        assertTrue(((Checkable) tomorrow.findViewById(R.id.day_months)).isChecked());
        // Selection is single: checking tomorrow unchecks today's tab at index 4.
        assertFalse(((CheckableLinearLayout) tabs.getChildAt(4)).isChecked());
        // The adapter holds the very Day object the tab bar reports, so list and tabs agree by
        // identity.
        Schedule.Day day = ((ScheduleAdapter) list.getAdapter()).getDay();
        assertSame(day, tabs.getSelectedDay());
        assertEquals(DateHelper.addDays(today.getDate(), 1), day.getDate());

        // The checked tab is locked: a second tap leaves it checked and the list as it is.
        tomorrow.performClick();
        assertTrue(tomorrow.isChecked());
        assertSame(day, ((ScheduleAdapter) list.getAdapter()).getDay());
    }

    @Test
    public void todaysTabStaysCheckedWhenTappedAgain() throws Exception {
        // Index 4 is today's tab, checked at launch.
        CheckableLinearLayout today = (CheckableLinearLayout) tabs.getChildAt(4);
        assertTrue(today.isChecked());
        today.performClick();
        assertTrue(today.isChecked());
    }

    @Test
    public void aDaySelectedInCodeChecksItsTabAndADayWithoutATabChangesNothing() throws Exception {
        Schedule.Day today = tabs.getSelectedDay();
        CheckableLinearLayout todaysTab = (CheckableLinearLayout) tabs.getChildAt(4);
        CheckableLinearLayout tomorrow = (CheckableLinearLayout) tabs.getChildAt(6);
        // Tomorrow is selected first, so setting today in code has a selection to move away from.
        tomorrow.performClick();

        // Selecting in code acts like a tap: the tab is checked, the other is unchecked, and the
        // list switches to that same Day object.
        tabs.setSelected(today);
        assertTrue(todaysTab.isChecked());
        assertFalse(tomorrow.isChecked());
        assertSame(today, ((ScheduleAdapter) list.getAdapter()).getDay());
        // Setting the already-selected day again keeps its tab checked.
        tabs.setSelected(today);
        assertTrue(todaysTab.isChecked());

        // A new Day with the same date and shows is a different object with no tab of its own, so
        // the checked tab and the selected day stay on the original.
        tabs.setSelected(new Schedule.Day(today.getDate(), today.getShows()));
        assertTrue(todaysTab.isChecked());
        assertSame(today, tabs.getSelectedDay());
    }

    @Test
    public void aLikedShowIsListedUnderFavoritesAndOnTheServer() throws Exception {
        // Position 1 is today's second slot, which has a show id; only the last slot lacks one.
        list.setSelection(1);
        View row = rowOf(1);
        Schedule.Show show = (Schedule.Show) list.getItemAtPosition(1);
        final String id = String.valueOf(show.getShowId().get());
        FavoriteHelper favorites = VApplication.getApplication().getCurrentUser().getFavoriteHelper();
        // The back end starts from its seed data, so this show is not yet a favorite.
        assertFalse(favorites.isFavorite(id));

        row.findViewById(R.id.schedule_like_button).performClick();
        assertTrue(favorites.isFavorite(id));
        // The id is matched with its quotes, so an id such as 1 is not found inside another id
        // such as 12. The wait allows up to 5 s for the like to reach the server.
        assertTrue(AppRun.waitFor(() -> backend.getState().getAsJsonObject("favorites").toString().contains("\"" + id + "\""), 5000));

        // Child 0 is the favorites tab; tapping it swaps in the favorites adapter.
        tabs.getChildAt(0).performClick();
        assertTrue(list.getAdapter() instanceof FavoriteScheduleAdapterPhone);
        // Each of the eight days: its header, then the show's two slots.
        assertEquals(24, list.getCount());
        // Position 0 is the first day's header row, which cannot be clicked.
        assertFalse(list.getAdapter().isEnabled(0));
        assertEquals(id, String.valueOf(((Schedule.Show) list.getItemAtPosition(1)).getShowId().get()));
        assertEquals(id, String.valueOf(((Schedule.Show) list.getItemAtPosition(23)).getShowId().get()));

        // Unliking from the favorites list clears the show locally and, within 5 s, on the server.
        rowOf(1).findViewById(R.id.schedule_like_button).performClick();
        assertFalse(favorites.isFavorite(id));
        assertTrue(AppRun.waitFor(() -> !backend.getState().getAsJsonObject("favorites").toString().contains("\"" + id + "\""), 5000));
    }

    @Test
    public void aTapOnAShowOpensItsDetail() throws Exception {
        Schedule.Show show = (Schedule.Show) list.getItemAtPosition(2);
        // Position and id are both 2, the third slot of today.
        list.performItemClick(rowOf(2), 2, 2);
        // On a phone the detail replaces the content in host_fragment.
        ShowDetailFragment detail = (ShowDetailFragment) host.getSupportFragmentManager().findFragmentById(R.id.host_fragment);
        assertEquals((int) show.getShowId().get(), detail.getShowUid());
        leaveDetail();
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletRowsTellMoreAndAFavoriteTapOpensThatShow() throws Exception {
        View row = rowOf(2);
        Schedule.Show show = (Schedule.Show) list.getItemAtPosition(2);
        assertEquals(show.getSubtTitle().get(), text(row, R.id.subtitle));
        assertEquals(show.getDescription().get(), text(row, R.id.episode_description));
        // The last show has neither image nor subtitle: a one-liner, and without an id, not enabled.
        assertNull(rowOf(6).findViewById(R.id.subtitle));
        assertFalse(list.getAdapter().isEnabled(6));

        // The liked show is position 2's. In the favorites list it lands at position 1, right
        // after the first day's header.
        rowOf(2).findViewById(R.id.schedule_like_button).performClick();
        tabs.getChildAt(0).performClick();
        list.performItemClick(rowOf(1), 1, 1);
        // On a tablet the detail opens in second_pane, not host_fragment.
        ShowDetailFragment detail = (ShowDetailFragment) host.getSupportFragmentManager().findFragmentById(R.id.second_pane);
        assertEquals((int) show.getShowId().get(), detail.getShowUid());
        leaveDetail();
    }

    /** Back to the schedule, so the detail's answers still on their way find it gone. */
    private void leaveDetail() throws Exception {
        host.onBackPressed();
        // The condition never holds, so this is a plain pause of up to two seconds; its result is
        // ignored.
        AppRun.waitFor(() -> false, 2000);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns the row view for a list position. setSelection scrolls to it, but a ListView only
     * has child views for visible rows. The child index is therefore the position minus the first
     * visible position: for example, position 6 with first visible 3 is child 3. The one-element
     * array carries the view out of the lambda. After a 3 s timeout the result can be null.
     */
    private View rowOf(int position) throws Exception {
        list.setSelection(position);
        final View[] row = new View[1];
        AppRun.waitFor(() -> {
            row[0] = list.getChildAt(position - list.getFirstVisiblePosition());
            return row[0] != null;
        }, 3000);
        return row[0];
    }

    /** The show on air now by the time of day; before the first show, the day's last. */
    private static int onAir(Schedule.Day day) {
        Date now = DateHelper.removeDate(new Date());
        int last = day.getShows().size() - 1;
        for (int i = 0; i < last; i++) {
            if (!DateHelper.removeDate(day.getShows().get(i).getDate()).after(now)
                    && DateHelper.removeDate(day.getShows().get(i + 1).getDate()).after(now)) {
                return i;
            }
        }
        return last;
    }
}
