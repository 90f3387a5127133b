/*
 * A single test that prepares the host for installs and launches MainActivity. It waits for the
 * quoted loading text to go, then idles three more seconds. Finally it prints the visible texts
 * and saves a PNG of the decor view to target/start-screen.png, asserting nothing.
 */
package com.fentetor.tv;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The app's start on its Robolectric host: launches MainActivity, prints the screen's texts, saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = {UpdateHost.PassThroughSigningInfo.class, UpdateHost.FileChannelDataSource.class})
public class Start {
    @Test
    public void start() throws Exception {
        UpdateHost.prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 600 times with 50 ms idles, about 30 s of looper time. Unlike Screen.launch,
        // it does not wait for a sync status.
        for (int i = 0; i < 600 && Screen.texts(activity).contains("চ্যানেল সাজানো হচ্ছে"); i++) Screen.idle(50);
        Screen.idle(3000);
        System.out.println(Screen.texts(activity));
        View view = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the @Config qualifiers fix.
        // NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        // Runs anything still queued on the main looper before the test returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
