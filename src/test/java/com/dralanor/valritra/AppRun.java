package com.dralanor.valritra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.controller.activity.SplashScreenActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import standin.BackendServer;

/**
 * Runs the app as a launcher does, against the back end's replacement on the port that
 * R.string.v_api_url names.
 */
public final class AppRun {

    private static final String RUNNING_BACKEND = "apprun.backend.stop";

    private AppRun() {
    }

    /**
     * Starts the back end's replacement once per sandbox. A server that another sandbox of this
     * JVM started holds the port: it is stopped first, through the JVM's own properties, which
     * every sandbox shares.
     */
    public static BackendServer backend() throws IOException {
        if (BackendServer.getRunning() == null) {
            int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.v_api_url)).getPort();
            // A Runnable is stored rather than the server because java.lang classes are shared by
            // every sandbox. A BackendServer from another sandbox's class loader could not be cast
            // here.
            Object other = System.getProperties().get(RUNNING_BACKEND);
            if (other instanceof Runnable) {
                ((Runnable) other).run();
            }
            final BackendServer backend = BackendServer.start(port);
            System.getProperties().put(RUNNING_BACKEND, (Runnable) backend::stop);
        }
        return BackendServer.getRunning();
    }

    /**
     * Runs the main looper, moving its clock on, until the condition holds or the time is up. The
     * tasks due are run one by one, at most a few hundred a step, so a task that posts itself
     * again at once (a Gallery's fling) does not hold the looper.
     */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // The time limit is wall-clock time. The looper's clock is moved separately, 100 ms per
        // pass.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            long step = SystemClock.uptimeMillis() + 100;
            // The cap of 500 tasks keeps a task that reposts itself from spinning this loop
            // forever.
            for (int i = 0; i < 500; i++) {
                Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
                // Zero means nothing is scheduled. Tasks due after this step wait for a later
                // pass.
                if (next.isZero() || next.toMillis() > step) {
                    break;
                }
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // The clock only moves forward. If the tasks have already moved it past the step, it
            // stays where it is.
            if (step > SystemClock.uptimeMillis()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(step - SystemClock.uptimeMillis()));
            }
            if (condition.call()) {
                return true;
            }
            // Sleeping gives other threads, such as server responses, real time to arrive before
            // the next pass.
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Launches the manifest's launcher activity as a launcher does.
     */
    public static SplashScreenActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start, resume and the first layout.
        return Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
    }

    /**
     * Runs the main looper until the activity starts another one, and returns that intent.
     */
    public static Intent nextStarted(final Activity from, long timeoutMs) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        }, timeoutMs);
        return next[0];
    }

    /**
     * Launches the app and starts each activity that the current one starts, as the system
     * would, until one of the given class is up.
     */
    public static <T extends Activity> T launchUntil(Class<T> target, long timeoutMs) throws Exception {
        Activity current = launch();
        long end = System.currentTimeMillis() + timeoutMs;
        while (!target.isInstance(current) && System.currentTimeMillis() < end) {
            // Each wait gets only what is left of the overall timeout.
            Intent next = nextStarted(current, end - System.currentTimeMillis());
            if (next == null) {
                break;
            }
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            current = Robolectric.buildActivity(type, next).setup().get();
        }
        // Returns null if the timeout runs out, or if an activity starts nothing more, before the
        // target comes up.
        return target.isInstance(current) ? target.cast(current) : null;
    }

    private static void endAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).clearDisappearingChildren();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Draws the activity's window into target/screens/NAME.png.
     */
    public static File screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap refuses a zero size, so a window not yet laid out still gives a 1 x
        // 1 picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // A removed fragment's view fades out over frames that this drawing does not count:
        // the picture shows the screen as it stays.
        endAnimations(decor);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // mkdirs is needed because target/screens may not exist yet.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }
}
