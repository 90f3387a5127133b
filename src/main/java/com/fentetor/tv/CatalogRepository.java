/*
 * Supplies the catalog from a bundled asset or from a cached signed envelope, whichever has the
 * higher revision, with the cache winning a tie. refresh downloads an envelope, verifies and
 * parses it, and stores the raw bytes atomically only when its revision is newer than the one last
 * accepted; otherwise it returns null. load sets acceptedRevision, so calling it first keeps
 * refresh from accepting a catalog older than the one in use.
 */
package com.fentetor.tv;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Verified catalog cache in an AtomicFile that refuses older revisions. */
final class CatalogRepository {
    private final Context context;
    private final AtomicFile cache;
    private final SignedEnvelope verifier;
    /**
     * Revision of the catalog last returned by load or refresh; 0 until one of them succeeds.
     */
    private long acceptedRevision;

    CatalogRepository(Context c) throws Exception {
        context = c;
        cache = new AtomicFile(new File(c.getFilesDir(), "catalog-envelope.json"));
        verifier = new SignedEnvelope(c);
    }

    synchronized Catalog load() throws Exception {
        Catalog bundled;
        try (InputStream in = context.getAssets().open("catalog.json")) {
            bundled = Catalog.parse(Net.read(in, Catalog.MAX_BYTES));
        }
        // Any cache problem, whether missing, failing verification or unparseable, is ignored and
        // the bundled catalog is kept.
        try {
            try (InputStream in = cache.openRead()) {
                Catalog cached = Catalog.parse(verifier.verify(
                        Net.read(in, Catalog.MAX_BYTES + 1024 * 1024)));
                if (cached.revision >= bundled.revision) bundled = cached;
            }
        } catch (Exception ignored) {}
        acceptedRevision = bundled.revision;
        return bundled;
    }

    synchronized Catalog refresh() throws Exception {
        byte[] raw = Net.get("/api/catalog", Catalog.MAX_BYTES + 1024 * 1024);
        if (raw == null) throw new IOException("Catalog unavailable");
        Catalog parsed = Catalog.parse(verifier.verify(raw));
        // An equal or older revision is not stored, and null tells the caller nothing changed.
        if (parsed.revision <= acceptedRevision) return null;
        FileOutputStream out = null;
        try {
            out = cache.startWrite();
            out.write(raw);
            cache.finishWrite(out);
        } catch (Exception exception) {
            // failWrite leaves the previous cache file in place, and acceptedRevision advances
            // only after finishWrite succeeds.
            if (out != null) cache.failWrite(out);
            throw exception;
        }
        acceptedRevision = parsed.revision;
        return parsed;
    }
}
