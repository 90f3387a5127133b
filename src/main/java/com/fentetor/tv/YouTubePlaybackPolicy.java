package com.fentetor.tv;

/**
 * State codes are the iframe API's, plus -2, which YouTubePlayer sends when autoplay is blocked.
 */
final class YouTubePlaybackPolicy {
    private YouTubePlaybackPolicy() {}

    static boolean requestedPlayAfterEvent(int state, boolean currentlyRequested) {
        // Playing (1) marks playback as requested; blocked (-2), ended (0) and
        // paused (2) clear it; other states such as buffering keep the request.
        if (state == 1) return true;
        if (state == -2 || state == 0 || state == 2) return false;
        return currentlyRequested;
    }

    static boolean settlesStart(int state) {
        // States that give a definite answer to the autoplay attempt:
        // blocked (-2), ended (0), playing (1) or paused (2).
        return state == -2 || state == 0 || state == 1 || state == 2;
    }
}
