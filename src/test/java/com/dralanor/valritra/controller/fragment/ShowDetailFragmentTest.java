/*
 * Tests the show detail screen that a tap on the first row of the shows tab's list opens.
 * openGrandDirect makes that tap and waits for the detail's list. Each test first opens the shows
 * tab through ShowListFragmentTest.openShowsTab. Two tests set the back end's play-with-us flag
 * before the detail opens. The tests check header texts, the season filter dialog and the list
 * sizes it gives, the play-with-us box and like button, and the tablet header. One check changes
 * the running back end's video data in place and restores it in a finally block.
 */
package com.dralanor.valritra.controller.fragment;

import static com.dralanor.valritra.HostTabs.text;
import static com.dralanor.valritra.controller.fragment.ShowListFragmentTest.list;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.AppRun;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.controller.activity.HostActivity;
import com.dralanor.valritra.controller.activity.PlayWIthUsActivity;
import com.dralanor.valritra.model.FavoriteList;
import com.dralanor.valritra.technical.network.NetworkCallback;
import com.google.gson.JsonArray;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BackendServer;

/**
 * A show's detail as a tap on the shows tab's list opens it: "Le Grand Direct", three videos in two
 * seasons.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowDetailFragmentTest {

    /**
     * Taps row 0 through Robolectric's ListView shadow, then waits up to 10 s for the detail's
     * show_list with an adapter. The extra 2 s wait for child rows has its result ignored, so an
     * empty list is still returned.
     */
    static ListView openGrandDirect(HostActivity host) throws Exception {
        shadowOf(list(host)).performItemClick(0);
        final ListView[] detail = new ListView[1];
        assertTrue(AppRun.waitFor(() -> {
            detail[0] = (ListView) host.findViewById(R.id.show_list);
            return detail[0] != null && detail[0].getAdapter() != null;
        }, 10000));
        AppRun.waitFor(() -> detail[0].getChildCount() > 0, 2000);
        return detail[0];
    }

    @Test
    public void headsTheLatestVideoAndAFilteredSeasonListsItsVideos() throws Exception {
        HostActivity host = ShowListFragmentTest.openShowsTab();
        // The flag is turned off before the detail opens, so the play-with-us box is checked as
        // hidden.
        BackendServer.getRunning().setPlayWithUsActive(false);
        ListView detail = openGrandDirect(host);
        assertEquals("LE GRAND DIRECT", text(host.findViewById(R.id.header_container), R.id.header_label));
        assertEquals("ÉMISSION DU JOUR", shown(host, R.id.episode_title));
        assertEquals("ÉMISSIONS PRÉCÉDENTES", shown(host, R.id.previous_shows_header));
        // The header plays the latest video, the list holds the two others.
        assertEquals(1 + 2, detail.getCount());
        assertEquals(View.GONE, host.findViewById(R.id.sd_pwu_root).getVisibility());

        // The filter dialog lists all previous shows at item 0, then season 2 and season 1.
        host.findViewById(R.id.season_filter_box).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[] {"Émissions précédentes", "Saison 2", "Saison 1"}, dialog.getItems());
        // Item 2 is season 1: the header switches to its episode, and the list holds one row.
        dialog.clickOnItem(2);
        assertTrue(AppRun.waitFor(() -> "SAISON 1".equals(shown(host, R.id.previous_shows_header)), 5000));
        assertEquals("PREMIÈRE ÉMISSION", shown(host, R.id.episode_title));
        assertEquals(1, detail.getCount());

        host.findViewById(R.id.season_filter_box).performClick();
        // Item 0 goes back to the unfiltered view with the latest video in the header.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("ÉMISSION DU JOUR", shown(host, R.id.episode_title));
        assertEquals(1 + 2, detail.getCount());

        // Season 2 (not asked for yet, so not cached) left without videos hides the episode's title
        // and date; the latest videos bring them back.
        JsonArray videos = BackendServer.getRunning().getData().getAsJsonArray("videos");
        // Moves the first two videos out of their season by giving them seasonId 0. The finally
        // block puts back 12 even if the wait fails, so later requests in this test see the seed
        // data.
        videos.get(0).getAsJsonObject().addProperty("seasonId", 0);
        videos.get(1).getAsJsonObject().addProperty("seasonId", 0);
        try {
            host.findViewById(R.id.season_filter_box).performClick();
            // Item 1 is season 2, now left without videos.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            assertTrue(AppRun.waitFor(() -> host.findViewById(R.id.episode_title).getVisibility() == View.GONE, 5000));
        } finally {
            videos.get(0).getAsJsonObject().addProperty("seasonId", 12);
            videos.get(1).getAsJsonObject().addProperty("seasonId", 12);
        }
        host.findViewById(R.id.season_filter_box).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(View.VISIBLE, host.findViewById(R.id.episode_title).getVisibility());
        assertEquals(View.VISIBLE, host.findViewById(R.id.air_date).getVisibility());
    }

    @Test
    public void withPlayWithUsOnTheBoxOpensThePageAndTheLikeButtonSwitchesTheServersFavorite() throws Exception {
        HostActivity host = ShowListFragmentTest.openShowsTab();
        // Play-with-us is on only while the detail loads; the finally block turns it off again
        // even if opening fails.
        BackendServer.getRunning().setPlayWithUsActive(true);
        try {
            openGrandDirect(host);
        } finally {
            BackendServer.getRunning().setPlayWithUsActive(false);
        }
        assertEquals(View.VISIBLE, host.findViewById(R.id.sd_pwu_root).getVisibility());
        assertEquals("Jusqu'à 22 h", shown(host, R.id.sd_pwu_subtext));
        host.findViewById(R.id.sd_pwu_root).performClick();
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(PlayWIthUsActivity.class.getName(), page.getComponent().getClassName());
        // The page's URL is passed as an extra and ends with the play-with-us page path.
        assertTrue(page.getStringExtra(PlayWIthUsActivity.EXTRA_URL).endsWith("/pages/jouezavecnous.html"));

        View like = host.findViewById(R.id.showdetail_like_button);
        like.performClick();
        // List.contains compares whole strings, so only an entry equal to "1" counts.
        assertTrue(AppRun.waitFor(() -> serverFavorites().contains("1"), 5000));
        like.performClick();
        assertTrue(AppRun.waitFor(() -> !serverFavorites().contains("1"), 5000));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletTheHeaderHoldsTheNextEpisodeAndTheSecondVideo() throws Exception {
        HostActivity host = ShowListFragmentTest.openShowsTab();
        ListView detail = openGrandDirect(host);
        // On a tablet the show's name sits in show_name, and a next-episode box shows its air
        // time.
        assertEquals("LE GRAND DIRECT", shown(host, R.id.show_name));
        assertEquals(View.VISIBLE, host.findViewById(R.id.sd_ne_root).getVisibility());
        assertEquals("À 21H00", shown(host, R.id.sd_ne_airtime));
        assertEquals(View.VISIBLE, host.findViewById(R.id.sd_firstepisode_new_tag).getVisibility());
        // The second video fills a fixed first item above the list.
        ViewGroup second = (ViewGroup) host.findViewById(R.id.sd_list_firstitem);
        assertEquals("SPÉCIAL ÉLECTIONS", text(second, R.id.episode_title));
        // The list leaves out the two videos the header shows.
        assertEquals(1 + 1, detail.getCount());
    }

    private static String shown(HostActivity host, int id) {
        // Searching from the decor view finds the view anywhere in the window.
        return text(host.getWindow().getDecorView(), id);
    }

    /**
     * Reads the favorites through the app's API; the callback stores the result in the one-element
     * array. If the call fails or takes longer than 3 s, read[0] stays null and the return throws,
     * which fails the test.
     */
    private static List<String> serverFavorites() throws Exception {
        final FavoriteList[] read = new FavoriteList[1];
        VApplication.getApplication().getApi().getFavorites(new NetworkCallback<FavoriteList>() {
            public void onSuccess(FavoriteList result) {
                read[0] = result;
            }

            public void onException(Exception e) {
            }
        });
        AppRun.waitFor(() -> read[0] != null, 3000);
        return read[0].getFavorites();
    }
}
