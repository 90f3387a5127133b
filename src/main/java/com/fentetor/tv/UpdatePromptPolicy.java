/*
 * Decides whether to offer an app update, at most once per newer version within each foreground
 * session. beginForeground resets the remembered version only when no session is already active.
 * markPrompted records the offered version, so shouldPrompt declines that version until
 * endForeground and a new session.
 */
package com.fentetor.tv;

final class UpdatePromptPolicy {
    private boolean active;
    private int promptedVersion;

    void beginForeground() {
        if (!active) {
            active = true;
            promptedVersion = 0;
        }
    }

    void endForeground() { active = false; }

    boolean shouldPrompt(int availableVersion, int installedVersion, boolean foreground, boolean playing, boolean busy) {
        return active
                && foreground
                && !playing
                && !busy
                && availableVersion > installedVersion
                && availableVersion > promptedVersion;
    }

    void markPrompted(int availableVersion) {
        if (active && availableVersion > promptedVersion) promptedVersion = availableVersion;
    }
}
