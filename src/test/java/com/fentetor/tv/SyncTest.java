/*
 * Tests how the home screen reflects the catalog sync against the served data. The cases cover the
 * channel list and the stored revision after a sync, the notices and what a tap on one shows, and
 * a failed refresh leaving the list in place. Each test starts through Screen.launch, and override
 * files are cleared after each one so later tests see the default data.
 */
package com.fentetor.tv;

import static com.fentetor.tv.Screen.channels;
import static com.fentetor.tv.Screen.click;
import static com.fentetor.tv.Screen.launch;
import static com.fentetor.tv.Screen.texts;
import static com.fentetor.tv.Screen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SyncTest {
    /**
     * Runs after every test, including a failing one, so files written by Screen.serve cannot
     * carry into the next test.
     */
    @After
    public void restore() throws Exception { Screen.restoreStandIn(); }

    /**
     * True when any shown channel's name equals the given name exactly, case included.
     */
    private static boolean lists(MainActivity activity, String name) {
        for (Catalog.Channel channel : channels(activity)) if (channel.name.equals(name)) return true;
        return false;
    }

    @Test
    public void theServersNewerCatalogReplacesTheBundledOneAndIsCached() throws Exception {
        MainActivity activity = launch().get();
        assertTrue(lists(activity, "CHANNEL 24"));
        assertTrue(texts(activity).contains("9টি চ্যানেল  •  তালিকা হালনাগাদ"));
        // Reads through a fresh CatalogRepository rather than the screen, and the stored revision
        // must equal the expected value.
        assertEquals(20261215, new CatalogRepository(activity).load().revision);
        // Sets the text of the first EditText in the tree. The next assertion waits up to 10 s for
        // the logo file to appear in the app's cache folder.
        Screen.find(activity.getWindow().getDecorView(), android.widget.EditText.class, null).get(0).setText("24");
        assertTrue(until(() -> new java.io.File(activity.getCacheDir(), "channel-logos/channel-24.png").isFile(), 10_000));
        // Log lines have the form METHOD port host/path, so this requires a GET for the logo on
        // port 443.
        assertTrue(Screen.requests().contains("GET 443 tv.channel-cdn.example/channel-logos/channel-24.png"));
    }

    @Test
    public void theExperienceNoticesShowOnTheHomeAndOpenOnTap() {
        MainActivity activity = launch().get();
        // get(0) throws, failing the test, when no TextView contains the notice text.
        TextView notice = Screen.find(activity.getWindow().getDecorView(), TextView.class, "● সার্ভার রক্ষণাবেক্ষণ").get(0);
        assertTrue(notice.getText().toString().endsWith("আরও 1টি"));
        notice.performClick();
        Screen.idle(20);
        // Gathers the activity's texts plus those of the latest dialog. When no dialog shows,
        // dialog() is null and find returns an empty list, so only the activity's texts count.
        String shown = texts(activity) + Screen.find(Screen.dialog(), TextView.class, null).stream().map(view -> view.getText().toString()).reduce("", String::concat);
        assertTrue(shown, shown.contains("সংযোগের খবর") && shown.contains("নতুন চ্যানেল") && shown.contains("CHANNEL 24 এখন তালিকায়।"));
    }

    @Test
    public void aNotFoundAnswerKeepsWhatIsShown() throws Exception {
        MainActivity activity = launch().get();
        // An empty override for each of the five data files makes each of those endpoints answer
        // 404.
        for (String name : new String[] {"catalog.json", "content.json", "experience.json", "news.json", "movies.json"}) Screen.serve(name, "");
        click(activity, "⚙");
        // Taps the ⚙ button, then the quoted button inside the dialog that opened.
        click(Screen.dialog(), "চ্যানেল তালিকা হালনাগাদ করুন");
        // Only the latest toast is compared, polled for up to 20 s.
        assertTrue(until(() -> "এখন তালিকা সার্ভারে যোগাযোগ হয়নি। রাখা তালিকা ব্যবহার করতে পারেন।".equals(ShadowToast.getTextOfLatestToast()), 20_000));
        assertTrue(lists(activity, "CHANNEL 24"));
        assertTrue(texts(activity).contains("● সার্ভার রক্ষণাবেক্ষণ"));
        // The earlier sync status line must no longer be visible.
        assertFalse(texts(activity).contains("9টি চ্যানেল  •  তালিকা হালনাগাদ"));
    }
}
