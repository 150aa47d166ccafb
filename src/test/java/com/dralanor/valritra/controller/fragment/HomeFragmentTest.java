package com.dralanor.valritra.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.AppRun;
import com.dralanor.valritra.controller.activity.HostActivity;
import com.dralanor.valritra.controller.activity.VideoPlayerActivity;
import com.dralanor.valritra.model.Video;
import com.dralanor.valritra.view.CarouselView;
import com.dralanor.valritra.view.HorizontalListView;
import com.dralanor.valritra.view.PageIndicatorView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.BackendServer;

/**
 * The home tab as the launch shows it, against a fresh back end.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private BackendServer backend;

    /**
     * Tests change the server's data, so a new server is started each time to begin from its
     * original data.
     */
    @Before
    public void freshBackend() throws Exception {
        if (BackendServer.getRunning() != null) {
            BackendServer.getRunning().stop();
        }
        backend = AppRun.backend();
    }

    /**
     * Returns once the most_recents adapter reports at least views items, giving up after 10 s;
     * the view is a ListView on phones and a HorizontalListView on tablets.
     */
    private HostActivity launchHome(final int views) throws Exception {
        final HostActivity host = AppRun.launchUntil(HostActivity.class, 20000);
        assertNotNull(host);
        final AdapterView<?> list = (AdapterView<?>) host.findViewById(R.id.most_recents);
        assertTrue(AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= views, 10000));
        return host;
    }

    @Test
    public void phoneVideoTapStartsThePlayerWithItsIdAndALabelTapDoesNothing() throws Exception {
        HostActivity host = launchHome(3);
        final ListView list = (ListView) host.findViewById(R.id.most_recents);
        // The "most recent" label, the second header row.
        assertTrue(AppRun.waitFor(() -> list.getFirstVisiblePosition() == 0 && list.getChildCount() > 1, 3000));
        View label = list.getChildAt(1);
        // The touch is aimed at the vertical middle of the label row, 20 px from the left edge.
        float y = label.getTop() + label.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Raw down and up events, not performItemClick, so the list's own tap handling decides
        // what a header tap does.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, y, 0));
        // The condition is never true, so this only waits one second for any delayed activity
        // start before checking that none happened.
        AppRun.waitFor(() -> false, 1000);
        assertNull(shadowOf(host).getNextStartedActivity());

        // Positions 0 and 1 are the header rows, so position 2 is the first video and 3 the
        // second.
        Video second = (Video) list.getItemAtPosition(3);
        list.performItemClick(null, 3, list.getItemIdAtPosition(3));

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        // The player must receive the tapped video's uid; -1 is returned only if the extra is
        // missing.
        assertEquals(second.getUid(), started.getLongExtra(VideoPlayerActivity.BUNDLE_VIDEO_ID, -1));
    }

    @Test
    public void phoneSpotlightItemsOpenTheirUrlOrTheirShow() throws Exception {
        HostActivity host = launchHome(3);
        CarouselView carousel = findCarousel((ListView) host.findViewById(R.id.most_recents));
        assertNotNull(carousel);
        JsonArray items = backend.getData().getAsJsonArray("spotlight");
        // The last spotlight item is the one carrying a url.
        int withUrl = items.size() - 1;
        assertTrue(items.get(withUrl).getAsJsonObject().has("url"));
        // The carousel's position is taken modulo the item count, so a large multiple plus an
        // index lands on that item, for example with four items 40003 gives item 3.
        int position = items.size() * 10000 + withUrl;
        carousel.performItemClick(null, position, carousel.getItemIdAtPosition(position));

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // Only the end of the data string is compared, since the url may be given a prefix before
        // it is opened.
        assertTrue(started.getDataString().endsWith(items.get(withUrl).getAsJsonObject().get("url").getAsString()));

        // A multiple of the item count maps to item 0, which has a showId and no url, so it opens
        // that show in the host fragment.
        position = items.size() * 10000;
        carousel.performItemClick(null, position, carousel.getItemIdAtPosition(position));
        assertTrue(AppRun.waitFor(() -> host.getSupportFragmentManager().findFragmentById(R.id.host_fragment) instanceof ShowDetailFragment, 5000));
        assertEquals(items.get(0).getAsJsonObject().get("showId").getAsInt(),
                ((ShowDetailFragment) host.getSupportFragmentManager().findFragmentById(R.id.host_fragment)).getArguments().getInt(ShowDetailFragment.BUNDLE_UID));
    }

    @Test
    public void errorAnswerShowsTheNetworkErrorToast() throws Exception {
        // Without the spotlight key the server answers the home request with an error, which must
        // surface as the network-error toast.
        backend.getData().remove("spotlight");
        assertNotNull(AppRun.launchUntil(HostActivity.class, 20000));
        assertTrue(AppRun.waitFor(() -> "Une erreur réseau est survenue".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletShowsThePagesAndAVideoTapStartsThePlayer() throws Exception {
        // A deep copy, so the added fifth item does not share its JSON with the first.
        JsonObject fifth = backend.getData().getAsJsonArray("spotlight").get(0).getAsJsonObject().deepCopy();
        backend.getData().getAsJsonArray("spotlight").add(fifth);
        final HostActivity host = launchHome(1);
        assertTrue(AppRun.waitFor(() -> host.findViewById(R.id.spotlight_root).getVisibility() == View.VISIBLE, 5000));
        // Five items, two to a page: three dots.
        PageIndicatorView indicator = (PageIndicatorView) host.findViewById(R.id.spotlight_pageindicator);
        // pageCount is a private field, read through reflection.
        assertEquals(3, (int) ReflectionHelpers.getField(indicator, "pageCount"));

        HorizontalListView videos = (HorizontalListView) host.findViewById(R.id.most_recents);
        assertTrue(AppRun.waitFor(() -> videos.getChildCount() > 0, 5000));
        View first = videos.getChildAt(0);
        // The touch goes to the middle of the first video in the horizontal list.
        float x = first.getLeft() + first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        videos.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        videos.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(((Video) videos.getAdapter().getItem(0)).getUid(), started.getLongExtra(VideoPlayerActivity.BUNDLE_VIDEO_ID, -1));
    }

    /**
     * Scans only the children currently laid out, returning null if the carousel is not among
     * them.
     */
    private static CarouselView findCarousel(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof CarouselView) {
                return (CarouselView) list.getChildAt(i);
            }
        }
        return null;
    }
}
