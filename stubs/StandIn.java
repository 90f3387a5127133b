/*
 * Stand-in for the app's backend and media hosts, which cannot be reached from here. It is not the
 * real service: one small HTTPS (443) and HTTP (80) server on 127.0.0.1 that answers for every
 * host name in stubs/hosts, written from the app's callers. Payloads come from stubs/data and are
 * signed with stubs/update-private-key.b64 as SignedEnvelope expects; media and images are made on
 * request. Every request is appended to stubs/run/requests.log.
 *
 * Start: java stubs/StandIn.java (stubs/with-stand-in does this and makes the certificate).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
    static final Path STUBS = Path.of(System.getProperty("stubs", "stubs"));
    static final Path DATA = STUBS.resolve("data"), MEDIA = STUBS.resolve("media"), RUN = STUBS.resolve("run");
    static final Pattern NOW = Pattern.compile("\"now(?:-([0-9]+)m)?\"");
    static final Map<String, String> TICKETS = new ConcurrentHashMap<>();
    static PrivateKey key;

    public static void main(String[] args) throws Exception {
        Files.createDirectories(RUN);
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(Files.readAllBytes(STUBS.resolve("update-private-key.b64")))));
        char[] password = "stand-in".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(RUN.resolve("stand-in.p12").toFile())) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", StandIn::handle);
            server.setExecutor(Executors.newFixedThreadPool(8));
            server.start();
        }
        System.out.println("stand-in ready on 127.0.0.1:443 and :80");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":[0-9]+$", "");
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = exchange.getRequestBody().readAllBytes();
        synchronized (StandIn.class) {
            Files.writeString(RUN.resolve("requests.log"), method + " " + exchange.getHttpContext().getServer().getAddress().getPort()
                    + " " + host + path + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        try {
            if (method.equals("GET") && host.equals("portal.example")) {
                String name = path.equals("/api/content") && !"format=2".equals(query) ? null
                        : Map.of("/api/catalog", "catalog.json", "/api/content", "content.json", "/api/experience", "experience.json",
                                "/api/news", "news.json", "/api/movies", "movies.json", "/api/releases/phone", "release.json").get(path);
                byte[] payload = name == null ? null : data(name);
                if (payload != null && name.equals("release.json")) payload = release(payload);
                if (payload != null) { send(exchange, 200, "application/json", envelope(payload)); return; }
            }
            if (method.equals("POST") && path.equals("/api/usage")) { usage(exchange, body); return; }
            if (method.equals("POST") && host.equals("tv.provider.example") && path.equals("/api/ad-events")) { adEvents(exchange, body); return; }
            if (host.equals("tv.broadcaster.example") && path.startsWith("/api/support/tickets")) { tickets(exchange, method, path, body); return; }
            if (method.equals("GET") && media(exchange, host, path)) return;
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            error.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A data file with "now" and "now-<minutes>m" turned into UTC timestamps of this moment. A file
     * of the same name in stubs/run/data/ is read instead (tests put one there); an empty one
     * means the endpoint answers 404.
     */
    static byte[] data(String name) throws IOException {
        Path override = RUN.resolve("data").resolve(name);
        String text = Files.readString(Files.exists(override) ? override : DATA.resolve(name));
        if (text.isEmpty()) return null;
        Matcher matcher = NOW.matcher(text);
        StringBuilder out = new StringBuilder();
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        while (matcher.find()) {
            long minutes = matcher.group(1) == null ? 0 : Long.parseLong(matcher.group(1));
            matcher.appendReplacement(out, "\"" + now.minus(minutes, ChronoUnit.MINUTES) + "\"");
        }
        matcher.appendTail(out);
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Fills "of-apk" in sizeBytes and sha256 from the APK that apkUrl names in stubs/media. */
    static byte[] release(byte[] payload) throws Exception {
        String text = new String(payload, StandardCharsets.UTF_8);
        Matcher url = Pattern.compile("\"apkUrl\"\\s*:\\s*\"[^\"]*/([^/\"]+)\"").matcher(text);
        if (!url.find()) return payload;
        byte[] apk = Files.readAllBytes(MEDIA.resolve(url.group(1)));
        text = text.replaceFirst("\"sizeBytes\"\\s*:\\s*\"of-apk\"", "\"sizeBytes\": " + apk.length)
                .replaceFirst("\"sha256\"\\s*:\\s*\"of-apk\"", "\"sha256\": \"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)) + "\"");
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] envelope(byte[] payload) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(payload);
        Base64.Encoder base64 = Base64.getEncoder();
        return ("{\"payload\":\"" + base64.encodeToString(payload) + "\",\"signature\":\""
                + base64.encodeToString(signer.sign()) + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    static List<String> strings(byte[] body, String field) {
        List<String> values = new ArrayList<>();
        Matcher matcher = Pattern.compile("\"" + field + "\"\\s*:\\s*\"([^\"\\\\]{1,200})\"").matcher(new String(body, StandardCharsets.UTF_8));
        while (matcher.find()) values.add(matcher.group(1));
        return values;
    }

    static String json(List<String> values) {
        return values.isEmpty() ? "[]" : "[\"" + String.join("\",\"", values) + "\"]";
    }

    static boolean readable(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.startsWith("{") && text.endsWith("}") && text.contains("\"events\"");
    }

    /** Answers 404 for an endpoint that a test has taken down with an empty stubs/run/data/<name>. */
    static boolean down(HttpExchange exchange, String name) throws IOException {
        Path file = RUN.resolve("data").resolve(name);
        if (!Files.exists(file) || Files.size(file) > 0) return false;
        send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        return true;
    }

    static void usage(HttpExchange exchange, byte[] body) throws IOException {
        if (down(exchange, "usage")) return;
        if (!readable(body)) { send(exchange, 400, "application/json", "{}".getBytes(StandardCharsets.UTF_8)); return; }
        // Every id found in the body is returned as accepted. Nothing is stored, and the only
        // check is that the body looks like a JSON object with an "events" key.
        send(exchange, 200, "application/json", ("{\"acceptedIds\":" + json(strings(body, "id")) + "}").getBytes(StandardCharsets.UTF_8));
    }

    static void adEvents(HttpExchange exchange, byte[] body) throws IOException {
        if (down(exchange, "ad-events")) return;
        if (!readable(body)) { send(exchange, 400, "application/json", "{}".getBytes(StandardCharsets.UTF_8)); return; }
        // analyticsEnabled is always true here, and every eventId in the body comes back as
        // accepted.
        send(exchange, 200, "application/json", ("{\"analyticsEnabled\":true,\"acceptedIds\":"
                + json(strings(body, "eventId")) + "}").getBytes(StandardCharsets.UTF_8));
    }

    static void tickets(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
        if (down(exchange, "tickets")) return;
        if (method.equals("POST") && path.equals("/api/support/tickets")) {
            List<String> token = strings(body, "readToken");
            if (token.size() != 1) { send(exchange, 400, "application/json", "{}".getBytes(StandardCharsets.UTF_8)); return; }
            byte[] random = new byte[6];
            new SecureRandom().nextBytes(random);
            String number = "HT-" + LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE) + "-" + HexFormat.of().withUpperCase().formatHex(random);
            TICKETS.put(number, token.get(0));
            send(exchange, 201, "application/json", ("{\"ticketNumber\":\"" + number + "\",\"readToken\":\"" + token.get(0) + "\"}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String number = path.substring(path.lastIndexOf('/') + 1), token = TICKETS.get(number);
        if (!method.equals("GET") || token == null) { send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8)); return; }
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) { send(exchange, 401, "application/json", "{}".getBytes(StandardCharsets.UTF_8)); return; }
        send(exchange, 200, "application/json", ("{\"ticketNumber\":\"" + number + "\",\"status\":\"new\",\"reply\":\"\"}").getBytes(StandardCharsets.UTF_8));
    }

    /** Streams, clips and images. A channel stream answers unless its id is in data/offline-streams.txt. */
    static boolean media(HttpExchange exchange, String host, String path) throws Exception {
        if (path.endsWith(".png") || path.endsWith(".jpg")) { send(exchange, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", image(host + path)); return true; }
        if (host.equals("tv.samplebroadcast.example") && path.matches("/downloads/[A-Za-z0-9._-]+\\.apk") && Files.isRegularFile(MEDIA.resolve(path.substring(11)))) {
            send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(MEDIA.resolve(path.substring(11))));
            return true;
        }
        // Any .mp4 path gets the same clip.mp4 and any .ts path gets the same segment.ts, whatever
        // file name it asks for.
        if (path.endsWith(".mp4")) { send(exchange, 200, "video/mp4", Files.readAllBytes(MEDIA.resolve("clip.mp4"))); return true; }
        if (path.endsWith(".ts")) { send(exchange, 200, "video/mp2t", Files.readAllBytes(MEDIA.resolve("segment.ts"))); return true; }
        Matcher live = Pattern.compile("/hls/([a-zA-Z0-9_-]+)/index\\.m3u8").matcher(path);
        if (live.matches()) {
            if (Files.readAllLines(DATA.resolve("offline-streams.txt")).contains(live.group(1))) return false;
            // Live playlists are built from the clock rather than from a real stream. The media
            // sequence goes up by one every two seconds, and each fetch lists the three current
            // segment names, which the .ts rule above all answers with one file.
            long sequence = Instant.now().getEpochSecond() / 2;
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
            for (long index = sequence; index < sequence + 3; index++) playlist.append("#EXTINF:2.0,\nsegment-").append(index).append(".ts\n");
            send(exchange, 200, "application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        }
        if (path.startsWith("/videos/") && path.endsWith("/index.m3u8")) {
            send(exchange, 200, "application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                    + "#EXTINF:2.0,\npart-0.ts\n#EXTINF:2.0,\npart-1.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
            return true;
        }
        return false;
    }

    /** A solid image whose colour follows the address, so different pictures look different. */
    static byte[] image(String address) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(address.getBytes(StandardCharsets.UTF_8));
        boolean small = address.contains("/channel-logos/");
        BufferedImage image = new BufferedImage(small ? 64 : 320, small ? 64 : 180, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(64 + (digest[0] & 127), 64 + (digest[1] & 127), 64 + (digest[2] & 127)));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, address.endsWith(".png") ? "png" : "jpg", out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (var out = exchange.getResponseBody()) { out.write(body); }
    }
}
