package com.dralanor.valritra;

import com.dralanor.valritra.controller.activity.HostActivity;
import com.dralanor.valritra.controller.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: starts the stand-in servers, launches the launcher activity as a launcher
 * does and saves a picture of each screen it reaches under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppRun.backend();
        SplashScreenActivity splash = AppRun.launch();
        AppRun.waitFor(() -> false, 900);
        AppRun.screenshot(splash, "splash");
    }
}
