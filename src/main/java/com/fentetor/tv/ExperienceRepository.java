/*
 * Holds the current experience configuration. It starts from the defaults, upgrades once from a
 * signed envelope cached on disk, and is replaced only by a verified server config with a higher
 * revision. The raw envelope is cached, so every load verifies it again.
 */
package com.fentetor.tv;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

final class ExperienceRepository {
    private final AtomicFile cache;
    private final SignedEnvelope verifier;
    private ExperienceConfig accepted = ExperienceConfig.defaults();
    private boolean loaded;

    ExperienceRepository(Context context) throws Exception {
        cache = new AtomicFile(new File(context.getFilesDir(), "experience-envelope.json"));
        verifier = new SignedEnvelope(context);
    }

    synchronized ExperienceConfig load() {
        if (loaded) return accepted;
        try (InputStream input = cache.openRead()) {
            // The read cap is 65536 bytes above the parse cap because the whole envelope is read
            // before verify() yields the payload that parse() limits.
            accepted = ExperienceConfig.parse(verifier.verify(
                    Net.read(input, ExperienceConfig.MAX_BYTES + 65536)));
        } catch (Exception ignored) {
            // A missing or invalid cache keeps the built-in defaults.
        }
        // Set even after a failed read, so this object never retries a bad cache.
        loaded = true;
        return accepted;
    }

    synchronized ExperienceConfig refresh() throws Exception {
        load();
        byte[] envelope = Net.get("/api/experience", ExperienceConfig.MAX_BYTES + 65536);
        if (envelope == null) return null;
        ExperienceConfig candidate = ExperienceConfig.parse(verifier.verify(envelope));
        // An equal or lower revision is ignored, so an older envelope never replaces a newer
        // config.
        if (candidate.revision <= accepted.revision) return null;
        FileOutputStream output = null;
        try {
            output = cache.startWrite();
            output.write(envelope);
            cache.finishWrite(output); // The old cached revision remains authoritative on failure.
        } catch (Exception e) {
            if (output != null) cache.failWrite(output);
            throw e;
        }
        // accepted changes only after the file is committed, so memory and disk agree.
        accepted = candidate;
        return candidate;
    }
}
