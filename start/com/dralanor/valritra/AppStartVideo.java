package com.dralanor.valritra;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.controller.activity.SplashScreenActivity;
import com.dralanor.valritra.controller.activity.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import standin.BackendServer;

/**
 * The start of the video player: once the app is home, video 1001 is opened as a tap on a video
 * of the home list opens it (VideoPlayerActivity.newIntent). The pre-roll plays through the IMA
 * stand-in, then the content at the rendition chosen for the connection; the controls, the
 * comments overlay and a share are used as a user would. Media "plays" through Robolectric's
 * ShadowVideoView, which draws no picture. Pictures: target/screens/video-ad.png, video-content.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartVideo {

    @Test
    public void start() throws Exception {
        AppRun.backend();
        SplashScreenActivity splash = AppRun.launch();
        // The app must be past the splash before the player opens. The started intent itself is
        // not used.
        AppRun.nextStarted(splash, 20000);

        // The player is locked to landscape.
        RuntimeEnvironment.setQualifiers("+land");
        // Robolectric only records this start, so the player is built from the recorded intent.
        splash.startActivity(VideoPlayerActivity.newIntent(splash, 1001));
        Intent open = AppRun.nextStarted(splash, 5000);
        final VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, open).setup().get();
        VideoView view = (VideoView) player.findViewById(R.id.vid_player);
        final ShadowVideoView video = shadowOf(view);

        // Null until the player sets a path. The first path set is the pre-roll's.
        AppRun.waitFor(() -> video.getVideoPath() != null, 5000);
        System.out.println("ad: " + video.getVideoPath());
        AppRun.screenshot(player, "video-ad");

        // Ends the ad as the media would. The player must have set this listener, and it gets no
        // MediaPlayer.
        video.getOnCompletionListener().onCompletion(null);
        // The path leaves /ads/ once the content rendition is loaded.
        AppRun.waitFor(() -> !video.getVideoPath().contains("/ads/"), 5000);
        // ShadowVideoView knows no length of its own: 600000 ms is 10 min, set before onPrepared
        // so the player can read it.
        video.setDuration(600000);
        video.getOnPreparedListener().onPrepared(null);
        System.out.println("content: " + video.getVideoPath());

        player.findViewById(R.id.vpc_playpause).performClick();
        System.out.println("pause: playing=" + view.isPlaying());
        // A second click must bring playback back, so the screenshots below show a playing video.
        player.findViewById(R.id.vpc_playpause).performClick();
        System.out.println("play: playing=" + view.isPlaying());

        // Playback reaches 0:30, 30 s after the first comment of the broadcast.
        view.seekTo(30000);
        final View comment = player.findViewById(R.id.vpc_comment_container);
        // Up to 3 s for the comment overlay to show after the seek.
        AppRun.waitFor(() -> comment.getVisibility() == View.VISIBLE, 3000);
        AppRun.waitFor(() -> false, 1500);
        System.out.println("comment at 0:30: " + ((TextView) player.findViewById(R.id.vpc_commentText)).getText());
        AppRun.screenshot(player, "video-content");

        player.findViewById(R.id.vpc_next).performClick();
        AppRun.waitFor(() -> false, 300);
        System.out.println("next: " + video.getVideoPath());
        player.findViewById(R.id.vpc_prev).performClick();
        AppRun.waitFor(() -> false, 300);
        System.out.println("previous: " + video.getVideoPath());

        // Not yet connected: the first share on Facebook signs in, the second reaches the server.
        for (int i = 0; i < 2; i++) {
            player.findViewById(R.id.vpc_share).performClick();
            // Item 0 of the latest dialog, the share list. Facebook.authorize completes on the
            // main looper, so the wait gives it time to run.
            shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
            AppRun.waitFor(() -> false, 1500);
        }
        System.out.println("shares on the server: " + BackendServer.getRunning().getState().get("shares"));
    }
}
