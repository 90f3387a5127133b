/*
 * Shows a full-screen pre-roll ad, either a still image or an MP4 video, over the given container,
 * and runs the supplied continuation once the ad ends, fails, times out or is skipped. Every show
 * bumps a generation counter that all delayed callbacks, image loads and player events capture, so
 * anything left over from an earlier ad sees a stale number and does nothing. finish hands the
 * stored continuation on at most once, and cancel tears down the handler callbacks and the player;
 * show always calls cancel first, so only one ad is live at a time.
 */
package com.fentetor.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;

final class PreRoll {
    private final Context context;
    private final MediaImages images;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExoPlayer player;
    /**
     * Optional sink for impression and skip records; when it is null the ad still plays but
     * nothing is recorded.
     */
    private SectionAds.Events events;
    /**
     * impressed becomes true the first time the ad is ready, and a skip is only recorded after
     * that.
     */
    private boolean active, impressed;
    private String campaignId = "";
    private Runnable continuation;
    /**
     * Incremented by both show and cancel; a callback whose captured value differs belongs to an
     * ad that has already finished.
     */
    private int generation;

    PreRoll(Context context, MediaImages images) { this.context = context; this.images = images; }
    void events(SectionAds.Events value) { events = value; }
    boolean active() { return active; }

    void show(FrameLayout screen, ContentCatalog.Campaign campaign, Runnable resume) {
        cancel();
        // With no campaign the continuation runs at once, synchronously, and nothing is marked
        // active.
        if (campaign == null) { resume.run(); return; }
        active = true; impressed = false; campaignId = campaign.id; continuation = resume;
        // The local copy shadows the field and is what every closure below compares against.
        int generation = ++this.generation;
        // Removes whatever the container showed before and lays an opaque black overlay over all
        // of it.
        screen.removeAllViews(); FrameLayout overlay = new FrameLayout(context); overlay.setBackgroundColor(Color.BLACK); screen.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        TextView badge = Ui.text(context, "Hosneara TV \u2022 " + campaign.title, 18, Ui.WHITE, true); badge.setPadding(24, 20, 24, 20); badge.setBackgroundColor(0xaa031b3e);
        // The skip button starts disabled; only the countdown enables it.
        Button skip = Ui.button(context, "\u098f\u09dc\u09bf\u09df\u09c7 \u09af\u09be\u09a8", false); skip.setEnabled(false); skip.setOnClickListener(v -> skip());
        FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM); skipParams.setMargins(24, 24, 24, 24);
        // Counts down the skip delay once the ad is visible; image ads end by themselves when it runs out
        Runnable markReady = () -> { if (generation != this.generation || !active) return; if (!impressed) { impressed = true; if (events != null) events.record(campaignId, "impression"); }
            // Polls every 250 ms, with elapsed truncated to whole seconds, so with
            // skipAfterSeconds 5 and 2.7 s gone, left is 3. A video keeps playing when left
            // reaches zero, while an image ad ends then, immediately on load if the delay is zero
            // or negative.
            final long started = SystemClock.elapsedRealtime(); new Runnable() { @Override public void run() {
                if (generation != PreRoll.this.generation || !active) return; long elapsed = (SystemClock.elapsedRealtime() - started) / 1000; int left = Math.max(0, campaign.skipAfterSeconds - (int) elapsed); skip.setEnabled(left == 0); skip.setText(left == 0 ? "\u098f\u09dc\u09bf\u09df\u09c7 \u09af\u09be\u09a8" : "\u098f\u09dc\u09bf\u09df\u09c7 \u09af\u09be\u09a8 \u2022 " + left + " \u09b8\u09c7\u0995\u09c7\u09a8\u09cd\u09a1"); if (left == 0 && "image".equals(campaign.mediaType)) { finish(generation); return; } if (left > 0) handler.postDelayed(this, 250); } }.run(); };
        if ("image".equals(campaign.mediaType)) {
            ImageView poster = new ImageView(context); poster.setScaleType(ImageView.ScaleType.FIT_CENTER); overlay.addView(poster, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); loadPoster(poster, campaign, generation, false, markReady);
        } else {
            PlayerView view = new PlayerView(context); view.setUseController(false); overlay.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            // A fresh player per video ad, with 5 s connect and 7 s read timeouts; cancel releases
            // it.
            player = new ExoPlayer.Builder(context).setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultHttpDataSource.Factory().setUserAgent("HosnearaTV/25").setConnectTimeoutMs(5000).setReadTimeoutMs(7000))).build();
            // The true flag lets the player manage audio focus, and noisy-audio handling pauses
            // playback when the audio output is unplugged.
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true); player.setHandleAudioBecomingNoisy(true); view.setPlayer(player);
            player.addListener(new Player.Listener() {
                // Guards against STATE_READY arriving again after rebuffering, so the impression
                // and countdown start only once.
                boolean started;
                @Override public void onPlaybackStateChanged(int state) { if (generation != PreRoll.this.generation) return; if (state == Player.STATE_READY && !started) { started = true; markReady.run(); } if (state == Player.STATE_ENDED) finish(generation); }
                // Errors end the ad and run the continuation; finish ignores the call if the
                // generation is stale.
                @Override public void onPlayerError(PlaybackException error) { finish(generation); }
            });
            MediaItem item = new MediaItem.Builder().setUri(campaign.mediaUrl).setMimeType(MimeTypes.VIDEO_MP4).build(); player.setMediaItem(item); player.setPlayWhenReady(true); player.prepare();
        }
        // Badge and skip are added last so they draw above the media, and the skip button takes
        // focus for remote navigation.
        overlay.addView(badge, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP)); overlay.addView(skip, skipParams); skip.requestFocus();
        // Give up if the ad has not become ready within 8 seconds, and in any case after 2 minutes
        handler.postDelayed(() -> { if (generation != this.generation || !active) return; if (player == null ? skip.getText().equals("\u098f\u09dc\u09bf\u09df\u09c7 \u09af\u09be\u09a8") : !impressed) finish(generation); }, 8000);
        handler.postDelayed(() -> finish(generation), 120000);
    }
    // Tries the poster image first, then falls back to the media URL itself
    private void loadPoster(ImageView view, ContentCatalog.Campaign campaign, int generation, boolean media, Runnable ready) { String url = media ? campaign.mediaUrl : campaign.imageUrl(false); images.load(view, url, ok -> {
        // Results for a replaced ad are dropped. The retry happens at most once, since it passes
        // media as true, and is skipped when the poster URL already equals the media URL; a final
        // failure ends the ad, while success starts markReady.
        if (generation != this.generation || !active) return; if (!ok && !media && !url.equals(campaign.mediaUrl)) { loadPoster(view, campaign, generation, true, ready); return; } if (ok) ready.run(); else finish(generation); }); }
    /**
     * A skip is only recorded once the impression was; it then finishes with the current
     * generation, which matches whenever an ad is active.
     */
    void skip() { if (active && impressed && events != null) events.record(campaignId, "skip"); finish(generation); }
    /**
     * Ends the ad the same way as skip but records nothing.
     */
    void continueWithoutSkip() { finish(generation); }
    /**
     * The continuation is copied before cancel clears it and runs after teardown, so it can start
     * another show without its state being overwritten.
     */
    private void finish(int expected) { if (!active || expected != generation) return; Runnable next = continuation; cancel(); if (next != null) next.run(); }
    /**
     * Clearing all handler messages drops every countdown and timeout, and bumping the generation
     * silences image loads and player events that still arrive.
     */
    void cancel() { active = false; continuation = null; generation++; handler.removeCallbacksAndMessages(null); if (player != null) { player.release(); player = null; } }
}
