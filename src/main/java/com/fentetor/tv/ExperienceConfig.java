/*
 * Parses and validates a byte payload into an immutable configuration: support contact details, ad
 * pacing limits and notices that are shown only within a time window. When nothing valid is
 * available, built-in defaults stand in. parse() decodes strict UTF-8 and hands the text to
 * ContentCatalog.Json. It then checks every object through small helpers, which throw the same
 * IllegalArgumentException on any missing, extra, mistyped or out-of-range value. Callers read the
 * final fields directly, or ask activeNotices() for the notices whose window covers a given
 * instant.
 */
package com.fentetor.tv;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

final class ExperienceConfig {
    /**
     * Upper bound on the bytes parse() accepts; it is checked before decoding, so oversized input
     * is rejected without ever building a string.
     */
    static final int MAX_BYTES = 65536;
    final long revision;
    final String phone;
    final String helpText;
    final Ads ads;
    final List<Notice> notices;

    private ExperienceConfig(long r, String p, String h, Ads a, List<Notice> n) {
        revision = r; phone = p; helpText = h; ads = a;
        // unmodifiableList wraps rather than copies, so the list handed in must not be changed
        // afterwards.
        notices = Collections.unmodifiableList(n);
    }

    /**
     * Revision 0 sits below the lowest revision parse() accepts (1), so any valid parsed config
     * outranks these defaults.
     */
    static ExperienceConfig defaults() {
        return new ExperienceConfig(0, "01000000000",
                "সংযোগ, চ্যানেল অথবা ইন্টারনেটের সমস্যায় আমাদের জানান।",
                Ads.defaults(), Collections.<Notice>emptyList());
    }

    /**
     * Builds a fresh list on each call and keeps the parsed order; an empty result means no notice
     * is both enabled and in window at now.
     */
    List<Notice> activeNotices(long now) {
        List<Notice> active = new ArrayList<>();
        for (Notice n : notices) if (n.active(now)) active.add(n);
        return active;
    }

    static ExperienceConfig parse(byte[] bytes) throws Exception {
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_BYTES) throw invalid();
        // REPORT makes malformed UTF-8 throw a CharacterCodingException instead of being replaced,
        // so corrupt bytes fail the whole parse.
        String text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
        Map<String, Object> root = object(new ContentCatalog.Json(text).parse());
        // Each object's key set must match exactly, so a missing key or an unexpected extra key
        // rejects the payload.
        fields(root, "schemaVersion", "revision", "publishedAt", "support", "notices", "adPolicy");
        number(root, "schemaVersion", 1, 1);
        long revision = number(root, "revision", 1, ContentCatalog.MAX_REVISION);
        // publishedAt is only checked for a parsable timestamp; its value is not kept.
        ContentCatalog.timestamp(string(root, "publishedAt", 1, 40));

        Map<String, Object> support = object(root.get("support"));
        fields(support, "phone", "helpText");
        String phone = string(support, "phone", 7, 16);
        // The length check counts code points, and the regex allows an optional leading plus and 7
        // to 15 digits. A 16-character phone therefore passes only with the plus.
        if (!phone.matches("\\+?[0-9]{7,15}")) throw invalid();
        String helpText = string(support, "helpText", 0, 500);

        Map<String, Object> adPolicy = object(root.get("adPolicy"));
        fields(adPolicy, "enabled", "gapMinutes", "maxPerHour", "probabilityPercent",
                "showSeconds", "warmupEntries");
        Ads ads = new Ads(
                bool(adPolicy, "enabled"),
                (int) number(adPolicy, "gapMinutes", 5, 1440),
                (int) number(adPolicy, "maxPerHour", 1, 2),
                (int) number(adPolicy, "probabilityPercent", 0, 33),
                (int) number(adPolicy, "showSeconds", 1, 4),
                (int) number(adPolicy, "warmupEntries", 2, 20));

        Object rawNotices = root.get("notices");
        // At most 20 notices; anything that is not a list, including null, is rejected.
        if (!(rawNotices instanceof List) || ((List<?>) rawNotices).size() > 20) throw invalid();
        List<Notice> notices = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        for (Object item : (List<?>) rawNotices) {
            Map<String, Object> entry = object(item);
            fields(entry, "id", "title", "message", "enabled", "startsAt", "endsAt", "level");
            String id = string(entry, "id", 1, 80);
            // HashSet.add returns false for an id already seen, so a duplicate id rejects the
            // payload.
            if (!SourcePolicy.validId(id) || !ids.add(id)) throw invalid();
            String level = string(entry, "level", 1, 10);
            if (!level.equals("info") && !level.equals("warning")) throw invalid();
            Long starts = time(entry, "startsAt");
            Long ends = time(entry, "endsAt");
            // Bounds must increase strictly because an end equal to the start would give an empty
            // window; either bound may be null on its own.
            if (starts != null && ends != null && ends <= starts) throw invalid();
            notices.add(new Notice(id, string(entry, "title", 1, 120),
                    string(entry, "message", 1, 1000), level,
                    bool(entry, "enabled"), starts, ends));
        }
        return new ExperienceConfig(revision, phone, helpText, ads, notices);
    }

    /**
     * A key holding JSON null yields an open bound; fields() has already required that the key
     * exists.
     */
    private static Long time(Map<String, Object> object, String field) {
        return object.get(field) == null ? null
                : Long.valueOf(ContentCatalog.timestamp(string(object, field, 1, 40)));
    }
    /**
     * Length is counted in code points, so a character outside the Basic Multilingual Plane counts
     * once rather than as two chars.
     */
    private static String string(Map<String, Object> object, String field, int min, int max) {
        Object value = object.get(field);
        if (!(value instanceof String)) throw invalid();
        String text = (String) value;
        int length = text.codePointCount(0, text.length());
        if (length < min || length > max) throw invalid();
        return text;
    }
    /**
     * Only values that arrive as Long pass, so fractional or quoted numbers are rejected; both
     * bounds are inclusive.
     */
    private static long number(Map<String, Object> object, String field, long min, long max) {
        Object value = object.get(field);
        if (!(value instanceof Long) || ((Long) value) < min || ((Long) value) > max) throw invalid();
        return (Long) value;
    }
    private static boolean bool(Map<String, Object> object, String field) {
        Object value = object.get(field);
        if (!(value instanceof Boolean)) throw invalid();
        return (Boolean) value;
    }
    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object value) {
        if (!(value instanceof Map)) throw invalid();
        return (Map<String, Object>) value;
    }
    private static void fields(Map<String, Object> object, String... names) {
        if (!new HashSet<>(Arrays.asList(names)).equals(object.keySet())) throw invalid();
    }
    /**
     * Every failure uses one message, so a caller cannot tell which field broke the payload.
     */
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Experience configuration invalid");
    }

    static final class Ads {
        final boolean enabled;
        final int gapMinutes;
        final int maxPerHour;
        final int probabilityPercent;
        final int showSeconds;
        final int warmupEntries;
        Ads(boolean e, int g, int h, int p, int s, int w) {
            enabled = e; gapMinutes = g; maxPerHour = h; probabilityPercent = p;
            showSeconds = s; warmupEntries = w;
        }
        /**
         * Arguments follow constructor order: enabled, 5-minute gap, 2 per hour, 33 percent, 4
         * seconds, 2 warmup entries, all within the ranges parse() enforces.
         */
        static Ads defaults() { return new Ads(true, 5, 2, 33, 4, 2); }
    }

    static final class Notice {
        final String id;
        final String title;
        final String message;
        final String level;
        final boolean enabled;
        final Long starts;
        final Long ends;
        Notice(String i, String t, String m, String l, boolean e, Long s, Long en) {
            id = i; title = t; message = m; level = l; enabled = e; starts = s; ends = en;
        }
        /**
         * Start is inclusive and end exclusive. With starts 100 and ends 200, now 100 is active
         * and now 200 is not.
         */
        boolean active(long now) {
            return enabled && (starts == null || now >= starts)
                    && (ends == null || now < ends);
        }
    }
}
