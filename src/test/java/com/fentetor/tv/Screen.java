/*
 * Helpers for Robolectric tests that move the paused main looper forward in small steps and read
 * the view tree of the activity or of the latest dialog. idle and until act as the clock, and
 * every other helper that waits goes through them. texts, find and channels walk the decor view
 * depth-first: find matches by type and substring, while texts gathers only what is visible. serve
 * writes override files into stubs/run/data, restoreStandIn empties that folder, and requests
 * reads the request log.
 */
package com.fentetor.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers: drive the paused main looper and read what the screen shows. */
final class Screen {
    /** Starts MainActivity as its host does and waits until the catalog has loaded and the first sync has ended. */
    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // The first wait ends once the quoted text is gone from the visible texts. Its boolean
        // result is not checked, so a 20 s timeout lets launch carry on regardless.
        until(() -> !texts(app.get()).contains("চ্যানেল সাজানো হচ্ছে"), 20_000);
        // (?s) lets the dot match newlines, which texts puts after each label. Either of the two
        // quoted status labels ends the wait.
        until(() -> texts(app.get()).matches("(?s).*(তালিকা হালনাগাদ|রাখা তালিকা ব্যবহার হচ্ছে).*"), 15_000);
        // A further 100 ms of looper time runs work that was posted just after the status label
        // appeared.
        idle(100);
        return app;
    }

    /** The channels the home list shows now. */
    static List<Catalog.Channel> channels(Activity activity) {
        List<Catalog.Channel> out = new ArrayList<>();
        // Any ListView whose adapter is a HeaderViewListAdapter counts as the home list. Items are
        // read from the first position after the headers, so header rows never appear, and every
        // such list adds its items.
        for (ListView list : find(activity.getWindow().getDecorView(), ListView.class, null))
            if (list.getAdapter() instanceof HeaderViewListAdapter)
                for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) out.add((Catalog.Channel) list.getAdapter().getItem(i));
        return out;
    }

    /**
     * Uses the same test as channels and returns the first match in tree order. With no match it
     * fails the test with an AssertionError.
     */
    static ListView channelList(Activity activity) {
        for (ListView list : find(activity.getWindow().getDecorView(), ListView.class, null))
            if (list.getAdapter() instanceof HeaderViewListAdapter) return list;
        throw new AssertionError("no channel list");
    }

    /** Clicks the button labelled exactly so, else the first whose label contains it. */
    static void click(View root, String label) {
        List<Button> buttons = find(root, Button.class, label);
        // Puts exact matches first, because false sorts before true and an exact label maps to
        // false. List.sort is stable, so ties keep tree order. Example: with buttons "Play all"
        // then "Play" and label "Play", "Play" moves ahead and is clicked.
        buttons.sort((a, b) -> Boolean.compare(!a.getText().toString().equals(label), !b.getText().toString().equals(label)));
        // Only the button's own visibility is checked, not its parents'. The 50 ms idle lets work
        // posted by the click run.
        for (Button button : buttons) if (button.getVisibility() == View.VISIBLE) { button.performClick(); idle(50); return; }
        throw new AssertionError("no button " + label);
    }

    /**
     * Searches the activity's whole decor view.
     */
    static void click(Activity activity, String label) { click(activity.getWindow().getDecorView(), label); }

    static View dialog() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog that Robolectric recorded is considered. The result is null
        // when there is none or when it is no longer showing, even if an older dialog still shows.
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
    }

    static void key(Activity activity, int code) {
        // Sends a down event and then an up event through the activity, then idles 20 ms so
        // handlers posted by the key can run.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(20);
    }

    /** Waits for the player's title (shown or hidden); a pre-roll that the served content may bring is skipped with back. */
    static boolean playing(Activity activity, String title) {
        return until(() -> {
            // On each poll, back is pressed while the quoted skip label is visible. Then any
            // TextView containing the title counts, visible or not, because find ignores
            // visibility.
            if (texts(activity).contains("এড়িয়ে যান")) key(activity, KeyEvent.KEYCODE_BACK);
            return !find(activity.getWindow().getDecorView(), TextView.class, title).isEmpty();
        }, 20_000);
    }

    /** The stand-in's folder for data that replaces stubs/data while a test runs; an empty file makes its endpoint answer 404. */
    static final Path STAND_IN_DATA = Path.of("stubs", "run", "data");

    static void serve(String name, String text) throws IOException {
        // Creates the folder first. An earlier file of the same name is overwritten.
        Files.createDirectories(STAND_IN_DATA);
        Files.writeString(STAND_IN_DATA.resolve(name), text);
    }

    static void restoreStandIn() throws IOException {
        // Deletes the files but keeps the folder, and does nothing when the folder is absent. A
        // non-empty subfolder would make Files.delete throw.
        if (Files.isDirectory(STAND_IN_DATA)) try (var files = Files.list(STAND_IN_DATA)) { for (Path file : files.toList()) Files.delete(file); }
    }

    /** The requests the stand-in has seen, one "METHOD port host/path" a line. */
    static List<String> requests() {
        // Reads the whole log on every call. An IOException, such as one for a missing log, is
        // rethrown unchecked.
        try { return Files.readAllLines(Path.of("stubs", "run", "requests.log")); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
    }

    static void idle(long millis) {
        // Each step runs whatever falls due in the next 10 ms of looper time. The 2 ms real sleep
        // gives other threads time to post results. millis rounds up to a multiple of 10: idle(25)
        // takes three steps, 30 ms.
        for (long spent = 0; spent < millis; spent += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(2); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static boolean until(BooleanSupplier condition, long millis) {
        // Checks before each 20 ms idle and once more after the budget, so a condition met at the
        // last step still counts. until(c, 50) checks at 0, 20 and 40, then once more at 60.
        for (long spent = 0; spent < millis; spent += 20) { if (condition.getAsBoolean()) return true; idle(20); }
        return condition.getAsBoolean();
    }

    static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        // Joins the text of every non-empty visible TextView in depth-first order, with a newline
        // after each. Buttons and edit fields are included because they are TextViews.
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    static <T extends View> List<T> find(View root, Class<T> type, String text) {
        List<T> found = new ArrayList<>();
        // Matches in depth-first pre-order. A null text matches every view of the type, and a
        // non-null text never matches a view that is not a TextView. A null root gives an empty
        // list.
        walk(root, type, text, found);
        return found;
    }

    private static <T extends View> void walk(View view, Class<T> type, String text, List<T> found) {
        if (type.isInstance(view) && (text == null || (view instanceof TextView && ((TextView) view).getText().toString().contains(text))))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) walk(((ViewGroup) view).getChildAt(i), type, text, found);
    }
}
