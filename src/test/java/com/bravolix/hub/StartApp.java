package com.bravolix.hub;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertNotNull;

/**
 * The start command (README): starts the app as Android does — application, app service, the
 * launcher intent to ActivityStartup, then the screen it opens — prints the visible texts of the
 * screen reached and saves its screenshot as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity screen = AppRun.start();
        assertNotNull("the start opened no screen", screen);
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        for (String text : AppRun.visibleTexts(screen))
            System.out.println("  " + text);
        File shot = AppRun.screenshot(screen, "start");
        System.out.println("Screenshot: " + shot.getPath());
    }
}
