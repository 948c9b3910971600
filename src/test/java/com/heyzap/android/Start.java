/*
 * Opens the app from the package manager's launch intent, as a phone's launcher would, and prints
 * the visible texts of that activity. If that activity started another one at once, it opens and
 * prints that one too, then draws the top screen into a bitmap and saves it as a PNG. Native
 * graphics mode is needed so that drawing fills the bitmap with real pixels.
 */
package com.heyzap.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command: launches the app as a phone does, against the stand-in server on this
 * machine, prints the texts of the screen that opens and saves a picture of it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends TestSupport {
    @Test
    public void start() throws Exception {
        Intent launch = HeyzapApplication.getContext().getPackageManager()
                .getLaunchIntentForPackage(HeyzapApplication.HEYZAP_PACKAGE_NAME);
        Activity hub = open(launch);
        System.out.println("=== " + hub.getClass().getSimpleName() + " ===");
        System.out.println(texts(hub));
        Activity top = hub;
        // Only the first activity the launched one started is opened; any later ones are ignored.
        Intent next = shadowOf(hub).getNextStartedActivity();
        if (next != null) {
            top = open(next);
            System.out.println("=== " + top.getClass().getSimpleName() + ", over it ===");
            System.out.println(texts(top));
        }
        View root = top.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so setup must have measured it; a zero
        // size makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/start.png");
    }

    /**
     * Builds the activity named by the intent's component and takes it to resumed, then idles the
     * main looper 100 times with 20 ms sleeps, about two seconds, so server replies posted back to
     * the main thread are handled before texts are read.
     */
    private static Activity open(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return activity;
    }
}
