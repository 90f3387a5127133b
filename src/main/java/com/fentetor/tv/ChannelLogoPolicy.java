/*
 * Accepts a logo URL only when the whole string matches one fixed HTTPS host and path, followed by
 * a filename with a png, jpg, jpeg or webp extension, and it returns that filename.
 */
package com.fentetor.tv;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ChannelLogoPolicy {
    private static final Pattern URL =
            Pattern.compile("https://tv\\.channel-cdn\\.example/channel-logos/([a-zA-Z0-9][a-zA-Z0-9._-]{0,119}\\.(?:png|jpg|jpeg|webp))");

    static String filename(String url) {
        if (url == null) return null;
        Matcher matcher = URL.matcher(url);
        return matcher.matches() ? matcher.group(1) : null;
    }

    /**
     * An empty URL, meaning the channel has no logo, counts as valid, while null does not.
     */
    static boolean valid(String url) { return "".equals(url) || filename(url) != null; }
}
