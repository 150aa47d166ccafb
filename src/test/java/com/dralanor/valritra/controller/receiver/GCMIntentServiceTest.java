/*
 * Tests push messages from delivery to the screen they open. deliver broadcasts a GCM receive
 * intent to the app's own package and idles the main looper, so the receiver starts
 * GCMIntentService. It then runs that service and waits for the receiver's wake lock to be
 * released before reading the notification posted under NOTIFICATION_ID. tap fires the
 * notification's content intent and returns the activity started. openApp runs the splash screen
 * on that intent, then HostActivity on the intent the splash starts. Tests cover each known
 * vmobile URL, malformed payloads, two message types that only log, and an unknown app page.
 */
package com.dralanor.valritra.controller.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.Fragment;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.AppRun;
import com.dralanor.valritra.controller.activity.HostActivity;
import com.dralanor.valritra.controller.activity.SplashScreenActivity;
import com.dralanor.valritra.controller.activity.VideoPlayerActivity;
import com.dralanor.valritra.controller.fragment.HomeFragment;
import com.dralanor.valritra.controller.fragment.LiveCommentsFragment;
import com.dralanor.valritra.controller.fragment.ShowDetailFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * A GCM message delivered to GCMReceiver as GCM would, through GCMIntentService's notification
 * and its tap, to the screen HostActivity opens.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    /**
     * Id under which the service's notification is looked up; a null lookup means nothing was
     * posted.
     */
    private static final int NOTIFICATION_ID = 123458;

    private Application app;
    private NotificationManager notificationManager;

    @Before
    public void startBackend() throws Exception {
        AppRun.backend();
        app = RuntimeEnvironment.getApplication();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Broadcasts a GCM intent to the manifest's receiver, runs the service it starts until the
     * receiver's wake lock is released, and returns the notification posted, if any.
     */
    private Notification deliver(String messageType, String json) throws Exception {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        gcm.addCategory(app.getPackageName());
        // Category and package are both set to the app's package, so only the app's own receiver
        // gets the broadcast.
        gcm.setPackage(app.getPackageName());
        // Without a message_type extra the intent is a regular message.
        if (messageType != null) {
            gcm.putExtra("message_type", messageType);
        }
        // A null json is put as a null extra, which the last malformed case relies on.
        gcm.putExtra("json", json);
        app.sendBroadcast(gcm);
        shadowOf(Looper.getMainLooper()).idle();

        // Every delivery, even of a malformed payload, must start the service, and the receiver
        // must hold a wake lock. The service alone decides not to post.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        final PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // The startCommand arguments are flags 0 and start id 1. The release of the wake lock,
        // waited for up to 60 s, is taken as the end of the service's work.
        Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
        assertTrue(AppRun.waitFor(() -> !wakeLock.isHeld(), 60000));
        return shadowOf(notificationManager).getNotification(NOTIFICATION_ID);
    }

    /**
     * Taps the notification and returns the activity intent its receiver starts.
     */
    private Intent tap(Notification notification) throws Exception {
        // Firing the pending intent and idling the main looper lets its receiver start an
        // activity. The result is null if nothing was started.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Runs the splash screen on the tapped notification's intent, then the HostActivity it starts.
     */
    private HostActivity openApp(Intent splashIntent) throws Exception {
        assertEquals(SplashScreenActivity.class.getName(), splashIntent.getComponent().getClassName());
        // nextStarted waits up to 20 s for the splash screen to start the host.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, splashIntent).setup().get();
        Intent host = AppRun.nextStarted(splash, 20000);
        assertEquals(HostActivity.class.getName(), host.getComponent().getClassName());
        return Robolectric.buildActivity(HostActivity.class, host).setup().get();
    }

    private Fragment shown(HostActivity host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.host_fragment);
    }

    @Test
    public void homeMessageOpensTheAppAtHome() throws Exception {
        Notification notification = deliver(null, "{\"url\":\"vmobile://home\",\"aps\":{\"alert\":\"Nouveautés\"}}");
        // The message's aps alert becomes the notification's text.
        assertEquals("Nouveautés", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent splash = tap(notification);
        // The tapped intent names the fragment class HostActivity should open first.
        assertEquals(HomeFragment.class, splash.getSerializableExtra(HostActivity.EXTRA_STARTING_FRAGMENT));
        HostActivity host = openApp(splash);
        assertTrue(shown(host) instanceof HomeFragment);
        // At home the host starts no further activity.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void liveMessageOpensTheLiveTab() throws Exception {
        Intent splash = tap(deliver(null, "{\"url\":\"vmobile://live\",\"aps\":{\"alert\":\"En direct\"}}"));
        assertEquals(LiveCommentsFragment.class, splash.getSerializableExtra(HostActivity.EXTRA_STARTING_FRAGMENT));
        HostActivity host = openApp(splash);
        assertTrue(shown(host) instanceof LiveCommentsFragment);
    }

    @Test
    public void showMessageOpensTheShow() throws Exception {
        Intent splash = tap(deliver(null, "{\"url\":\"vmobile://shows/2\",\"aps\":{\"alert\":\"Nouvel épisode\"}}"));
        assertEquals(ShowDetailFragment.class, splash.getSerializableExtra(HostActivity.EXTRA_STARTING_FRAGMENT));
        // A shows/2 URL sets show id 2 and leaves out the video id extra.
        assertEquals(2, splash.getIntExtra(HostActivity.EXTRA_SHOW_ID, 0));
        assertFalse(splash.hasExtra(HostActivity.EXTRA_VIDEO_ID));
        HostActivity host = openApp(splash);
        assertEquals(2, ((ShowDetailFragment) shown(host)).getShowUid());
    }

    @Test
    public void videoMessageOpensTheVideoPlayer() throws Exception {
        Intent splash = tap(deliver(null, "{\"url\":\"vmobile://shows/1/videos/1001\",\"aps\":{\"alert\":\"À voir\"}}"));
        assertEquals(1, splash.getIntExtra(HostActivity.EXTRA_SHOW_ID, 0));
        // A video URL carries both ids; HostActivity then starts the player with the video id.
        assertEquals(1001L, splash.getLongExtra(HostActivity.EXTRA_VIDEO_ID, 0));
        HostActivity host = openApp(splash);
        Intent player = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(1001L, player.getLongExtra(VideoPlayerActivity.BUNDLE_VIDEO_ID, 0));
    }

    @Test
    public void malformedOrUnknownPayloadPostsNoNotification() throws Exception {
        // In order: truncated JSON, a non-vmobile scheme, a non-numeric show id, a missing aps
        // alert, and no json at all.
        assertNull(deliver(null, "{\"url\":"));
        assertNull(deliver(null, "{\"url\":\"http://example/shows/1\",\"aps\":{\"alert\":\"x\"}}"));
        assertNull(deliver(null, "{\"url\":\"vmobile://shows/abc\",\"aps\":{\"alert\":\"x\"}}"));
        assertNull(deliver(null, "{\"url\":\"vmobile://live\"}"));
        assertNull(deliver(null, null));
    }

    @Test
    public void sendErrorAndDeletedMessagesAreOnlyLogged() throws Exception {
        // send_error and deleted_messages post nothing even with a valid payload.
        assertNull(deliver("send_error", "{\"url\":\"vmobile://live\",\"aps\":{\"alert\":\"x\"}}"));
        assertNull(deliver("deleted_messages", "{\"url\":\"vmobile://live\",\"aps\":{\"alert\":\"x\"}}"));
    }

    @Test
    public void unknownPageOfTheAppOnlyToastsOnTap() throws Exception {
        // The unknown page still gets a notification, which tap needs; tapping it starts no
        // activity and only shows the toast.
        assertNull(tap(deliver(null, "{\"url\":\"vmobile://concours\",\"aps\":{\"alert\":\"x\"}}")));
        assertEquals("unknow request...", ShadowToast.getTextOfLatestToast());
    }
}
