/*
 * Launches the app in Robolectric through the manifest's launcher entry, as the phone would. Its
 * server is localhost on the port from the "port" system property, or 8080 when that is unset. The
 * first screen is then drawn into target/screen.png. The URL is committed before the activity is
 * built, so anything that reads server_url at start sees it.
 */
package com.quasarix.otoreport;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the phone would, from the manifest's launcher entry, pointed at the stub server
 * on -Dport, and writes its screen to target/screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", "http://localhost:" + System.getProperty("port", "8080") + "/").commit();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(Screens.classOf(launch), launch).setup().get();
        View screen = activity.getWindow().getDecorView();
        // The class's NATIVE graphics mode is what lets draw render real pixels into this bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream does not create
        // missing directories.
        FileOutputStream out = new FileOutputStream("target/screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Started " + activity.getClass().getSimpleName() + "; screen in target/screen.png");
    }
}
