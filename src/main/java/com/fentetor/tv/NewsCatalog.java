/*
 * Turns a news or movie metadata document into a catalog of providers, each holding its videos
 * sorted newest first. parse decodes strict UTF-8 and reads JSON through ContentCatalog.Json. It
 * checks every object against an exact key set and against type, length and count limits, throwing
 * one IllegalArgumentException for any breach. Providers then filter their items by a publish-time
 * window measured against a clock the caller passes in, and allMovies merges all providers into
 * one deduplicated list. All fields are final and the lists are wrapped unmodifiable.
 */
package com.fentetor.tv;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NewsCatalog {
  /**
   * Twenty-four hours in milliseconds, the default age limit for news items.
   */
  static final long NEWS_WINDOW = 86_400_000L;
  /**
   * recentItems treats this value as no age limit, so only its future-date check still applies.
   */
  static final long MOVIE_WINDOW = Long.MAX_VALUE;
  static final class Item {
    final String videoId, title, thumbnailUrl;
    final long publishedAtMillis;
    Item(String videoId, String title, String thumbnailUrl, long publishedAtMillis) { 
      this.videoId = videoId; this.title = title; this.thumbnailUrl = thumbnailUrl; 
      this.publishedAtMillis = publishedAtMillis; 
    }
  }

  static final class Provider {
    /**
     * lastCheckedAtMillis is null when the document's lastCheckedAt was JSON null; stale is copied
     * as given and not recomputed here.
     */
    final String id, name, youtubeChannelId; final Long lastCheckedAtMillis; final boolean stale; final List<Item> items;
    Provider(String id, String name, String youtubeChannelId, Long checked, boolean stale, List<Item> items) { this.id = id; this.name = name; this.youtubeChannelId = youtubeChannelId; lastCheckedAtMillis = checked; this.stale = stale; this.items = Collections.unmodifiableList(items); }
    /**
     * Keeps the input order, which parse sets to newest first. Example with NEWS_WINDOW and
     * nowMillis 100,000,000: items published before 13,600,000 or after 100,300,000 are dropped.
     */
    List<Item> recentItems(long nowMillis, long maxAgeMillis) {
      List<Item> result = new ArrayList<>();
      for (Item item : items) {
        // Skip items older than the window, and items dated more than five minutes ahead of now.
        if (maxAgeMillis != Long.MAX_VALUE && item.publishedAtMillis < nowMillis - maxAgeMillis || item.publishedAtMillis > nowMillis + 5 * 60_000L) continue;
        result.add(item);
      }
      return Collections.unmodifiableList(result);
    }
    List<Item> recentItems(long nowMillis) { return recentItems(nowMillis, NEWS_WINDOW); }
  }

  final long revision, updatedAtMillis; final boolean sourceLimited; final List<Provider> providers;
  private NewsCatalog(long revision, long updatedAtMillis, boolean sourceLimited, List<Provider> providers) { this.revision = revision; this.updatedAtMillis = updatedAtMillis; this.sourceLimited = sourceLimited; this.providers = Collections.unmodifiableList(providers); }
  static NewsCatalog empty() { return new NewsCatalog(0, 0, true, Collections.<Provider>emptyList()); }
  /**
   * True for the empty catalog, whose updatedAtMillis is 0, or when updatedAt is more than 15
   * minutes behind nowMillis; an updatedAt ahead of nowMillis counts as fresh.
   */
  boolean stale(long nowMillis) { return updatedAtMillis == 0 || nowMillis - updatedAtMillis > 15 * 60_000L; }
  /**
   * Walks providers in document order, so when one video id appears under several providers the
   * first provider's copy wins. The merged list is then re-sorted newest first, and items dated
   * over five minutes ahead are excluded.
   */
  List<Item> allMovies(long nowMillis) {
    Map<String,Item> unique = new LinkedHashMap<>();
    for (Provider p : providers) for (Item item : p.recentItems(nowMillis, MOVIE_WINDOW)) if (!unique.containsKey(item.videoId)) unique.put(item.videoId, item);
    List<Item> items = new ArrayList<>(unique.values()); Collections.sort(items, (a,b)->Long.compare(b.publishedAtMillis,a.publishedAtMillis)); return Collections.unmodifiableList(items);
  }

  static NewsCatalog parse(byte[] body) throws Exception { return parse(body, false); }
  static NewsCatalog parse(byte[] body, boolean movieContract) throws Exception {
    // Empty input and anything above 2 MiB are rejected before decoding.
    if (body == null || body.length == 0 || body.length > 2 * 1024 * 1024) throw invalid();
    // REPORT makes malformed or unmappable bytes throw instead of being replaced.
    String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(body)).toString();
    Map<String,Object> root = object(new ContentCatalog.Json(text, 30_000).parse());
    // A missing or extra key fails the whole document.
    fields(root, "schemaVersion", "revision", "updatedAt", "sourceLimited", "providers");
    if (integer(root, "schemaVersion", 1, 1) != 1) throw invalid();
    // revision must lie in 1..ContentCatalog.MAX_REVISION; NewsRepository compares it to decide
    // whether to replace its cache.
    long revision = integer(root, "revision", 1, ContentCatalog.MAX_REVISION), updated = ContentCatalog.timestamp(string(root, "updatedAt", 40));
    boolean sourceLimited = bool(root, "sourceLimited"); List<Provider> providers = new ArrayList<>(); Set<String> seen = new HashSet<>();
    for (Object raw : array(root, "providers", 20)) {
      Map<String,Object> p = object(raw); fields(p, "id", "name", "youtubeChannelId", "lastCheckedAt", "stale", "items");
      String id = string(p, "id", 80), name = string(p, "name", 120), channel = string(p, "youtubeChannelId", 24);
      // seen.add is false for a repeated id, so duplicate providers fail; the channel is "UC" plus
      // 22 id characters, 24 in all, matching the length cap above.
      if (!SourcePolicy.validId(id) || !seen.add(id) || !channel.matches("UC[A-Za-z0-9_-]{22}")) throw invalid();
      // The key must exist, but its value may be null and is kept as null.
      Long checked = p.get("lastCheckedAt") == null ? null : ContentCatalog.timestamp(string(p, "lastCheckedAt", 40));
      List<Item> items = new ArrayList<>(); Set<String> videos = new HashSet<>();
      // Movie documents allow at most 100 items per provider, news documents 200.
      for (Object iraw : array(p, "items", movieContract ? 100 : 200)) {
        Map<String,Object> item = object(iraw); fields(item, "videoId", "title", "publishedAt", "thumbnailUrl");
        String videoId = string(item, "videoId", 11), title = string(item, "title", 240), thumbnail = string(item, "thumbnailUrl", 200);
        // A repeated video id within one provider fails, and the thumbnail must be exactly the
        // hqdefault image address built from this video id.
        if (!videoId.matches("[A-Za-z0-9_-]{11}") || !videos.add(videoId)
            || !thumbnail.equals("https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg")) throw invalid();
        items.add(new Item(videoId, title, thumbnail, ContentCatalog.timestamp(string(item, "publishedAt", 40))));
      }
      // Newest first, which recentItems and allMovies keep or rebuild.
      Collections.sort(items, (a,b)->Long.compare(b.publishedAtMillis,a.publishedAtMillis));
      providers.add(new Provider(id, name, channel, checked, bool(p, "stale"), items));
    }
    return new NewsCatalog(revision, updated, sourceLimited, providers);
  }

  @SuppressWarnings("unchecked") private static Map<String,Object> object(Object value) { if (!(value instanceof Map)) throw invalid(); return (Map<String,Object>) value; }
  /**
   * Compares key sets for equality, not containment.
   */
  private static void fields(Map<String,Object> m, String... names) { Set<String> exact = new HashSet<>(Arrays.asList(names)); if (!m.keySet().equals(exact)) throw invalid(); }
  /**
   * Whitespace-only strings fail; max counts UTF-16 chars.
   */
  private static String string(Map<String,Object> m, String key, int max) { Object v = m.get(key); if (!(v instanceof String) || ((String)v).trim().isEmpty() || ((String)v).length() > max) throw invalid(); return (String)v; }
  private static boolean bool(Map<String,Object> m, String key) { Object v = m.get(key); if (!(v instanceof Boolean)) throw invalid(); return (Boolean)v; }
  /**
   * Only values the JSON parser produced as Long pass; any other number type fails.
   */
  private static long integer(Map<String,Object> m, String key, long min, long max) { Object v = m.get(key); if (!(v instanceof Long)) throw invalid(); long n = (Long)v; if (n < min || n > max) throw invalid(); return n; }
  @SuppressWarnings("unchecked") private static List<Object> array(Map<String,Object> m, String key, int max) { Object v = m.get(key); if (!(v instanceof List) || ((List<Object>)v).size() > max) throw invalid(); return (List<Object>)v; }
  /**
   * Returns rather than throws, so every call site writes throw invalid().
   */
  private static IllegalArgumentException invalid() { return new IllegalArgumentException("News metadata contract"); }
}
