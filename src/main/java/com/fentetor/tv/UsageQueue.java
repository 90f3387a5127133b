/*
 * Queues anonymous open, heartbeat and close events in private preferences and posts them to a
 * server in batches. Both a server policy and a user switch gate it, and every change to either
 * bumps a generation counter, which stops a flush prepared under older settings from sending.
 * enqueue keeps the newest 128 events, and load also drops any older than 30 days. flush sends up
 * to 32 of the oldest, removes those whose ids the server acknowledges, and backs off
 * exponentially after failures. Shared state is guarded by the object's monitor, with the network
 * call made outside it.
 */
package com.fentetor.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class UsageQueue {
    /**
     * generation counts settings changes. nextAttempt is the earliest millisecond flush may try
     * again, and failures sets the back-off length.
     */
    private final SharedPreferences prefs; private long generation, nextAttempt; private int failures;
    private boolean serverEnabled = true; private String url = "https://tv.broadcaster.example/api/usage";
    UsageQueue(Context c) { prefs = c.getSharedPreferences("anonymous_usage", Context.MODE_PRIVATE); }
    synchronized boolean enabled() { return serverEnabled && prefs.getBoolean("enabled", true); }
    /**
     * When the server disables analytics, the stored outbox is dropped immediately.
     */
    synchronized void policy(Catalog catalog) { generation++; serverEnabled = catalog.analyticsEnabled; url = catalog.usageUrl; if (!serverEnabled) prefs.edit().remove("outbox").apply(); }
    /**
     * Any change empties the outbox. Switching off also forgets the installation id, so flush
     * generates a new one later.
     */
    synchronized void setEnabled(boolean value) { generation++; prefs.edit().putBoolean("enabled", value).remove("outbox").apply(); if (!value) prefs.edit().remove("installation_id").apply(); }
    /**
     * Only the three known types are queued. The last 127 loaded events plus the new one give at
     * most 128. "created" is kept only for the age cutoff and is never transmitted.
     */
    synchronized void enqueue(String type) { if (!enabled() || !(type.equals("open") || type.equals("heartbeat") || type.equals("close"))) return; try { JSONArray queue = load(); JSONObject event = new JSONObject(); event.put("id", UUID.randomUUID().toString()); event.put("type", type); event.put("at", dateFormat().format(new Date())); event.put("created", System.currentTimeMillis()); JSONArray capped = new JSONArray(); for (int i = Math.max(0, queue.length() - 127); i < queue.length(); i++) capped.put(queue.get(i)); capped.put(event); save(capped); } catch (Exception ignored) {} }
    void flush() {
        String id; String target; long startedGeneration; JSONArray selected = new JSONArray();
        // Returns early while disabled or backing off. It copies the first 32 events with only id,
        // type and at. A malformed event aborts this flush without counting a failure. A missing
        // or invalid stored installation id is replaced by a new random UUID. The url and
        // generation are captured while still holding the lock.
        synchronized (this) { if (!enabled() || System.currentTimeMillis() < nextAttempt) return; try { JSONArray queue = load(); for (int i = 0; i < Math.min(32, queue.length()); i++) { JSONObject event = queue.getJSONObject(i); JSONObject transmitted = new JSONObject(); transmitted.put("id", event.getString("id")); transmitted.put("type", event.getString("type")); transmitted.put("at", event.getString("at")); selected.put(transmitted); } } catch (Exception ignored) { return; } if (selected.length() == 0) return; id = prefs.getString("installation_id", ""); try { UUID.fromString(id); } catch (Exception ignored) { id = UUID.randomUUID().toString(); prefs.edit().putString("installation_id", id).apply(); } target = url; startedGeneration = generation; }
        // Enabled and generation are rechecked just before posting, so a settings change made
        // meanwhile cancels the send. After the reply, only acknowledged ids are removed from the
        // current queue, which keeps events enqueued during the post. Any exception counts a
        // failure, with a delay of min(1 h, 2^failures × 30 s) and failures capped at 8. For
        // example, the first failure waits 60 s, and the seventh gives 3,840,000 ms, which is
        // capped to 3,600,000.
        try { JSONObject body = new JSONObject(); body.put("installationId", id); body.put("platform", "phone"); body.put("appVersion", BuildConfig.VERSION_CODE); body.put("events", selected); synchronized (this) { if (!enabled() || startedGeneration != generation) return; } JSONObject response = new JSONObject(new String(Net.post(target, body.toString().getBytes("UTF-8"), 65536), "UTF-8")); JSONArray accepted = response.getJSONArray("acceptedIds"); Set<String> acknowledged = new HashSet<>(); for (int i = 0; i < accepted.length(); i++) acknowledged.add(accepted.getString(i)); synchronized (this) { if (!enabled()) return; JSONArray queue = load(); JSONArray remaining = new JSONArray(); for (int i = 0; i < queue.length(); i++) { JSONObject event = queue.getJSONObject(i); if (!acknowledged.contains(event.getString("id"))) remaining.put(event); } save(remaining); failures = 0; nextAttempt = 0; } } catch (Exception ignored) { synchronized (this) { failures = Math.min(8, failures + 1); nextAttempt = System.currentTimeMillis() + Math.min(3_600_000L, (1L << failures) * 30_000L); } }
    }
    /**
     * An unparsable outbox counts as empty. Only the last 128 items are considered, and
     * non-objects or items with a missing or older "created" are dropped; 30 days is 2,592,000,000
     * ms.
     */
    private JSONArray load() throws Exception { JSONArray parsed; try { parsed = new JSONArray(prefs.getString("outbox", "[]")); } catch (Exception ignored) { parsed = new JSONArray(); } JSONArray clean = new JSONArray(); long cutoff = System.currentTimeMillis() - 30L * 24L * 60L * 60L * 1000L; for (int i = Math.max(0, parsed.length() - 128); i < parsed.length(); i++) { JSONObject item = parsed.optJSONObject(i); if (item != null && item.optLong("created", 0) >= cutoff) clean.put(item); } return clean; }
    /**
     * apply persists in the background, but the in-memory preferences change at once, so the next
     * load sees the new queue.
     */
    private void save(JSONArray value) { prefs.edit().putString("outbox", value.toString()).apply(); }
    /**
     * A fresh formatter per call means no SimpleDateFormat instance, which is not thread-safe, is
     * shared. Times are in UTC with a literal Z suffix.
     */
    private SimpleDateFormat dateFormat() { SimpleDateFormat value = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US); value.setTimeZone(TimeZone.getTimeZone("UTC")); return value; }
}
