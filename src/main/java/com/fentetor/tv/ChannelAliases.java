/*
 * Matches a channel search query against a channel's name, its number or a fixed table of alias
 * spellings. normalize puts every string into one form first: lowercase, trimmed, native digits
 * turned into ASCII, and runs of whitespace, underscores and hyphens collapsed to one space.
 * matches tries the direct checks first and falls back to the alias table only when they fail.
 * Everything is static and keeps no state, so calls may come in any order.
 */
package com.fentetor.tv;

import java.util.Locale;

final class ChannelAliases {
    /**
     * Each row pairs a lowercase ASCII key with a string of space-separated alias words. The key
     * is looked for as a substring of the normalized channel name, and the query is looked for as
     * a substring of the alias string. Several keys share the same alias string, so variant
     * spellings of one name reach the same aliases.
     */
    private static final String[][] ALIASES = {
            {"t sports", "\u099f\u09bf \u09b8\u09cd\u09aa\u09cb\u09b0\u09cd\u099f\u09b8 \u099f\u09bf\u09b8\u09cd\u09aa\u09cb\u09b0\u09cd\u099f\u09b8"},
            {"a sports", "\u098f \u09b8\u09cd\u09aa\u09cb\u09b0\u09cd\u099f\u09b8"},
            {"star sports", "\u09b8\u09cd\u099f\u09be\u09b0 \u09b8\u09cd\u09aa\u09cb\u09b0\u09cd\u099f\u09b8"},
            {"sony sports", "\u09b8\u09a8\u09bf \u09b8\u09cd\u09aa\u09cb\u09b0\u09cd\u099f\u09b8"},
            {"somoy", "\u09b8\u09ae\u09df \u09b8\u09ae\u09af\u09bc \u09b8\u09ae\u09df\u099f\u09bf\u09ad\u09bf \u09b8\u09ae\u09af\u09bc\u099f\u09bf\u09ad\u09bf"},
            {"jamuna", "\u09af\u09ae\u09c1\u09a8\u09be \u099c\u09ae\u09c1\u09a8\u09be"},
            {"jomuna", "\u09af\u09ae\u09c1\u09a8\u09be \u099c\u09ae\u09c1\u09a8\u09be"},
            {"ekattor", "\u098f\u0995\u09be\u09a4\u09cd\u09a4\u09b0 \u09ed\u09e7"},
            {"independent", "\u0987\u09a8\u09cd\u09a1\u09bf\u09aa\u09c7\u09a8\u09a1\u09c7\u09a8\u09cd\u099f"},
            {"news24", "\u09a8\u09bf\u0989\u099c\u09e8\u09ea \u09a8\u09bf\u0989\u099c \u09e8\u09ea"},
            {"channel 24", "\u099a\u09cd\u09af\u09be\u09a8\u09c7\u09b2\u09e8\u09ea \u099a\u09cd\u09af\u09be\u09a8\u09c7\u09b2 \u09e8\u09ea"},
            {"atn news", "\u098f\u099f\u09bf\u098f\u09a8 \u09a8\u09bf\u0989\u099c"},
            {"atn bangla", "\u098f\u099f\u09bf\u098f\u09a8 \u09ac\u09be\u0982\u09b2\u09be"},
            {"ntv", "\u098f\u09a8\u099f\u09bf\u09ad\u09bf \u098f\u09a8 \u099f\u09bf\u09ad\u09bf"},
            {"rtv", "\u0986\u09b0\u099f\u09bf\u09ad\u09bf \u0986\u09b0 \u099f\u09bf\u09ad\u09bf"},
            {"btv", "\u09ac\u09bf\u099f\u09bf\u09ad\u09bf \u09ac\u09bf \u099f\u09bf\u09ad\u09bf"},
            {"channel i", "\u099a\u09cd\u09af\u09be\u09a8\u09c7\u09b2 \u0986\u0987"},
            {"channel 9", "\u099a\u09cd\u09af\u09be\u09a8\u09c7\u09b2 \u09a8\u09be\u0987\u09a8"},
            {"banglavision", "\u09ac\u09be\u0982\u09b2\u09be\u09ad\u09bf\u09b6\u09a8"},
            {"bangla vision", "\u09ac\u09be\u0982\u09b2\u09be\u09ad\u09bf\u09b6\u09a8"},
            {"boishakhi", "\u09ac\u09c8\u09b6\u09be\u0996\u09c0"},
            {"dipto", "\u09a6\u09c0\u09aa\u09cd\u09a4"},
            {"deepto", "\u09a6\u09c0\u09aa\u09cd\u09a4"},
            {"duronto", "\u09a6\u09c1\u09b0\u09a8\u09cd\u09a4"},
            {"gazi", "\u0997\u09be\u099c\u09c0 \u0997\u09be\u099c\u09bf"},
            {"gtv", "\u0997\u09be\u099c\u09c0 \u0997\u09be\u099c\u09bf \u099c\u09bf\u099f\u09bf\u09ad\u09bf"},
            {"maasranga", "\u09ae\u09be\u099b\u09b0\u09be\u0999\u09be"},
            {"masranga", "\u09ae\u09be\u099b\u09b0\u09be\u0999\u09be"},
            {"desh", "\u09a6\u09c7\u09b6"},
            {"ekushey", "\u098f\u0995\u09c1\u09b6\u09c7"},
            {"ekushe", "\u098f\u0995\u09c1\u09b6\u09c7"},
            {"star jalsha", "\u09b8\u09cd\u099f\u09be\u09b0 \u099c\u09b2\u09b8\u09be"},
            {"zee bangla", "\u099c\u09bf \u09ac\u09be\u0982\u09b2\u09be \u099c\u09bf\u09ac\u09be\u0982\u09b2\u09be"},
            {"colors bangla", "\u0995\u09be\u09b2\u09be\u09b0\u09cd\u09b8 \u09ac\u09be\u0982\u09b2\u09be"},
            {"sony aath", "\u09b8\u09a8\u09bf \u0986\u099f"},
            {"sun bangla", "\u09b8\u09be\u09a8 \u09ac\u09be\u0982\u09b2\u09be"},
            {"discovery", "\u09a1\u09bf\u09b8\u0995\u09ad\u09be\u09b0\u09bf"},
            {"national geographic", "\u09a8\u09cd\u09af\u09be\u09b6\u09a8\u09be\u09b2 \u099c\u09bf\u0993\u0997\u09cd\u09b0\u09be\u09ab\u09bf\u0995"},
            {"animal planet", "\u0985\u09cd\u09af\u09be\u09a8\u09bf\u09ae\u09c7\u09b2 \u09aa\u09cd\u09b2\u09cd\u09af\u09be\u09a8\u09c7\u099f"},
            {"cartoon network", "\u0995\u09be\u09b0\u09cd\u099f\u09c1\u09a8 \u09a8\u09c7\u099f\u0993\u09df\u09be\u09b0\u09cd\u0995"},
            {"pogo", "\u09aa\u09cb\u0997\u09cb"},
            {"nick", "\u09a8\u09bf\u0995"},
            {"rajdhani", "\u09b0\u09be\u099c\u09a7\u09be\u09a8\u09c0"}};

    static String normalize(String value) {
        // Null becomes the empty string, so a null query counts as empty and matches every
        // channel. Trimming happens before separators collapse, so "_btv" keeps its leading
        // separator and becomes " btv".
        String lower = value == null ? "" : value.toLowerCase(Locale.ROOT).trim();
        StringBuilder result = new StringBuilder();
        for (char character : lower.toCharArray()) {
            // Bengali digits become ASCII digits
            if (character >= 2534 && character <= 2543) {
                // The range 2534 to 2543 holds the ten Bengali digits, and subtracting 2486 maps
                // 2534 to 48 ('0') and 2543 to 57 ('9').
                character = (char) (character - 2486);
            }
            result.append(character);
        }
        // For example, "News_-24" becomes "news 24".
        return result.toString().replaceAll("[\\s_-]+", " ");
    }

    /**
     * Returns true for an empty normalized query, or a query contained in the normalized name, so
     * "news" finds "News 24". It is also true for a query equal to the decimal channel number,
     * including one typed in Bengali digits, because normalize converts those first. The number
     * check is exact: query "2" does not match channel 24 by number, though it may still match by
     * name.
     */
    static boolean matches(String channelName, int channelNumber, String query) {
        String normalizedQuery = normalize(query);
        String normalizedName = normalize(channelName);
        if (normalizedQuery.isEmpty() || normalizedName.contains(normalizedQuery)
                || String.valueOf(channelNumber).equals(normalizedQuery)) return true;
        // An alias applies to any channel whose name contains the key, so a name such as "btv
        // news" picks up the "btv" aliases. Each alias string is normalized on every call, so any
        // digits in it are compared in ASCII form.
        for (String[] pair : ALIASES) {
            if (normalizedName.contains(pair[0])
                    && normalize(pair[1]).contains(normalizedQuery)) return true;
        }
        return false;
    }
}
