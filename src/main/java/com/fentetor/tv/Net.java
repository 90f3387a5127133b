/*
 * Small HTTP helpers: connection() builds a request with fixed timeouts, no redirect following and
 * a client User-Agent, and get() and post() use it to fetch bodies with a size cap through read().
 * Relative paths are resolved against ORIGIN, and get() and post() disconnect in finally.
 */
package com.fentetor.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class Net {
    static final String ORIGIN = "https://portal.example";

    /**
     * Returns an unconnected request; the caller sets anything else and disconnects it.
     */
    static HttpURLConnection connection(String endpoint) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "StreamClient/25");
        return connection;
    }

    /**
     * A 404 gives null rather than an exception; any other status except 200 throws.
     */
    static byte[] get(String path, int bytes) throws Exception {
        HttpURLConnection connection = connection(ORIGIN + path);
        try {
            int status = connection.getResponseCode();
            if (status == 404) return null;
            if (status != 200) throw new IOException("HTTP " + status);
            try (InputStream input = connection.getInputStream()) { return read(input, bytes); }
        } finally {
            connection.disconnect();
        }
    }

    static byte[] post(String path, byte[] body, int limit) throws Exception {
        if (body.length > 65_536) throw new IllegalArgumentException("Request too large");
        HttpURLConnection connection = connection(path.startsWith("https://") ? path : ORIGIN + path);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            if (connection.getResponseCode() != 200) throw new IOException("Usage unavailable");
            try (InputStream input = connection.getInputStream()) { return read(input, limit); }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Throws as soon as the running total would pass limit, e.g. with limit 10000 and two reads of
     * 8192 the second fails since 16384 > 10000; a body exactly at limit passes.
     */
    static byte[] read(InputStream input, int limit) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1;) {
            if (output.size() + count > limit) throw new IllegalArgumentException("Response too large");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
}
