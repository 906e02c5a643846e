package com.melvozo.editor.totd;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (mvn -q test -Dtest=StartApp): starts the stand-in server, launches the
 * launcher activity of the manifest, prints the texts on the screen and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The server starts first, so any request the launcher makes during setup reaches it.
        TestSupport.server();
        App app = (App) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // An always-true condition still idles the main looper once, running what setup posted.
        TestSupport.waitUntil(() -> true);
        System.out.println("Started " + launcher.getSimpleName() + ": " + TestSupport.texts(activity.getWindow().getDecorView()));
        // The relative path resolves against the test run's working directory.
        File png = new File("target/screens/main.png");
        TestSupport.screenshot(activity.getWindow().getDecorView(), png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
