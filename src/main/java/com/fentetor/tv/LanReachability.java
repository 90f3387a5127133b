/*
 * Tracks whether LAN-tagged stream URLs answer over the current default network, probing one URL
 * at a time on a single daemon thread. probe() records a start time and queues a Probe; a Probe
 * that gets any HTTP status while the same network is still default marks the URL reachable, and
 * observed() can also mark it once playback is ready. A network callback and refreshNetwork() void
 * all records when the default network or its link properties change, bumping a generation that
 * makes in-flight results count for nothing. State shared with the probe thread is read and
 * written under the instance lock.
 */
package com.fentetor.tv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Confirms that a LAN-classified URL actually answers through Android's default network. */
final class LanReachability {
    /**
     * A URL whose probe started less than 30 s ago is not probed again.
     */
    private static final long CHECK_MS = 30_000;
    /**
     * A reachable mark counts for 60 s after it was recorded.
     */
    private static final long READY_MS = 60_000;
    /**
     * Each map keeps at most 64 URLs, dropping the least recently written first.
     */
    private static final int MAX_URLS = 64;

    /** URL-scoped generation bookkeeping. */
    static final class Observations {
        /**
         * checked maps a URL to the elapsed-realtime ms when its probe started; reachable maps it
         * to the last time it was proven to answer. Both stay in write order, oldest first,
         * because remember() reinserts.
         */
        private final LinkedHashMap<String, Long> checked = new LinkedHashMap<>();
        private final LinkedHashMap<String, Long> reachable = new LinkedHashMap<>();
        /**
         * Bumped by every invalidate(); a probe carries the value from its start, and its result
         * or cancellation only counts while the two still match.
         */
        long generation;

        void invalidate() { generation++; checked.clear(); reachable.clear(); }
        /**
         * True when no probe started in the last 30 s, e.g. a start at 10_000 gives false at
         * 39_999 and true at 40_000.
         */
        boolean shouldProbe(String url, long now) { return !recent(checked.get(url), now, CHECK_MS); }
        long started(String url, long now) { remember(checked, url, now); return generation; }
        /**
         * Clears the start mark so the next probe() can retry at once; a cancel from an older
         * generation is ignored because invalidate() already cleared the map.
         */
        void cancelled(String url, long observedGeneration) {
            if (observedGeneration == generation) checked.remove(url);
        }
        /**
         * Needs the start mark as well, so a URL cleared by a cancel or invalidate during the
         * request is not marked reachable.
         */
        void httpResponse(String url, long observedGeneration, long now) {
            if (observedGeneration == generation && checked.containsKey(url)) remember(reachable, url, now);
        }
        /**
         * Has no generation check, but the checked entry exists only if a probe started since the
         * last invalidate().
         */
        void playbackReady(String url, long now) { if (checked.containsKey(url)) remember(reachable, url, now); }
        boolean reached(String url, long now) { return recent(reachable.get(url), now, READY_MS); }
        int retainedUrls() { return Math.max(checked.size(), reachable.size()); }
        /**
         * Rejects missing times and times later than now; the window is half-open, so an age equal
         * to ttl has expired.
         */
        private static boolean recent(Long then, long now, long ttl) {
            return then != null && now >= then && now - then < ttl;
        }
        private static void remember(LinkedHashMap<String, Long> map, String url, long now) {
            // Removing first moves an existing key to the end of the insertion order, so the loop
            // below evicts the oldest written entry.
            map.remove(url); map.put(url, now);
            while (map.size() > MAX_URLS) {
                map.remove(map.keySet().iterator().next());
            }
        }
    }

    private final ConnectivityManager manager;
    /**
     * One thread and a one-slot queue: at most one probe runs and one waits, and execute() throws
     * RejectedExecutionException when both are taken or after shutdown.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1),
            runnable -> {
                Thread thread = new Thread(runnable, "lan-probe");
                thread.setDaemon(true);
                return thread;
            });
    private final Observations observations = new Observations();
    /**
     * probe() and observed() record nothing and reached() returns false while this is null.
     */
    private Network defaultNetwork;
    /**
     * toString() of the default network's last LinkProperties, used only to spot a change; null
     * until the first report after a network switch.
     */
    private String linkPropertiesFingerprint;
    /**
     * pending is queued but not yet running; active is running on the worker thread and clears
     * itself in its finally block.
     */
    private Probe pending;
    private Probe active;
    private boolean registered;
    private boolean closed;

    /**
     * On API 24 and later the callback follows only the default network and switches through
     * setNetwork(); below that it hears every network, so each event voids everything.
     */
    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) {
            synchronized (LanReachability.this) {
                if (closed) return;
                if (Build.VERSION.SDK_INT >= 24) setNetwork(network);
                else invalidate();
            }
        }

        // Only losing the tracked default matters; defaultNetwork then stays null until
        // onAvailable or a later refresh finds one.
        @Override public void onLost(Network network) {
            synchronized (LanReachability.this) {
                if (closed) return;
                if (Build.VERSION.SDK_INT < 24) invalidate();
                else if (Objects.equals(defaultNetwork, network)) setNetwork(null);
            }
        }

        @Override public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
            synchronized (LanReachability.this) {
                if (closed) return;
                if (Build.VERSION.SDK_INT < 24) {
                    invalidate();
                    return;
                }
                if (!Objects.equals(defaultNetwork, network)) return;
                // The first report for a network only stores the fingerprint; a later, different
                // one voids all records.
                String next = properties.toString();
                if (linkPropertiesFingerprint != null && !linkPropertiesFingerprint.equals(next)) invalidate();
                linkPropertiesFingerprint = next;
            }
        }
    };

    LanReachability(Context context) {
        Context application = context.getApplicationContext();
        manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reads the active network under the lock before the callback is registered, so the
        // callback has a value to compare against.
        synchronized (this) { refreshNetwork(); }
        // If registration throws, registered stays false and close() skips unregistering; the
        // refreshNetwork() calls in the public methods still pick up switches.
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                manager.registerDefaultNetworkCallback(callback);
            } else {
                manager.registerNetworkCallback(new NetworkRequest.Builder().build(), callback);
            }
            registered = true;
        } catch (RuntimeException ignored) {}
    }

    private void refreshNetwork() {
        Network network = null;
        // A missing manager or a thrown exception counts as no network.
        try { if (manager != null) network = manager.getActiveNetwork(); } catch (RuntimeException ignored) {}
        setNetwork(network);
    }

    private void setNetwork(Network next) {
        // The same network is a no-op; any switch, including to or from null, voids every record
        // and probe and forgets the old fingerprint.
        if (Objects.equals(defaultNetwork, next)) return;
        invalidate();
        defaultNetwork = next;
        linkPropertiesFingerprint = null;
    }

    /**
     * Clears both maps, bumps the generation and cancels queued and running probes.
     */
    synchronized void invalidate() {
        observations.invalidate();
        cancelWork();
    }

    /**
     * Marks url reachable once playback is ready, but only while a default network exists and a
     * probe for it started in the current generation.
     */
    synchronized void observed(String url) {
        if (closed) return;
        refreshNetwork();
        if (defaultNetwork != null) observations.playbackReady(url, SystemClock.elapsedRealtime());
    }

    /**
     * Refreshes the network first so a switch the callback missed still voids old marks before
     * answering.
     */
    synchronized boolean reached(String url) {
        if (closed) return false;
        refreshNetwork();
        return defaultNetwork != null && observations.reached(url, SystemClock.elapsedRealtime());
    }

    synchronized void probe(Catalog.Source source) {
        if (closed) return;
        refreshNetwork();
        // Only sources tagged lan are probed; anything else, or no network, cancels all probe work
        // instead.
        if (source == null || !"lan".equals(source.network) || defaultNetwork == null) { cancelWork(); return; }
        long now = SystemClock.elapsedRealtime();
        // Inside the 30 s window no new probe starts; an in-flight probe for the same URL is left
        // alone, while work for other URLs is cancelled.
        if (!observations.shouldProbe(source.url, now)) {
            if ((active == null || !active.url.equals(source.url)) && (pending == null || !pending.url.equals(source.url))) {
                cancelWork();
            }
            return;
        }
        // Only the newest LAN URL is probed.
        cancelWork();
        // Marks the start before queueing so repeated calls inside the window do not queue it
        // again.
        long generation = observations.started(source.url, now);
        pending = new Probe(source, defaultNetwork, generation);
        // If the executor refuses the task, the start mark is undone so the URL can be retried.
        try { worker.execute(pending); }
        catch (RejectedExecutionException ignored) { observations.cancelled(source.url, generation); pending = null; }
    }

    /**
     * Interrupts the running probe and drops the queued one; active stays set until that probe's
     * finally block clears it.
     */
    private void cancelWork() {
        if (active != null) active.cancel();
        if (pending != null) pending.cancel();
        pending = null;
        worker.getQueue().clear();
    }

    /**
     * Marks closed and voids everything under the lock, then unregisters the callback and
     * interrupts the worker outside it; a second call returns early.
     */
    void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            invalidate();
        }
        try { if (registered && manager != null) manager.unregisterNetworkCallback(callback); }
        catch (RuntimeException ignored) {}
        worker.shutdownNow();
    }

    /**
     * One GET of the first 256 bytes of a URL, pinned to the network that was default when it was
     * queued.
     */
    private final class Probe implements Runnable {
        final String url;
        final Map<String, String> headers;
        final Network network;
        final long generation;
        boolean cancelled;
        Thread runningThread;

        Probe(Catalog.Source source, Network network, long generation) {
            this.url = source.url;
            // Copies the headers so later changes to the source map do not reach the request.
            this.headers = new HashMap<>(source.headers);
            this.network = network;
            this.generation = generation;
        }

        /**
         * Runs under the outer lock; the interrupt is aimed at a blocking connect or read so the
         * worker can move on to the next probe.
         */
        void cancel() {
            cancelled = true;
            observations.cancelled(url, generation);
            Thread thread = runningThread;
            if (thread != null) thread.interrupt();
        }

        @Override public void run() {
            HttpURLConnection connection = null;
            // Leaves the pending slot first; a probe cancelled, closed or made stale while queued
            // ends here without touching the network.
            synchronized (LanReachability.this) {
                if (pending == this) pending = null;
                if (closed || cancelled || generation != observations.generation) return;
                active = this;
                runningThread = Thread.currentThread();
            }
            try {
                // Opening through the captured Network sends the request over that network even if
                // the default changes meanwhile.
                connection = (HttpURLConnection) network.openConnection(new URL(url));
                connection.setConnectTimeout(1800);
                connection.setReadTimeout(1800);
                connection.setRequestMethod("GET");
                // Redirects are not followed, so a 3xx answer is itself taken as proof.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("User-Agent", "StreamClient/25");
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // Set after the caller's headers so it overrides any Range they carry and keeps
                // the response small.
                connection.setRequestProperty("Range", "bytes=0-255");
                int status = connection.getResponseCode();
                synchronized (LanReachability.this) {
                    if (closed || cancelled) return;
                    refreshNetwork();
                    // Any status from 100 to 599 counts, even 404 or 500, as long as the same
                    // network is still default after refreshing.
                    if (Objects.equals(defaultNetwork, network) && status >= 100 && status <= 599) {
                        observations.httpResponse(url, generation, SystemClock.elapsedRealtime());
                    }
                }
            } catch (Exception ignored) { /* media is not proven reachable */ }
            finally {
                if (connection != null) {
                    try { connection.disconnect(); } catch (RuntimeException ignored) {}
                }
                // Runs on every exit, so a failed or interrupted probe frees the active slot.
                synchronized (LanReachability.this) {
                    runningThread = null;
                    if (active == this) active = null;
                }
            }
        }
    }
}
