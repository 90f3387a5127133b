/*
 * Parses and validates a JSON content document of videos, promotional campaigns and per-device
 * update policies into an immutable catalog, and answers queries about what is live at a given
 * time. parse decodes strict UTF-8 and builds a tree of maps, lists, strings, Longs, Booleans and
 * nulls with the nested Json reader. It then walks that tree with small typed accessors that throw
 * IllegalArgumentException on any unknown field, wrong type or out-of-range value. Every non-empty
 * media URL passes through mediaUrl, which together with publicAddress limits hosts to public
 * names and addresses. Callers compare catalogs with supersedes and pick campaigns by placement
 * and a clock value in milliseconds.
 */
package com.fentetor.tv;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances are built only through the private constructor, by empty and parse, and nothing in
 * them changes after construction.
 */
final class ContentCatalog {

    /**
     * Limit on the raw byte length, checked before any decoding, so a 1,048,577-byte input is
     * rejected outright.
     */
    static final int MAX_BYTES = 1024 * 1024;
    /**
     * Largest accepted revision; it equals 2^53 − 1, the largest integer a double holds exactly,
     * so 9,007,199,254,740,992 is rejected.
     */
    static final long MAX_REVISION = 9_007_199_254_740_991L;
    /**
     * Groups 1 to 6 hold year, month, day, hour, minute and second, and optional group 7 holds
     * fraction digits of any length; the only offsets allowed are Z and +00:00. Only the shape is
     * checked here, and timestamp rejects impossible dates.
     */
    private static final Pattern UTC_TIME = Pattern.compile(
        "([0-9]{4})-([0-9]{2})-([0-9]{2})T([0-9]{2}):([0-9]{2}):([0-9]{2})(?:\\.([0-9]+))?(?:Z|\\+00:00)");

    final int schemaVersion;
    final long revision;
    final List<Video> videos;
    final List<Campaign> campaigns;
    final Policy tvPolicy;
    final Policy phonePolicy;
    /**
     * Enabled videos only, sorted once at construction so activeVideos does no work per call.
     */
    private final List<Video> activeVideos;

    private ContentCatalog(int schemaVersion, long revision, List<Video> videos,
                           List<Campaign> campaigns, Policy tvPolicy,
                           Policy phonePolicy) {
        this.schemaVersion = schemaVersion;
        this.revision = revision;
        // The incoming lists are copied before wrapping, so later changes to the caller's lists do
        // not reach the catalog.
        this.videos = Collections.unmodifiableList(new ArrayList<>(videos));
        this.campaigns = Collections.unmodifiableList(new ArrayList<>(campaigns));
        this.tvPolicy = tvPolicy;
        this.phonePolicy = phonePolicy;
        List<Video> active = new ArrayList<>();
        for (Video video : videos) if (video.enabled) active.add(video);
        // Collections.sort is stable, so videos sharing an order keep document order: orders 3, 1,
        // 3 for A, B, C yield B, A, C.
        Collections.sort(active, (a, b) -> Integer.compare(a.order, b.order));
        this.activeVideos = Collections.unmodifiableList(active);
    }

    /**
     * Revision 0 is below anything parse accepts, which starts at 1, so every parsed catalog
     * supersedes this one.
     */
    static ContentCatalog empty() {
        return new ContentCatalog(1, 0, Collections.<Video>emptyList(),
            Collections.<Campaign>emptyList(), new Policy("optional", 1),
            new Policy("optional", 1));
    }

    List<Video> activeVideos() {
        return activeVideos;
    }

    /**
     * Returns the first match in document order, or null when no enabled campaign for this
     * placement has a window containing nowMillis.
     */
    Campaign activeCampaign(String placement, long nowMillis) {
        for (Campaign campaign : campaigns) {
            if (campaign.placement.equals(placement) && campaign.active(nowMillis)) return campaign;
        }
        return null;
    }

    /**
     * Same filter as activeCampaign, but keeps every match in document order; an empty list means
     * none is live.
     */
    List<Campaign> activeCampaigns(String placement, long nowMillis) {
        List<Campaign> result = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            if (campaign.placement.equals(placement) && campaign.active(nowMillis))
                result.add(campaign);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Revision decides first and schema version only breaks a tie: revision 5 schema 1 supersedes
     * revision 4 schema 2, revision 5 schema 2 supersedes revision 5 schema 1, and an equal
     * catalog never supersedes.
     */
    boolean supersedes(ContentCatalog previous) {
        return revision > previous.revision
            || (revision == previous.revision && schemaVersion > previous.schemaVersion);
    }

    /**
     * Validation is all-or-nothing: the first problem throws and no partial catalog is returned.
     * Absent optional keys take defaults, but a present key holding null is rejected except for
     * variants, startsAt and endsAt.
     */
    static ContentCatalog parse(byte[] bytes) throws Exception {
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_BYTES)
            throw invalid("Content size");
        // REPORT makes malformed byte sequences throw CharacterCodingException instead of being
        // replaced, so invalid UTF-8 never reaches the parser.
        String text = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString();
        Json json = new Json(text);
        // The root must be a JSON object; an array or scalar at top level fails in object.
        Map<String, Object> root = object(json.parse());
        // Only these six keys may appear at the root; any other key fails the whole document.
        fields(root, "schemaVersion", "revision", "publishedAt", "videos", "campaigns", "updatePolicy");
        // Defaults to 1 when absent and allows only 1 or 2; schema 2 is what permits image
        // variants on campaigns.
        int schemaVersion = (int) integer(root, "schemaVersion", 1, 1, 2);
        // Revision has no default: a missing key reads as null and fails the Long check.
        long revision = requiredInteger(root, "revision", 1, MAX_REVISION);
        // publishedAt is checked for length and format, but its value is not stored in the
        // catalog.
        string(root, "publishedAt", 1, 40);
        timestamp(root.get("publishedAt").toString());
        // Missing arrays read as empty lists, so a document holding only a revision yields an
        // empty catalog.
        List<Object> videoValues = array(root, "videos");
        List<Object> campaignValues = array(root, "campaigns");
        // Caps of 200 videos and 50 campaigns bound the work done per document.
        if (videoValues.size() > 200 || campaignValues.size() > 50)
            throw invalid("Content count");
        List<Video> videos = new ArrayList<>();
        Set<String> videoIds = new HashSet<>();
        for (Object value : videoValues) {
            Map<String, Object> item = object(value);
            // fields only refuses unknown keys; id, title, url and type are made required by
            // accessors that have no fallback.
            fields(item, "id", "title", "url", "type", "posterUrl", "enabled", "order");
            String id = id(item);
            if (!videoIds.add(id)) throw invalid("Duplicate video ID");
            String url = url(item, "url", false);
            // posterUrl may be absent or the empty string, both stored as empty; a non-empty value
            // must pass mediaUrl.
            String poster = item.containsKey("posterUrl") ? url(item, "posterUrl", true) : "";
            // The null fallback makes type required, because a missing key leaves null, which
            // equals neither option.
            String type = choice(item, "type", null, "hls", "mp4");
            // Videos default to disabled and order 0 when those keys are missing; a given order
            // must lie in 0 to 9999.
            videos.add(new Video(id, string(item, "title", 1, 160), url, type, poster,
                bool(item, "enabled", false), (int) integer(item, "order", 0, 0, 9999)));
        }
        List<Campaign> campaigns = new ArrayList<>();
        Set<String> campaignIds = new HashSet<>();
        for (Object value : campaignValues) {
            Map<String, Object> item = object(value);
            fields(item, "id", "title", "placement", "mediaType", "mediaUrl", "enabled",
                "startsAt", "endsAt", "skipAfterSeconds", "variants");
            String id = id(item);
            if (!campaignIds.add(id)) throw invalid("Duplicate campaign ID");
            String placement = choice(item, "placement", null, "home_banner", "pre_roll");
            String mediaType = choice(item, "mediaType", null, "image", "video");
            String mediaUrl = url(item, "mediaUrl", false);
            // Home banners must be images; pre_roll may use either media type.
            if ("home_banner".equals(placement) && !"image".equals(mediaType))
                throw invalid("Home banner must be an image");
            // getPath excludes the query, and the comparison ignores case, so /ad.MP4?x=1 passes.
            if ("video".equals(mediaType)
                && !new URI(mediaUrl).getPath().toLowerCase(Locale.ROOT).endsWith(".mp4"))
                throw invalid("Campaign video must be MP4");
            // With the empty default, the three lookups below yield empty strings when variants is
            // absent or null.
            Map<String, Object> variants = Collections.emptyMap();
            if (item.containsKey("variants") && item.get("variants") != null) {
                // Non-null variants are refused both under schema 1 and on video campaigns, with
                // one message for both cases.
                if (schemaVersion < 2 || !"image".equals(mediaType))
                    throw invalid("Image variants require schema 2");
                variants = object(item.get("variants"));
                fields(variants, "webUrl", "tvUrl", "phoneUrl");
            }
            String web = variants.containsKey("webUrl") ? url(variants, "webUrl", true) : "";
            String tv = variants.containsKey("tvUrl") ? url(variants, "tvUrl", true) : "";
            String phone = variants.containsKey("phoneUrl") ? url(variants, "phoneUrl", true) : "";
            // Each bound is optional; absent or null means unbounded on that side.
            Long startsAtMillis = optionalTimestamp(item, "startsAt");
            Long endsAtMillis = optionalTimestamp(item, "endsAt");
            // The window must end strictly after it starts. Equal millisecond values are split by
            // up to six fraction digits: startsAt ending 00.1234Z and endsAt ending 00.1239Z both
            // give 123 ms, yet 0.1239 exceeds 0.1234 so the window is accepted, while identical
            // strings are rejected.
            if (startsAtMillis != null && endsAtMillis != null
                && (endsAtMillis < startsAtMillis
                || (endsAtMillis.equals(startsAtMillis)
                && fraction(item, "endsAt").compareTo(fraction(item, "startsAt")) <= 0)))
                throw invalid("Campaign window");
            campaigns.add(new Campaign(id, string(item, "title", 1, 160), placement, mediaType,
                mediaUrl, bool(item, "enabled", false), startsAtMillis, endsAtMillis,
                (int) integer(item, "skipAfterSeconds", 5, 5, 30), web, tv, phone));
        }
        // A missing updatePolicy becomes an empty map, which gives both devices optional mode and
        // version code 1 in policy.
        Map<String, Object> policy = root.containsKey("updatePolicy")
            ? object(root.get("updatePolicy")) : Collections.<String, Object>emptyMap();
        fields(policy, "tv", "phone");
        return new ContentCatalog(schemaVersion, revision, videos, campaigns,
            policy(policy, "tv"), policy(policy, "phone"));
    }

    // Accepts only HTTPS URLs on public hosts; local, reserved and blocked domains are rejected.
    static boolean mediaUrl(String value) {
        // SourcePolicy.validUrl with "internet" runs first; the stricter checks below apply only
        // when it passes.
        if (value == null || value.length() == 0 || !SourcePolicy.validUrl(value, "internet")) {
            return false;
        }
        // Any character below '!', which covers space and every control character, or a backslash
        // rejects the value before it is parsed as a URI.
        boolean safe = true;
        try {
            for (int index = 0; index < value.length(); index++) {
                char character = value.charAt(index);
                if (character < '!' || character == '\\') safe = false;
            }
            if (!safe) return false;
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme())) return false;
            // A URI without a host, such as one with an underscore in its authority, gives null
            // here; the NullPointerException reaches the catch and returns false.
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            // Brackets are stripped from IPv6 literals and trailing dots trimmed, so
            // "Example.org." is judged as "example.org".
            if (host.startsWith("[")) host = host.substring(1, host.length() - 1);
            while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
            // A percent sign, as in an IPv6 zone identifier or escaped text, is refused together
            // with local-only names.
            if (host.isEmpty() || host.contains("%") || host.equals("localhost")
                || host.endsWith(".localhost") || host.endsWith(".local")
                || host.endsWith(".internal")) return false;
            // Each blocked domain is refused with all its subdomains, matched on a dot boundary,
            // so a name that only shares the trailing letters without the dot is not caught.
            for (String blocked : new String[] {"youtube.com", "youtu.be", "famelack.com"}) {
                if (host.equals(blocked) || host.endsWith("." + blocked)) return false;
            }
            // Hosts made only of digits and dots, or containing a colon, are handled as address
            // literals.
            if (host.matches("[0-9.]+") || host.contains(":")) {
                // IPv4 literals must be exactly four dotted groups of 1 to 3 digits, so short
                // forms such as 1.2.3 or a bare 3232235777 are refused.
                if (!host.contains(":") && !host.matches("[0-9]{1,3}(?:\\.[0-9]{1,3}){3}"))
                    return false;
                if (!host.contains(":")) {
                    for (String part : host.split("\\.")) {
                        if ((part.length() > 1 && part.charAt(0) == '0')
                            || Integer.parseInt(part) > 255) return false;
                    }
                }
                // The host is a literal address here, so getByName parses it without a name
                // lookup, and publicAddress decides from the raw bytes.
                return publicAddress(InetAddress.getByName(host).getAddress());
            }
            // Names made entirely of hex-prefixed labels such as 0x7f.0x1 are refused, as are
            // names longer than 253 characters.
            if (host.matches("(?:0x[0-9a-f]+\\.?)+") || host.length() > 253) return false;
            // The -1 limit keeps empty labels, so a..b yields an empty middle label that fails the
            // pattern below.
            String[] labels = host.split("\\.", -1);
            // Single-label names such as intranet are refused.
            if (labels.length < 2) return false;
            for (String label : labels) {
                // Each label is 1 to 63 lowercase letters, digits or hyphens and cannot start or
                // end with a hyphen.
                if (!label.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")) return false;
            }
            // The last label may not be one of these reserved or private-use names, so media.test
            // is refused.
            return !Arrays.asList("home", "lan", "corp", "arpa", "test", "invalid", "example", "onion")
                .contains(labels[labels.length - 1]);
        } catch (Exception ignored) {
            // Any exception in the checks, such as URISyntaxException or a failed literal parse,
            // becomes false instead of propagating.
            return false;
        }
    }

    // Rejects private, loopback, link-local, documentation and other special-purpose ranges.
    private static boolean publicAddress(byte[] address) {
        // Four bytes are IPv4; the & 255 masks turn Java's signed bytes into 0 to 255.
        if (address.length == 4) {
            int first = address[0] & 255;
            int second = address[1] & 255;
            int third = address[2] & 255;
            int fourth = address[3] & 255;
            if (first == 0 || first == 10 || first == 127 || first >= 224
                || (first == 100 && second >= 64 && second <= 127)
                || (first == 169 && second == 254)
                || (first == 172 && second >= 16 && second <= 31)
                || (first == 192 && (second == 168
                || (second == 0 && third == 2)
                || (second == 0 && third == 0 && fourth != 9 && fourth != 10)))) return false;
            // 198.18.x.x, 198.19.x.x, 198.51.100.x and 203.0.113.x are refused last, and every
            // other four-byte address returns true.
            return !(first == 198 && (second == 18 || second == 19 || (second == 51 && third == 100)))
                && !(first == 203 && second == 0 && third == 113);
        }
        // Sixteen bytes are IPv6.
        if (address.length == 16) {
            // An IPv4-compatible address, "::" and "::1" among them, is judged by the IPv4 rules
            // on its last four bytes.
            if (allZero(address, 0, 12)) return publicAddress(Arrays.copyOfRange(address, 12, 16));
            int first = address[0] & 255;
            int second = address[1] & 255;
            int third = address[2] & 255;
            int fourth = address[3] & 255;
            // (first & 254) == 252 covers first bytes 252 and 253, and first 254 with (address[1]
            // & 192) == 128 covers second bytes 128 to 191, that is fe80 through febf.
            if ((first & 254) == 252 || first == 255
                || (first == 254 && (address[1] & 192) == 128)
                || (first == 1 && second == 0 && third == 0 && fourth == 0
                && allZero(address, 4, 8))
                || (first == 32 && second == 1 && third == 13 && fourth == 184)
                || (first == 32 && second == 2)
                || (first == 63 && second == 255 && (third & 240) == 0)
                || (first == 0 && second == 100 && third == 255 && fourth == 155
                && address[4] == 0 && address[5] == 1)) return false;
            // Addresses from 2001:0000 through 2001:01ff are refused unless one of the cases below
            // returns true.
            if (first == 32 && second == 1 && third < 2) {
                // Only 2001:1::1 and 2001:1::2 pass from the 2001:0001 block: bytes 4 to 14 must
                // be zero and the last byte 1 or 2.
                if (third == 0 && fourth == 1 && allZero(address, 4, 15)
                    && ((address[15] & 255) == 1 || (address[15] & 255) == 2)) return true;
                // All of 2001:0003, and 2001:0004:0112, pass.
                if ((third == 0 && fourth == 3)
                    || (third == 0 && fourth == 4 && (address[4] & 255) == 1
                    && (address[5] & 255) == 18)) return true;
                // A fourth byte from 0x20 to 0x3f, that is 2001:20 through 2001:3f, passes by its
                // upper four bits.
                if (third == 0 && ((fourth & 240) == 32 || (fourth & 240) == 48)) {
                    return true;
                }
                return false;
            }
            // Every other IPv6 address counts as public.
            return true;
        }
        // Any other byte length returns false.
        return false;
    }

    /**
     * True when the bytes from start inclusive to end exclusive are all zero; an empty range
     * returns true.
     */
    private static boolean allZero(byte[] address, int start, int end) {
        for (int index = start; index < end; index++) if (address[index] != 0) return false;
        return true;
    }

    /**
     * A missing device key yields an empty map, so that device gets optional mode and version code
     * 1.
     */
    private static Policy policy(Map<String, Object> parent, String key) {
        Map<String, Object> item = parent.containsKey(key) ? object(parent.get(key))
            : Collections.<String, Object>emptyMap();
        fields(item, "mode", "minVersionCode");
        // Mode may be only optional or recommend, and minVersionCode must be at least 1.
        return new Policy(choice(item, "mode", "optional", "optional", "recommend"),
            (int) integer(item, "minVersionCode", 1, 1, Integer.MAX_VALUE));
    }

    /**
     * IDs are 1 to 80 code points and must also pass SourcePolicy.validId.
     */
    private static String id(Map<String, Object> item) {
        String value = string(item, "id", 1, 80);
        if (!SourcePolicy.validId(value)) throw invalid("Content ID");
        return value;
    }

    private static String url(Map<String, Object> item, String key, boolean optional) {
        // Optional URLs may be empty, which skips mediaUrl; required ones need at least one code
        // point, and both are capped at 4096 code points.
        String value = string(item, key, optional ? 0 : 1, 4096);
        if ((!optional || !value.isEmpty()) && !mediaUrl(value)) {
            throw invalid("Content media URL");
        }
        return value;
    }

    /**
     * Length counts code points, so a surrogate pair counts once: 160 emoji make a valid title
     * though they take 320 chars.
     */
    private static String string(Map<String, Object> item, String key, int min, int max) {
        Object value = item.get(key);
        // A missing key and a JSON null both fail here, since get returns null and null is not a
        // String.
        if (!(value instanceof String)) throw invalid("Content string: " + key);
        String text = (String) value;
        int length = text.codePointCount(0, text.length());
        if (length < min || length > max) throw invalid("Content string length: " + key);
        return text;
    }

    private static String choice(Map<String, Object> item, String key, String fallback,
                                 String... options) {
        // Comparison is exact and case-sensitive, so HLS is refused as a video type.
        String value = item.containsKey(key) ? string(item, key, 1, 40) : fallback;
        for (String option : options) if (option.equals(value)) return value;
        throw invalid("Content choice: " + key);
    }

    /**
     * Absent keys take the fallback, but a present null or non-boolean is rejected.
     */
    private static boolean bool(Map<String, Object> item, String key, boolean fallback) {
        if (!item.containsKey(key)) return fallback;
        Object value = item.get(key);
        if (!(value instanceof Boolean)) throw invalid("Content boolean: " + key);
        return (Boolean) value;
    }

    /**
     * The fallback applies only when the key is absent; a present null still fails in
     * requiredInteger.
     */
    private static long integer(Map<String, Object> item, String key, long fallback,
                                long min, long max) {
        return item.containsKey(key) ? requiredInteger(item, key, min, max) : fallback;
    }

    private static long requiredInteger(Map<String, Object> item, String key, long min, long max) {
        Object value = item.get(key);
        // Json turns every number into a Long, so this also refuses strings, booleans and null;
        // both bounds are inclusive.
        if (!(value instanceof Long) || (Long) value < min
            || (Long) value > max) {
            throw invalid("Content integer: " + key);
        }
        return (Long) value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object value) {
        // The cast is unchecked; maps built by Json always have String keys.
        if (!(value instanceof Map)) throw invalid("Content object");
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> array(Map<String, Object> item, String key) {
        // Absent arrays read as empty, while a present null is not a List and is rejected.
        if (!item.containsKey(key)) return Collections.emptyList();
        Object value = item.get(key);
        if (!(value instanceof List)) throw invalid("Content array");
        return (List<Object>) value;
    }

    /**
     * Only unknown keys are refused; required keys are enforced by the accessors that read them,
     * and an empty map always passes.
     */
    private static void fields(Map<String, Object> item, String... allowed) {
        Set<String> names = new HashSet<>(Arrays.asList(allowed));
        if (!names.containsAll(item.keySet())) throw invalid("Unknown content field");
    }

    /**
     * Absent or null gives null, meaning no bound; otherwise the value must be a string that
     * timestamp accepts.
     */
    private static Long optionalTimestamp(Map<String, Object> item, String key) {
        return item.containsKey(key) && item.get(key) != null
            ? Long.valueOf(timestamp(string(item, key, 1, 40))) : null;
    }

    /**
     * In parse it runs only on values optionalTimestamp has accepted, so the match succeeds. The
     * fraction is cut to six digits: .1234567 gives 0.123456, and no fraction gives 0.
     */
    private static BigDecimal fraction(Map<String, Object> item, String key) {
        Matcher matcher = UTC_TIME.matcher(item.get(key).toString());
        // The result is ignored; matches() is called so that the groups below can be read.
        matcher.matches();
        String digits = matcher.group(7) == null ? "0" : matcher.group(7);
        return new BigDecimal("0." + digits.substring(0, Math.min(6, digits.length())));
    }

    /**
     * The calendar is UTC and non-lenient, so February 29 in a non-leap year or an hour of 24
     * throws IllegalArgumentException when getTimeInMillis computes the time.
     */
    static long timestamp(String value) {
        Matcher matcher = UTC_TIME.matcher(value);
        if (!matcher.matches()) throw invalid("UTC timestamp required");
        GregorianCalendar calendar = new GregorianCalendar(
            TimeZone.getTimeZone("UTC"), Locale.ROOT);
        // Moving the Gregorian change to the earliest instant makes every date Gregorian, so early
        // years are not switched to Julian rules.
        calendar.setGregorianChange(new Date(Long.MIN_VALUE));
        calendar.setLenient(false);
        // clear resets every field, milliseconds included, before the set calls.
        calendar.clear();
        int year = Integer.parseInt(matcher.group(1));
        // Year 0000 matches the pattern but is refused here with its own message.
        if (year == 0) throw invalid("Timestamp year");
        // Calendar months are zero-based, hence the minus one.
        calendar.set(year, Integer.parseInt(matcher.group(2)) - 1,
            Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)),
            Integer.parseInt(matcher.group(5)), Integer.parseInt(matcher.group(6)));
        String fraction = matcher.group(7);
        // Fraction digits are padded and cut to three for milliseconds: .5 gives 500, .12345 gives
        // 123.
        calendar.set(Calendar.MILLISECOND, fraction == null ? 0
            : Integer.parseInt((fraction + "000").substring(0, 3)));
        return calendar.getTimeInMillis();
    }

    /**
     * Returns rather than throws, so callers write throw invalid(...) and the compiler sees the
     * branch end.
     */
    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }

    /**
     * Parsed video entry: type is hls or mp4, posterUrl is empty when none was given, and order
     * lies in 0 to 9999.
     */
    static final class Video {
        final String id;
        final String title;
        final String url;
        final String type;
        final String posterUrl;
        final boolean enabled;
        final int order;

        private Video(String id, String title, String url, String type, String posterUrl,
                      boolean enabled, int order) {
            this.id = id;
            this.title = title;
            this.url = url;
            this.type = type;
            this.posterUrl = posterUrl;
            this.enabled = enabled;
            this.order = order;
        }
    }

    /**
     * Parsed campaign: variant URLs are empty strings when not supplied, and null window bounds
     * mean unbounded.
     */
    static final class Campaign {
        final String id;
        final String title;
        final String placement;
        final String mediaType;
        final String mediaUrl;
        final String webUrl;
        final String tvUrl;
        final String phoneUrl;
        final boolean enabled;
        final Long startsAtMillis;
        final Long endsAtMillis;
        final int skipAfterSeconds;

        private Campaign(String id, String title, String placement, String mediaType,
                         String mediaUrl, boolean enabled, Long startsAtMillis, Long endsAtMillis,
                         int skipAfterSeconds, String webUrl, String tvUrl, String phoneUrl) {
            this.id = id;
            this.title = title;
            this.placement = placement;
            this.mediaType = mediaType;
            this.mediaUrl = mediaUrl;
            this.webUrl = webUrl;
            this.tvUrl = tvUrl;
            this.phoneUrl = phoneUrl;
            this.enabled = enabled;
            this.startsAtMillis = startsAtMillis;
            this.endsAtMillis = endsAtMillis;
            this.skipAfterSeconds = skipAfterSeconds;
        }

        /**
         * The window is half-open: live at exactly startsAtMillis, no longer live at endsAtMillis;
         * disabled campaigns are never live.
         */
        boolean active(long nowMillis) {
            return enabled
                && (startsAtMillis == null || nowMillis >= startsAtMillis)
                && (endsAtMillis == null || nowMillis < endsAtMillis);
        }

        /**
         * Picks the TV or phone variant and falls back to mediaUrl when that variant is empty;
         * webUrl is not consulted.
         */
        String imageUrl(boolean tv) {
            return (tv ? tvUrl : phoneUrl).isEmpty() ? mediaUrl : (tv ? tvUrl : phoneUrl);
        }
    }

    /**
     * Per-device update rule; mode is optional or recommend and minVersionCode is at least 1.
     */
    static final class Policy {
        final String mode;
        final int minVersionCode;

        private Policy(String mode, int minVersionCode) {
            this.mode = mode;
            this.minVersionCode = minVersionCode;
        }
    }

    /**
     * Strict recursive-descent reader for a JSON subset: numbers are integers only, with no
     * fraction or exponent, and duplicate keys are refused. One instance reads one text, with at
     * as the cursor and nodes counting values read against maxNodes.
     */
    static final class Json {
        private final String text;
        private final int maxNodes;
        private int at;
        private int nodes;

        Json(String text) {
            // Default cap of 10,000 values per document.
            this(text, 10_000);
        }

        Json(String text, int maxNodes) {
            this.text = text;
            this.maxNodes = maxNodes;
        }

        /**
         * Whitespace after the value is allowed but nothing else, so "{} {}" fails.
         */
        Object parse() {
            Object value = value(0);
            space();
            if (at != text.length()) throw invalid("Trailing JSON data");
            return value;
        }

        @SuppressWarnings("unchecked")
        private Object value(int depth) {
            // Depth is 0 at the root, so containers may nest 17 levels; every value, scalar or
            // container, counts toward the node cap.
            if (depth > 16 || ++nodes > maxNodes) throw invalid("Content JSON complexity");
            space();
            if (at >= text.length()) throw invalid("Missing JSON value");
            char character = text.charAt(at);
            if (character == '{') {
                at++;
                Map<String, Object> object = new LinkedHashMap<>();
                space();
                if (take('}')) return object;
                do {
                    space();
                    if (at >= text.length() || text.charAt(at) != '"') throw invalid("JSON key");
                    String key = string();
                    space();
                    // The colon check and the duplicate check share one message; in {"a":1,"a":2}
                    // the second a is refused.
                    if (!take(':') || object.containsKey(key)) {
                        throw invalid("Duplicate or malformed JSON key");
                    }
                    // LinkedHashMap keeps keys in document order.
                    object.put(key, value(depth + 1));
                    space();
                    if (take('}')) return object;
                } while (take(','));
                // Reached when a member is followed by neither a closing brace nor a comma, as in
                // {"a":1 "b":2}.
                throw invalid("JSON object");
            }
            if (character == '[') {
                at++;
                List<Object> values = new ArrayList<>();
                space();
                if (take(']')) return values;
                do {
                    values.add(value(depth + 1));
                    space();
                    if (take(']')) return values;
                } while (take(','));
                // Reached for a missing separator, as in [1 2]; a trailing comma instead fails as
                // a bad value, since ] is not a number.
                throw invalid("JSON array");
            }
            if (character == '"') return string();
            // Literals match by prefix only; whatever follows must still be a valid separator, so
            // truex fails afterwards.
            if (text.startsWith("true", at)) {
                at += 4;
                return Boolean.TRUE;
            }
            if (text.startsWith("false", at)) {
                at += 5;
                return Boolean.FALSE;
            }
            if (text.startsWith("null", at)) {
                at += 4;
                return null;
            }
            // Number scanning takes an optional minus, then a single 0 or a run of digits; 012
            // reads as 0 and the 12 then fails the caller's separator check, and 1.5 or 1e3
            // likewise leave . or e unread.
            int start = at;
            if (character == '-') at++;
            if (at >= text.length() || text.charAt(at) < '0' || text.charAt(at) > '9') {
                throw invalid("JSON number");
            }
            if (text.charAt(at) == '0') at++;
            else while (at < text.length() && text.charAt(at) >= '0' && text.charAt(at) <= '9') at++;
            try {
                // Values outside the long range, such as 9223372036854775808, throw
                // NumberFormatException and are reported as a range error; -0 parses to 0.
                return Long.valueOf(text.substring(start, at));
            } catch (NumberFormatException exception) {
                throw invalid("JSON integer range");
            }
        }

        private String string() {
            at++;
            StringBuilder value = new StringBuilder();
            while (at < text.length()) {
                char character = text.charAt(at++);
                if (character == '"') {
                    for (int index = 0; index < value.length(); index++) {
                        char unit = value.charAt(index);
                        if (Character.isHighSurrogate(unit)) {
                            index++;
                            if (index >= value.length()
                                || !Character.isLowSurrogate(value.charAt(index))) {
                                throw invalid("JSON Unicode pair");
                            }
                        } else if (Character.isLowSurrogate(unit)) {
                            throw invalid("JSON Unicode pair");
                        }
                    }
                    return value.toString();
                }
                // Raw characters below space must be escaped inside JSON strings.
                if (character < ' ') throw invalid("JSON string control");
                if (character != '\\') {
                    value.append(character);
                    continue;
                }
                if (at >= text.length()) throw invalid("JSON escape");
                character = text.charAt(at++);
                if (character == '"' || character == '\\' || character == '/') value.append(character);
                else if (character == 'b') value.append('\b');
                else if (character == 'f') value.append('\f');
                else if (character == 'n') value.append('\n');
                else if (character == 'r') value.append('\r');
                else if (character == 't') value.append('\t');
                else if (character == 'u') {
                    if (at + 4 > text.length()) throw invalid("JSON Unicode escape");
                    int code = 0;
                    for (int index = 0; index < 4; index++) {
                        char hex = text.charAt(at++);
                        int digit = hex >= '0' && hex <= '9' ? hex - '0'
                            : hex >= 'a' && hex <= 'f' ? hex - 'a' + 10
                            : hex >= 'A' && hex <= 'F' ? hex - 'A' + 10 : -1;
                        if (digit < 0) throw invalid("JSON Unicode escape");
                        code = code * 16 + digit;
                    }
                    // Each escape gives one UTF-16 unit, which is why pairing is checked at the
                    // closing quote.
                    value.append((char) code);
                } else throw invalid("JSON escape");
            }
            // Reached when input ends before a closing quote.
            throw invalid("Unclosed JSON string");
        }

        /**
         * Skips only the four JSON whitespace characters; any other space character is left and
         * then fails parsing.
         */
        private void space() {
            while (at < text.length() && (text.charAt(at) == ' ' || text.charAt(at) == '\t'
                || text.charAt(at) == '\n' || text.charAt(at) == '\r')) at++;
        }

        /**
         * Consumes the character only on a match and leaves the cursor in place otherwise.
         */
        private boolean take(char character) {
            if (at < text.length() && text.charAt(at) == character) {
                at++;
                return true;
            }
            return false;
        }
    }
}
