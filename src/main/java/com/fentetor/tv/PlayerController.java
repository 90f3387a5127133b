/*
 * Plays a catalog channel by trying its sources in order. It uses an ExoPlayer for stream and file
 * sources and a YouTubePlayer for sources of type "youtube", and reports progress through Listener
 * callbacks. select puts LAN sources first and resets the counters, then start tears down any
 * earlier player through invalidate and builds one for the source at sourceIndex. Each callback,
 * watchdog and retry captures the generation current when it was created, so work from a replaced
 * player does nothing. Failures move to the next source or retry the last one with backoff, and
 * timers run on a main-looper Handler.
 */
package com.fentetor.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class PlayerController {
    /**
     * ready receives the channel once its player is ready. state receives a status message plus
     * flags for loading and for final failure, and an empty message clears the status.
     */
    interface Listener { void ready(Catalog.Channel channel); void state(String message, boolean loading, boolean failed); }

    private final Context context;
    private final Listener listener;
    /**
     * Every timer, retry and checkpoint is posted here, and removeCallbacks only cancels them
     * through this same handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LanReachability lan;
    private final ResumeStore resumeStore;
    private PlayerView view;
    private ExoPlayer player;
    private YouTubePlayer youtube;
    private Catalog.Channel channel;
    /**
     * A sorted copy of the channel's sources; sourceIndex points into it and only ever moves
     * forward until select or manualRetry resets it to 0.
     */
    private List<Catalog.Source> sources;
    // generation is bumped on every teardown so callbacks from an older player are ignored
    private int sourceIndex, generation, retries;
    /**
     * wantedPlay keeps the user's play or pause choice across player rebuilds, closed blocks start
     * and resume until the next select, and lowData takes effect on the next start.
     */
    private boolean foreground = true, closed, wantedPlay = true, lowData = true, vod, resumeAllowed;
    /**
     * Position in milliseconds that the next start begins from, used only while resumeAllowed is
     * set.
     */
    private long replayPosition;
    private String mime = "application/x-mpegURL";
    /**
     * A non-null retry means a restart is already scheduled, and failed and youtubeFailed ignore
     * further failures until it runs.
     */
    private Runnable retry, watchdog;

    PlayerController(Context context, Listener listener) { this.context = context; this.listener = listener; lan = new LanReachability(context); resumeStore = new ResumeStore(context); }
    /**
     * The player is detached from the old view before the new one is bound, and passing null only
     * detaches.
     */
    void bind(PlayerView v) { if (view != null) view.setPlayer(null); view = v; if (view != null) { view.setPlayer(player); attachYoutube(); } }
    boolean isYoutube() { return sources != null && !sources.isEmpty() && "youtube".equals(sources.get(sourceIndex).type); }
    private void attachYoutube() {
        // The PlayerView is hidden while a YouTube player exists so the view beneath it shows, and
        // it is shown again otherwise.
        if (view == null) return; view.setVisibility(youtube == null ? View.VISIBLE : View.INVISIBLE);
        // Without a FrameLayout parent the YouTube view is not attached at all.
        if (youtube == null || !(view.getParent() instanceof FrameLayout)) return;
        View youtubeView = youtube.view();
        // A View can have only one parent, so it is removed from any earlier container first,
        // because addView would otherwise throw.
        if (youtubeView.getParent() != null) ((ViewGroup) youtubeView.getParent()).removeView(youtubeView);
        // the YouTube view goes beneath the hidden PlayerView in the same container
        ((FrameLayout) view.getParent()).addView(youtubeView, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }
    Catalog.Channel current() { return channel; }
    void setLowData(boolean value) { lowData = value; }
    /**
     * play variants are live HLS, while playVideo marks the channel as a video with the given
     * container. A fallbackPosition is only used when ResumePoint.eligible allows it, and negative
     * values are clamped to 0.
     */
    void play(Catalog.Channel value) { select(value, false, "hls"); }
    void playVideo(Catalog.Channel value, String container) { select(value, true, container); }
    void play(Catalog.Channel value, long fallbackPosition) { select(value, false, "hls", fallbackPosition); }
    void playVideo(Catalog.Channel value, String container, long fallbackPosition) { select(value, true, container, fallbackPosition); }
    boolean isVideo() { return vod; }
    private void select(Catalog.Channel value, boolean isVideo, String container) { select(value, isVideo, container, 0L); }
    // LAN sources are tried before internet ones
    private void select(Catalog.Channel value, boolean isVideo, String container, long fallbackPosition) { invalidate(); closed = false; channel = value; vod = isVideo; resumeAllowed = ResumePoint.eligible(value.id, isVideo, container); replayPosition = resumeAllowed ? Math.max(0L, fallbackPosition) : 0; mime = "mp4".equals(container) ? "video/mp4" : "application/x-mpegURL"; sources = new ArrayList<>(value.sources); Collections.sort(sources, (a,b) -> Boolean.compare(!"lan".equals(a.network), !"lan".equals(b.network))); sourceIndex = 0; retries = 0; wantedPlay = true; if (foreground) start(); }
    /**
     * Restarts from the first source with a fresh retry count; invalidate saves progress first, so
     * replayPosition carries over.
     */
    void manualRetry() { if (channel != null) { sourceIndex = 0; retries = 0; wantedPlay = true; invalidate(); if (foreground) start(); } }
    /**
     * The play state is read from the player before it is released so resume can restore it.
     * closed stays false, so resume may rebuild.
     */
    void suspend() { foreground = false; if (player != null) wantedPlay = player.getPlayWhenReady(); invalidate(); }
    /**
     * Rebuilds only when no player exists, at the same sourceIndex and replayPosition.
     */
    void resume() { foreground = true; if (channel != null && !closed && player == null && youtube == null) start(); }
    void stop() { invalidate(); channel = null; closed = true; }
    void close() { stop(); lan.close(); }
    void togglePause() { setPlaying(!wantedPlay); }
    /**
     * The choice is stored even without a player and applied by the next start. An ended video is
     * sought to 0 so pressing play starts it over.
     */
    void setPlaying(boolean playing) { wantedPlay = playing; if (youtube != null) youtube.setPlaying(playing); if (player != null) { if (playing && vod && player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0); player.setPlayWhenReady(playing); } }
    /**
     * For YouTube the requested state is reported, since no player state is queried.
     */
    boolean isPlaying() { return youtube != null ? wantedPlay : player != null && player.getPlayWhenReady(); }

    /**
     * Re-sends the status of the current player without changing anything, and sends nothing when
     * no player exists. The error message is shown only when no retry is pending; otherwise the
     * loading message is shown.
     */
    void renderState() {
        if (youtube != null) listener.state("YouTube-\u098f\u09b0 \u09a8\u09bf\u099c\u09b8\u09cd\u09ac \u09aa\u09cd\u09b2\u09c7\u09df\u09be\u09b0", false, false);
        else if (player != null) {
            if (player.getPlaybackState() == Player.STATE_READY) listener.state("", false, false);
            else if (player.getPlayerError() != null && retry == null) listener.state("\u099a\u09cd\u09af\u09be\u09a8\u09c7\u09b2\u099f\u09bf \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u099a\u09cd\u099b\u09c7 \u09a8\u09be\u0964 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8\u0964", false, true);
            else listener.state("\u09b8\u0982\u09af\u09cb\u0997 \u099a\u09b2\u099b\u09c7\u2026", true, false);
        }
    }
    // periodically stores the playback position while resuming is allowed
    private final Runnable checkpoint = new Runnable() { public void run() { saveProgress(); if (!closed && foreground && resumeAllowed) handler.postDelayed(this, 5000); } };

    private void saveProgress() {
        // Nothing is stored while the duration is unknown or zero, which covers live streams, or
        // once the video has ended, which has already cleared its resume point.
        // replayPosition is kept in step so a restart resumes from the saved point.
        if (channel == null || !resumeAllowed || player == null || player.getPlaybackState() == Player.STATE_ENDED) return;
        // With a YouTube source player is null, so this returns early and saving is left to the
        // YouTubePlayer position callback.
        long duration = player.getDuration(), position = player.getCurrentPosition();
        if (duration > 0 && duration != C.TIME_UNSET) {
            // For example, a position of 90000 ms in a 3600000 ms video stores 90000 and restarts
            // from there.
            replayPosition = position;
            resumeStore.save(channel.id, position, duration);
        }
    }
    /**
     * saveProgress must run before the player is released because it reads the player.
     * Incrementing generation makes every token captured earlier stale.
     */
    private void invalidate() { saveProgress(); handler.removeCallbacks(checkpoint); generation++; cancelTimers(); if (view != null) { view.setPlayer(null); view.setVisibility(View.VISIBLE); } if (youtube != null) { youtube.close(); youtube = null; } if (player != null) { player.release(); player = null; } }
    /**
     * Both are nulled so armWatchdog can arm a new watchdog and a stale retry no longer blocks
     * failure handling.
     */
    private void cancelTimers() { if (retry != null) handler.removeCallbacks(retry); if (watchdog != null) handler.removeCallbacks(watchdog); retry = watchdog = null; }

    private void start() {
        if (!foreground || closed || channel == null) return;
        // start calls invalidate again because a scheduled retry reaches here with the failed
        // player still alive. token is therefore unique to the player built below.
        invalidate(); int token = generation; Catalog.Channel active = channel; Catalog.Source source = sources.get(sourceIndex);
        lan.probe(source);
        if ("youtube".equals(source.type)) { startYoutube(source, active, token); return; }
        // The first source and fallback sources get different loading messages.
        listener.state(sourceIndex == 0 ? "\u099a\u09cd\u09af\u09be\u09a8\u09c7\u09b2 \u099a\u09be\u09b2\u09c1 \u09b9\u099a\u09cd\u099b\u09c7\u2026" : "\u09ac\u09bf\u0995\u09b2\u09cd\u09aa \u09b8\u0982\u09af\u09cb\u0997 \u099a\u09b2\u099b\u09c7\u2026", true, false);
        // LAN sources use shorter timeouts, 3.5 s to connect and 6 s to read against 12 s and 15
        // s, so an unreachable local server fails fast. The source headers go with every request,
        // and redirects that switch protocol are not followed.
        DefaultHttpDataSource.Factory transfer = new DefaultHttpDataSource.Factory().setUserAgent("KestrelTV/25").setDefaultRequestProperties(source.headers).setAllowCrossProtocolRedirects(false).setConnectTimeoutMs("lan".equals(source.network) ? 3500 : 12000).setReadTimeoutMs("lan".equals(source.network) ? 6000 : 15000);
        DefaultTrackSelector selector = new DefaultTrackSelector(context);
        // Low-data mode caps video at 1280x720 and 3 Mbps.
        if (lowData) selector.setParameters(selector.buildUponParameters().setMaxVideoSize(1280, 720).setMaxVideoBitrate(3_000_000));
        // The buffer keeps 2.5 s minimum and 12 s or 24 s maximum, starts playback after 0.8 s,
        // and resumes after a rebuffer once 1.5 s is buffered.
        player = new ExoPlayer.Builder(context, new DefaultRenderersFactory(context).setEnableDecoderFallback(true)).setTrackSelector(selector).setMediaSourceFactory(new DefaultMediaSourceFactory(transfer)).setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(2500, lowData ? 12000 : 24000, 800, 1500).build()).build();
        ExoPlayer current = player;
        // The true argument lets the player manage audio focus itself.
        current.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        // Playback pauses when audio output becomes noisy, such as when headphones are unplugged.
        current.setHandleAudioBecomingNoisy(true);
        // Stale players are ignored. Buffering arms the watchdog, which does nothing if one is
        // already armed. Ready cancels it, resets retries and records a reachable LAN URL. A video
        // that ends clears its resume point and pauses, while a live stream that ends counts as a
        // failure. Errors go to failed, which checks the token itself.
        current.addListener(new Player.Listener() { public void onPlaybackStateChanged(int state) { if (token != generation || player != current || !foreground) return; if (state == Player.STATE_BUFFERING) { listener.state("\u09b8\u0982\u09af\u09cb\u0997 \u09a7\u09c0\u09b0 \u09b9\u09b2\u09c7 \u098f\u0995\u099f\u09c1 \u0985\u09aa\u09c7\u0995\u09cd\u09b7\u09be \u0995\u09b0\u09c1\u09a8\u2026", true, false); armWatchdog(token); } else if (state == Player.STATE_READY) { if (watchdog != null) handler.removeCallbacks(watchdog); watchdog = null; retries = 0; if ("lan".equals(source.network)) lan.observed(source.url); listener.state("", false, false); listener.ready(active); } else if (state == Player.STATE_ENDED) { if (vod) { resumeStore.clear(active.id); replayPosition = 0; wantedPlay = false; current.setPlayWhenReady(false); listener.state("\u09ad\u09bf\u09a1\u09bf\u0993 \u09b6\u09c7\u09b7 \u09b9\u09df\u09c7\u099b\u09c7\u0964 \u0986\u09ac\u09be\u09b0 \u09a6\u09c7\u0996\u09a4\u09c7 \u25b6 \u099a\u09be\u09aa\u09c1\u09a8\u0964", false, false); } else failed(token); } } public void onPlayerError(PlaybackException error) { failed(token); } });
        if (view != null) view.setPlayer(current);
        MediaItem item = new MediaItem.Builder().setUri(Uri.parse(source.url)).setMimeType(mime).build();
        // The start position is replayPosition in milliseconds.
        if (resumeAllowed) current.setMediaItem(item, replayPosition); else current.setMediaItem(item);
        current.setPlayWhenReady(wantedPlay);
        // The watchdog is armed right after prepare so a source stuck buffering from the start is
        // also failed.
        current.prepare(); armWatchdog(token);
        if (resumeAllowed) handler.postDelayed(checkpoint, 5000);
    }

    /**
     * No ExoPlayer is built; the YouTube player starts at replayPosition and is given the id from
     * SourcePolicy.youtubeId.
     */
    private void startYoutube(Catalog.Source source, Catalog.Channel active, int token) {
        listener.state("YouTube \u09ad\u09bf\u09a1\u09bf\u0993 \u09b2\u09cb\u09a1 \u09b9\u099a\u09cd\u099b\u09c7\u2026", false, false);
        youtube = new YouTubePlayer(context, SourcePolicy.youtubeId(source.url), replayPosition, new YouTubePlayer.Listener() {
            // wantedPlay follows the player's events through YouTubePlaybackPolicy, and
            // settlesStart decides which events cancel the watchdog. Value 1 clears the status and
            // calls ready, and value 0 clears the resume point and resets replayPosition.
            public void state(int value) { if (token != generation || !foreground) return; wantedPlay = YouTubePlaybackPolicy.requestedPlayAfterEvent(value, wantedPlay); if (YouTubePlaybackPolicy.settlesStart(value)) cancelTimers(); if (value == 1) { listener.state("", false, false); listener.ready(active); } else if (value == 2) listener.state("\u09ac\u09bf\u09b0\u09a4\u09bf", false, false); else if (value == -2) listener.state("\u09ad\u09bf\u09a1\u09bf\u0993\u09a4\u09c7 \u09aa\u09cd\u09b2\u09c7 \u09ac\u09cb\u09a4\u09be\u09ae \u099a\u09be\u09aa\u09c1\u09a8\u0964", false, false); else if (value == 0) { resumeStore.clear(active.id); replayPosition = 0; listener.state("\u09ad\u09bf\u09a1\u09bf\u0993 \u09b6\u09c7\u09b7 \u09b9\u09df\u09c7\u099b\u09c7\u0964 \u0986\u09ac\u09be\u09b0 \u09a6\u09c7\u0996\u09a4\u09c7 \u25b6 \u099a\u09be\u09aa\u09c1\u09a8\u0964", false, false); } }
            // The YouTube player reports positions itself, so progress is saved here instead of
            // through checkpoint.
            public void position(long value, long length) { if (token == generation && foreground && resumeAllowed) { replayPosition = value; resumeStore.save(active.id, value, length); } }
            // Codes 101 and 150 share one message, 153 has its own, and any other code gets a
            // general one.
            public void error(int code) { youtubeFailed(token, code == 101 || code == 150 ? "\u098f\u0987 \u09ad\u09bf\u09a1\u09bf\u0993\u099f\u09bf \u0985\u09cd\u09af\u09be\u09aa\u09c7\u09b0 \u09ad\u09c7\u09a4\u09b0\u09c7 \u09a6\u09c7\u0996\u09be\u09a8\u09cb\u09b0 \u0985\u09a8\u09c1\u09ae\u09a4\u09bf \u09a8\u09c7\u0987\u0964 \u0985\u09a8\u09cd\u09af \u09ad\u09bf\u09a1\u09bf\u0993 \u09a6\u09c7\u0996\u09c1\u09a8\u0964" : code == 153 ? "YouTube \u09aa\u09cd\u09b2\u09c7\u09df\u09be\u09b0 \u09aa\u09b0\u09bf\u099a\u09df \u09af\u09be\u099a\u09be\u0987 \u0995\u09b0\u09a4\u09c7 \u09aa\u09be\u09b0\u09c7\u09a8\u09bf\u0964 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8 \u09ac\u09be \u0985\u09a8\u09cd\u09af \u09ad\u09bf\u09a1\u09bf\u0993 \u09a6\u09c7\u0996\u09c1\u09a8\u0964" : "\u098f\u0987 YouTube \u09ad\u09bf\u09a1\u09bf\u0993\u099f\u09bf \u098f\u0996\u09a8 \u099a\u09be\u09b2\u09be\u09a8\u09cb \u09af\u09be\u099a\u09cd\u099b\u09c7 \u09a8\u09be\u0964 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8 \u09ac\u09be \u0985\u09a8\u09cd\u09af \u09ad\u09bf\u09a1\u09bf\u0993 \u09a6\u09c7\u0996\u09c1\u09a8\u0964"); }
        });
        youtube.setPlaying(wantedPlay);
        attachYoutube();
        // If nothing settles the start within 25 seconds, the source fails.
        watchdog = () -> { watchdog = null; youtubeFailed(token, "YouTube \u09b8\u0982\u09af\u09cb\u0997\u09c7 \u09b8\u09ae\u09df \u09b2\u09be\u0997\u099b\u09c7\u0964 \u09aa\u09cd\u09b2\u09c7 \u099a\u09be\u09aa\u09c1\u09a8, \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8 \u0985\u09a5\u09ac\u09be \u0985\u09a8\u09cd\u09af \u09ad\u09bf\u09a1\u09bf\u0993 \u09a6\u09c7\u0996\u09c1\u09a8\u0964"); };
        handler.postDelayed(watchdog, 25_000);
    }
    /**
     * A failing YouTube source is never retried. The next source starts after 700 ms, and only the
     * last source shows the message as a final failure.
     */
    private void youtubeFailed(int token, String message) {
        if (token != generation || !foreground || retry != null) return;
        cancelTimers();
        if (sourceIndex + 1 < sources.size()) {
            sourceIndex++; retries = 0; listener.state("\u09ac\u09bf\u0995\u09b2\u09cd\u09aa \u09b8\u0982\u09af\u09cb\u0997 \u099a\u09b2\u099b\u09c7\u2026", false, false);
            // The token is checked again because a newer select or teardown may have happened
            // during the delay.
            retry = () -> { retry = null; if (token == generation && foreground && channel != null) start(); };
            handler.postDelayed(retry, 700);
        } else listener.state(message, false, true);
    }
    // fails the current source if it is still buffering when the timer fires
    private void armWatchdog(int token) { if (watchdog != null) return; watchdog = () -> { watchdog = null; if (token != generation || !foreground || player == null || player.getPlaybackState() != Player.STATE_BUFFERING) return; failed(token); }; handler.postDelayed(watchdog, sources != null && "lan".equals(sources.get(sourceIndex).network) ? 8000 : 18000); }
    // moves to the next source, otherwise retries the last one twice with backoff before giving up
    private void failed(int token) { if (token != generation || !foreground || channel == null || retry != null) return; if (watchdog != null) handler.removeCallbacks(watchdog); watchdog = null; if (sourceIndex + 1 < sources.size()) { sourceIndex++; retries = 0; } else if (retries < 2) retries++; else { boolean lanKnown = false, lanOk = false; for (Catalog.Source item : sources) if ("lan".equals(item.network)) { lanKnown = true; lanOk |= lan.reached(item.url); } String message = lanKnown && !channel.hasInternet() ? lanOk ? "\u09b8\u09cd\u09a5\u09be\u09a8\u09c0\u09df TV \u09b8\u09be\u09b0\u09cd\u09ad\u09be\u09b0\u09c7 \u09b8\u0982\u09af\u09cb\u0997 \u0986\u099b\u09c7, \u09a4\u09ac\u09c7 \u098f\u0987 \u099a\u09cd\u09af\u09be\u09a8\u09c7\u09b2\u099f\u09bf \u098f\u0996\u09a8 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u099a\u09cd\u099b\u09c7 \u09a8\u09be\u0964 \u0985\u09a8\u09cd\u09af \u099a\u09cd\u09af\u09be\u09a8\u09c7\u09b2 \u09a6\u09c7\u0996\u09c1\u09a8 \u0985\u09a5\u09ac\u09be \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8\u0964" : "\u098f\u0987 \u09b8\u0982\u09af\u09cb\u0997 \u09a5\u09c7\u0995\u09c7 \u09b8\u09cd\u09a5\u09be\u09a8\u09c0\u09df TV \u09b8\u09be\u09b0\u09cd\u09ad\u09be\u09b0\u09c7 \u09aa\u09cc\u0981\u099b\u09be\u09a8\u09cb \u09af\u09be\u099a\u09cd\u099b\u09c7 \u09a8\u09be\u0964 Kestrel \u09a8\u09c7\u099f\u0993\u09df\u09be\u09b0\u09cd\u0995\u09c7 \u09af\u09c1\u0995\u09cd\u09a4 \u09b9\u09df\u09c7 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8 (\u09a8\u09c7\u099f\u0993\u09df\u09be\u09b0\u09cd\u0995\u09c7 \u09a5\u09be\u0995\u09b2\u09c7 \u09b8\u09be\u09b0\u09cd\u09ad\u09be\u09b0 \u09b8\u09be\u09ae\u09df\u09bf\u0995 \u09ac\u09a8\u09cd\u09a7 \u09b9\u09a4\u09c7 \u09aa\u09be\u09b0\u09c7)\u0964" : "\u098f\u0996\u09a8 \u098f\u0987 \u09ad\u09bf\u09a1\u09bf\u0993 \u09b8\u0982\u09af\u09cb\u0997\u099f\u09bf \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u099a\u09cd\u099b\u09c7 \u09a8\u09be\u0964 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8 \u0985\u09a5\u09ac\u09be \u0985\u09a8\u09cd\u09af \u099a\u09cd\u09af\u09be\u09a8\u09c7\u09b2 \u09a6\u09c7\u0996\u09c1\u09a8\u0964"; listener.state(message, false, true); return; } listener.state("\u09b8\u0982\u09af\u09cb\u0997 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09be \u09b9\u099a\u09cd\u099b\u09c7\u2026", true, false); retry = () -> { retry = null; if (token == generation && foreground && channel != null) start(); }; handler.postDelayed(retry, Math.min(5000, 1000L << retries)); }
}
