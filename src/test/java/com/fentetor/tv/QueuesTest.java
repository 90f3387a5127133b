/*
 * Checks the repositories' revision and cache rules, the outgoing usage and ad-event queues, and
 * Net's size limits against served responses and the recorded request log. Repositories must
 * accept only newer revisions, persist what they take, and treat an empty body as a failure.
 * Queues must cap their stored events, send batches from the oldest, back off after a failed send,
 * and empty themselves when counting is off. restore resets the served responses after each test,
 * because several tests replace them.
 */
package com.fentetor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The repositories' revision and cache rules, the usage and ad-event queues, and Net's limits, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QueuesTest {
    /**
     * The tests share one application, so preferences and files written by one test can be seen in
     * later steps of the same test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restore() throws Exception { Screen.restoreStandIn(); }

    private static long posts(String endpoint) {
        // Counts request lines exactly equal to "POST 443 " plus the endpoint, so a count taken
        // before a flush shows whether that flush sent anything.
        return Screen.requests().stream().filter(line -> line.equals("POST 443 " + endpoint)).count();
    }

    @Test
    public void theCatalogCacheCountsAtAnEqualOrNewerRevisionAndRefreshOnlyTakesNewer() throws Exception {
        File cache = new File(app.getFilesDir(), "catalog-envelope.json");
        long bundled = ParsersTest.bundled().getLong("revision");
        // A cache one revision older than the bundled catalog is ignored, so load keeps the
        // bundled first channel.
        Files.write(cache.toPath(), ParsersTest.envelope(ParsersTest.catalog(root -> { ParsersTest.put(root, "revision", bundled - 1); ParsersTest.put(ParsersTest.channel(root, 0), "name", "OLDER"); })));
        assertEquals("BTV", new CatalogRepository(app).load().channels.get(0).name);
        // A cache at the same revision is used in place of the bundled catalog.
        Files.write(cache.toPath(), ParsersTest.envelope(ParsersTest.catalog(root -> ParsersTest.put(ParsersTest.channel(root, 0), "name", "SAME REVISION"))));
        CatalogRepository repository = new CatalogRepository(app);
        assertEquals("SAME REVISION", repository.load().channels.get(0).name);

        // refresh returns the newer served revision and persists it for a new repository's load; a
        // second refresh has nothing newer and gives null.
        assertEquals(20261215, repository.refresh().revision);
        assertEquals(20261215, new CatalogRepository(app).load().revision);
        assertNull(repository.refresh());
        Screen.serve("catalog.json", "");
        // An empty catalog body makes refresh throw IOException.
        assertThrows(IOException.class, repository::refresh);
    }

    @Test
    public void contentExperienceAndNewsTakeOnlyNewerRevisions() throws Exception {
        ContentRepository content = new ContentRepository(app);
        // Each repository takes the served revision once, and its next refresh returns null.
        assertEquals(7, content.refresh().revision);
        assertNull(content.refresh());
        assertEquals(7, new ContentRepository(app).load().revision);
        ExperienceRepository experience = new ExperienceRepository(app);
        assertEquals(3, experience.refresh().revision);
        assertNull(experience.refresh());
        NewsRepository news = new NewsRepository(app, false);
        assertEquals(11, news.refresh().revision);
        assertNull(news.refresh());
        Screen.serve("content.json", "");
        Screen.serve("experience.json", "");
        // On an empty body, content refresh throws while experience refresh returns null.
        assertThrows(IOException.class, content::refresh);
        assertNull(new ExperienceRepository(app).refresh());
    }

    @Test
    public void usageSendsTheOldest32AndBacksOffAfterAFailure() throws Exception {
        UsageQueue usage = new UsageQueue(app);
        SharedPreferences prefs = app.getSharedPreferences("anonymous_usage", 0);
        // A purchase event leaves no outbox, so it is not queued.
        usage.enqueue("purchase");
        assertFalse(prefs.contains("outbox"));
        // Of 131 queued events, 128 are kept, and one flush sends 32, leaving 96.
        for (int i = 0; i < 130; i++) usage.enqueue("heartbeat");
        assertEquals(128, new JSONArray(prefs.getString("outbox", "")).length());
        usage.flush();
        assertEquals(96, new JSONArray(prefs.getString("outbox", "")).length());

        long before = posts("tv.broadcaster.example/api/usage");
        Screen.serve("usage", "");
        // A failed flush keeps all 96 events. The flush right after restore sends nothing, so only
        // one usage post is added overall.
        usage.flush();
        Screen.restoreStandIn();
        usage.flush();
        assertEquals(96, new JSONArray(prefs.getString("outbox", "")).length());
        assertEquals(before + 1, posts("tv.broadcaster.example/api/usage"));

        // An event created 31 days ago is pruned on the next enqueue, leaving only the new event.
        JSONArray aged = new JSONArray().put(new JSONObject().put("id", "x").put("type", "open").put("at", "a").put("created", System.currentTimeMillis() - 31L * 86_400_000L));
        prefs.edit().putString("outbox", aged.toString()).commit();
        usage.enqueue("close");
        assertEquals(1, new JSONArray(prefs.getString("outbox", "")).length());
        // Disabling deletes the outbox and installation id, and later enqueues store nothing.
        usage.setEnabled(false);
        usage.enqueue("open");
        assertFalse(prefs.contains("outbox"));
        assertFalse(prefs.contains("installation_id"));
    }

    @Test
    public void aCatalogThatTurnsAnalyticsOffDropsTheQueue() throws Exception {
        UsageQueue usage = new UsageQueue(app);
        usage.enqueue("open");
        // The lambda cannot throw JSONException, so it is wrapped in an AssertionError.
        usage.policy(Catalog.parse(ParsersTest.catalog(root -> { try { root.getJSONObject("settings").put("analyticsEnabled", false); } catch (Exception e) { throw new AssertionError(e); } })));
        assertFalse(usage.enabled());
        assertFalse(app.getSharedPreferences("anonymous_usage", 0).contains("outbox"));
    }

    @Test
    public void adEventsAreCappedSentInBatchesOf20AndRetriedAfterAMinute() throws Exception {
        UsageQueue usage = new UsageQueue(app);
        AdEventQueue events = new AdEventQueue(app, usage);
        SharedPreferences prefs = app.getSharedPreferences("aggregate_ad_events", 0);
        // An id with a space and a click event are both refused, so nothing is stored.
        events.enqueue("bad id", "impression");
        events.enqueue("winter-offer", "click");
        assertEquals("[]", prefs.getString("events", "[]"));
        // Of 70 events, 64 are kept, and one flush sends a batch of 20, leaving 44.
        for (int i = 0; i < 70; i++) events.enqueue("winter-offer", i % 2 == 0 ? "impression" : "skip");
        assertEquals(64, new JSONArray(prefs.getString("events", "")).length());
        events.flush();
        assertEquals(44, new JSONArray(prefs.getString("events", "")).length());

        long before = posts("tv.provider.example/api/ad-events");
        Screen.serve("ad-events", "");
        // As with usage, a failure keeps every event, and the immediate retry does not post.
        events.flush();
        Screen.restoreStandIn();
        events.flush();
        assertEquals(44, new JSONArray(prefs.getString("events", "")).length());
        assertEquals(before + 1, posts("tv.provider.example/api/ad-events"));

        // 422 counts as terminal and 503 does not.
        assertTrue(AdEventQueue.terminalStatus(422));
        assertFalse(AdEventQueue.terminalStatus(503));
        // With usage counting off, a flush deletes the stored ad events.
        usage.setEnabled(false);
        events.flush();
        assertFalse(prefs.contains("events"));
    }

    @Test
    public void netKeepsToItsLimits() throws Exception {
        // read accepts exactly the limit and throws one byte over it.
        assertEquals(4, Net.read(new ByteArrayInputStream(new byte[4]), 4).length);
        assertThrows(IllegalArgumentException.class, () -> Net.read(new ByteArrayInputStream(new byte[5]), 4));
        // A post body of 65537 bytes is refused before sending.
        assertThrows(IllegalArgumentException.class, () -> Net.post("/api/usage", new byte[65_537], 10));
        assertNull(Net.get("/api/unknown", 1024));
        // 3 << 20 is 3145728 bytes, enough for the news body, while a 100-byte limit throws.
        assertNotNull(Net.get("/api/news", 3 << 20));
        assertThrows(IllegalArgumentException.class, () -> Net.get("/api/news", 100));
    }
}
