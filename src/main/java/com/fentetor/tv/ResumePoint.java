/*
 * Holds a saved playback position and decides whether it is worth offering again. Ids must start
 * with movie_ or own_ and pass SourcePolicy.validId, own_ items also need permission and an mp4
 * extension, and saves older than MAX_AGE (90 days in milliseconds) or dated in the future are
 * rejected.
 */
package com.fentetor.tv;

import java.util.Locale;

final class ResumePoint {
    static final long MAX_AGE = 90L * 86_400_000L;
    static final int MAX_ENTRIES = 50;
    final String id; final long position, duration, updated;
    ResumePoint(String id, long position, long duration, long updated) {
        this.id=id; this.position=position; this.duration=duration; this.updated=updated; }
    static boolean resumableId(String value) {
        return value != null && (value.startsWith("movie_") || value.startsWith("own_")) && SourcePolicy.validId(value);
    }
    static boolean eligible(String value, boolean permission, String extension) {
        return resumableId(value) && (value.startsWith("movie_") || permission && "mp4".equals(extension));
    }
    static boolean useful(long position, long duration) {
        // For example, with a 10-minute item (600000 ms), 590000 fails the 30 s end margin, while
        // 500000 passes at 83%.
        return position >= 30_000 && duration > 60_000 && duration <= 86_400_000 &&
                position < duration - 30_000 && position * 100 / duration < 97;
    }
    boolean valid(long now) {
        return resumableId(id) && useful(position, duration) &&
                updated > 0 && updated <= now && now - updated <= MAX_AGE;
    }
    String time() {
        long seconds = position / 1000;
        // Minutes are not wrapped into hours, so 3725000 ms shows 62:05.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
