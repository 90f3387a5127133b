/*
 * Robolectric tests of the channel home screen, driven through the Screen helpers. They cover
 * which catalog is shown at start, search, the category filter, long-press favourites, dialing by
 * digit keys, back handling, and settings that must survive a fresh launch(). names returns
 * channel names in list order, so assertEquals on it checks order as well as content. search types
 * into the first EditText on screen, then idles so the filtered list is rebuilt before the asserts
 * run.
 */
package com.fentetor.tv;

import static com.fentetor.tv.Screen.channels;
import static com.fentetor.tv.Screen.click;
import static com.fentetor.tv.Screen.idle;
import static com.fentetor.tv.Screen.key;
import static com.fentetor.tv.Screen.launch;
import static com.fentetor.tv.Screen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class HomeTest {
    private static List<String> names(MainActivity activity) {
        List<String> out = new ArrayList<>();
        for (Catalog.Channel channel : channels(activity)) out.add(channel.name);
        return out;
    }

    private static void search(MainActivity activity, String query) {
        Screen.find(activity.getWindow().getDecorView(), EditText.class, null).get(0).setText(query);
        idle(20);
    }

    @Test
    public void startShowsTheBundledChannelsAndIgnoresAnUnverifiedCache() throws Exception {
        // Builds a cache envelope from the bundled catalog with a much higher revision and the
        // first channel renamed, plus a signature that does not verify. It is written into the
        // files directory before launch, so the app finds it at start.
        byte[] bundled = Net.read(RuntimeEnvironment.getApplication().getAssets().open("catalog.json"), Catalog.MAX_BYTES);
        JSONObject forged = new JSONObject(new String(bundled, StandardCharsets.UTF_8)).put("revision", 99999999);
        forged.getJSONArray("channels").getJSONObject(0).put("name", "FORGED CHANNEL");
        String payload = android.util.Base64.encodeToString(forged.toString().getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "catalog-envelope.json").toPath(),
                new JSONObject().put("payload", payload).put("signature", "AAAA").toString().getBytes(StandardCharsets.UTF_8));

        MainActivity activity = launch().get();
        List<String> shown = names(activity);
        // containsAll is used rather than equality because the bundled list may hold more than
        // these eight. The renamed channel must be absent, which shows the high revision alone
        // does not win over a failed signature.
        assertTrue(shown.toString(), shown.containsAll(List.of("BTV", "SOMOY TV", "T SPORTS HD", "PTV SPORTS", "STAR JALSHA", "SONY AATH", "ALJAZEERA NEWS", "CARTOON NETWORK")));
        assertFalse(shown.contains("FORGED CHANNEL"));
    }

    @Test
    public void searchFindsByNameNumberBengaliDigitsAndAlias() {
        MainActivity activity = launch().get();
        // Lower-case "jalsha" matches the upper-case name and "7" matches by number; then a
        // Bengali digit and a Bengali alias are tried. A query matching nothing leaves the list
        // empty and shows the empty-list message.
        search(activity, "jalsha");
        assertEquals(List.of("STAR JALSHA"), names(activity));
        search(activity, "7");
        assertEquals(List.of("ALJAZEERA NEWS"), names(activity));
        search(activity, "\u09eb");
        assertEquals(List.of("STAR JALSHA"), names(activity));
        search(activity, "\u09b8\u09ae\u09af\u09bc");
        assertEquals(List.of("SOMOY TV"), names(activity));
        search(activity, "no such channel");
        assertTrue(channels(activity).isEmpty());
        assertTrue(texts(activity).contains("এখানে চ্যানেল নেই।"));
    }

    @Test
    public void categoryButtonsCountAndFilter() {
        MainActivity activity = launch().get();
        // A category button reads the name, two spaces and the count, so this one holds two
        // channels and filters to exactly those two, in this order. The all button has the two
        // spaces and no count.
        assertTrue(texts(activity).contains("খেলা  2"));
        click(activity, "খেলা  2");
        assertEquals(List.of("T SPORTS HD", "PTV SPORTS"), names(activity));
        click(activity, "সব  ");
        assertTrue(names(activity).size() >= 8);
    }

    @Test
    public void longPressTogglesAFavouriteWithToastStarAndFavouritesMode() {
        MainActivity activity = launch().get();
        ListView list = Screen.channelList(activity);
        // Positions passed to the long-click listener include header rows, so the channel's index
        // is offset by getHeaderViewsCount; the listener is called directly with a null view and
        // id 0.
        int row = list.getHeaderViewsCount() + names(activity).indexOf("STAR JALSHA");
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        idle(50);
        assertEquals("পছন্দের তালিকায় রাখা হয়েছে", ShadowToast.getTextOfLatestToast());
        click(activity, "★ পছন্দ");
        assertEquals(List.of("STAR JALSHA"), names(activity));
        assertTrue(texts(activity).contains("★"));
        list = Screen.channelList(activity);
        // In favourites mode STAR JALSHA is the first data row, so long-pressing it removes it and
        // empties the list.
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
        idle(50);
        assertEquals("পছন্দের তালিকা থেকে সরানো হয়েছে", ShadowToast.getTextOfLatestToast());
        assertTrue(channels(activity).isEmpty());
    }

    @Test
    public void digitsDialAChannelAndUnknownNumbersSaySo() {
        MainActivity activity = launch().get();
        // Two digits show the pending number 98, and Enter dials it at once; no channel has that
        // number, so a message is shown instead.
        key(activity, KeyEvent.KEYCODE_9);
        key(activity, KeyEvent.KEYCODE_8);
        assertTrue(texts(activity).contains("চ্যানেল 98"));
        key(activity, KeyEvent.KEYCODE_ENTER);
        assertTrue(texts(activity).contains("এই নম্বরে চ্যানেল নেই"));
        // A single digit with no Enter dials by itself once 1200 of idle have passed, reaching CH
        // 03.
        key(activity, KeyEvent.KEYCODE_3);
        idle(1200);
        assertTrue(Screen.playing(activity, "CH 03  •  T SPORTS HD"));
    }

    @Test
    public void backClearsTheSearchThenAsksToExit() {
        // A phone's window is in touch mode, and a tap on the search box focuses it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        MainActivity activity = launch().get();
        // With the search box focused and filled, the first back empties it and restores the full
        // list; only the second back asks to exit, and confirming finishes the activity.
        Screen.find(activity.getWindow().getDecorView(), EditText.class, null).get(0).requestFocus();
        search(activity, "btv");
        key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals("", Screen.find(activity.getWindow().getDecorView(), EditText.class, null).get(0).getText().toString());
        assertTrue(names(activity).size() >= 8);
        key(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(Screen.find(Screen.dialog(), TextView.class, "অ্যাপ বন্ধ করবেন?").isEmpty());
        click(Screen.dialog(), "বন্ধ করুন");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void easyModeSwitchShowsTheEasyHomeAndLeadsBackToTheFullHome() {
        MainActivity activity = launch().get();
        click(activity, "⚙");
        // Setting labels show the current state, so clicking easy mode's "off" label turns it on.
        click(Screen.dialog(), "সহজ মোড: বন্ধ");
        assertEquals("সহজ মোড চালু হয়েছে", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(activity).contains("কী করতে চান?"));
        click(activity, "▶ টিভি দেখুন");
        assertTrue(texts(activity).contains("চ্যানেল বেছে নিন"));
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(texts(activity).contains("কী করতে চান?"));
        click(activity, "সব বিভাগ ও সেটিংস");
        assertTrue(texts(activity).contains("চ্যানেল বেছে নিন"));
        // The second launch reads easy_mode with a default of true, so reading false shows that
        // leaving through the full-home button stored it as off.
        assertFalse(launch().get().getSharedPreferences("InfoBD24SystemsTVPrefs", 0).getBoolean("easy_mode", true));
    }

    @Test
    public void dataSaverAndAutoPlayLastAreKeptAndTheLastChannelStartsOnRestart() {
        MainActivity activity = launch().get();
        click(activity, "⚙");
        // Data saver starts on and last-channel autoplay starts off; each click flips one, and its
        // label then shows the new state.
        click(Screen.dialog(), "ডেটা সাশ্রয়: চালু");
        assertEquals("পরের চ্যানেল থেকে কার্যকর হবে", ShadowToast.getTextOfLatestToast());
        click(Screen.dialog(), "শেষ চ্যানেল নিজে চালু: বন্ধ");
        assertFalse(Screen.find(Screen.dialog(), TextView.class, "শেষ চ্যানেল নিজে চালু: চালু").isEmpty());
        // Recording somoy-tv as watched while autoplay is on makes the next launch start CH 02.
        // The two backs leave the player so the settings button can be reached, where data saver
        // still reads off.
        new StablePreferences(activity).watched("somoy-tv");

        MainActivity restarted = launch().get();
        assertTrue(Screen.playing(restarted, "CH 02  •  SOMOY TV"));
        key(restarted, KeyEvent.KEYCODE_BACK);
        key(restarted, KeyEvent.KEYCODE_BACK);
        click(restarted, "⚙");
        assertFalse(Screen.find(Screen.dialog(), TextView.class, "ডেটা সাশ্রয়: বন্ধ").isEmpty());
    }

    @Test
    public void threeDigitsDialSoonerAFourthStartsAgainAndTheSearchBoxKeepsItsDigits() {
        MainActivity activity = launch().get();
        // Three digits dial without the single-digit pause: after only 400 of idle, 125 has
        // already been tried and found missing.
        key(activity, KeyEvent.KEYCODE_1);
        key(activity, KeyEvent.KEYCODE_2);
        key(activity, KeyEvent.KEYCODE_5);
        idle(400);
        assertTrue(texts(activity).contains("এই নম্বরে চ্যানেল নেই"));
        key(activity, KeyEvent.KEYCODE_1);
        key(activity, KeyEvent.KEYCODE_2);
        key(activity, KeyEvent.KEYCODE_5);
        // A fourth digit, here from the numeric keypad, starts a new entry holding just 3 instead
        // of extending to four digits; DPAD_DOWN later steps to CH 04.
        key(activity, KeyEvent.KEYCODE_NUMPAD_3);
        assertTrue(texts(activity).contains("চ্যানেল 3"));
        idle(1100);
        assertTrue(Screen.playing(activity, "CH 03  •  T SPORTS HD"));
        idle(200);
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(Screen.playing(activity, "CH 04  •  PTV SPORTS"));

        // The first back shows the more-channels overlay and the second leaves the player; with
        // the search box focused, a digit goes into the box and no dial prompt appears.
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(texts(activity).contains("আরও চ্যানেল"));
        key(activity, KeyEvent.KEYCODE_BACK);
        EditText box = Screen.find(activity.getWindow().getDecorView(), EditText.class, null).get(0);
        box.requestFocus();
        key(activity, KeyEvent.KEYCODE_7);
        assertFalse(texts(activity).contains("চ্যানেল 7"));
    }
}
