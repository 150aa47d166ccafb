package com.dralanor.valritra;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.AdapterView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.controller.activity.HostActivity;
import com.dralanor.valritra.controller.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: starts the stand-in servers, launches the launcher activity as a launcher
 * does and saves a picture of each screen it reaches under target/screens/: the splash, then the
 * host at home, on a phone and on a tablet.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        run("phone");
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void startOnTablet() throws Exception {
        run("tablet");
    }

    private static void run(String device) throws Exception {
        AppRun.backend();
        SplashScreenActivity splash = AppRun.launch();
        AppRun.waitFor(() -> false, 900);
        AppRun.screenshot(splash, device + "-splash");
        final HostActivity host = Robolectric.buildActivity(HostActivity.class, AppRun.nextStarted(splash, 20000)).setup().get();
        assertNotNull(host);
        final AdapterView<?> videos = (AdapterView<?>) host.findViewById(R.id.most_recents);
        AppRun.waitFor(() -> videos.getAdapter() != null && videos.getChildCount() > 0, 10000);
        // The home ad spot counts down first; the pictures loads meanwhile.
        AppRun.waitFor(() -> host.findViewById(R.id.host_ad_container).getVisibility() != View.VISIBLE, 20000);
        AppRun.screenshot(host, device + "-home");
    }
}
