package com.brarolio.laguriofebrianoffline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start: opens the launcher screen on the host, prints what it shows and draws it to
 * target/screen.png. Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        AppHost host = AppHost.get();
        host.launch();
        System.out.println(host.describeScreen());
        // The path is relative to the working directory, so the absolute path is printed.
        File png = host.writeScreenshot(new File("target/screen.png"));
        System.out.println("Screen drawn to " + png.getAbsolutePath());
        // Closing lets a later test get a fresh host.
        host.close();
    }
}
