/*
 * Robolectric checks of the promotional UI, driven through the Screen helpers. The home poster
 * strip advances by itself over idle time and steps with its › button. Its enlarged preview dialog
 * has its own next button and closes on back. Section ads may appear on entering the video
 * section, and their skip button closes the dialog.
 */
package com.fentetor.tv;

import static com.fentetor.tv.Screen.click;
import static com.fentetor.tv.Screen.idle;
import static com.fentetor.tv.Screen.key;
import static com.fentetor.tv.Screen.launch;
import static com.fentetor.tv.Screen.texts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class AdsTest {
    @Test
    public void homePostersRotateStepAndOpenThePreview() {
        org.robolectric.android.controller.ActivityController<MainActivity> app = launch();
        MainActivity activity = app.get();
        assertTrue(texts(activity).contains("প্রচার · 1/2 · শীতের অফার"));
        // The window gains focus and the search box takes focus before time is advanced; after
        // 12_500 of idle the strip shows poster 2 of 2.
        app.windowFocusChanged(true);
        Screen.find(activity.getWindow().getDecorView(), android.widget.EditText.class, null).get(0).requestFocus();
        idle(12_500);
        assertTrue(texts(activity).contains("প্রচার · 2/2 · ক্রিকেট সরাসরি"));
        // Pressing › on 2/2 wraps back to 1/2.
        click(activity, "›");
        assertTrue(texts(activity).contains("প্রচার · 1/2 · শীতের অফার"));
        click(activity, "বড় করুন");
        View preview = Screen.dialog();
        assertNotNull(preview);
        click(preview, "পরের ›");
        assertFalse(Screen.find(preview, android.widget.TextView.class, "ক্রিকেট সরাসরি").isEmpty());
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(Screen.dialog() == null);
    }

    /** Section ads come by chance under the served adPolicy (33 %, after two warm-up entries): switch until one shows. */
    @Test
    public void aSectionAdShowsWhenSwitchingSectionsAndItsSkipOpensTheSection() {
        MainActivity activity = launch().get();
        View ad = null;
        // Even turns open the video section and odd turns go home, so 80 clicks give 40 chances at
        // the ad. Every entry that shows no ad must show the video section's heading.
        for (int i = 0; i < 80 && ad == null; i++) {
            click(activity, i % 2 == 0 ? "▶ ভিডিও" : "হোম");
            View dialog = Screen.dialog();
            if (dialog != null && !Screen.find(dialog, android.widget.TextView.class, "প্রচার • Sample Broadcast").isEmpty()) ad = dialog;
            else if (i % 2 == 0) assertTrue(texts(activity).contains("আমাদের ভিডিও"));
        }
        assertNotNull(ad);
        assertFalse(texts(activity).contains("আমাদের ভিডিও") && texts(activity).contains("চ্যানেল বেছে নিন"));
        click(ad, "এড়িয়ে যান");
        assertTrue(Screen.dialog() == null);
    }
}
