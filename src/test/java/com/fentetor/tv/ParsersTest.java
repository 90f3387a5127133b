/*
 * Exercises the parsers and signature checks directly rather than through the screen. Each refusal
 * test starts from valid input, either the bundled catalog.json or JSON built by the string
 * builders below, changes one field and expects parse to throw. The acceptance tests check
 * ordering, defaults, time windows and limits on valid input. envelope signs payloads with an RSA
 * private key file read from the stubs folder, so SignedEnvelope can be given both genuine and
 * altered envelopes.
 */
package com.fentetor.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parsers' rules and refusals: Catalog, ContentCatalog, ExperienceConfig, NewsCatalog, Release, SignedEnvelope. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    static byte[] bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    /**
     * Reads the bundled asset through Net.read, capped at Catalog.MAX_BYTES, and parses it as
     * JSON.
     */
    static JSONObject bundled() throws Exception {
        return new JSONObject(new String(Net.read(RuntimeEnvironment.getApplication().getAssets().open("catalog.json"), Catalog.MAX_BYTES), StandardCharsets.UTF_8));
    }

    /**
     * Each call rereads the asset, so the edits made for one case never carry into the next.
     */
    static byte[] catalog(Consumer<JSONObject> change) throws Exception {
        JSONObject root = bundled();
        change.accept(root);
        return bytes(root.toString());
    }

    /**
     * These helpers turn checked JSON exceptions into AssertionError so they can run inside
     * Consumer lambdas, which cannot throw checked exceptions.
     */
    static JSONObject channel(JSONObject root, int index) {
        try { return root.getJSONArray("channels").getJSONObject(index); } catch (Exception e) { throw new AssertionError(e); }
    }

    static JSONObject source(JSONObject root, int index) {
        try { return channel(root, index).getJSONArray("sources").getJSONObject(0); } catch (Exception e) { throw new AssertionError(e); }
    }

    static void put(JSONObject object, String key, Object value) {
        try { object.put(key, value); } catch (Exception e) { throw new AssertionError(e); }
    }

    /** Signs as the stand-in does, with the private half of the bundled key. */
    static byte[] envelope(byte[] payload) throws Exception {
        // The key file holds base64 of a PKCS#8 RSA key, and the MIME decoder accepts line breaks
        // in it. The signature is SHA256withRSA over the raw payload bytes, and the envelope
        // carries payload and signature as standard base64.
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(Files.readAllBytes(Path.of("stubs", "update-private-key.b64")))));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(payload);
        return bytes(new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString());
    }

    @Test
    public void catalogRefusesWhatBreaksItsRules() throws Exception {
        // Each entry breaks one rule of an otherwise valid catalog. The breaks are: schema 2;
        // revision 0; no categories; a repeated category id; an unknown category; channel numbers
        // 1 and 1000; an id with a space; a blank name; no sources; an unknown source type or
        // network; a YouTube watch URL set on an existing source; a Cookie header; a header value
        // holding a line break; a null or http logo; an upper-case country; and a usage URL with a
        // query or on another host.
        List<Consumer<JSONObject>> broken = List.of(
                root -> put(root, "schemaVersion", 2),
                root -> put(root, "revision", 0),
                root -> put(root, "categories", new JSONArray()),
                root -> { try { root.getJSONArray("categories").put(new JSONObject().put("id", "news").put("name", "again")); } catch (Exception e) { throw new AssertionError(e); } },
                root -> put(channel(root, 1), "categoryId", "missing"),
                root -> put(channel(root, 1), "number", 1),
                root -> put(channel(root, 1), "number", 1000),
                root -> put(channel(root, 1), "id", "bad id"),
                root -> put(channel(root, 1), "name", "   "),
                root -> put(channel(root, 1), "sources", new JSONArray()),
                root -> put(source(root, 3), "type", "dash"),
                root -> put(source(root, 3), "network", "satellite"),
                root -> { put(source(root, 3), "type", "youtube"); put(source(root, 3), "url", "https://www.youtube.com/watch?v=abcdefghijk"); },
                root -> put(source(root, 3), "headers", new JSONObject(java.util.Map.of("Cookie", "a=b"))),
                root -> put(source(root, 3), "headers", new JSONObject(java.util.Map.of("Referer", "https://a.example/\nX: y"))),
                root -> put(channel(root, 3), "logoUrl", JSONObject.NULL),
                root -> put(channel(root, 3), "logoUrl", "http://tv.channel-cdn.example/channel-logos/a.png"),
                root -> put(channel(root, 3), "country", "BANGLADESH"),
                root -> { try { root.getJSONObject("settings").put("usageUrl", "https://tv.provider.example/api/usage?x=1"); } catch (Exception e) { throw new AssertionError(e); } },
                root -> { try { root.getJSONObject("settings").put("usageUrl", "https://elsewhere.example/api/usage"); } catch (Exception e) { throw new AssertionError(e); } });
        for (Consumer<JSONObject> change : broken) {
            byte[] data = catalog(change);
            // The failing JSON is the assertion message, so a case that unexpectedly parses can be
            // identified; any exception type counts as a refusal.
            assertThrows(new String(data, StandardCharsets.UTF_8), Exception.class, () -> Catalog.parse(data));
        }
        // Empty input is refused with IllegalArgumentException in particular.
        assertThrows(IllegalArgumentException.class, () -> Catalog.parse(new byte[0]));
    }

    @Test
    public void catalogSortsByNumberAndFallsBackToDefaultSettings() throws Exception {
        // Renumbering the first channel to 50 moves it to the end, so channels come out sorted by
        // number. With two channels now named BTV, named gives t-sports-hd, the one that now sorts
        // first. Removed settings fall back to defaults and empty headers are allowed. A new
        // source holding only url, network and type may use a YouTube watch URL, unlike the edited
        // source above.
        Catalog parsed = Catalog.parse(catalog(root -> {
            put(channel(root, 0), "number", 50);
            put(channel(root, 2), "name", "BTV");
            root.remove("settings");
            put(source(root, 3), "headers", new JSONObject());
            put(channel(root, 4), "sources", new JSONArray().put(new JSONObject(java.util.Map.of(
                    "url", "https://www.youtube.com/watch?v=abcdefghijk", "network", "internet", "type", "youtube"))));
        }));
        assertEquals(50, parsed.channels.get(parsed.channels.size() - 1).number);
        assertEquals("t-sports-hd", parsed.named("BTV").id);
        assertEquals("Example Support", parsed.support);
        assertEquals("https://tv.provider.example/api/usage", parsed.usageUrl);
        assertTrue(parsed.analyticsEnabled);
        assertEquals("youtube", parsed.byId.get("star-jalsha").sources.get(0).type);
        // No channel has number 1 here, so numbered(1) gives null.
        assertNull(parsed.numbered(1));
    }

    /**
     * These builders paste their arguments into JSON text without escaping, so arguments must be
     * plain ids and URLs; campaign's extra is appended as it stands and must begin with a comma.
     */
    static String content(String videos, String campaigns, int schema) {
        return "{\"schemaVersion\":" + schema + ",\"revision\":3,\"publishedAt\":\"2026-12-01T00:00:00Z\",\"videos\":[" + videos + "],\"campaigns\":[" + campaigns + "]}";
    }

    static String video(String id, String url, boolean enabled, int order) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + id + "\",\"url\":\"" + url + "\",\"type\":\"mp4\",\"enabled\":" + enabled + ",\"order\":" + order + "}";
    }

    static String campaign(String id, String placement, String type, String url, String extra) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + id + "\",\"placement\":\"" + placement + "\",\"mediaType\":\"" + type
                + "\",\"mediaUrl\":\"" + url + "\",\"enabled\":true" + extra + "}";
    }

    @Test
    public void contentCatalogRefusesWhatBreaksItsRules() {
        String png = "https://cdn.news-bd.com/a.png", mp4 = "https://cdn.news-bd.com/a.mp4";
        // One defect each: an extra field, a repeated video id, a host not allowed, a fractional
        // order, a key repeated within one object, a video on the home banner, a pre-roll video
        // with a .png URL, an unknown placement, variants under schema 1, skipAfterSeconds on a
        // banner, a window ending when it starts, an offset other than Z, schema 3, and text after
        // the JSON.
        List<String> broken = List.of(
                content(video("a", mp4, true, 1).replace("}", ",\"extra\":1}"), "", 2),
                content(video("a", mp4, true, 1) + "," + video("a", mp4, true, 2), "", 2),
                content(video("a", "https://cdn.example/a.mp4", true, 1), "", 2),
                content(video("a", mp4, true, 1).replace("\"order\":1", "\"order\":1.5"), "", 2),
                content(video("a", mp4, true, 1).replace("\"id\":\"a\"", "\"id\":\"a\",\"id\":\"b\""), "", 2),
                content("", campaign("c", "home_banner", "video", mp4, ""), 2),
                content("", campaign("c", "pre_roll", "video", png, ""), 2),
                content("", campaign("c", "sidebar", "image", png, ""), 2),
                content("", campaign("c", "home_banner", "image", png, ",\"variants\":{\"phoneUrl\":\"" + png + "\"}"), 1),
                content("", campaign("c", "home_banner", "image", png, ",\"skipAfterSeconds\":4"), 2),
                content("", campaign("c", "home_banner", "image", png, ",\"startsAt\":\"2026-12-01T12:00:00Z\",\"endsAt\":\"2026-12-01T12:00:00Z\""), 2),
                content("", campaign("c", "home_banner", "image", png, ",\"startsAt\":\"2026-12-01T12:00:00+05:00\""), 2),
                content("", "", 3),
                content("", "", 2) + " x");
        for (String text : broken) assertThrows(text, IllegalArgumentException.class, () -> ContentCatalog.parse(bytes(text)));
        // ContentCatalog.Json also refuses arrays nested 20 deep and a string holding a lone
        // high-surrogate escape.
        StringBuilder deep = new StringBuilder();
        for (int i = 0; i < 20; i++) deep.append('[');
        assertThrows(IllegalArgumentException.class, () -> new ContentCatalog.Json(deep.toString()).parse());
        assertThrows(IllegalArgumentException.class, () -> new ContentCatalog.Json("\"\\ud800\"").parse());
    }

    @Test
    public void contentCatalogOrdersVideosAndPicksCampaignsByWindow() throws Exception {
        String png = "https://cdn.news-bd.com/a.png";
        ContentCatalog parsed = ContentCatalog.parse(bytes(content(
                video("second", "https://cdn.news-bd.com/2.mp4", true, 2) + "," + video("first", "https://cdn.news-bd.com/1.mp4", true, 1)
                        + "," + video("hidden", "https://cdn.news-bd.com/3.mp4", false, 0),
                campaign("later", "pre_roll", "image", png, ",\"startsAt\":\"2026-12-01T12:00:00Z\",\"endsAt\":\"2026-12-01T12:00:01Z\"") + ","
                        + campaign("open", "pre_roll", "image", png, ",\"variants\":{\"tvUrl\":\"https://cdn.news-bd.com/tv.png\"}") + ","
                        + campaign("instant", "home_banner", "image", png, ",\"startsAt\":\"2026-12-01T12:00:00Z\",\"endsAt\":\"2026-12-01T12:00:00.0001Z\""), 2)));
        // The disabled video is dropped, and the others follow their order field rather than their
        // position in the JSON.
        assertEquals(List.of("first", "second"), parsed.activeVideos().stream().map(video -> video.id).toList());
        long start = ContentCatalog.timestamp("2026-12-01T12:00:00Z");
        // Windows include their start and exclude their end: later is active at its start and gone
        // 1000 after it, and before its start the windowless open campaign is chosen. The instant
        // window ends 0.0001 s after it starts and is accepted, while the equal window above is
        // refused.
        assertEquals("later", parsed.activeCampaign("pre_roll", start).id);
        assertEquals("open", parsed.activeCampaign("pre_roll", start + 1000).id);
        assertEquals("open", parsed.activeCampaign("pre_roll", start - 1).id);
        ContentCatalog.Campaign open = parsed.activeCampaign("pre_roll", 0);
        // imageUrl(true) gives the tvUrl variant, and imageUrl(false) gives the main media URL.
        assertEquals(png, open.imageUrl(false));
        assertEquals("https://cdn.news-bd.com/tv.png", open.imageUrl(true));
        assertEquals("optional", parsed.phonePolicy.mode);

        // At equal revision the schema 2 catalog supersedes the schema 1 one and not the reverse,
        // and the schema 1 one supersedes empty().
        ContentCatalog schemaOne = ContentCatalog.parse(bytes(content("", "", 1)));
        assertTrue(parsed.supersedes(schemaOne));
        assertFalse(schemaOne.supersedes(parsed));
        assertTrue(schemaOne.supersedes(ContentCatalog.empty()));
    }

    @Test
    public void mediaUrlsMustBeHttpsOnPublicHosts() {
        // Accepted are a public host name, a public IPv4 literal and the YouTube thumbnail host.
        // Refused are plain http; private, shared, documentation, unique-local and IPv4-in-IPv6
        // addresses; IPv4 written with octal-looking or hex parts; another YouTube host; an empty
        // label; reserved or local names; a space in the path; and a one-label host.
        for (String good : new String[] {"https://cdn.news-bd.com/a.png", "https://8.8.8.8/a.png", "https://i.ytimg.com/vi/abcdefghijk/hqdefault.jpg"})
            assertTrue(good, ContentCatalog.mediaUrl(good));
        for (String bad : new String[] {"http://cdn.news-bd.com/a.png", "https://10.0.0.1/a.png", "https://100.64.0.1/a.png", "https://192.0.2.1/a.png",
                "https://[fc00::1]/a.png", "https://[::10.0.0.1]/a.png", "https://010.1.1.1/a.png", "https://0x7f.1/a.png", "https://m.youtube.com/a.png", "https://a..b.com/a.png",
                "https://cdn.example/a.png", "https://nas.lan/a.png", "https://localhost/a.png", "https://cdn.news-bd.com/a b.png", "https://single/a.png"})
            assertFalse(bad, ContentCatalog.mediaUrl(bad));
    }

    /**
     * ads is pasted into adPolicy between fixed fields, so it must be a single key and value, such
     * as probabilityPercent.
     */
    static String experience(String notices, String ads, String phone) {
        return "{\"schemaVersion\":1,\"revision\":4,\"publishedAt\":\"2026-12-01T00:00:00Z\",\"support\":{\"phone\":\"" + phone + "\",\"helpText\":\"h\"},"
                + "\"notices\":[" + notices + "],\"adPolicy\":{\"enabled\":true,\"gapMinutes\":5,\"maxPerHour\":2," + ads + ",\"showSeconds\":4,\"warmupEntries\":2}}";
    }

    static String notice(String id, boolean enabled, String starts, String ends, String level) {
        return "{\"id\":\"" + id + "\",\"title\":\"t\",\"message\":\"m\",\"enabled\":" + enabled + ",\"startsAt\":" + starts + ",\"endsAt\":" + ends + ",\"level\":\"" + level + "\"}";
    }

    @Test
    public void experienceConfigNeedsExactFieldsAndRanges() throws Exception {
        String probability = "\"probabilityPercent\":10";
        // Refused are: a phone number with letters, probabilityPercent 34, a notice level of
        // error, a notice that starts after it ends, an extra notice field, and a missing
        // revision.
        for (String bad : new String[] {experience("", probability, "12ab5678"), experience("", "\"probabilityPercent\":34", "+8801712345678"),
                experience(notice("n", true, "null", "null", "error"), probability, "+8801712345678"),
                experience(notice("n", true, "\"2026-12-02T00:00:00Z\"", "\"2026-12-01T00:00:00Z\"", "info"), probability, "+8801712345678"),
                experience(notice("n", true, "null", "null", "info").replace(",\"level\"", ",\"extra\":1,\"level\""), probability, "+8801712345678"),
                experience("", probability, "+8801712345678").replace("\"revision\":4,", "")})
            assertThrows(bad, IllegalArgumentException.class, () -> ExperienceConfig.parse(bytes(bad)));
        ExperienceConfig parsed = ExperienceConfig.parse(bytes(experience(notice("off", false, "null", "null", "info") + ","
                + notice("window", true, "\"2026-12-01T00:00:00Z\"", "\"2026-12-02T00:00:00Z\"", "warning"), probability, "+8801712345678")));
        long start = ContentCatalog.timestamp("2026-12-01T00:00:00Z");
        // The disabled notice is left out. The other notice is active at its start but not at
        // start plus 86_400_000, which is exactly its end one day later.
        assertEquals(List.of("window"), parsed.activeNotices(start).stream().map(notice -> notice.id).toList());
        assertTrue(parsed.activeNotices(start + 86_400_000L).isEmpty());
        assertEquals(10, parsed.ads.probabilityPercent);
    }

    /**
     * Item ids are "video" plus six digits, 11 characters; each thumbnail URL uses its own item's
     * id unless thumbnailFor names another.
     */
    static String news(int count, String thumbnailFor, String channel) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < count; i++) {
            String id = String.format("video%06d", i);
            items.append(i == 0 ? "" : ",").append("{\"videoId\":\"").append(id).append("\",\"title\":\"t\",\"publishedAt\":\"2026-12-01T00:00:00Z\",\"thumbnailUrl\":\"https://i.ytimg.com/vi/")
                    .append(thumbnailFor == null ? id : thumbnailFor).append("/hqdefault.jpg\"}");
        }
        return "{\"schemaVersion\":1,\"revision\":2,\"updatedAt\":\"2026-12-01T00:00:00Z\",\"sourceLimited\":false,\"providers\":[{\"id\":\"p\",\"name\":\"P\",\"youtubeChannelId\":\""
                + channel + "\",\"lastCheckedAt\":null,\"stale\":false,\"items\":[" + items + "]}]}";
    }

    @Test
    public void newsCatalogChecksItemsAndItsWindows() throws Exception {
        // A channel id here is UC plus 22 characters, 24 in all. A thumbnail for another video or
        // a short channel id is refused. 101 items are refused when the second argument is true,
        // but kept otherwise.
        String channel = "UC" + "a".repeat(22);
        assertThrows(IllegalArgumentException.class, () -> NewsCatalog.parse(bytes(news(1, "video000009", channel))));
        assertThrows(IllegalArgumentException.class, () -> NewsCatalog.parse(bytes(news(1, null, "UCshort"))));
        assertThrows(IllegalArgumentException.class, () -> NewsCatalog.parse(bytes(news(101, null, channel)), true));
        assertEquals(101, NewsCatalog.parse(bytes(news(101, null, channel))).providers.get(0).items.size());

        long now = ContentCatalog.timestamp("2026-12-01T00:00:00Z");
        // fresh is one minute old, old is one millisecond past a day old, and future is one
        // millisecond past five minutes ahead. recentItems keeps only fresh, the movie window also
        // keeps old, and future is left out of both.
        NewsCatalog.Item fresh = new NewsCatalog.Item("freshfresh1", "f", "", now - 60_000), old = new NewsCatalog.Item("oldoldoldol", "o", "", now - 86_400_001L),
                future = new NewsCatalog.Item("futurefutur", "u", "", now + 5 * 60_000L + 1);
        NewsCatalog.Provider provider = new NewsCatalog.Provider("p", "P", channel, null, false, List.of(future, fresh, old));
        assertEquals(List.of(fresh), provider.recentItems(now));
        assertEquals(List.of(fresh, old), provider.recentItems(now, NewsCatalog.MOVIE_WINDOW));
        NewsCatalog parsed = NewsCatalog.parse(bytes(news(2, null, channel)));
        // updatedAt equals now, so staleness starts just past 15 minutes: 900_000 later is still
        // fresh and 900_001 is stale, and the empty catalog is stale.
        assertFalse(parsed.stale(now + 15 * 60_000L));
        assertTrue(parsed.stale(now + 15 * 60_000L + 1));
        assertTrue(NewsCatalog.empty().stale(now));
    }

    @Test
    public void moviesAreUniqueAcrossProvidersNewestFirst() throws Exception {
        String text = new String(bytes(news(2, null, "UC" + "a".repeat(22))), StandardCharsets.UTF_8);
        JSONObject root = new JSONObject(text);
        JSONObject first = root.getJSONArray("providers").getJSONObject(0);
        // The second provider q copies p before p's second item is moved four days later; the
        // movie list keeps one entry per video id and puts video000001 first as the newest.
        root.getJSONArray("providers").put(new JSONObject(first.toString()).put("id", "q"));
        first.getJSONArray("items").getJSONObject(1).put("publishedAt", "2026-12-05T00:00:00Z");
        NewsCatalog movies = NewsCatalog.parse(bytes(root.toString()), true);
        assertEquals(List.of("video000001", "video000000"), movies.allMovies(ContentCatalog.timestamp("2026-12-10T00:00:00Z")).stream().map(item -> item.videoId).toList());
    }

    static JSONObject release() throws Exception {
        return new JSONObject().put("schemaVersion", 1).put("channel", "phone").put("packageName", "com.fentetor.tvphone").put("versionCode", 26)
                .put("versionName", "10.6").put("minSdk", 23).put("sizeBytes", 100).put("sha256", "a".repeat(64))
                .put("apkUrl", "https://tv.samplebroadcast.example/downloads/a.apk");
    }

    @Test
    public void releasesMustNameThisAppAndSafeValues() throws Exception {
        // The parsed version is the versionCode, 26.
        assertEquals(26, new ReleaseUpdater.Release(release(), new byte[0]).version);
        // Each pair replaces one field of a valid release: another channel or package, minSdk 22,
        // size 0, a malformed hash, or an APK URL on another host or path. Each must throw
        // SecurityException.
        for (Object[] bad : new Object[][] {{"channel", "tv"}, {"packageName", "com.other"}, {"minSdk", 22}, {"sizeBytes", 0},
                {"sha256", "xyz"}, {"apkUrl", "https://elsewhere.example/downloads/a.apk"}, {"apkUrl", "https://tv.samplebroadcast.example/other/a.apk"}}) {
            JSONObject json = release().put((String) bad[0], bad[1]);
            assertThrows(json.toString(), SecurityException.class, () -> new ReleaseUpdater.Release(json, new byte[0]));
        }
    }

    @Test
    public void envelopesGiveTheirPayloadOnlyWithAValidSignature() throws Exception {
        SignedEnvelope verifier = new SignedEnvelope(RuntimeEnvironment.getApplication());
        byte[] payload = bytes("{\"a\":1}");
        // A genuine envelope returns exactly the signed bytes, and swapping in another payload
        // under the old signature throws SecurityException.
        assertArrayEquals(payload, verifier.verify(envelope(payload)));
        JSONObject tampered = new JSONObject(new String(envelope(payload), StandardCharsets.UTF_8)).put("payload", Base64.getEncoder().encodeToString(bytes("{\"a\":2}")));
        assertThrows(SecurityException.class, () -> verifier.verify(bytes(tampered.toString())));
        // A 1025-byte signature is refused with IllegalArgumentException. SignatureCheck.verify
        // refuses data of (1 << 21) + 1 = 2,097,153 bytes with SecurityException even when the key
        // is null.
        JSONObject longSignature = new JSONObject().put("payload", "e30=").put("signature", Base64.getEncoder().encodeToString(new byte[1025]));
        assertThrows(IllegalArgumentException.class, () -> verifier.verify(bytes(longSignature.toString())));
        assertThrows(SecurityException.class, () -> SignatureCheck.verify(null, new byte[(1 << 21) + 1], new byte[1]));
    }
}
