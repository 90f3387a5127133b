/*
 * Drives the launched main screen under Robolectric, at a fixed phone-sized configuration, to
 * check channel playback. It checks that tapping a channel starts it and records it as the last
 * one, and that a channel whose streams all fail ends in an error text with a visible retry
 * button. It also checks that next and previous wrap around the list, that fullscreen and lock
 * change the screen, and that a sponsor clip comes before the player. Each test launches a fresh
 * activity and waits on asynchronous work with idle or until; ReportingTest reuses tap.
 */
package com.fentetor.tv;

import static com.fentetor.tv.Screen.channelList;
import static com.fentetor.tv.Screen.channels;
import static com.fentetor.tv.Screen.click;
import static com.fentetor.tv.Screen.idle;
import static com.fentetor.tv.Screen.key;
import static com.fentetor.tv.Screen.launch;
import static com.fentetor.tv.Screen.texts;
import static com.fentetor.tv.Screen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class PlaybackTest {
    /**
     * Finds the channel's position by exact name in the shown list, then clicks that row, offset
     * by the list's header count. If no channel has the name, the loop runs off the end and get
     * throws, failing the test; idle(20) then lets posted work run.
     */
    static void tap(MainActivity activity, String name) {
        ListView list = channelList(activity);
        int index = 0;
        List<Catalog.Channel> shown = channels(activity);
        while (!shown.get(index).name.equals(name)) index++;
        list.performItemClick(null, list.getHeaderViewsCount() + index, 0);
        idle(20);
    }

    static String last(MainActivity activity) {
        // A fresh StablePreferences is built on each call, so polling through until sees each
        // newly stored value.
        return new StablePreferences(activity).last();
    }

    @Test
    public void aChannelPlaysFromItsLanSourceFirstAndBecomesTheLastOne() throws Exception {
        MainActivity activity = launch().get();
        tap(activity, "BTV");
        assertTrue(Screen.playing(activity, "CH 01  •  BTV"));
        // The last channel is stored asynchronously, so the check polls for up to 20 seconds
        // instead of asserting once.
        assertTrue(until(() -> "btv".equals(last(activity)), 20_000));
        // After one play, recent_ids must be a JSON array holding exactly that one id.
        assertEquals("[\"btv\"]", new StablePreferences(activity).raw.getString("recent_ids", ""));
        List<String> requests = Screen.requests();
        int lan = requests.indexOf("GET 80 iptv.isp.lan/hls/btv/index.m3u8");
        int internet = requests.indexOf("GET 443 live.streamhub.example/hls/btv/index.m3u8");
        // indexOf gives -1 for a request never made, so the check passes when the LAN request
        // exists and the internet one is either absent or later in the list.
        assertTrue(requests.toString(), lan >= 0 && (internet < 0 || lan < internet));
    }

    @Test
    public void aChannelWhoseStreamsAllFailEndsInTheErrorTextWithRetry() {
        MainActivity activity = launch().get();
        tap(activity, "SONY AATH");
        assertTrue(Screen.playing(activity, "CH 06  •  SONY AATH"));
        // Failing through every source takes a while, so the wait allows 90 seconds; the assertion
        // message is the screen's collected text.
        boolean failed = until(() -> texts(activity).contains("এখন এই ভিডিও সংযোগটি"), 90_000);
        assertTrue(texts(activity), failed);
        assertFalse(Screen.find(activity.getWindow().getDecorView(), Button.class, "আবার চেষ্টা করুন").get(0).getVisibility() != android.view.View.VISIBLE);
        // A channel that never played must not become the last one.
        assertFalse("sony-aath".equals(last(activity)));
    }

    @Test
    public void nextAndPreviousWrapFullscreenAndLock() {
        MainActivity activity = launch().get();
        int count = channels(activity).size();
        // Starting on the final channel means next must wrap to the first channel and previous
        // must wrap back.
        Catalog.Channel lastChannel = channels(activity).get(count - 1);
        tap(activity, lastChannel.name);
        assertTrue(Screen.playing(activity, lastChannel.name));
        idle(200);
        click(activity, "পরের ›");
        assertTrue(Screen.playing(activity, "CH 01  •  BTV"));
        idle(200);
        click(activity, "‹ আগের");
        // The label is built in the same "CH %02d  •  name" form as the literal labels; number 7,
        // for example, gives "CH 07".
        assertTrue(Screen.playing(activity, String.format("CH %02d  •  %s", lastChannel.number, lastChannel.name)));

        // This text is absent while fullscreen, appears after the smaller-screen control and
        // disappears again after fullscreen.
        assertFalse(texts(activity).contains("আরও চ্যানেল"));
        click(activity, "ছোট পর্দা");
        assertTrue(texts(activity).contains("আরও চ্যানেল"));
        click(activity, "পূর্ণ পর্দা");
        assertFalse(texts(activity).contains("আরও চ্যানেল"));

        click(activity, "লক");
        assertEquals("পর্দা লক হয়েছে। খুলতে ‘খুলুন’ চাপুন", ShadowToast.getTextOfLatestToast());
        idle(200);
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        click(activity, "পরের ›");
        // While locked, neither the down key nor next may leave the final channel.
        assertTrue(texts(activity).contains(lastChannel.name));
        key(activity, KeyEvent.KEYCODE_BACK);
        // Back ends the lock, which a second toast confirms.
        assertEquals("পর্দা খোলা হয়েছে", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePreRollShowsBeforeAChannelAndEndsIntoThePlayer() {
        MainActivity activity = launch().get();
        tap(activity, "T SPORTS HD");
        // The sponsor text must show right after the tap, before the player label.
        assertTrue(texts(activity), texts(activity).contains("স্পনসর ভিডিও"));
        // The pre-roll has up to 30 seconds to end into the player, after which its text must be
        // gone.
        assertTrue(until(() -> texts(activity).contains("CH 03  •  T SPORTS HD"), 30_000));
        assertFalse(texts(activity).contains("স্পনসর ভিডিও"));
    }
}
