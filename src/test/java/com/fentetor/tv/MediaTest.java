/*
 * Robolectric tests of the video, news and movie sections. Own MP4 videos play, end and reopen at
 * the start or with a resume offer. News providers list items that play in the YouTube player,
 * with page events fed in through the WebView's JavaScript bridge. Movies are listed newest first
 * and have a refresh button. Progress is seeded with ResumeStore.save before an item is opened,
 * and resumeOffer checks the dialog and accepts it.
 */
package com.fentetor.tv;

import static com.fentetor.tv.Screen.click;
import static com.fentetor.tv.Screen.idle;
import static com.fentetor.tv.Screen.key;
import static com.fentetor.tv.Screen.launch;
import static com.fentetor.tv.Screen.texts;
import static com.fentetor.tv.Screen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class MediaTest {
    /**
     * Returns the first view of the given list type under the decor view; each call comes right
     * after a section is opened, where that first match is the section's list.
     */
    private static AbsListView list(MainActivity activity, Class<? extends AbsListView> type) {
        return Screen.find(activity.getWindow().getDecorView(), type, null).get(0);
    }

    /**
     * Times show as minutes:seconds, so a saved 45_000 reads 0:45 and 95_000 reads 1:35; the
     * dialog must carry that text before continue is tapped.
     */
    private static void resumeOffer(String expectedTime) {
        assertFalse(Screen.find(Screen.dialog(), android.widget.TextView.class, expectedTime + " থেকে আবার দেখবেন?").isEmpty());
        click(Screen.dialog(), "চালিয়ে যান");
    }

    /** Plays a page event as the YouTube iframe page would through its bridge (under Robolectric the WebView runs no page). */
    private static void youtubeEvent(MainActivity activity, int state) throws Exception {
        // Finds the object registered on the WebView as the page's event bridge and calls its
        // state(int) method by reflection. setAccessible lets the call go through even if the
        // bridge class is not public, and the short idle lets posted UI work run.
        WebView web = Screen.find(activity.getWindow().getDecorView(), WebView.class, null).get(0);
        Object bridge = shadowOf(web).getJavascriptInterface("HosnearaEvents");
        java.lang.reflect.Method method = bridge.getClass().getMethod("state", int.class);
        method.setAccessible(true);
        method.invoke(bridge, state);
        idle(50);
    }

    @Test
    public void ourVideosListPlayTheMp4AndOfferToResume() {
        ActivityController<MainActivity> app = launch();
        MainActivity activity = app.get();
        click(activity, "▶ ভিডিও");
        String shown = texts(activity);
        assertTrue(shown.contains("▶  স্বাগতম: কীভাবে দেখবেন") && shown.contains("▶  পর্দার পেছনে"));
        assertFalse(shown.contains("পুরোনো প্রচার"));
        // Waits up to 10_000 for any ImageView to get a drawable, which means the thumbnails have
        // loaded.
        assertTrue(until(() -> Screen.find(activity.getWindow().getDecorView(), ImageView.class, null).stream().anyMatch(view -> view.getDrawable() != null), 10_000));

        ListView videos = (ListView) list(activity, ListView.class);
        // Position 1 is the second video in the list.
        videos.performItemClick(null, 1, 1);
        assertTrue(Screen.playing(activity, "পর্দার পেছনে"));
        assertTrue(until(() -> texts(activity).contains("ভিডিও শেষ হ"), 30_000));
        // Leaving and coming back after the end waits at the start, not at the end.
        app.pause().resume();
        // The player shows position 00:00 over duration 00:03 again, with no end message.
        boolean atStart = until(() -> texts(activity).contains("00:00\n00:03") && !texts(activity).contains("ভিডিও শেষ হ"), 10_000);
        assertTrue(texts(activity), atStart);

        key(activity, KeyEvent.KEYCODE_BACK);
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(texts(activity).contains("আমাদের ভিডিও"));
        // Progress for own videos is keyed by own_ plus the video id; saving 45 s of 600 s makes
        // reopening offer to resume.
        new ResumeStore(activity).save("own_behind-the-scenes", 45_000, 600_000);
        ((ListView) list(activity, ListView.class)).performItemClick(null, 1, 1);
        idle(20);
        resumeOffer("0:45");
        assertTrue(Screen.playing(activity, "পর্দার পেছনে"));
    }

    @Test
    public void newsProvidersItemsAndAReplayInTheYouTubePlayer() throws Exception {
        MainActivity activity = launch().get();
        click(activity, "খবর");
        assertTrue(texts(activity).contains("ঢাকা ডেস্ক\n3টি সাম্প্রতিক ভিডিও"));
        list(activity, android.widget.GridView.class).performItemClick(null, 0, 0);
        idle(20);
        assertTrue(texts(activity).contains("‹ সংবাদমাধ্যম • ঢাকা ডেস্ক"));
        AbsListView items = list(activity, ListView.class);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) titles.add(((NewsCatalog.Item) items.getAdapter().getItem(i)).title);
        assertEquals(List.of("দুপুরের সংবাদ", "সকালের সংবাদ", "রাতের সংবাদ"), titles);

        items.performItemClick(null, 0, 0);
        idle(50);
        assertTrue(Screen.playing(activity, "দুপুরের সংবাদ"));
        // State 1 is the YouTube player's playing state, and receiving it clears the loading
        // message.
        youtubeEvent(activity, 1);
        assertFalse(texts(activity).contains("YouTube ভিডিও লোড"));
        idle(200);
        click(activity, "পরের ›");
        assertTrue(Screen.playing(activity, "সকালের সংবাদ"));
        idle(200);
        // From the second item, the previous button reaches the first, and pressing it again wraps
        // to the last of the three.
        click(activity, "‹ আগের");
        idle(200);
        click(activity, "‹ আগের");
        assertTrue(Screen.playing(activity, "রাতের সংবাদ"));
        // Back from the player returns to the provider's item list, and back again returns to the
        // provider chooser.
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(texts(activity).contains("‹ সংবাদমাধ্যম • ঢাকা ডেস্ক"));
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(texts(activity).contains("সংবাদমাধ্যম বেছে নিন"));
    }

    @Test
    public void moviesNewestFirstPlayWithTheResumeOfferAndRefresh() {
        MainActivity activity = launch().get();
        click(activity, "সিনেমা");
        assertTrue(texts(activity).contains("সব প্রকাশক • 3টি সিনেমা • নতুন প্রকাশ আগে"));
        AbsListView items = list(activity, ListView.class);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) ids.add(((NewsCatalog.Item) items.getAdapter().getItem(i)).videoId);
        // Movies come newest first, and their progress is keyed by movie_ plus the video id.
        assertEquals(List.of("movieNew001", "movieMid001", "movieOld001"), ids);

        new ResumeStore(activity).save("movie_movieNew001", 95_000, 5_400_000);
        items.performItemClick(null, 0, 0);
        idle(20);
        resumeOffer("1:35");
        assertTrue(Screen.playing(activity, "নতুন ছবি"));
        key(activity, KeyEvent.KEYCODE_BACK);
        // The refresh button ends with a toast once the channel list check is done; up to 20_000
        // of waiting is allowed for it.
        click(activity, "হালনাগাদ");
        assertTrue(until(() -> "চ্যানেল তালিকা পরীক্ষা শেষ।".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 20_000));
    }
}
