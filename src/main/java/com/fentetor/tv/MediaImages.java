/*
 * Loads remote images into ImageViews through a disk cache and one background thread, posting the
 * bitmap back on the main thread. load() tags the view with its URL; both the worker and the
 * main-thread callback drop the work once the tag names another URL. Cached files are named by the
 * SHA-256 of the URL, downloads are staged in one temporary file, and after each saved download
 * only the eight newest files are kept. close() stops the worker and drops pending main-thread
 * posts.
 */
package com.fentetor.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class MediaImages {
    /**
     * Called on the main thread with whether a bitmap was set, unless the view was rebound or the
     * loader closed first.
     */
    interface Result { void done(boolean loaded); }

    private final File directory;
    /**
     * One worker and sixteen queued loads; when the queue is full the oldest waiting load is
     * discarded and its Result is never called.
     */
    private final ExecutorService worker = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(16),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean closed;

    MediaImages(Context context) {
        directory = new File(context.getCacheDir(), "content-images");
        directory.mkdirs();
    }

    void load(ImageView target, String url, Result result) {
        if (closed) return;
        // The URL tag is the view's claim; a later load() on the same view supersedes this one.
        target.setTag(url);
        worker.execute(() -> {
            // Skip work for a view that has since been rebound to another image.
            if (closed || !url.equals(target.getTag())) return;
            Bitmap bitmap = null;
            try {
                // An address ContentCatalog.mediaUrl rejects ends in the catch below, so the view
                // gets a false result.
                if (!ContentCatalog.mediaUrl(url)) throw new IllegalArgumentException("Image address");
                File destination = new File(directory, hex(MessageDigest.getInstance("SHA-256")
                        .digest(url.getBytes("UTF-8"))) + ".image");
                // A cached file that fails to decode falls through to a fresh download.
                if (destination.isFile()) bitmap = decode(destination);
                if (bitmap == null) {
                    HttpURLConnection connection = Net.connection(url);
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(7000);
                    // One shared staging name works because the single worker runs one download at
                    // a time.
                    File temporary = new File(directory, "download.tmp");
                    try {
                        if (connection.getResponseCode() != 200) throw new IOException("Image unavailable");
                        try (InputStream input = connection.getInputStream()) {
                            // Bodies over 5 MiB throw and nothing is cached.
                            byte[] transferred = Net.read(input, 5 * 1024 * 1024);
                            try (FileOutputStream output = new FileOutputStream(temporary)) {
                                output.write(transferred);
                            }
                        }
                        bitmap = decode(temporary);
                        if (bitmap == null) throw new IOException("Image invalid");
                        // Only a file that decoded is moved into the cache.
                        if (!temporary.renameTo(destination)) throw new IOException("Image cache");
                        prune();
                    } finally {
                        connection.disconnect();
                        // Removes the staging file when any step before the rename failed.
                        if (temporary.exists()) temporary.delete();
                    }
                }
            } catch (Exception ignored) {}

            // Any failure leaves bitmap null, so the callback reports false and the view keeps its
            // current image.
            Bitmap decoded = bitmap;
            main.post(() -> {
                if (closed || !url.equals(target.getTag())) return;
                if (decoded != null) target.setImageBitmap(decoded);
                if (result != null) result.done(decoded != null);
            });
        });
    }

    /**
     * Reads only the header first and refuses images with a side of zero or less, a side over 8192
     * or more than 16 million pixels. It then doubles inSampleSize until the sides fit 1600 by
     * 1000: for 4000 by 3000, 1 and 2 fail since 2000 > 1600, and 4 gives 1000 by 750.
     */
    private Bitmap decode(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 8192
                || bounds.outHeight > 8192 || (long) bounds.outWidth * bounds.outHeight > 16_000_000L) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        for (options.inSampleSize = 1; bounds.outWidth / options.inSampleSize > 1600
                || bounds.outHeight / options.inSampleSize > 1000; options.inSampleSize *= 2) {}
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    private void prune() {
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".image"));
        if (files == null) return;
        // Sorted newest first by modification time, so deleting from index 8 on keeps the eight
        // newest.
        Arrays.sort(files, (first, second) -> Long.compare(second.lastModified(), first.lastModified()));
        for (int index = 8; index < files.length; index++) files[index].delete();
    }

    private static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder();
        // & 255 turns the signed byte into 0 to 255, so each byte gives exactly two hex digits.
        for (byte current : value) builder.append(String.format(Locale.US, "%02x", current & 255));
        return builder.toString();
    }

    /**
     * Stops queued and running loads and drops posted results; a post that slips in later still
     * checks closed.
     */
    void close() { closed = true; worker.shutdownNow(); main.removeCallbacksAndMessages(null); }
}
