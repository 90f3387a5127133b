/*
 * Keeps advertisement impression and skip events as one JSON array string in private preferences
 * and sends them in batches to a fixed endpoint. Each read prunes the array to the newest 64
 * entries inside a time window. Both enqueue and flush check usage.enabled() first and wipe the
 * store when it is off. flush copies a batch under the lock, sets flushing, posts outside the
 * lock, then locks again and removes only the IDs the server reports as accepted. Terminal
 * statuses drop the sent batch, and other failures set a one-minute backoff.
 */
package com.fentetor.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bounded queue of aggregate advertisement events, kept in preferences and
 * flushed in batches while usage analytics are enabled.  Failures never
 * interrupt advertisement playback.
 */
final class AdEventQueue {
    /**
     * Preference key whose value is the serialized JSON array of pending events.
     */
    private static final String KEY = "events";
    private static final String ENDPOINT =
            "https://tv.provider.example/api/ad-events";
    /**
     * Capacity of the stored array; enqueue keeps the newest MAX - 1 entries plus the new one.
     */
    private static final int MAX = 64;
    private static final int BATCH = 20;
    /**
     * Events whose created time is up to five minutes ahead of the current clock are still kept by
     * read.
     */
    private static final long MAX_SKEW = 5L * 60_000L;
    /**
     * Events older than seven days are dropped by read.
     */
    private static final long MAX_AGE = 7L * 24L * 60L * 60_000L;
    /**
     * Backoff in milliseconds after a failed post or an unreadable response.
     */
    private static final long RETRY = 60_000L;

    private final SharedPreferences prefs;
    private final UsageQueue usage;
    /**
     * True while a post is in flight, so overlapping flush calls return at once; guarded by this.
     */
    private boolean flushing;
    /**
     * Earliest time in epoch milliseconds that a flush may start; 0 means no wait.
     */
    private long nextAttempt;

    AdEventQueue(Context c, UsageQueue usage) {
        this.usage = usage;
        prefs = c.getSharedPreferences("aggregate_ad_events", Context.MODE_PRIVATE);
    }

    synchronized void clear() {
        prefs.edit().remove(KEY).apply();
    }

    synchronized void enqueue(String campaignId, String type) {
        if (!usage.enabled()) {
            clear();
            return;
        }
        // Only the types "impression" and "skip" with a campaign ID accepted by SourcePolicy are
        // stored; anything else is silently ignored.
        if (!SourcePolicy.validId(campaignId)
                || !(type.equals("impression") || type.equals("skip"))) {
            return;
        }
        try {
            JSONArray current = read();
            JSONArray out = new JSONArray();
            // Copies at most the last MAX - 1 pruned entries, e.g. 64 stored events start at index
            // 1, so 63 are copied and the new event brings the total back to 64.
            for (int i = Math.max(0, current.length() - MAX + 1);
                    i < current.length(); i++) out.put(current.get(i));
            JSONObject event = new JSONObject();
            // The random ID is what the server echoes in acceptedIds and what the removal in flush
            // and discard matches on.
            event.put("eventId", UUID.randomUUID().toString());
            event.put("campaignId", campaignId);
            event.put("type", type);
            event.put("platform", BuildConfig.IS_TV ? "tv" : "phone");
            event.put("appVersion", BuildConfig.VERSION_CODE);
            // "at" is UTC time to the second with a literal Z; "created" below holds epoch
            // milliseconds used only for local pruning and is stripped before sending.
            SimpleDateFormat format = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            event.put("at", format.format(new Date()));
            event.put("created", System.currentTimeMillis());
            out.put(event);
            prefs.edit().putString(KEY, out.toString()).apply();
        } catch (Exception ignored) {
            // Advertisement delivery continues without analytics.
        }
    }

    /**
     * Returns a pruned copy without writing it back; pruning persists only when a caller stores
     * the result.
     */
    private JSONArray read() throws Exception {
        String raw = prefs.getString(KEY, "[]");
        // Stored text longer than 64 Ki characters is treated as an empty queue.
        if (raw.length() > 64 * 1024) return new JSONArray();
        // Malformed JSON throws here; enqueue swallows it and stores nothing, while flush clears
        // the store.
        JSONArray all = new JSONArray(raw), out = new JSONArray();
        long now = System.currentTimeMillis();
        for (int i = Math.max(0, all.length() - MAX); i < all.length(); i++) {
            JSONObject event = all.optJSONObject(i);
            long created = event == null ? -1 : event.optLong("created");
            // A missing or non-object entry, or one without created (optLong gives 0), falls
            // outside the window and is dropped.
            if (created > now - MAX_AGE && created <= now + MAX_SKEW) out.put(event);
        }
        return out;
    }

    /**
     * Runs in three phases: pick a batch under the lock, post without holding it, then update the
     * store under the lock again.
     */
    void flush() {
        final JSONArray batch = new JSONArray();
        synchronized (this) {
            if (!usage.enabled()) {
                clear();
                return;
            }
            if (flushing || System.currentTimeMillis() < nextAttempt) return;
            try {
                JSONArray current = read();
                // Takes the oldest BATCH entries, i.e. indexes 0 to 19 of the pruned array.
                for (int i = 0; i < Math.min(BATCH, current.length()); i++) {
                    // Works on a copy, so removing created affects only the outgoing object.
                    JSONObject copy = new JSONObject(current.getJSONObject(i).toString());
                    copy.remove("created");
                    batch.put(copy);
                }
            } catch (Exception invalid) {
                clear();
                return;
            }
            if (batch.length() == 0) return;
            // Set before leaving the lock, so another thread sees the in-flight post.
            flushing = true;
        }
        try {
            // Checked again because analytics may have been turned off after the batch was taken.
            if (!usage.enabled()) {
                clear();
                return;
            }
            final JSONObject body = new JSONObject();
            body.put("optOut", false);
            body.put("events", batch);
            final JSONObject response = post(body);
            // A null response means a terminal status; the batch is discarded rather than retried.
            if (response == null) {
                discard(batch);
                return;
            }
            synchronized (this) {
                if (!usage.enabled()
                        || !response.optBoolean("analyticsEnabled", false)) {
                    clear();
                    return;
                }
                Set<String> accepted = new HashSet<>();
                // A missing acceptedIds array throws, which leads to the backoff below.
                JSONArray ids = response.getJSONArray("acceptedIds");
                for (int i = 0; i < ids.length(); i++) accepted.add(ids.getString(i));
                // Filters a fresh read, so events enqueued during the post are kept, as are sent
                // events the server did not accept.
                JSONArray current = read(), out = new JSONArray();
                for (int i = 0; i < current.length(); i++) {
                    JSONObject event = current.getJSONObject(i);
                    if (!accepted.contains(event.optString("eventId"))) out.put(event);
                }
                prefs.edit().putString(KEY, out.toString()).apply();
                nextAttempt = 0;
            }
        } catch (Exception ignored) {
            // Any failure, such as a network error, a non-200 status or a bad response, delays the
            // next flush by RETRY.
            synchronized (this) { nextAttempt = System.currentTimeMillis() + RETRY; }
        } finally {
            // Also runs for the early returns inside the try, so flushing is always reset.
            synchronized (this) { flushing = false; }
        }
    }

    private JSONObject post(JSONObject body) throws Exception {
        byte[] data = body.toString().getBytes("UTF-8");
        HttpURLConnection c = Net.connection(ENDPOINT);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // Streams the body with its exact byte length.
        c.setFixedLengthStreamingMode(data.length);
        try {
            try (OutputStream out = c.getOutputStream()) { out.write(data); }
            int code = c.getResponseCode();
            if (terminalStatus(code)) return null;
            // Status codes other than 200 that are not terminal throw, which triggers the retry
            // backoff in flush.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("Ad events unavailable");
            try (InputStream in = c.getInputStream()) {
                // Passes 16 KiB as the read limit for the response body.
                return new JSONObject(new String(Net.read(in, 16 * 1024), "UTF-8"));
            }
        } finally { c.disconnect(); }
    }

    /**
     * Removes the consumed IDs from a fresh read and clears any backoff.
     */
    private synchronized void discard(JSONArray consumed) throws Exception {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < consumed.length(); i++) {
            ids.add(consumed.getJSONObject(i).getString("eventId"));
        }
        JSONArray current = read();
        JSONArray remaining = new JSONArray();
        for (int i = 0; i < current.length(); i++) {
            JSONObject event = current.getJSONObject(i);
            if (!ids.contains(event.optString("eventId"))) remaining.put(event);
        }
        prefs.edit().putString(KEY, remaining.toString()).apply();
        nextAttempt = 0;
    }

    /**
     * 400, 409 and 422 are the statuses for which a batch is dropped instead of retried.
     */
    static boolean terminalStatus(int code) {
        return code == 400 || code == 409 || code == 422;
    }
}
