/*
 * Shows the home_banner campaigns that are currently active, one at a time. A main-thread Handler
 * advances to the next poster every 12 seconds, but only while the screen is in the foreground,
 * the panel is attached, visible and window-focused, the user is not focused inside it, and no
 * preview is open. An impression is sent once per shown campaign, only after its image has loaded
 * and at least half of it is on screen. The preview dialog mirrors whichever poster display()
 * shows and takes the D-pad for stepping. The campaign list is re-read from the ContentCatalog
 * before every step, so expired campaigns drop out. close() ends all of this for good.
 */
package com.fentetor.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** Rotating home banner of active campaigns, with a full-screen preview. */
final class HomePosters {
    private static final long ROTATE_MILLIS = 12_000L;
    private final Activity activity;
    private final boolean tv;
    private final MediaImages images;
    private final ContentCatalog content;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LinearLayout panel;
    private final PosterImage image;
    private final TextView caption;
    private final Button previous;
    private final Button next;
    /**
     * Scratch rectangle reused by every visibility check to avoid allocating on each scroll.
     */
    private final Rect visibleRect = new Rect();
    private final ViewTreeObserver.OnScrollChangedListener visibility = this::recordVisible;
    private SectionAds.Events events;
    /**
     * Reset only when a different campaign id is displayed, so redrawing the same poster never
     * counts a second impression.
     */
    private boolean impressionSent;
    private String shownId = "";

    private Dialog preview;
    private ImageView previewImage;
    private TextView previewCaption;
    private List<ContentCatalog.Campaign> campaigns;
    private int index;
    private boolean foreground;
    /**
     * False from display() until the image callback reports success, so an impression is never
     * sent for an empty frame.
     */
    private boolean loaded;
    private boolean closed;

    private final Runnable rotate = new Runnable() {
        @Override public void run() {
            // Returning here without rescheduling ends the loop; schedule() starts it again when
            // the panel reattaches or the screen returns to the foreground.
            if (closed || !foreground || !panel.isAttachedToWindow()) return;
            // The poster does not move while the user's focus is inside the panel, but the timer
            // is still rearmed.
            if (preview == null && panel.hasWindowFocus() && panel.getGlobalVisibleRect(visibleRect) && !panel.hasFocus()) advance(1);
            schedule();
        }
    };

    /**
     * Builds the view tree once.
     */
    HomePosters(Activity activity, boolean tv, MediaImages images, ContentCatalog content) {
        this.activity = activity; this.tv = tv; this.images = images; this.content = content;
        panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL);

        image = new PosterImage(); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackground(Ui.focus(activity)); image.setFocusable(true); image.setClickable(true);
        image.setOnClickListener(v -> openPreview());
        panel.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout bar = new LinearLayout(activity); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Ui.PANEL);
        caption = Ui.text(activity, "", tv ? 11 : 12, Ui.MUTED, false);
        caption.setSingleLine(true); caption.setEllipsize(TextUtils.TruncateAt.END);
        caption.setPadding(dp(8), 0, dp(4), 0);
        // Width 0 with weight 1 gives the caption whatever room the three buttons leave.
        bar.addView(caption, new LinearLayout.LayoutParams(0, tv?dp(28):dp(40), 1f));
        previous = smallButton("‹", () -> advance(-1)); previous.setContentDescription("আগের পোস্টার");
        next = smallButton("›", () -> advance(1)); next.setContentDescription("পরের পোস্টার");
        Button open = smallButton("বড় করুন", this::openPreview);
        open.setContentDescription("পোস্টার পূর্ণ পর্দায় দেখুন");
        bar.addView(previous); bar.addView(next); bar.addView(open);
        panel.addView(bar);

        panel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                panel.getViewTreeObserver().addOnScrollChangedListener(visibility);
                // Posted so the check runs after the first layout, when the visible rect is
                // meaningful.
                main.post(HomePosters.this::recordVisible);
                schedule();
            }
            @Override public void onViewDetachedFromWindow(View v) {
                if (panel.getViewTreeObserver().isAlive()) panel.getViewTreeObserver().removeOnScrollChangedListener(visibility);
                main.removeCallbacks(rotate);
            }
        });
        campaigns = content.activeCampaigns("home_banner", System.currentTimeMillis());
        // With no active campaigns the panel collapses; advance() hides it the same way if
        // campaigns expire later.
        if (campaigns.isEmpty()) panel.setVisibility(View.GONE); else display();
    }

    /**
     * Re-checks at once, since the poster may already be visible before the event sink arrives.
     */
    void events(SectionAds.Events value) { events = value; recordVisible(); }
    private void recordVisible() {
        if (closed || !foreground || !loaded || impressionSent || events == null) return;
        ImageView target = previewImage != null ? previewImage : image;
        // The half-height test uses integer division. For a 400 px tall image, 200 visible px
        // counts and 199 does not.
        if (target.getDrawable() != null && target.hasWindowFocus() && target.getGlobalVisibleRect(visibleRect)
                && visibleRect.width() > 0
                && visibleRect.height() >= target.getHeight() / 2) {
            impressionSent = true; events.record(shownId, "impression");
        }
    }
    View view() { return panel; }
    /**
     * Posted rather than called so the check runs after the view has redrawn for the new state.
     */
    void foreground(boolean value) { foreground = value; if (value) main.post(this::recordVisible); schedule(); }
    private int dp(int v) { return Ui.dp(activity, v); }
    private Button smallButton(String label, Runnable action) {
        Button b = Ui.button(activity, label, tv); b.setTextSize(tv ? 12f : 13f);
        b.setMinHeight(0); b.setMinimumHeight(0); b.setPadding(dp(10), 0, dp(10), 0);
        b.setLayoutParams(new LinearLayout.LayoutParams(-2, tv ? dp(28) : dp(40)));
        b.setOnClickListener(v -> action.run()); return b;
    }
    private void schedule() {
        // Removing first keeps at most one pending rotation, however often schedule() is called.
        main.removeCallbacks(rotate);
        if (!closed && foreground && preview == null && panel.isAttachedToWindow()) main.postDelayed(rotate, ROTATE_MILLIS);
    }
    /**
     * Keeps the current campaign selected by id across a refresh. Showing B in [A, B, C] and A
     * expiring gives [B, C] with index 0, still B. If B itself expired, index falls back to 0.
     */
    private void refreshActive() {
        String id = campaigns.isEmpty() ? "" : campaigns.get(index).id;
        campaigns = content.activeCampaigns("home_banner", System.currentTimeMillis()); index = 0;
        for (int i = 0; i < campaigns.size(); i++) if (campaigns.get(i).id.equals(id)) { index = i; break; }
    }
    private void advance(int step) {
        if (closed) return; refreshActive();
        if (campaigns.isEmpty()) { panel.setVisibility(View.GONE); closePreview(); return; }
        // Adding the size keeps the value non-negative for step -1. With three campaigns and index
        // 0, (0 - 1 + 3) % 3 = 2 wraps to the last poster.
        index = (index + step + campaigns.size()) % campaigns.size(); display(); schedule();
    }
    private void display() {
        if (closed || campaigns.isEmpty()) return;
        ContentCatalog.Campaign item = campaigns.get(index);
        if (!shownId.equals(item.id)) impressionSent = false;
        loaded = false;
        shownId = item.id; panel.setVisibility(View.VISIBLE);
        previous.setVisibility(campaigns.size() > 1 ? View.VISIBLE : View.GONE);
        next.setVisibility(campaigns.size() > 1 ? View.VISIBLE : View.GONE);
        String text = "প্রচার · " + (index + 1) + "/" + campaigns.size() + " · " + item.title;
        caption.setText(text);
        image.setContentDescription(item.title + "। বড় করে দেখতে চাপুন");
        // Clearing the drawable and restoring the default ratio stops the previous poster's image
        // and shape from lingering while the new one loads.
        image.setImageDrawable(null); image.resetRatio();
        load(image, item, false);
        // When the preview is open it shows the same campaign as the banner.
        if (previewImage != null) {
            previewCaption.setText(text); previewImage.setImageDrawable(null);
            previewImage.setContentDescription(item.title); load(previewImage, item, false);
        }
    }
    private void load(ImageView view, ContentCatalog.Campaign item, boolean fallback) {
        // The first attempt uses the tv-specific image URL and the second uses mediaUrl; a
        // fallback that fails is not retried.
        String requested = fallback ? item.mediaUrl : item.imageUrl(tv);
        images.load(view, requested, ok -> {
            // A callback for a campaign no longer shown is dropped, so a slow load cannot
            // overwrite a newer poster.
            if (closed || !shownId.equals(item.id)) return;
            if (!ok && !fallback && !requested.equals(item.mediaUrl)) { load(view, item, true); return; }
            // Only the banner image adopts the drawable's ratio or shows the failure caption; the
            // preview keeps its fixed layout.
            if (view == image) { if (ok) image.useDrawableRatio(); else caption.setText("পোস্টার এখন লোড হয়নি · পরের পোস্টার দেখতে › চাপুন"); }
            if (ok) { loaded = true; view.post(this::recordVisible); }
        });
    }

    private void openPreview() {
        // The list is refreshed first so the preview never opens on an expired campaign; a second
        // call while open does nothing.
        refreshActive(); if (closed || campaigns.isEmpty() || preview != null) return;
        main.removeCallbacks(rotate);
        preview = new Dialog(activity); preview.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Ui.NAVY); box.setPadding(dp(12), dp(12), dp(12), dp(12));
        previewImage = new ImageView(activity); previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Height 0 with weight 1 lets the image take all space left after the caption and buttons.
        box.addView(previewImage, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        previewCaption = Ui.text(activity, "", tv?17:15, Ui.WHITE, false);
        previewCaption.setGravity(Gravity.CENTER); box.addView(previewCaption, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout actions = new LinearLayout(activity); actions.setGravity(Gravity.CENTER);
        actions.setPadding(0, dp(8), 0, 0);
        Button back = Ui.button(activity, "‹ আগের", tv); back.setOnClickListener(v -> advance(-1));
        // On TV the close button is made focusable in touch mode so the requestFocus() after show
        // takes effect.
        Button close = Ui.button(activity, "বন্ধ করুন", tv); if (tv) close.setFocusableInTouchMode(true);
        close.setOnClickListener(v -> closePreview());
        Button forward = Ui.button(activity, "পরের ›", tv); forward.setOnClickListener(v -> advance(1));
        actions.addView(back); actions.addView(close); actions.addView(forward); box.addView(actions);
        // D-pad keys are consumed by the preview and step through the posters.
        RemoteKeyGate remoteKeys = new RemoteKeyGate();
        preview.setOnKeyListener((dialog, keyCode, event) -> {
            // Every key release goes to the gate, even for non-D-pad keys, so it sees the end of
            // each press.
            if (event.getAction() == KeyEvent.ACTION_UP) remoteKeys.up(keyCode);
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && remoteKeys.down(keyCode, event.getRepeatCount())) {
                    advance(keyCode == KeyEvent.KEYCODE_DPAD_UP
                            || keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
                }
                // All four directions are consumed, including releases and presses the gate
                // refuses, so they never move focus among the dialog's buttons.
                return true;
            }
            return false;
        });
        // Dismissal clears the preview references so display() and recordVisible() go back to the
        // banner image. Unless closed, focus returns to the banner and rotation restarts.
        preview.setContentView(box); preview.setOnDismissListener(d -> { preview = null; previewImage = null; previewCaption = null; if (!closed){ image.requestFocus(); schedule(); } });
        preview.show(); Window w = preview.getWindow();
        // The window layout is set after show(), full screen on both axes with a transparent
        // background behind the navy box.
        if (w != null){ w.setBackgroundDrawableResource(android.R.color.transparent); w.setLayout(MATCH_PARENT,MATCH_PARENT); }
        // display() runs after previewImage exists so the dialog fills with the current poster.
        display(); close.requestFocus();
    }
    /**
     * Returns true only if a dialog was open; dismissal runs the listener above, which clears the
     * preview fields.
     */
    boolean closePreview(){ if(preview==null) return false; preview.dismiss(); return true; }
    /**
     * Irreversible: closed stops rotate, display and pending image callbacks.
     * removeCallbacksAndMessages(null) also drops posted visibility checks, and the final
     * dismissal sees closed and does not reschedule.
     */
    void close(){ closed=true; main.removeCallbacksAndMessages(null); if(panel.getViewTreeObserver().isAlive()) panel.getViewTreeObserver().removeOnScrollChangedListener(visibility); image.setTag(null); if(previewImage!=null)previewImage.setTag(null); closePreview(); }

    /** Sized by the drawable's aspect ratio; on TV the height is capped at 40% of the screen. */
    private final class PosterImage extends ImageView {
        /**
         * Default shape until the drawable is known: 3:1 on TV, 2:1 elsewhere.
         */
        private float ratio = tv ? 3f : 2f;
        PosterImage(){ super(activity); }
        void resetRatio(){ ratio = tv ? 3f : 2f; requestLayout(); }
        /**
         * Skipped when the drawable reports no positive intrinsic height, so the last ratio stays
         * in force.
         */
        void useDrawableRatio(){ if(getDrawable()!=null && getDrawable().getIntrinsicHeight()>0){ ratio=getDrawable().getIntrinsicWidth()/(float)getDrawable().getIntrinsicHeight(); requestLayout(); } }
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The ratio is floored at 0.25. A 1000 px width with ratio 0.1 measures 4000 px tall;
            // on TV with a 1080 px screen, the next line caps that at 432.
            int height = Math.round(width / Math.max(.25f, ratio));
            if (tv) height = Math.min(height, Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.40f));
            // Both dimensions are forced exact, so the parent's height spec is ignored in favour
            // of the computed one.
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
