/*
 * Each push test sends a GCM-style broadcast, runs the GCMIntentService that it starts, and saves
 * the posted notification. It then fires the notification's content intent and follows the splash
 * screen to HostActivity, taking a picture at each screen. startBackend runs before every test and
 * sets the app field that openFromNotification relies on. settle runs the main looper's due tasks
 * while real time passes. save draws a view that has no window into a PNG. The video test goes one
 * step further, to the player that the host starts.
 */
package com.dralanor.valritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.dralanor.valritra.controller.activity.HostActivity;
import com.dralanor.valritra.controller.activity.SplashScreenActivity;
import com.dralanor.valritra.controller.activity.VideoPlayerActivity;
import com.dralanor.valritra.controller.receiver.GCMIntentService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Push notifications from the start: a GCM message for each kind of URL is delivered to the app
 * as GCM would, its status bar notification is tapped, and the screen it opens is saved under
 * target/screens/push-KIND.png (the notification itself as push-KIND-notification.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartPush {

    /**
     * Set before each test and used to send the broadcast and to read the services and activities
     * Robolectric records as started.
     */
    private Application app;

    @Before
    public void startBackend() throws Exception {
        AppRun.backend();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void home() throws Exception {
        openFromNotification("home", "vmobile://home", "Découvrez les nouveautés de la semaine");
    }

    @Test
    public void live() throws Exception {
        openFromNotification("live", "vmobile://live", "Le Grand Direct commence, participez!");
    }

    @Test
    public void show() throws Exception {
        openFromNotification("show", "vmobile://shows/3", "Nouvelle saison des Routes du Nord");
    }

    @Test
    public void video() throws Exception {
        HostActivity host = openFromNotification("video", "vmobile://shows/1/videos/1001", "L'émission d'hier est en ligne");
        Intent player = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // Robolectric records started intents rather than launching them, so the player is built
        // from the recorded intent.
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, player).setup().get();
        settle();
        AppRun.screenshot(activity, "push-video-player");
    }

    /**
     * Delivers the message, saves its notification, taps it and follows the app to HostActivity.
     */
    private HostActivity openFromNotification(String kind, String url, String alert) throws Exception {
        // Matches GCM's delivery: the RECEIVE action with the app's package as both category and
        // package. The alert and URL are pasted into the JSON unescaped, so they must hold no
        // double quote or backslash.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        gcm.addCategory(app.getPackageName());
        gcm.setPackage(app.getPackageName());
        gcm.putExtra("json", "{\"url\":\"" + url + "\",\"aps\":{\"alert\":\"" + alert + "\"}}");
        app.sendBroadcast(gcm);
        // The broadcast reaches its receiver only when the main looper runs, and the service it
        // starts is picked up below.
        shadowOf(Looper.getMainLooper()).idle();

        // A started service is only recorded, so it is built from that intent and given one start
        // command (flags 0, start id 1).
        Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits up to 60 s for the latest wake lock to be released, which is taken as the service
        // having finished.
        assertTrue(AppRun.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 60000));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // recoverBuilder rebuilds the builder from the posted notification, so its standard
        // content view can be inflated into a detached FrameLayout for save.
        save(Notification.Builder.recoverBuilder(app, notification).createContentView().apply(app, new FrameLayout(app)),
                "push-" + kind + "-notification");

        // Sending the content intent stands for the tap, and idling the looper lets the splash
        // intent be recorded.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent splashIntent = shadowOf(app).getNextStartedActivity();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, splashIntent).setup().get();
        // Waits up to 20 s for the splash screen to start its next activity, which must be the
        // host.
        Intent hostIntent = AppRun.nextStarted(splash, 20000);
        assertNotNull(hostIntent);
        HostActivity host = Robolectric.buildActivity(HostActivity.class, hostIntent).setup().get();
        settle();
        AppRun.screenshot(host, "push-" + kind);
        return host;
    }

    /**
     * Lets the back end's answers arrive for three seconds without moving the main looper's clock
     * (home's spotlight gallery, once its flip is due, keeps the clock from moving on).
     */
    private static void settle() throws Exception {
        // 30 rounds of 100 ms make the three seconds. Each idle runs only tasks already due, and
        // the sleep gives answers time to be posted before the next round.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /**
     * Draws a view that no window holds, at a phone's width, into target/screens/NAME.png.
     */
    private static void save(View view, String name) throws Exception {
        float density = view.getResources().getDisplayMetrics().density;
        // 360 by 80 dp in pixels. At density 2.0 that is 720 by 160, and the cast truncates any
        // fraction.
        int width = (int) (360 * density);
        int height = (int) (80 * density);
        // EXACTLY specs force that size whatever the view asks for. Without layout the view keeps
        // a zero size and draws nothing.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The new bitmap is transparent, so white fills whatever the view leaves undrawn.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        // Relative to the working directory; mkdirs creates target/screens when absent, and an
        // earlier picture is overwritten.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
