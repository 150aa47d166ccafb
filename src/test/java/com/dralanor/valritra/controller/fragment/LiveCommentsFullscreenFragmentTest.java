package com.dralanor.valritra.controller.fragment;

import static com.dralanor.valritra.LiveTab.row;
import static com.dralanor.valritra.LiveTab.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.AppRun;
import com.dralanor.valritra.LiveTab;
import com.dralanor.valritra.controller.activity.CommentActivity;
import com.dralanor.valritra.controller.activity.HostActivity;
import com.dralanor.valritra.controller.activity.LiveCommentsFullscreenActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class LiveCommentsFullscreenFragmentTest {

    @Test
    public void tabletFullscreenButtonOpensTheListWithItsWriteAndReduceButtons() throws Exception {
        AppRun.backend();
        HostActivity host = AppRun.launchUntil(HostActivity.class, 20000);
        ListView live = LiveTab.openLive(host, "gab_bouchard");
        host.findViewById(R.id.comment_fullscreen_enable).performClick();
        Intent open = AppRun.nextStarted(host, 5000);
        assertEquals(LiveCommentsFullscreenActivity.class.getName(), open.getComponent().getClassName());

        final LiveCommentsFullscreenActivity full = Robolectric.buildActivity(LiveCommentsFullscreenActivity.class, open).setup().get();
        final View screen = full.getWindow().getDecorView();
        ListView list = (ListView) full.findViewById(R.id.comment_list);
        assertEquals(live.getCount(), list.getCount());
        assertEquals(text(row(live, "Nathalie Côté"), R.id.comment_text), text(row(list, "Nathalie Côté"), R.id.comment_text));
        assertTrue(AppRun.waitFor(() -> "LE GRAND DIRECT".equals(text(screen, R.id.comment_full_showname)), 5000));

        full.findViewById(R.id.comment_fullscreen_write).performClick();
        Intent write = shadowOf(full).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), write.getComponent().getClassName());
        assertEquals(live.getCount(), ((List<?>) write.getSerializableExtra(CommentFragment.BUNDLE_COMMENTS)).size());
        assertEquals("LeGrandDirect", write.getStringExtra(CommentFragment.BUNDLE_TWITTER_HASHTAG));

        full.findViewById(R.id.comment_fullscreen_reduce).performClick();
        assertTrue(full.isFinishing());
    }
}
