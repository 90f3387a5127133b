/*
 * Static decisions for the channel browsers about which remote keys apply and when live selection
 * is shown, plus a Bookmark that restores a list position by channel ID after the list changes.
 */
package com.fentetor.tv;

import java.util.List;

/** Pure navigation decisions for the channel browsers. */
final class BrowseNavigation {
    static boolean channelKeys(boolean liveHome, boolean searching, boolean playing,
            int channelNumber) {
        // True on the live home while not searching, or while a numbered channel plays.
        return (liveHome && !searching) || (playing && channelNumber > 0);
    }

    /**
     * Adjacent-channel keys work only during playback, on a numbered channel or in one of two
     * replay categories.
     */
    static boolean adjacentKeys(boolean playing, int channelNumber, String categoryId) {
        return playing && (channelNumber > 0 || "NEWS_REPLAY".equals(categoryId)
                || "MOVIES_REPLAY".equals(categoryId));
    }

    /** Bookmarks a stable channel ID with its page-local viewport offset. */
    static final class Bookmark {
        final String firstId, selectedId;
        final int offset, first, selected;

        /**
         * Records the IDs found at the first-visible and selected indexes, along with the raw
         * indexes to fall back on.
         */
        Bookmark(List<String> ids, int first, int selected, int offset) {
            this.first = first;
            this.selected = selected;
            this.offset = offset;
            firstId = idAt(ids, first);
            selectedId = idAt(ids, selected);
        }

        int firstIn(List<String> ids) {
            return locate(ids, firstId, first);
        }

        int selectedIn(List<String> ids) {
            return locate(ids, selectedId, selected);
        }

        private static String idAt(List<String> ids, int index) {
            return index >= 0 && index < ids.size() ? ids.get(index) : "";
        }

        /**
         * Returns -1 for an empty list, the ID's current index if present, or else the old index
         * clamped into range, e.g. fallback 7 in a 5-item list gives 4.
         */
        private static int locate(List<String> ids, String id, int fallback) {
            if (ids.isEmpty()) return -1;
            int found = ids.indexOf(id);
            return found >= 0 ? found : Math.max(0, Math.min(fallback, ids.size() - 1));
        }
    }

    static boolean liveSelection(boolean liveMode, boolean channelsVisible,
            boolean tunedLive, boolean calendarVisible) {
        return liveMode && channelsVisible && tunedLive && !calendarVisible;
    }
}
