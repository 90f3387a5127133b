/*
 * Loads logo bitmaps for ChannelLogoView, trying in order an in-memory LRU cache, a bundled asset
 * with the same filename, a file in the app cache directory, and a network download that is then
 * saved to that directory. The lookup runs on one background thread, and the result is posted to
 * the main thread, where the view shows it only if its binding token still matches. A URL that
 * fails is skipped for 30 seconds, and close stops all loading for good.
 */
package com.fentetor.tv;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ChannelLogos {
    private static final int MAX_BYTES = 2 * 1024 * 1024;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread with a 24-slot queue. When the queue is full, DiscardOldestPolicy drops the
     * oldest waiting request, so during fast scrolling the newest requests survive.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(24),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Sized by allocation bytes, so with the default ARGB_8888 config the 2 MiB budget holds eight
     * 256x256 bitmaps of 262,144 bytes each.
     */
    private final LruCache<String, Bitmap> memory =
            new LruCache<String, Bitmap>(MAX_BYTES) {
                @Override protected int sizeOf(String key, Bitmap value) {
                    return value.getAllocationByteCount();
                }
            };
    /**
     * Maps up to 48 URLs to the elapsedRealtime of their last failed load.
     */
    private final LruCache<String, Long> failures = new LruCache<>(48);
    private final AssetManager assets;
    private final File directory;
    private volatile boolean closed;

    ChannelLogos(Context context) {
        assets = context.getApplicationContext().getAssets();
        directory = new File(context.getCacheDir(), "channel-logos");
    }

    void load(ChannelLogoView view, String rawUrl, long token) {
        if (closed) return;
        String filename = ChannelLogoPolicy.filename(rawUrl);
        // URLs rejected by ChannelLogoPolicy never load, and the filename names both the asset and
        // the disk-cache file.
        if (filename == null) return;
        Bitmap cached = memory.get(rawUrl);
        if (cached != null) {
            view.display(cached, token);
            return;
        }
        if (recentFailure(rawUrl)) return;
        // The weak reference keeps a queued task from holding a discarded view alive.
        WeakReference<ChannelLogoView> target = new WeakReference<>(view);
        worker.execute(() -> {
            // Checked again on the worker, because while the task waited the view may have been
            // rebound or the URL may have failed.
            if (!current(target, token) || recentFailure(rawUrl)) return;
            // Another queued task for the same URL may already have filled the cache.
            Bitmap bitmap = memory.get(rawUrl);
            if (bitmap == null) {
                try (InputStream stream = assets.open("channel-logos/" + filename)) {
                    bitmap = decode(Net.read(stream, MAX_BYTES));
                } catch (Exception ignore) {}
                File cachedFile = new File(directory, filename);
                if (bitmap == null && cachedFile.isFile()) {
                    try (InputStream stream = new FileInputStream(cachedFile)) {
                        bitmap = decode(Net.read(stream, MAX_BYTES));
                    } catch (Exception ignore) {}
                }
                if (bitmap == null && current(target, token)) {
                    HttpURLConnection connection = null;
                    // Only the single worker thread uses this one temporary name. The bytes are
                    // written there and then renamed, so the final filename never points at a
                    // partly written file.
                    File temporary = new File(directory, "pending.tmp");
                    try {
                        connection = Net.connection(rawUrl);
                        connection.setConnectTimeout(3500);
                        connection.setReadTimeout(5000);
                        if (connection.getResponseCode() != 200) throw new IOException("Logo response");
                        byte[] bytes;
                        try (InputStream stream = connection.getInputStream()) {
                            bytes = Net.read(stream, MAX_BYTES);
                        }
                        bitmap = decode(bytes);
                        if (bitmap != null) {
                            directory.mkdirs();
                            try (FileOutputStream stream = new FileOutputStream(temporary)) {
                                stream.write(bytes);
                            }
                            if (cachedFile.exists()) cachedFile.delete();
                            // If the rename fails, the temporary copy is discarded and nothing is
                            // cached on disk for this URL.
                            if (!temporary.renameTo(cachedFile)) temporary.delete();
                            prune();
                        }
                    } catch (Exception ignore) {
                    } finally {
                        if (connection != null) connection.disconnect();
                        if (temporary.exists()) temporary.delete();
                    }
                }
                if (bitmap != null && !closed) memory.put(rawUrl, bitmap);
                else if (!closed && current(target, token)) {
                    failures.put(rawUrl, SystemClock.elapsedRealtime());
                }
            }
            // The bitmap is posted even after a rebind, because display checks the token again on
            // the main thread.
            if (bitmap != null) {
                Bitmap result = bitmap;
                main.post(() -> {
                    ChannelLogoView current = target.get();
                    if (!closed && current != null) current.display(result, token);
                });
            }
        });
    }

    private boolean recentFailure(String url) {
        Long failed = failures.get(url);
        // For example, a failure at 10,000 ms blocks retries until 39,999 ms, and a retry is
        // allowed from 40,000 ms.
        return failed != null && SystemClock.elapsedRealtime() - failed < 30_000;
    }

    private boolean current(WeakReference<ChannelLogoView> target, long token) {
        ChannelLogoView view = target.get();
        return !closed && view != null && view.accepts(token);
    }

    /**
     * The first pass reads only dimensions and MIME type, without allocating pixels. The real
     * decode happens only if both pass the limits.
     */
    private static Bitmap decode(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // Unreadable data leaves the dimensions at -1, which the check against 1 rejects. A
        // 4000x2500 image is rejected as 10,000,000 pixels even though each side is within 4096.
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || bounds.outWidth > 4096 || bounds.outHeight > 4096
                || (long) bounds.outWidth * bounds.outHeight > 8_000_000L) return null;
        if (!"image/png".equals(bounds.outMimeType)
                && !"image/jpeg".equals(bounds.outMimeType)
                && !"image/webp".equals(bounds.outMimeType)) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        // Doubles the sample until both sides are at most 320. For 1000x600, sample 2 still leaves
        // 500 and sample 4 gives 250x150, so the sample is 4.
        while (bounds.outWidth / sample > 320 || bounds.outHeight / sample > 320) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private void prune() {
        // Temporary files are left out, so a pending download is never counted or deleted here.
        File[] files = directory.listFiles((ignored, name) -> !name.endsWith(".tmp"));
        if (files == null) return;
        Arrays.sort(files, (left, right) -> Long.compare(
                right.lastModified(), left.lastModified()));
        // Sorted newest first, so everything past the 24 most recently modified files is removed.
        for (int index = 24; index < files.length; index++) files[index].delete();
    }

    void close() {
        // Permanent: later load calls return at once, the running task is interrupted, queued
        // main-thread displays are removed and the memory cache is emptied.
        closed = true;
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
        memory.evictAll();
    }
}
