/*
 * Holds the current content catalog. It reads the stored envelope on first use and replaces it
 * with a newer verified one from the server. refresh calls load first, so each download is
 * compared against what is already on disk, and it saves the raw bytes before adopting the new
 * catalog. Both methods lock on the repository, so they never interleave.
 */
package com.fentetor.tv;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Keeps the newest verified content envelope in a single file. */
final class ContentRepository {
    /**
     * 1.5 MiB (1.5 × 1,048,576), the limit for both the cached file and the download.
     */
    static final int MAX_ENVELOPE_BYTES = 1572864;
    private final AtomicFile cache;
    private final SignedEnvelope verifier;
    private ContentCatalog accepted = ContentCatalog.empty();
    private boolean loaded;

    ContentRepository(Context context) throws Exception {
        cache = new AtomicFile(new File(context.getFilesDir(), "content-envelope.json"));
        verifier = new SignedEnvelope(context);
    }

    synchronized ContentCatalog load() {
        if (loaded) return accepted;
        try (InputStream input = cache.openRead()) {
            ContentCatalog cached = ContentCatalog.parse(verifier.verify(Net.read(input, MAX_ENVELOPE_BYTES)));
            // A cached envelope is adopted only if its revision is higher than the catalog already
            // held.
            if (cached.revision > accepted.revision) accepted = cached;
        } catch (Exception ignore) { }
        // This flag is set even when reading fails, so a missing or rejected file is tried only
        // once and the empty catalog stays.
        loaded = true;
        return accepted;
    }

    synchronized ContentCatalog refresh() throws Exception {
        load();
        byte[] bytes = Net.get("/api/content?format=2", MAX_ENVELOPE_BYTES);
        if (bytes == null) throw new IOException("Content unavailable");
        ContentCatalog candidate = ContentCatalog.parse(verifier.verify(bytes));
        // Null means the download verified but did not supersede the current catalog, and both the
        // file and the catalog stay unchanged.
        if (!candidate.supersedes(accepted)) return null;
        FileOutputStream output = null;
        try {
            output = cache.startWrite();
            // The raw signed bytes are stored, so they are verified again on the next load.
            output.write(bytes);
            cache.finishWrite(output);
        } catch (Exception e) {
            if (output != null) cache.failWrite(output);
            throw e;
        }
        // The catalog is adopted only after the write completes, so the one held in memory is
        // never newer than the file.
        accepted = candidate;
        return accepted;
    }
}
