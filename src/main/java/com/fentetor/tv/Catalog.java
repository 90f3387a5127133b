/*
 * Parses a UTF-8 JSON catalog into immutable categories, channels and sources, and rejects it with
 * IllegalArgumentException or a JSON exception on any rule broken. The rules cover size, schema,
 * revision, counts, unique IDs and numbers, source URLs, types and headers, labels and settings,
 * so no partially valid catalog is built. Categories are sorted by their order value and channels
 * by guide number, and byId indexes channels by ID. A settings object supplies the analytics flag,
 * message, support text and a usage URL limited to a fixed HTTPS origin and path, with defaults
 * when it is absent.
 */
package com.fentetor.tv;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Immutable, strictly validated user catalog. */
final class Catalog {
    /**
     * Byte limit for raw catalog JSON, also used by the repository as a read limit.
     */
    static final int MAX_BYTES = 2 * 1024 * 1024;

    final long revision;
    final List<Category> categories;
    final List<Channel> channels;
    /**
     * Filled in channel-number order; parse rejects duplicate IDs, so no entry replaces another.
     */
    final Map<String, Channel> byId;
    final boolean analyticsEnabled;
    final String message, support, usageUrl;

    private Catalog(long revision, List<Category> categories, List<Channel> channels,
            boolean analyticsEnabled, String message, String support,
            String usageUrl) {
        this.revision = revision;
        this.categories = Collections.unmodifiableList(categories);
        this.channels = Collections.unmodifiableList(channels);
        Map<String, Channel> ids = new LinkedHashMap<>();
        for (Channel channel : channels) ids.put(channel.id, channel);
        byId = Collections.unmodifiableMap(ids);
        this.analyticsEnabled = analyticsEnabled;
        this.message = message;
        this.support = support;
        this.usageUrl = usageUrl;
    }

    /**
     * Linear scan returning the first exact, case-sensitive name match, or null.
     */
    Channel named(String name) {
        for (Channel channel : channels)
            if (channel.name.equals(name)) return channel;
        return null;
    }

    /** Returns the channel assigned to a guide number. */
    Channel numbered(int number) {
        // parse keeps numbers unique within 1 to 999, so at most one channel matches; null if
        // none.
        for (Channel channel : channels) if (channel.number == number) return channel;
        return null;
    }

    static final class Category {
        final String id, name;
        /**
         * Either the JSON order value or, when absent, the category's index in the JSON array.
         */
        final int order;

        Category(String id, String name, int order) {
            this.id = id;
            this.name = name;
            this.order = order;
        }
    }

    static final class Channel {
        final String id, name, categoryId, country, logoUrl;
        final int number;
        final List<Source> sources;

        Channel(String id, String name, String categoryId, String country,
                int number, List<Source> sources) {
            // Delegates with no logo URL, which still goes through the logo check.
            this(id, name, categoryId, country, number, sources, "");
        }

        Channel(String id, String name, String categoryId, String country,
                int number, List<Source> sources, String logoUrl) {
            // Checking in the constructor applies ChannelLogoPolicy to every Channel, including
            // ones built outside parse.
            if (!ChannelLogoPolicy.valid(logoUrl)) {
                throw new IllegalArgumentException("Channel logo");
            }
            this.id = id;
            this.name = name;
            this.categoryId = categoryId;
            this.country = country;
            this.number = number;
            this.sources = Collections.unmodifiableList(sources);
            this.logoUrl = logoUrl;
        }

        /**
         * True if any source is on the "internet" network.
         */
        boolean hasInternet() {
            for (Source source : sources)
                if ("internet".equals(source.network)) return true;
            return false;
        }
    }

    static final class Source {
        final String url, network, type;
        final Map<String, String> headers;

        Source(String url, String network, Map<String, String> headers) {
            // Sources built without a type default to "hls".
            this(url, network, "hls", headers);
        }

        Source(String url, String network, String type, Map<String, String> headers) {
            this.url = url;
            this.network = network;
            this.type = type;
            this.headers = Collections.unmodifiableMap(headers);
        }
    }

    static Catalog parse(byte[] data) throws Exception {
        // Size is checked before decoding, so empty or oversized input never reaches the JSON
        // parser.
        if (data.length == 0 || data.length > MAX_BYTES)
            throw new IllegalArgumentException("Catalog size");
        JSONObject root = new JSONObject(new String(data, "UTF-8"));
        if (root.getInt("schemaVersion") != 1)
            throw new IllegalArgumentException("Catalog schema");
        long revision = root.getLong("revision");
        if (revision < 1) throw new IllegalArgumentException("Revision");

        JSONArray categoriesJson = root.getJSONArray("categories");
        JSONArray channelsJson = root.getJSONArray("channels");
        // Allows 1 to 20 categories and 1 to 999 channels.
        if (categoriesJson.length() < 1 || categoriesJson.length() > 20
                || channelsJson.length() < 1 || channelsJson.length() > 999)
            throw new IllegalArgumentException("Catalog count");

        List<Category> categories = new ArrayList<>();
        Set<String> categoryIds = new HashSet<>();
        for (int i = 0; i < categoriesJson.length(); i++) {
            JSONObject item = categoriesJson.getJSONObject(i);
            String id = id(item, "id");
            if (!categoryIds.add(id))
                throw new IllegalArgumentException("Duplicate category");
            categories.add(new Category(id, label(item, "name", 160),
                    item.optInt("order", i)));
        }
        Collections.sort(categories, (a, b) -> Integer.compare(a.order, b.order));

        List<Channel> channels = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        Set<Integer> numbers = new HashSet<>();
        for (int i = 0; i < channelsJson.length(); i++) {
            JSONObject item = channelsJson.getJSONObject(i);
            String id = id(item, "id");
            String categoryId = id(item, "categoryId");
            int number = item.getInt("number");
            // Rejects a duplicate channel ID, an unknown category, a number outside 1 to 999 or a
            // repeated number.
            if (!ids.add(id) || !categoryIds.contains(categoryId) ||
                    number < 1 || number > 999 || !numbers.add(number))
                throw new IllegalArgumentException("Channel identity");
            JSONArray sourcesJson = item.getJSONArray("sources");
            // Each channel needs 1 to 8 sources.
            if (sourcesJson.length() < 1 || sourcesJson.length() > 8)
                throw new IllegalArgumentException("Sources");
            List<Source> sources = new ArrayList<>();
            for (int s = 0; s < sourcesJson.length(); s++) {
                JSONObject source = sourcesJson.getJSONObject(s);
                String url = source.getString("url");
                String network = source.getString("network");
                String type = source.getString("type");
                // A source counts as YouTube only when its type is "youtube", its network is
                // "internet" and SourcePolicy extracts a video ID from the URL.
                boolean youtube = "youtube".equals(type)
                        && "internet".equals(network)
                        && SourcePolicy.youtubeId(url) != null;
                // Every source must pass the URL policy for its network and be either HLS or a
                // qualifying YouTube source.
                if (!SourcePolicy.validUrl(url, network)
                        || !("hls".equals(type) || youtube))
                    throw new IllegalArgumentException("Source policy");
                Map<String, String> headers = new LinkedHashMap<>();
                JSONObject json = source.optJSONObject("headers");
                if (json != null) {
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = json.getString(key);
                        // Only User-Agent, Referer and Origin, matched case-sensitively, are
                        // allowed; values must be at most 1024 UTF-8 bytes with no CR or LF.
                        if (!(key.equals("User-Agent")
                                || key.equals("Referer")
                                || key.equals("Origin"))
                                || value.getBytes("UTF-8").length > 1024
                                || value.contains("\r") || value.contains("\n"))
                            throw new IllegalArgumentException("Source header");
                        headers.put(key, value);
                    }
                }
                // YouTube sources may carry no headers at all.
                if (youtube && !headers.isEmpty())
                    throw new IllegalArgumentException("YouTube headers");
                sources.add(new Source(url, network, type, headers));
            }
            String country = item.optString("country", "");
            // Country is optional and limited to 8 characters.
            if (country.length() > 8)
                throw new IllegalArgumentException("Country");
            // An absent logoUrl becomes empty; a present non-string value, including JSON null or
            // a number, is rejected.
            Object logo = item.has("logoUrl") ? item.get("logoUrl") : "";
            if (!(logo instanceof String))
                throw new IllegalArgumentException("Channel logo type");
            channels.add(new Channel(id, label(item, "name", 160), categoryId,
                    country, number, sources, (String) logo));
        }
        Collections.sort(channels, (a, b) -> Integer.compare(a.number, b.number));

        // Without settings, analytics default to enabled, the message is empty and the support
        // text and usage URL use their defaults; with settings, the message is limited to 1000
        // characters and the support text to 300.
        JSONObject settings = root.optJSONObject("settings");
        return new Catalog(revision, categories, channels,
                settings == null || settings.optBoolean("analyticsEnabled", true),
                settings == null ? "" : bounded(settings.optString("messageBn", ""), 1000),
                settings == null ? "Example Support"
                        : bounded(settings.optString("supportText", "Example Support"), 300),
                usageUrl(settings == null
                        ? "https://tv.provider.example/api/usage"
                        : settings.optString("usageUrl",
                                "https://tv.provider.example/api/usage")));
    }

    /**
     * Reads a required string and requires SourcePolicy.validId to accept it.
     */
    private static String id(JSONObject item, String key) throws Exception {
        String id = item.getString(key);
        if (!SourcePolicy.validId(id))
            throw new IllegalArgumentException("ID");
        return id;
    }

    /**
     * Trims first, then requires 1 to limit characters.
     */
    private static String label(JSONObject item, String key, int limit)
            throws Exception {
        String value = item.getString(key).trim();
        if (value.isEmpty() || value.length() > limit)
            throw new IllegalArgumentException("Label");
        return value;
    }

    private static String bounded(String value, int limit) throws Exception {
        if (value.length() > limit) throw new IllegalArgumentException("Setting");
        return value;
    }

    /**
     * Accepts only https, one of two fixed hosts, the default port or 443, the exact path
     * /api/usage and no user info, query or fragment; malformed syntax throws from the URI
     * constructor.
     */
    private static String usageUrl(String value) throws Exception {
        URI uri = new URI(value);
        String host = uri.getHost();
        if (!"https".equals(uri.getScheme())
                || (!"tv.provider.example".equals(host)
                && !"tv-api.provider.example".equals(host))
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || !"/api/usage".equals(uri.getPath()) || uri.getUserInfo() != null
                || uri.getFragment() != null || uri.getQuery() != null) {
            throw new IllegalArgumentException("Usage origin");
        }
        return value;
    }
}
