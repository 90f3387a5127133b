package com.fentetor.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: drive the paused main looper and read what the screen shows. */
final class Screen {
    static void idle(long millis) {
        for (long spent = 0; spent < millis; spent += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(2); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static boolean until(BooleanSupplier condition, long millis) {
        for (long spent = 0; spent < millis; spent += 20) { if (condition.getAsBoolean()) return true; idle(20); }
        return condition.getAsBoolean();
    }

    static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    static <T extends View> List<T> find(View root, Class<T> type, String text) {
        List<T> found = new ArrayList<>();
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
