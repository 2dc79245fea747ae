/*
 * Answers the app's HTTP calls on loopback. handle routes each request by its path: the three
 * named API endpoints and the catch-all echo wrap their maps in a statusCode/message/data envelope
 * sent as HTTP 200, and /files/ streams file bytes with at most one open-ended range. Session
 * addresses live in one map guarded by the instance lock, so an address stays taken across
 * requests until disconnect frees it.
 */
package com.garterix.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in: a replacement for the app's API server, for running and testing on this machine
 * (loopback only). It binds 127.0.0.1 and does the server's real work:
 *
 * <ul>
 * <li>{@code GET /api/dalvedor/get_vpn_client_config}: opens a session with the next free
 * address of 10.8.0.0/24 (from 10.8.0.2). 426 when versionCode in x-dalvedor-deviceinfo is
 * below the minimum (checked first), 10020 without x-dalvedor-token / x-dalvedor-userid.</li>
 * <li>{@code GET /api/dalvedor/vpn/split_rules?version=}: data {version, changed, directCidrs};
 * directCidrs only when changed.</li>
 * <li>{@code POST /api/dalvedor/vpn/disconnect?sessionId=}: frees the session's address; data is
 * that address. An unknown session gets statusCode 404.</li>
 * <li>any other {@code /api/} path: echoes method, path, query, x-dalvedor-* headers and the
 * JSON body, or for multipart/form-data each part's name, fileName, size and sha256.</li>
 * <li>{@code GET /files/<name>}: a file directly in filesDir; {@code Range: bytes=N-} gives 206,
 * or 416 when N is not before the end; anything else gives 200 with the whole file.</li>
 * </ul>
 *
 * API answers are HTTP 200 with the app's envelope {statusCode, message, data}. The rules file
 * is read on every request: its first non-blank line is the version and every later non-blank
 * line is one direct CIDR (the same layout as the app's split_rules.txt cache).
 */
public final class ApiServer {

    private static final String API = "/api/dalvedor/";
    private static final String FILES = "/files/";
    private static final String SUBNET = "10.8.0.";
    private static final int PREFIX_LENGTH = 24;
    private static final String DNS_SERVER = SUBNET + "1";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final File filesDir;
    private final File rulesFile;
    private volatile int minVersionCode;
    private final SecureRandom random = new SecureRandom();
    /** sessionId -> last octet of its address; guarded by this. */
    private final Map<String, Integer> sessions = new HashMap<>();

    private ApiServer(int port, File filesDir, File rulesFile, int minVersionCode) throws IOException {
        this.filesDir = filesDir;
        this.rulesFile = rulesFile;
        this.minVersionCode = minVersionCode;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static ApiServer start(int port, File filesDir, File rulesFile, int minVersionCode) throws IOException {
        ApiServer api = new ApiServer(port, filesDir, rulesFile, minVersionCode);
        api.server.start();
        return api;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Changes the minimum versionCode that get_vpn_client_config accepts. */
    public void setMinVersionCode(int minVersionCode) {
        this.minVersionCode = minVersionCode;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Args: port filesDir rulesFile minVersionCode. Prints the base URL and blocks. */
    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: ApiServer <port> <filesDir> <rulesFile> <minVersionCode>");
            System.exit(2);
        }
        ApiServer api = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), Integer.parseInt(args[3]));
        System.out.println(api.baseUrl());
        Thread.currentThread().join();
    }

    // One log line per request: method, URI and what was answered.
    private void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        String result;
        try {
            if (path.startsWith(FILES)) {
                result = serveFile(ex, path.substring(FILES.length()));
            } else if (path.equals(API + "get_vpn_client_config")) {
                result = json(ex, clientConfig(ex));
            } else if (path.equals(API + "vpn/split_rules")) {
                result = json(ex, splitRules(query(ex).get("version")));
            } else if (path.equals(API + "vpn/disconnect")) {
                result = json(ex, disconnect(query(ex).get("sessionId")));
            } else if (path.startsWith("/api/")) {
                result = json(ex, resp(200, "ok", echo(ex, path)));
            } else {
                result = plain(ex, 404, "not found: " + path);
            }
        } catch (Exception e) {
            result = "failed: " + e;
            try {
                plain(ex, 500, e.toString());
            } catch (IOException ignored) {
                // The headers were already sent; the connection is closed below.
            }
        } finally {
            ex.close();
        }
        System.out.println("[api] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + result);
    }

    private Map<String, Object> clientConfig(HttpExchange ex) {
        long versionCode = 0;
        try {
            JsonObject info = JsonParser.parseString(header(ex, "x-dalvedor-deviceinfo")).getAsJsonObject();
            versionCode = info.get("versionCode").getAsLong();
        } catch (RuntimeException e) {
            // A missing or malformed header counts as versionCode 0.
        }
        if (versionCode < minVersionCode) {
            return resp(426, "app upgrade required, versionCode " + versionCode + " < " + minVersionCode, null);
        }
        if (header(ex, "x-dalvedor-token").trim().isEmpty() || header(ex, "x-dalvedor-userid").trim().isEmpty()) {
            return resp(10020, "login required", null);
        }
        String sessionId = UUID.randomUUID().toString();
        Integer host = openSession(sessionId);
        if (host == null) {
            return resp(503, "address pool exhausted", null);
        }
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("ip", ex.getRemoteAddress().getAddress().getHostAddress());
        config.put("proxyIP", SUBNET + host);
        config.put("encryptKey", randomHex(32));
        config.put("encryptIV", randomHex(16));
        config.put("proxyServerIP", "127.0.0.1");
        config.put("proxyServerPort", port());
        config.put("proxyServerProtocol", 0); // the app gives it no meaning; 0 is its default
        config.put("dnsServer", DNS_SERVER);
        config.put("prefixLength", PREFIX_LENGTH);
        config.put("sessionId", sessionId);
        config.put("sessionKey", randomHex(32));
        return resp(200, "ok", config);
    }

    /** Takes the lowest free host of .2 to .254 for the session, or null when none is left. */
    private synchronized Integer openSession(String sessionId) {
        for (int host = 2; host <= 254; host++) {
            if (!sessions.containsValue(host)) {
                sessions.put(sessionId, host);
                return host;
            }
        }
        return null;
    }

    private synchronized Map<String, Object> disconnect(String sessionId) {
        Integer host = sessionId == null ? null : sessions.remove(sessionId);
        if (host == null) {
            return resp(404, "unknown session: " + sessionId, null);
        }
        return resp(200, "ok", SUBNET + host);
    }

    private Map<String, Object> splitRules(String clientVersion) {
        List<String> lines;
        try {
            lines = Files.readAllLines(rulesFile.toPath()).stream()
                    .map(String::trim).filter(line -> !line.isEmpty()).collect(Collectors.toList());
        } catch (IOException e) {
            return resp(500, "rules file unreadable: " + e, null);
        }
        if (lines.isEmpty()) {
            return resp(500, "rules file empty: " + rulesFile, null);
        }
        String version = lines.get(0);
        boolean changed = !version.equals(clientVersion);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("version", version);
        data.put("changed", changed);
        if (changed) data.put("directCidrs", lines.subList(1, lines.size()));
        return resp(200, "ok", data);
    }

    private Map<String, Object> echo(HttpExchange ex, String path) throws IOException {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("method", ex.getRequestMethod());
        data.put("path", path);
        data.put("query", query(ex));
        Map<String, String> headers = new LinkedHashMap<>();
        ex.getRequestHeaders().forEach((name, values) -> {
            String key = name.toLowerCase();
            if (key.startsWith("x-dalvedor-")) headers.put(key, values.get(0));
        });
        data.put("headers", headers);
        byte[] body = ex.getRequestBody().readAllBytes();
        Matcher boundary = BOUNDARY.matcher(header(ex, "Content-Type"));
        if (header(ex, "Content-Type").startsWith("multipart/form-data") && boundary.find()) {
            data.put("parts", parts(body, boundary.group(1)));
        } else if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8);
            try {
                data.put("body", JsonParser.parseString(text));
            } catch (JsonParseException e) {
                data.put("body", text);
            }
        }
        return data;
    }

    // ISO-8859-1 maps bytes to chars one to one, so parts can be cut as text and turned back.
    private static List<Map<String, Object>> parts(byte[] body, String boundary) {
        List<Map<String, Object>> parts = new ArrayList<>();
        String[] chunks = new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary));
        for (int i = 1; i < chunks.length && !chunks[i].startsWith("--"); i++) {
            int split = chunks[i].indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = chunks[i].substring(0, split);
            String content = chunks[i].substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            Map<String, Object> part = new LinkedHashMap<>();
            part.put("name", group(NAME, head));
            part.put("fileName", group(FILE_NAME, head));
            part.put("size", bytes.length);
            part.put("sha256", sha256(bytes));
            parts.add(part);
        }
        return parts;
    }

    private String serveFile(HttpExchange ex, String name) throws IOException {
        File file = new File(filesDir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile()) {
            return plain(ex, 404, "no such file: " + name);
        }
        long length = file.length();
        long start = 0;
        int code = 200;
        Matcher range = RANGE.matcher(header(ex, "Range"));
        if (range.matches()) {
            start = Long.parseLong(range.group(1));
            if (start >= length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return "416";
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        String type = URLConnection.guessContentTypeFromName(name);
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        // -1 means no body; 0 would mean chunked.
        ex.sendResponseHeaders(code, length - start == 0 ? -1 : length - start);
        try (FileChannel channel = FileChannel.open(file.toPath()); OutputStream out = ex.getResponseBody()) {
            channel.position(start);
            Channels.newInputStream(channel).transferTo(out);
        }
        return code + " bytes=" + (length - start);
    }

    private static Map<String, Object> resp(int statusCode, String message, Object data) {
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("statusCode", statusCode);
        resp.put("message", message);
        resp.put("data", data);
        return resp;
    }

    private static String json(HttpExchange ex, Map<String, Object> resp) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, 200, GSON.toJson(resp));
        return "200 statusCode=" + resp.get("statusCode");
    }

    private static String plain(HttpExchange ex, int code, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(ex, code, text);
        return String.valueOf(code);
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (!key.isEmpty()) {
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** The header's first value, or "" when it is absent. */
    private static String header(HttpExchange ex, String name) {
        String value = ex.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static String group(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        return m.find() ? new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String sha256(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }
}
