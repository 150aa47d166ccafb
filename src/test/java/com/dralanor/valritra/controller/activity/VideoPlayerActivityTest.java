/*
 * Plays video 1001 in VideoPlayerActivity, landscape, with Robolectric's ShadowVideoView standing
 * in for media playback. The open helper launches the app, sets the active network type and builds
 * the player. finishAds completes each ad path the player sets until the expected content path
 * plays, and prepared gives the content a duration and fires the prepared listener. The tests
 * cover the rendition chosen by network and after an error, play and pause, seeking and the
 * comment overlay, and moving between segments. They also cover the mid-roll, ads removed from the
 * data, and a Facebook share recorded in the back end's "shares" state.
 */
package com.dralanor.valritra.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.AppRun;
import com.facebook.android.Facebook;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import standin.BackendServer;

/**
 * The player as the app opens it for video 1001 (segments 900000001001..3, comments at 20 s and
 * 70 s of the broadcast, a mid-roll at 300 s). Media "plays" through Robolectric's ShadowVideoView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class VideoPlayerActivityTest {

    /**
     * Path prefix of segment 900000001001's renditions; the bitrate and ".mp4" follow it.
     */
    private static final String MEDIA = "/media/900000001001_";

    private VideoPlayerActivity player;
    private VideoView view;
    private ShadowVideoView video;

    @Before
    public void startBackend() throws Exception {
        // A server left running by an earlier test is stopped before AppRun.backend() is called
        // for this one.
        if (BackendServer.getRunning() != null) {
            BackendServer.getRunning().stop();
        }
        AppRun.backend();
    }

    @Test
    public void prerollPlaysThenContentAtSecondBestRenditionOnWifiAndLowestAfterAnError() throws Exception {
        open(ConnectivityManager.TYPE_WIFI);
        // The first path set is the preroll ad request, already playing.
        assertTrue(video.getVideoPath().contains("/ads/preroll.xml?"));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The controls stay hidden while the ad plays and appear once content starts.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.vpc_container).getVisibility());

        // On Wi-Fi the content starts at the 1500000 rendition.
        finishAds(MEDIA + "1500000.mp4");
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.VISIBLE, player.findViewById(R.id.vpc_container).getVisibility());

        // An error reported by the player makes it switch to the 450000 rendition and start it
        // again.
        video.getOnErrorListener().onError(null, 1, 0);
        assertTrue(video.getVideoPath().endsWith(MEDIA + "450000.mp4"));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void mobileConnectionPlaysLowestRendition() throws Exception {
        open(ConnectivityManager.TYPE_MOBILE);
        // On a mobile connection the 450000 rendition is chosen from the start.
        finishAds(MEDIA + "450000.mp4");
    }

    @Test
    public void playPauseSeekAndCommentOverlay() throws Exception {
        open(ConnectivityManager.TYPE_WIFI);
        finishAds(MEDIA + "1500000.mp4");
        // 600000 ms makes segment 1 ten minutes long.
        prepared(600000);

        player.findViewById(R.id.vpc_playpause).performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        player.findViewById(R.id.vpc_playpause).performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        seekBarTo(30000);
        // A 10 s tolerance allows for the rounding between a touch position in pixels and a
        // position in milliseconds.
        assertEquals(30000, view.getCurrentPosition(), 10000);
        // At 30 s the comment set at 20 s of the broadcast is showing.
        assertComment("Belle entrée en matière ce soir!");

        player.findViewById(R.id.vpc_commentdisplay).performClick();
        // A tap on the comment display hides the container, left INVISIBLE rather than GONE.
        assertTrue(AppRun.waitFor(() -> player.findViewById(R.id.vpc_comment_container).getVisibility() == View.INVISIBLE, 2000));
    }

    @Test
    public void nextAndPreviousSegmentsKeepTheBroadcastTime() throws Exception {
        open(ConnectivityManager.TYPE_WIFI);
        finishAds(MEDIA + "1500000.mp4");
        prepared(600000);

        // Next starts segment 900000001002, given a length of 540000 ms.
        player.findViewById(R.id.vpc_next).performClick();
        finishAds("/media/900000001002_1500000.mp4");
        prepared(540000);

        player.findViewById(R.id.vpc_prev).performClick();
        finishAds(MEDIA + "1500000.mp4");
        prepared(600000);
        seekBarTo(30000);
        // After going back to segment 1, a seek to 30 s shows the same 20 s comment as before the
        // round trip.
        assertComment("Belle entrée en matière ce soir!");
    }

    @Test
    public void quickNextTapsDuringTheLookupStopAtTheLastSegment() throws Exception {
        open(ConnectivityManager.TYPE_WIFI);
        finishAds(MEDIA + "1500000.mp4");
        prepared(600000);

        // No lookup ends between the taps: the second reaches the last segment, the third is told so.
        for (int i = 0; i < 3; i++) {
            player.findViewById(R.id.vpc_next).performClick();
        }
        finishAds("/media/900000001003_1500000.mp4");
        // Segment 3 is given 480000 ms, and the toast shows the third tap was refused.
        prepared(480000);
        assertEquals("Vous êtes au dernier vidéo.", ShadowToast.getTextOfLatestToast());
        view.seekTo(30000);
        SeekBar bar = (SeekBar) player.findViewById(R.id.vpc_progress);
        // The seek bar follows playback: its progress is in milliseconds like the video's position
        // and reaches 30000 within 2 s.
        assertTrue(AppRun.waitFor(() -> bar.getProgress() >= 30000, 2000));
    }

    @Test
    public void midRollAtItsTimeThenNextSegmentFromItsStart() throws Exception {
        open(ConnectivityManager.TYPE_WIFI);
        finishAds(MEDIA + "1500000.mp4");
        prepared(600000);
        // Ads keep MIN_DELAY_BETWEEN_ADS (4 s of wall time) from one another.
        AppRun.waitFor(() -> false, 4200);

        // 300200 ms is just past the mid-roll's 300 s mark.
        view.seekTo(300200);
        assertTrue(AppRun.waitFor(() -> video.getVideoPath().contains("/ads/midroll.xml?"), 2000));
        finishAds(MEDIA + "1500000.mp4");
        // After the mid-roll the content resumes exactly where the seek left it.
        assertEquals(300200, view.getCurrentPosition());

        video.getOnCompletionListener().onCompletion(null);
        finishAds("/media/900000001002_1500000.mp4");
        // Completing segment 1 goes on to segment 2 from its start, not from the broadcast time.
        assertEquals(0, view.getCurrentPosition());
    }

    @Test
    public void videoWithoutPrerollPostrollOrMidrollUrlPlaysItsSegmentsThrough() throws Exception {
        // Edits the first entry of the back end's "videos" data before the player reads it: the
        // preroll and postroll are removed and the mid-roll URL is left empty.
        JsonObject ads = BackendServer.getRunning().getData().getAsJsonArray("videos").get(0).getAsJsonObject().getAsJsonObject("ads");
        ads.remove("preroll");
        ads.remove("postroll");
        ads.getAsJsonObject("midroll").addProperty("url", "");
        open(ConnectivityManager.TYPE_WIFI);
        // With no preroll, the content path is set first and the ad loop in finishAds never runs.
        finishAds(MEDIA + "1500000.mp4");
        prepared(600000);

        // The skipped mid-roll leaves the content playing where it is.
        view.seekTo(300200);
        // 500 ms with no ad appearing, and the content still at the seek position.
        AppRun.waitFor(() -> false, 500);
        assertEquals(300200, view.getCurrentPosition());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        video.getOnCompletionListener().onCompletion(null);
        finishAds("/media/900000001002_1500000.mp4");
        assertEquals(0, view.getCurrentPosition());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void shareWhenNotConnectedSignsInFirstThenReachesTheServer() throws Exception {
        open(ConnectivityManager.TYPE_WIFI);
        finishAds(MEDIA + "1500000.mp4");

        shareOnFacebook();
        // The first share needs a sign-in: the player pauses, is back in START within 5 s, and
        // nothing is recorded yet.
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertTrue(AppRun.waitFor(() -> video.getCurrentVideoState() == ShadowVideoView.START, 5000));
        assertEquals(0, shares().size());

        shareOnFacebook();
        // The second share, now signed in, reaches the server and adds one entry.
        assertTrue(AppRun.waitFor(() -> shares().size() == 1, 5000));
        JsonObject share = shares().get(0).getAsJsonObject();
        assertEquals(1001, share.get("videoId").getAsLong());
        assertEquals("facebook", share.get("network").getAsString());
        // The share carries the user id from the Facebook class.
        assertEquals(Facebook.USER_ID, share.get("userId").getAsString());
        assertTrue(AppRun.waitFor(() -> "Vidéo partagée".equals(ShadowToast.getTextOfLatestToast()), 2000));
    }

    /**
     * Launches the app as a launcher does and, once it goes home, opens video 1001 as a tap on a
     * video does, on the given connection type.
     */
    private void open(int connectionType) throws Exception {
        // The app goes through the splash first, so the player opens on a started app.
        assertNotNull(AppRun.nextStarted(AppRun.launch(), 20000));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets a connected active network of the given type before the player is built, ahead of
        // the rendition check.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, connectionType, 0, true, NetworkInfo.State.CONNECTED));
        player = Robolectric.buildActivity(VideoPlayerActivity.class, VideoPlayerActivity.newIntent(RuntimeEnvironment.getApplication(), 1001)).setup().get();
        view = (VideoView) player.findViewById(R.id.vid_player);
        video = shadowOf(view);
        // Polled until the player has set some path, ad or content.
        assertTrue(AppRun.waitFor(() -> video.getVideoPath() != null, 5000));
    }

    /**
     * Waits for an ad or the given content (a segment's URL is looked up off the UI thread), plays
     * each ad the player is given to its end, and checks that the given content plays.
     */
    private void finishAds(final String content) throws Exception {
        // Either an ad or the content satisfies the wait, since the segment's URL may be looked up
        // after the ad starts.
        assertTrue(AppRun.waitFor(() -> video.getVideoPath().contains("/ads/") || video.getVideoPath().endsWith(content), 5000));
        // Each ad is ended through the completion listener. The loop then waits until the path
        // changes, so the next pass sees the next ad or the content; an ad path that never changes
        // fails after 5 s.
        while (video.getVideoPath().contains("/ads/")) {
            final String ad = video.getVideoPath();
            video.getOnCompletionListener().onCompletion(null);
            assertTrue(AppRun.waitFor(() -> !ad.equals(video.getVideoPath()), 5000));
        }
        assertTrue(video.getVideoPath().endsWith(content));
    }

    private void prepared(int duration) {
        // The duration is set before onPrepared fires, so the player reads it when it prepares the
        // controls; the listener gets null for the MediaPlayer.
        video.setDuration(duration);
        video.getOnPreparedListener().onPrepared(null);
    }

    /** Drags the seek bar to the given position, as a finger does. */
    private void seekBarTo(int position) {
        SeekBar bar = (SeekBar) player.findViewById(R.id.vpc_progress);
        // Maps a position to the x of the track between the paddings. With 10 px of padding each
        // side, a width of 620 and max 600000, position 30000 gives x = 10 + 600 × 0.05 = 40.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * position / (float) bar.getMax();
        long now = SystemClock.uptimeMillis();
        // A down then an up at the same point and time, halfway down the bar, reads as a tap at
        // that position.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
        }
    }

    private void assertComment(final String text) throws Exception {
        final TextView comment = (TextView) player.findViewById(R.id.vpc_commentText);
        // Both the visibility and the text must hold in the same poll, within 2 s.
        assertTrue(AppRun.waitFor(() -> player.findViewById(R.id.vpc_comment_container).getVisibility() == View.VISIBLE
                && text.equals(comment.getText().toString()), 2000));
    }

    private void shareOnFacebook() {
        player.findViewById(R.id.vpc_share).performClick();
        // The share button opens a list dialog; item 0 is the Facebook entry the tests use.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(0);
    }

    private static JsonArray shares() {
        // Read from whichever BackendServer is running at the time of the call.
        return BackendServer.getRunning().getState().getAsJsonArray("shares");
    }
}
