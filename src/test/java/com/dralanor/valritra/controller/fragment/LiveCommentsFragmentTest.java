/*
 * Checks the live comments tab: likes and reports sent from a row, their effect on the server and
 * on a reloaded list, row reuse, and the list's periodic refresh. The server from AppRun.backend()
 * has play-with-us turned off before each test. serverLikes and serverReports read its state JSON
 * for the comments with uid 104 and 103, the comments shown by gab_bouchard and Nathalie Côté. The
 * refresh is checked through threads whose names start with "Timer-", the default name of
 * java.util.Timer threads, which the test takes to be those of the refresh.
 */
package com.dralanor.valritra.controller.fragment;

import static com.dralanor.valritra.HostTabs.row;
import static com.dralanor.valritra.HostTabs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.AppRun;
import com.dralanor.valritra.HostTabs;
import com.dralanor.valritra.controller.activity.HostActivity;
import com.dralanor.valritra.controller.activity.internal.VTab;
import com.google.gson.JsonElement;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LiveCommentsFragmentTest {

    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = AppRun.backend();
        // With play-with-us off, the tab's play-with-us button must stay invisible.
        backend.setPlayWithUsActive(false);
    }

    @Test
    public void likeAndReportReachServerAndShowOnNextRefresh() throws Exception {
        HostActivity host = AppRun.launchUntil(HostActivity.class, 20000);
        ListView list = HostTabs.openLive(host, "gab_bouchard");
        assertEquals(View.INVISIBLE, host.findViewById(R.id.comment_btn_play_with_us).getVisibility());

        View row = row(list, "gab_bouchard");
        final int likes = Integer.parseInt(text(row, R.id.comment_favorite_count));
        row.findViewById(R.id.comment_favorite).performClick();
        // The row's count rises at once, before the server is told.
        assertEquals(String.valueOf(likes + 1), text(row, R.id.comment_favorite_count));
        assertTrue(AppRun.waitFor(() -> serverLikes(104) == likes + 1, 5000));

        // Baseline taken from the server, since earlier tests on the same server may already have
        // reported this comment.
        final int reports = serverReports(103);
        row(list, "Nathalie Côté").findViewById(R.id.comment_report).performClick();
        // Reporting needs a confirmation; only the positive button sends it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.waitFor(() -> serverReports(103) == reports + 1, 5000));

        list = HostTabs.openLive(host, "gab_bouchard");
        assertEquals(String.valueOf(likes + 1), text(row(list, "gab_bouchard"), R.id.comment_favorite_count));
        // A reported comment shows the reported label in place of the report action.
        assertEquals("   Signalé", text(row(list, "Nathalie Côté"), R.id.comment_report));
        // The reported comment's row, reused for another comment, offers the report again.
        View reported = row(list, "Nathalie Côté");
        int other = list.getPositionForView(row(list, "gab_bouchard"));
        // Passing the reported row as convertView for another position checks that the adapter
        // resets the label rather than keeping the old one.
        assertEquals("   Signaler", text(list.getAdapter().getView(other, reported, list), R.id.comment_report));

        // A second tap takes the like back, here and on the server.
        row(list, "gab_bouchard").findViewById(R.id.comment_favorite).performClick();
        assertEquals(String.valueOf(likes), text(row(list, "gab_bouchard"), R.id.comment_favorite_count));
        assertTrue(AppRun.waitFor(() -> serverLikes(104) == likes, 5000));
    }

    @Test
    public void leavingTheTabStopsItsRefresh() throws Exception {
        HostActivity host = AppRun.launchUntil(HostActivity.class, 20000);
        // A snapshot of the live threads, so only timers started after opening the tab are
        // checked.
        final Set<Thread> before = Thread.getAllStackTraces().keySet();
        HostTabs.openLive(host, "gab_bouchard");
        HostTabs.open(host, VTab.HOME);
        // Once the home tab is shown, no new Timer thread may remain alive, which shows the tab
        // stopped its refresh.
        assertTrue(AppRun.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)), 3000));
    }

    @Test
    public void failedLoadIsTriedAgain() throws Exception {
        final HostActivity host = AppRun.launchUntil(HostActivity.class, 20000);
        // The server is stopped before the live tab first loads, so the load fails and shows the
        // communication toast.
        backend.stop();
        HostTabs.open(host, VTab.LIVE);
        assertTrue(AppRun.waitFor(() -> ShadowToast.showedToast("Problème de communication avec le serveur"), 5000));
        backend = AppRun.backend();
        // After the restart, a later retry must fill the list; 35 s is allowed for that retry.
        assertTrue(AppRun.waitFor(() -> ((ListView) host.findViewById(R.id.comment_list)).getAdapter() != null, 35000));
    }

    private int serverLikes(int uid) {
        for (JsonElement comment : backend.getState().getAsJsonArray("comments")) {
            if (comment.getAsJsonObject().get("uid").getAsInt() == uid) {
                return comment.getAsJsonObject().get("like").getAsInt();
            }
        }
        // -1 means no comment with that uid was found on the server.
        return -1;
    }

    private int serverReports(int uid) {
        JsonElement count = backend.getState().getAsJsonObject("reports").get(String.valueOf(uid));
        // A comment never reported has no key in the reports object, which counts as zero.
        return count == null ? 0 : count.getAsInt();
    }
}
