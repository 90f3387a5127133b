/*
 * Holds the app's colour palette and small factories that build text views, buttons and rounded,
 * state-dependent backgrounds in code. button gives each button the focus background, and primary
 * can afterwards swap that for a gold one. Every size passes through dp, so layouts scale with
 * screen density.
 */
package com.fentetor.tv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

final class Ui {
    static final int NAVY = Color.rgb(3, 27, 62); static final int PANEL = Color.rgb(6, 42, 98); static final int GOLD = Color.rgb(216, 155, 22); static final int TEAL = Color.rgb(79, 213, 208); static final int WHITE = Color.rgb(245, 248, 255); static final int MUTED = Color.rgb(180, 199, 218);
    /**
     * Converts dp to pixels by the screen density, rounded; 14 dp at density 2.0 gives 28 px.
     */
    static int dp(Context context, int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
    /**
     * The size uses TextView's default scaled-pixel unit.
     */
    static TextView text(Context context, String value, int size, int color, boolean bold) { TextView view = new TextView(context); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setGravity(Gravity.CENTER_VERTICAL); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view; }
    /**
     * A stroke colour of 0, which is Color.TRANSPARENT, gives a zero-width border. Any other
     * colour gets a 2 dp border around the 14 dp rounded corners.
     */
    static GradientDrawable shape(Context context, int fill, int stroke) { GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(context, 14)); d.setStroke(dp(context, stroke == 0 ? 0 : 2), stroke); return d; }
    /**
     * StateListDrawable uses the first state set that matches, in the order added, so pressed
     * outranks focused and selected. The empty set must come last, because it matches every state.
     */
    static StateListDrawable focus(Context context) { StateListDrawable d = new StateListDrawable(); d.addState(new int[]{android.R.attr.state_pressed}, shape(context, Color.rgb(40, 59, 86), GOLD)); d.addState(new int[]{android.R.attr.state_focused}, shape(context, Color.rgb(27, 56, 98), GOLD)); d.addState(new int[]{android.R.attr.state_selected}, shape(context, Color.rgb(27, 56, 98), GOLD)); d.addState(new int[]{}, shape(context, PANEL, 0)); return d; }
    /**
     * Replaces both the text colour and the background that button set, so call it after button.
     * The fill turns lighter with a white border when the button is focused or pressed.
     */
    static void primary(Context context, Button button) { button.setTextColor(NAVY); StateListDrawable d = new StateListDrawable(); d.addState(new int[]{android.R.attr.state_focused}, shape(context, Color.rgb(243, 192, 76), WHITE)); d.addState(new int[]{android.R.attr.state_pressed}, shape(context, Color.rgb(243, 192, 76), WHITE)); d.addState(new int[]{}, shape(context, GOLD, 0)); button.setBackground(d); }
    /**
     * The fill stays transparent in every state, so only a gold outline appears when pressed or
     * focused. The default stroke is transparent and therefore zero width.
     */
    static StateListDrawable selection(Context context) { StateListDrawable d = new StateListDrawable(); d.addState(new int[]{android.R.attr.state_pressed}, shape(context, Color.TRANSPARENT, GOLD)); d.addState(new int[]{android.R.attr.state_focused}, shape(context, Color.TRANSPARENT, GOLD)); d.addState(new int[]{}, shape(context, Color.TRANSPARENT, Color.TRANSPARENT)); return d; }
    /**
     * Zeroing both View.setMinimumWidth and TextView.setMinWidth lets a button shrink to its
     * label. It is made focusable so the focused background state can show.
     */
    static Button button(Context context, String label, boolean primary) { Button b = new Button(context); b.setText(label); b.setTextSize(primary ? 17 : 14); b.setTextColor(WHITE); b.setAllCaps(false); b.setMinHeight(dp(context, primary ? 52 : 48)); b.setMinimumWidth(0); b.setMinWidth(0); b.setPadding(dp(context, 16), dp(context, 7), dp(context, 16), dp(context, 7)); b.setBackground(focus(context)); b.setFocusable(true); return b; }
}
