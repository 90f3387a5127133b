/*
 * Hosts a YouTube IFrame player inside a restricted WebView and relays its events to a Listener on
 * the main thread. The page is built inline from the validated video id and start time and loaded
 * under a fixed base URL. It reports back through a JavaScript bridge, and when the player signals
 * ready, the latest setPlaying request is applied. close marks the player closed, drops queued
 * callbacks and destroys the WebView. Every posted callback checks closed, so nothing reaches the
 * listener afterwards.
 */
package com.fentetor.tv;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class YouTubePlayer {
    /**
     * state receives player states, plus -2 when autoplay is blocked. error receives player error
     * codes, or -1 when the main page fails to load. position is ignored unless overridden.
     */
    interface Listener { void state(int state); void error(int code); default void position(long positionMs, long durationMs) {} }

    private final WebView view;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * wanted starts true and holds the most recent play or pause request until ready is set.
     * closed blocks every later callback.
     */
    private boolean ready, closed, wanted = true;

    YouTubePlayer(Context context, String videoId, Listener listener) { this(context, videoId, 0L, listener);}
    YouTubePlayer(Context context, String videoId, long startMs, Listener listener) {
        // The 11-character pattern keeps quotes and markup out of the script the id is spliced
        // into.
        if (videoId == null || !videoId.matches("[A-Za-z0-9_-]{11}")) throw new IllegalArgumentException("YouTube ID");
        this.listener = listener;
        view = new WebView(context);
        view.setBackgroundColor(Color.BLACK);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Lets the page start playback without a tap, which the autoplay player variable relies
        // on.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        // Bridge methods run off the main thread, so Events hands everything to handler.
        view.addJavascriptInterface(new Events(), "HosnearaEvents");
        view.setWebViewClient(new WebViewClient() {
            // Returning true cancels the load. This blocks main-frame navigation away from the
            // page, while sub-frame loads such as the player iframe proceed.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return request.isForMainFrame(); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
            // Only main-frame failures are reported, as error -1; failed sub-resources are
            // ignored.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { if (request.isForMainFrame()) emitError(-1); }
        });
        // The start time is startMs / 1000 in whole seconds, clamped to 0..86400, so 90500 ms
        // starts at 90. onReady starts a 5-second position poll, and each state change reports
        // position before the state.
        String html = "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'><meta name='referrer' content='strict-origin-when-cross-origin'><style>html,body,#player{margin:0;width:100%;height:100%;background:#000;overflow:hidden}</style></head><body><div id='player'></div><script>var player;function progress(){try{if(player&&player.getCurrentTime)HosnearaEvents.position(player.getCurrentTime(),player.getDuration());}catch(e){}}function onYouTubeIframeAPIReady(){player=new YT.Player('player',{width:'100%',height:'100%',videoId:'" + videoId + "',playerVars:{start:" + Math.max(0, Math.min(86400, startMs / 1000)) + ",autoplay:1,playsinline:1,controls:1,fs:0,origin:'https://com.fentetor.tvphone'},events:{onReady:function(){HosnearaEvents.ready();setInterval(progress,5000);},onStateChange:function(e){progress();HosnearaEvents.state(e.data);},onError:function(e){HosnearaEvents.error(e.data);},onAutoplayBlocked:function(){HosnearaEvents.state(-2);}}});}</script><script src='https://www.youtube.com/iframe_api'></script></body></html>";
        // The base URL matches the origin given in playerVars.
        view.loadDataWithBaseURL("https://com.fentetor.tvphone/", html, "text/html", "UTF-8", null);
    }

    View view() { return view; }
    /**
     * Before ready, the request is only stored; ready applies it later.
     */
    void setPlaying(boolean playing) { wanted = playing; if (ready && !closed) view.evaluateJavascript("if(player){player." + (playing ? "playVideo" : "pauseVideo") + "();}", null); }
    private void emitError(int code) { handler.post(() -> { if (!closed) listener.error(code); }); }
    /**
     * Callbacks already posted still check closed, so setting it first silences them. The bridge
     * is removed and the view detached from its parent before destroy.
     */
    void close() { closed = true; handler.removeCallbacksAndMessages(null); view.stopLoading(); view.removeJavascriptInterface("HosnearaEvents"); if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view); view.destroy(); }

    private final class Events {
        @JavascriptInterface public void ready() { handler.post(() -> { if (closed) return; ready = true; setPlaying(wanted); }); }
        /**
         * Values outside -2..5 are dropped.
         */
        @JavascriptInterface public void state(int state) { handler.post(() -> { if (!closed && state >= -2 && state <= 5) listener.state(state); }); }
        @JavascriptInterface public void error(int code) { emitError(code); }
        /**
         * Rejects NaN, infinite or negative values, a zero duration, and anything over 86400 s.
         * Seconds become milliseconds by truncation, so 12.3456 becomes 12345.
         */
        @JavascriptInterface public void position(double seconds, double duration) { if (!Double.isNaN(seconds) && !Double.isInfinite(seconds) && !Double.isNaN(duration) && !Double.isInfinite(duration) && seconds >= 0 && duration > 0 && seconds <= 86400 && duration <= 86400) handler.post(() -> { if (!closed) listener.position((long) (seconds * 1000), (long) (duration * 1000)); }); }
    }
}
