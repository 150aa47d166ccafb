/*
 * Checks the tablet's fullscreen live comments screen, started from the live tab with the loaded
 * comments passed in its intent. The first test follows that intent into
 * LiveCommentsFullscreenActivity and checks the list there, including its show name, write and
 * reduce buttons and row reuse after a report. The second test starts the screen while the server
 * is down. The list must retry until the server returns, and after the activity is destroyed no
 * refresh timer may be left running.
 */
package com.dralanor.valritra.controller.fragment;

import static com.dralanor.valritra.HostTabs.row;
import static com.dralanor.valritra.HostTabs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.AppRun;
import com.dralanor.valritra.HostTabs;
import com.dralanor.valritra.controller.activity.CommentActivity;
import com.dralanor.valritra.controller.activity.HostActivity;
import com.dralanor.valritra.controller.activity.LiveCommentsFullscreenActivity;
import com.dralanor.valritra.controller.activity.internal.VTab;
import com.dralanor.valritra.model.Comment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class LiveCommentsFullscreenFragmentTest {

    @Test
    public void tabletFullscreenButtonOpensTheListWithItsWriteAndReduceButtons() throws Exception {
        AppRun.backend();
        HostActivity host = AppRun.launchUntil(HostActivity.class, 20000);
        // Before the first load the button opens an empty list.
        HostTabs.open(host, VTab.LIVE);
        host.findViewById(R.id.comment_fullscreen_enable).performClick();
        // Before the first load the fullscreen intent still carries a comments list, with zero
        // entries.
        assertEquals(0, ((List<?>) shadowOf(host).getNextStartedActivity().getSerializableExtra(LiveCommentsFullscreenFragment.BUNDLE_COMMENTS)).size());
        ListView live = HostTabs.openLive(host, "gab_bouchard");
        host.findViewById(R.id.comment_fullscreen_enable).performClick();
        Intent open = AppRun.nextStarted(host, 5000);
        assertEquals(LiveCommentsFullscreenActivity.class.getName(), open.getComponent().getClassName());

        final LiveCommentsFullscreenActivity full = Robolectric.buildActivity(LiveCommentsFullscreenActivity.class, open).setup().get();
        final View screen = full.getWindow().getDecorView();
        ListView list = (ListView) full.findViewById(R.id.comment_list);
        // The fullscreen list starts with the comments handed over in the intent, so its count and
        // texts match the live list.
        assertEquals(live.getCount(), list.getCount());
        assertEquals(text(row(live, "Nathalie Côté"), R.id.comment_text), text(row(list, "Nathalie Côté"), R.id.comment_text));
        // The show name is filled asynchronously, hence the polling.
        assertTrue(AppRun.waitFor(() -> "LE GRAND DIRECT".equals(text(screen, R.id.comment_full_showname)), 5000));

        full.findViewById(R.id.comment_fullscreen_write).performClick();
        Intent write = shadowOf(full).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), write.getComponent().getClassName());
        // The writer receives the current comments and the hashtag without its leading "#".
        assertEquals(live.getCount(), ((List<?>) write.getSerializableExtra(CommentFragment.BUNDLE_COMMENTS)).size());
        assertEquals("LeGrandDirect", write.getStringExtra(CommentFragment.BUNDLE_TWITTER_HASHTAG));

        // A reported comment's row, reused for another comment, offers the report again; the other
        // way round it offers none.
        View reported = row(list, "Nathalie Côté");
        int reportedAt = list.getPositionForView(reported);
        reported.findViewById(R.id.comment_report).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View other = row(list, "gab_bouchard");
        int otherAt = list.getPositionForView(other);
        // The reported row, reused for another comment, shows the report action again.
        assertEquals("   Signaler", text(list.getAdapter().getView(otherAt, reported, list), R.id.comment_report));
        list.getAdapter().getView(reportedAt, other, list).findViewById(R.id.comment_report).performClick();
        // The other row, reused for the reported comment, opens no new dialog when tapped, so the
        // latest dialog is still the first one.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());

        full.findViewById(R.id.comment_fullscreen_reduce).performClick();
        // The reduce button finishes the fullscreen activity.
        assertTrue(full.isFinishing());
    }

    @Test
    public void failedLoadIsTriedAgainUntilTheListCloses() throws Exception {
        // The server is down before the screen exists, so its first load fails.
        AppRun.backend().stop();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), LiveCommentsFullscreenActivity.class)
                .putExtra(LiveCommentsFullscreenFragment.BUNDLE_COMMENTS, new ArrayList<Comment>());
        // A snapshot of the live threads, so only Timer threads started by this screen are checked
        // later.
        final Set<Thread> before = Thread.getAllStackTraces().keySet();
        // setup() runs the activity up to resumed, which starts its load.
        ActivityController<LiveCommentsFullscreenActivity> full = Robolectric.buildActivity(LiveCommentsFullscreenActivity.class, open).setup();
        assertTrue(AppRun.waitFor(() -> ShadowToast.showedToast("Problème de communication avec le serveur"), 5000));
        AppRun.backend();
        final ListView list = (ListView) full.get().findViewById(R.id.comment_list);
        // After the restart a retry must fill the list; 35 s is allowed for it.
        assertTrue(AppRun.waitFor(() -> list.getCount() > 0, 35000));

        // Closed, it leaves no refresh behind.
        full.pause().stop().destroy();
        // No Timer thread started after the snapshot may remain alive once the activity is
        // destroyed.
        assertTrue(AppRun.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)), 3000));
    }
}
