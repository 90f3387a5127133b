/*
 * Feeds literal boundary values into static rules and small policy objects, with no screen
 * involved. Each assertion pins one side of a rule: a value just accepted next to one just
 * refused. Policy objects with state (SectionAdPolicy, UpdatePromptPolicy, RemoteKeyGate,
 * ResumeStore) are driven through calls in a fixed order, because each result depends on the calls
 * before it.
 */
package com.fentetor.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pure rules the jobs rest on: sources, logos, search, migration, ads, prompts, resume points, keys, navigation. */
@RunWith(RobolectricTestRunner.class)
public class PoliciesTest {
    @Test
    public void sourceUrlsFollowTheirNetworkScope() {
        // A public https URL passes for the internet scope, and a private address with a port
        // passes for the lan scope.
        assertTrue(SourcePolicy.validUrl("https://live.streamhub.example/a.m3u8", "internet"));
        assertTrue(SourcePolicy.validUrl("http://192.168.1.10:8080/a.m3u8", "lan"));
        // For the internet scope, the test rejects each of these: private, carrier-grade shared
        // and unique-local IPv6 addresses, single-label and .local hosts, localhost, non-http
        // schemes, user info, and fragments.
        for (String bad : new String[] {"http://192.168.1.10/a.m3u8", "http://100.80.0.1/a.m3u8", "http://[fd00::1]/a.m3u8", "http://nas/a.m3u8",
                "http://tv.local/a.m3u8", "https://localhost/a.m3u8", "ftp://live.example/a", "https://u:p@live.example/a", "https://live.example/a#x"})
            assertFalse(bad, SourcePolicy.validUrl(bad, "internet"));
        assertFalse(SourcePolicy.validUrl("http://localhost/a.m3u8", "lan"));
        // An unknown scope name rejects even a URL the internet scope would accept.
        assertFalse(SourcePolicy.validUrl("https://live.example/a", "cable"));
        assertFalse(SourcePolicy.validId("a b"));
        // These two release URLs differ only in port: 443 is accepted and 8443 refused.
        assertTrue(SourcePolicy.releaseUrl("https://tv.samplebroadcast.example:443/downloads/a.apk"));
        assertFalse(SourcePolicy.releaseUrl("https://tv.samplebroadcast.example:8443/downloads/a.apk"));
        // An 11-character watch id is returned, but any extra query parameter makes the result
        // null.
        assertEquals("abcdefghijk", SourcePolicy.youtubeId("https://www.youtube.com/watch?v=abcdefghijk"));
        assertNull(SourcePolicy.youtubeId("https://www.youtube.com/watch?v=abcdefghijk&t=1"));
    }

    @Test
    public void logoUrlsNameOneFlatFileOnTheLogoHost() {
        // Only a flat .png directly under the logo path on the logo host yields its file name.
        assertEquals("btv.png", ChannelLogoPolicy.filename("https://tv.channel-cdn.example/channel-logos/btv.png"));
        // Dot-prefixed names, nested paths, other extensions, other hosts and null all give null.
        for (String bad : new String[] {"https://tv.channel-cdn.example/channel-logos/.hidden.png", "https://tv.channel-cdn.example/channel-logos/a/b.png",
                "https://tv.channel-cdn.example/channel-logos/a.gif", "https://other.example/channel-logos/a.png", null})
            assertNull(bad, ChannelLogoPolicy.filename(bad));
        // An empty logo value counts as valid.
        assertTrue(ChannelLogoPolicy.valid(""));
    }

    @Test
    public void searchMatchesNamesWholeNumbersAndAliases() {
        // Normalizing trims, lowercases, and collapses underscores, hyphens and repeated spaces
        // into one space. As the expected value shows, the Bengali digit becomes an ASCII 1.
        assertEquals("star sports 1", ChannelAliases.normalize("  Star_-Sports  \u09e7"));
        // An empty query matches any channel.
        assertTrue(ChannelAliases.matches("STAR JALSHA", 5, ""));
        // A number query matches only the whole channel number: "9" matches 9, but "1" does not
        // match 12.
        assertTrue(ChannelAliases.matches("CHANNEL 24", 9, "9"));
        assertFalse(ChannelAliases.matches("BTV", 12, "1"));
        // The escaped alias query matches one channel name and not another.
        assertTrue(ChannelAliases.matches("BTV HD", 1, "\u09ac\u09bf\u099f\u09bf"));
        assertFalse(ChannelAliases.matches("SOMOY TV", 2, "\u09ac\u09bf\u099f\u09bf"));
    }

    @Test
    public void oldSelectionsMapByExactNameOrAreDropped() {
        String[][] rows = {{"BTV", "SOMOY TV"}, null, {"STAR JALSHA"}};
        // Entries that cannot be parsed or mapped are dropped, and the survivors are joined with
        // commas and no spaces.
        assertEquals("3,1", CatalogMigration.remapGlobals("21, x, 2, 9, 99", rows));
        // Blank input gives an empty string.
        assertEquals("", CatalogMigration.remapGlobals("  ", rows));
        assertArrayEquals(new int[] {2, 0}, CatalogMigration.remapSelection(2, 2, rows));
        // Each of these selections falls outside the rows or lands on a null row, so it maps to
        // null.
        assertNull(CatalogMigration.remapSelection(0, 0, rows));
        assertNull(CatalogMigration.remapSelection(8, 0, rows));
        assertNull(CatalogMigration.remapSelection(2, 3, rows));
    }

    @Test
    public void sectionAdsWaitForWarmUpGapHourlyCapAndChance() {
        // Of the four stored times, two survive when timestamps is read at 10.
        SectionAdPolicy policy = new SectionAdPolicy(List.of(-5L, 1L, 2L, 3L));
        assertEquals(2, policy.timestamps(10).size());
        long now = 10 * SectionAdPolicy.HOUR_MILLIS;
        SectionAdPolicy fresh = new SectionAdPolicy(null);
        // A fresh policy refuses its first two requests whatever the roll. After that the roll
        // decides: 0.32 passes and 0.33 fails, so the cut lies between them.
        assertFalse(fresh.allow(now, 0));
        assertFalse(fresh.allow(now, 0));
        assertTrue(fresh.allow(now, 0.32));
        assertFalse(fresh.allow(now, 0.33));
        fresh.shown("a", now);
        // After a show, a request one millisecond short of the gap is refused, and one exactly at
        // the gap is allowed.
        assertFalse(fresh.allow(now + SectionAdPolicy.GAP_MILLIS - 1, 0));
        assertTrue(fresh.allow(now + SectionAdPolicy.GAP_MILLIS, 0));
        fresh.shown("b", now + SectionAdPolicy.GAP_MILLIS);
        // After two shows, the next request a full gap later is still refused, which is the hourly
        // cap taking effect.
        assertFalse(fresh.allow(now + 2 * SectionAdPolicy.GAP_MILLIS, 0));
        assertEquals("a", fresh.choose(List.of("a", "b"), 0.99));
        assertEquals("b", fresh.choose(List.of("b"), 0.5));
        // With the first Ads flag false, requests stay refused even three hours later.
        fresh.configure(new ExperienceConfig.Ads(false, 5, 2, 33, 4, 2));
        assertFalse(fresh.allow(now + SectionAdPolicy.HOUR_MILLIS * 3, 0));
    }

    @Test
    public void anUpdateIsPromptedOncePerVersionEachForegroundSession() {
        UpdatePromptPolicy policy = new UpdatePromptPolicy();
        // No prompt is possible before a foreground session begins.
        assertFalse(policy.shouldPrompt(26, 25, true, false, false));
        policy.beginForeground();
        // A version equal to the installed one, or a true fourth flag, suppresses the prompt.
        assertFalse(policy.shouldPrompt(25, 25, true, false, false));
        assertFalse(policy.shouldPrompt(26, 25, true, true, false));
        assertTrue(policy.shouldPrompt(26, 25, true, false, false));
        policy.markPrompted(26);
        // Calling beginForeground again without endForeground keeps the record of 26; only a newer
        // version, 27, prompts.
        policy.beginForeground();
        assertFalse(policy.shouldPrompt(26, 25, true, false, false));
        assertTrue(policy.shouldPrompt(27, 25, true, false, false));
        policy.endForeground();
        // Ending and restarting the foreground session forgets the prompted version, so 26 prompts
        // again.
        policy.beginForeground();
        assertTrue(policy.shouldPrompt(26, 25, true, false, false));
    }

    @Test
    public void resumePointsKeepOnlyUsefulEligiblePositions() {
        // A movie id is eligible in any format, an own id only as mp4, and a live channel id
        // never.
        assertTrue(ResumePoint.eligible("movie_abc", false, "hls"));
        assertTrue(ResumePoint.eligible("own_a", true, "mp4"));
        assertFalse(ResumePoint.eligible("own_a", true, "hls"));
        assertFalse(ResumePoint.eligible("btv", true, "mp4"));
        // A useful position is at least 30 seconds in and more than 30 seconds from the end:
        // 600000 − 570001 leaves 29999 ms. A 60-second item is too short either way.
        assertFalse(ResumePoint.useful(29_999, 600_000));
        assertFalse(ResumePoint.useful(570_001, 600_000));
        assertFalse(ResumePoint.useful(30_000, 60_000));
        // 65000 ms formats as minutes and zero-padded seconds, "1:05".
        assertEquals("1:05", new ResumePoint("own_a", 65_000, 600_000, 1).time());

        ResumeStore store = new ResumeStore(RuntimeEnvironment.getApplication());
        // After 52 saves the oldest entry is evicted and the newest kept.
        for (int i = 0; i < 52; i++) store.save("own_" + i, 45_000, 600_000);
        assertNull(store.get("own_0"));
        assertEquals(45_000, store.get("own_51").position);
        // Saving a position that is not useful removes the stored entry.
        store.save("own_51", 10, 600_000);
        assertNull(store.get("own_51"));
        store.clearAll();
        assertNull(store.get("own_50"));
        // An entry whose updated time is 1 is ignored on read, so old points expire.
        RuntimeEnvironment.getApplication().getSharedPreferences("local_replay_positions", 0).edit()
                .putString("positions", "[{\"id\":\"own_old\",\"position\":45000,\"duration\":600000,\"updated\":1}]").commit();
        assertNull(store.get("own_old"));
    }

    @Test
    public void keysActOncePerPressAndZapOnlyWhilePlaying() {
        RemoteKeyGate gate = new RemoteKeyGate();
        assertTrue(gate.down(KeyEvent.KEYCODE_5, 0));
        // A held key acts only once until its up event arrives.
        assertFalse(gate.down(KeyEvent.KEYCODE_5, 0));
        gate.up(KeyEvent.KEYCODE_5);
        assertTrue(gate.down(KeyEvent.KEYCODE_5, 0));
        // A nonzero second argument is refused.
        assertFalse(gate.down(KeyEvent.KEYCODE_6, 1));
        // clear forgets held keys, so the same key acts again without an up event.
        gate.clear();
        assertTrue(gate.down(KeyEvent.KEYCODE_5, 0));

        assertTrue(BrowseNavigation.channelKeys(true, false, false, 0));
        assertFalse(BrowseNavigation.channelKeys(true, true, false, 0));
        assertFalse(BrowseNavigation.channelKeys(false, false, true, 0));
        assertTrue(BrowseNavigation.channelKeys(false, false, true, 3));
        // Adjacent keys apply to the NEWS_REPLAY kind but not to OWN_VIDEO, and not when the first
        // flag is false.
        assertTrue(BrowseNavigation.adjacentKeys(true, 0, "NEWS_REPLAY"));
        assertFalse(BrowseNavigation.adjacentKeys(true, 0, "OWN_VIDEO"));
        assertFalse(BrowseNavigation.adjacentKeys(false, 4, "news"));
    }

    @Test
    public void feedBookmarksFollowTheirIdsOrClampTheOldPosition() {
        // The bookmark holds ids a–h, old first position 7 and selected index 2 ("c").
        BrowseNavigation.Bookmark bookmark = new BrowseNavigation.Bookmark(List.of("a", "b", "c", "d", "e", "f", "g", "h"), 7, 2, 30);
        // The selected id is followed to its new index: "c" is at 0.
        assertEquals(0, bookmark.selectedIn(List.of("c", "x")));
        // With no known id present, old position 7 is clamped to the last index of a two-item
        // list, giving 1; an empty list gives -1.
        assertEquals(1, bookmark.firstIn(List.of("x", "y")));
        assertEquals(-1, bookmark.firstIn(List.of()));
        // With no ids, old position 2 is used as is when the list is long enough.
        assertEquals(2, new BrowseNavigation.Bookmark(List.of(), 2, -1, 0).firstIn(List.of("a", "b", "c", "d")));
    }

    @Test
    public void youtubeEventsSettleTheStartAndTheRequestedPlay() {
        assertTrue(YouTubePlaybackPolicy.requestedPlayAfterEvent(1, false));
        assertFalse(YouTubePlaybackPolicy.requestedPlayAfterEvent(-2, true));
        assertTrue(YouTubePlaybackPolicy.requestedPlayAfterEvent(3, true));
        assertTrue(YouTubePlaybackPolicy.settlesStart(0));
        assertFalse(YouTubePlaybackPolicy.settlesStart(3));
    }
}
