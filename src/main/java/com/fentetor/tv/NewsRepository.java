/*
 * Keeps one catalog per mode, movies or news, cached as its raw signed envelope in an AtomicFile
 * under the app's files directory. load verifies and parses the cache, falling back to an empty
 * catalog on any failure. refresh downloads, verifies and parses a new envelope and stores it only
 * when its revision beats the highest seen. Both methods are synchronized because they share
 * revision and loaded.
 */
package com.fentetor.tv;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

final class NewsRepository {
  private final String endpoint;
  private final AtomicFile cache; private final SignedEnvelope verifier;
  private boolean loaded; private long revision; private final boolean movies;
  NewsRepository(Context c, boolean movies) throws Exception { this.movies = movies; this.endpoint = movies ? "/api/movies" : "/api/news"; cache = new AtomicFile(new File(c.getFilesDir(), movies ? "movies-envelope.json" : "news-envelope.json")); verifier = new SignedEnvelope(c); }
  synchronized NewsCatalog load() {
    NewsCatalog current = NewsCatalog.empty();
    try (InputStream in = cache.openRead()) {
      current = NewsCatalog.parse(verifier.verify(Net.read(in, 3 * 1024 * 1024)), movies);
    } catch (Exception ignored) {}
    // Math.max keeps any higher revision set by an earlier refresh.
    revision = Math.max(revision, current.revision); loaded = true; return current;
  }
  synchronized NewsCatalog refresh() throws Exception {
    // Loads first so an older server copy cannot replace a newer cache.
    if (!loaded) load();
    byte[] envelope = Net.get(endpoint, 3 * 1024 * 1024); if (envelope == null) return null;
    NewsCatalog catalog = NewsCatalog.parse(verifier.verify(envelope), movies);
    // Callers get null when there is no newer catalog.
    if (catalog.revision <= revision) return null;
    FileOutputStream out = null;
    try {
      out = cache.startWrite(); out.write(envelope); cache.finishWrite(out);
    } catch (Exception e) { if (out != null) cache.failWrite(out); throw e; }
    revision = catalog.revision; return catalog;
  }
}
