/*
 * Stand-in for the app's servers, none of which can be had here: the token service, the
 * configuration service, the content host (section feeds, images, assignments, submission API),
 * the version services and the weather service. One HTTP server on port 80 and one HTTPS server
 * on port 443 answer every host name; the JVM resolves those names to this machine through the
 * hosts file stubs/hosts. Everything it answers comes from its data folder (see stubs/data).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubBackend {

    private static HttpServer http;
    private static HttpsServer https;

    private final File data;
    private final File uploads;
    /** Issued tokens and the time (ms) at which each expires. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<String, Long>();

    private StubBackend(File data, File uploads) {
        this.data = data;
        this.uploads = uploads;
    }

    /**
     * Serves data on ports 80 and 443 until the JVM ends. A second call in the same JVM (from
     * another class loader too) finds the ports taken and leaves the running server be.
     */
    public static synchronized void start(File data, File uploads) throws Exception {
        if (http != null) {
            return;
        }
        StubBackend backend = new StubBackend(data, uploads);
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        } catch (BindException alreadyServing) {
            return;
        }
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[] { http, https }) {
            server.createContext("/", backend::handle);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "stub-backend");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "stubstub".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    // ------------------------------------------------------------------ routing

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":.*", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (host.equals("auth.example")) {
                token(exchange, query);
            } else if (host.equals("configuration.example")) {
                configuration(exchange, path);
            } else if (host.equals("updates.example")) {
                versionCheck(exchange, path, query);
            } else if (host.equals("upgrade.example")) {
                needsUpdate(exchange, path);
            } else if (host.equals("ws1.theweather.com.au")) {
                weather(exchange, query);
            } else if (path.startsWith("/submission/")) {
                submission(exchange, path.substring("/submission/".length()));
            } else {
                content(exchange, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        } finally {
            exchange.close();
        }
    }

    // ------------------------------------------------------------------ token and configuration

    /** POST /oauth2/authorise?client_id&client_secret&scopes, checked against clients.json. */
    private void token(HttpExchange exchange, Map<String, String> query) throws IOException {
        Map<String, Object> clients = readJson("clients.json");
        for (Object item : (List<?>) clients.get("clients")) {
            Map<?, ?> client = (Map<?, ?>) item;
            if (exchange.getRequestMethod().equals("POST") && client.get("client_id").equals(query.get("client_id"))
                    && client.get("client_secret").equals(query.get("client_secret"))) {
                long lifetime = ((Number) clients.get("expires_in")).longValue();
                String token = UUID.randomUUID().toString();
                tokens.put(token, System.currentTimeMillis() + lifetime * 1000);
                sendText(exchange, 200, "application/json",
                        "{\"access_token\": \"" + token + "\", \"expires_in\": " + lifetime + "}");
                return;
            }
        }
        sendText(exchange, 401, "application/json", "{\"error\": \"invalid_client\"}");
    }

    private boolean authorised(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        Long expiry = token == null ? null : tokens.get(token);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    /** GET /configuration/id: the entry in configuration/id.json, behind a token. */
    private void configuration(HttpExchange exchange, String path) throws IOException {
        if (!authorised(exchange)) {
            sendText(exchange, 401, "text/plain", "no valid token");
            return;
        }
        File file = new File(data, "configuration/" + path.substring(path.lastIndexOf('/') + 1) + ".json");
        if (!file.isFile()) {
            sendText(exchange, 404, "text/plain", "no such configuration");
            return;
        }
        if (notModified(exchange, file)) {
            return;
        }
        byte[] body = ("{\"entry\": " + new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) + "}")
                .getBytes(StandardCharsets.UTF_8);
        send(exchange, 200, "application/json", body, file);
    }

    /** Answers 304 when If-Modified-Since is not older than the file. */
    private boolean notModified(HttpExchange exchange, File file) throws IOException {
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since == null || since.trim().isEmpty()) {
            return false;
        }
        long sinceSeconds;
        try {
            // Only the RFC 1123 form of the date is read. The two older HTTP date forms, which
            // HTTP servers also accept, count as unreadable here and get a full answer.
            sinceSeconds = ZonedDateTime.parse(since.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
        } catch (Exception unreadable) {
            return false;
        }
        if (file.lastModified() / 1000 > sinceSeconds) {
            return false;
        }
        exchange.sendResponseHeaders(304, -1);
        return true;
    }

    // ------------------------------------------------------------------ content host

    /**
     * Files under content/: JSON (feeds, assignments) behind a token, anything else open, and
     * answered with 304 when unchanged since If-Modified-Since.
     */
    private void content(HttpExchange exchange, String path) throws IOException {
        File file = new File(data, "content" + path);
        if (path.contains("..") || !file.isFile()) {
            sendText(exchange, 404, "text/plain", "not found");
            return;
        }
        boolean json = path.endsWith(".json");
        if (json && !authorised(exchange)) {
            sendText(exchange, 401, "text/plain", "no valid token");
            return;
        }
        if (!json && notModified(exchange, file)) {
            return;
        }
        String type = json ? "application/json" : path.endsWith(".png") ? "image/png"
                : path.endsWith(".html") ? "text/html" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()), file);
    }

    /**
     * The submission API: POST api/v1/bucket/ creates a bucket, GET api/v1/bucket/ lists them,
     * POST upload/v1/bucket/ stores a multipart blob and answers with the URL of blob/bucket/name.
     * Only requests signed with the consumer key the configuration gives the app are taken.
     */
    private void submission(HttpExchange exchange, String path) throws IOException {
        if (path.startsWith("blob/")) {
            File blob = new File(uploads, path.substring("blob/".length()));
            if (path.contains("..") || !blob.isFile()) {
                sendText(exchange, 404, "text/plain", "not found");
            } else {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(blob.toPath()), blob);
            }
            return;
        }
        // Only the consumer key in the Authorization header is checked. The signature, timestamp
        // and nonce are never verified, unlike an OAuth 1.0 provider, which rejects a request
        // whose oauth_signature does not match.
        if (!consumerKeys().contains(oauthParameter(exchange, "oauth_consumer_key"))) {
            sendText(exchange, 401, "text/plain", "unknown consumer");
            return;
        }
        byte[] body = readAll(exchange.getRequestBody());
        String method = exchange.getRequestMethod();
        if (path.equals("api/v1/bucket/") && method.equals("POST")) {
            Object name = Json.parse(new String(body, StandardCharsets.UTF_8)) instanceof Map<?, ?> m ? m.get("name") : null;
            if (!(name instanceof String) || !((String) name).matches("[\\w.-]+")) {
                sendText(exchange, 400, "text/plain", "bad bucket name");
                return;
            }
            File bucket = new File(uploads, (String) name);
            boolean created = bucket.mkdirs();
            sendText(exchange, created ? 201 : 200, "application/json", "{\"name\": \"" + name + "\"}");
        } else if (path.equals("api/v1/bucket/") && method.equals("GET")) {
            StringBuilder list = new StringBuilder("[");
            String[] names = uploads.list();
            for (int i = 0; names != null && i < names.length; i++) {
                list.append(i == 0 ? "" : ", ").append("{\"name\": \"").append(names[i]).append("\"}");
            }
            sendText(exchange, 200, "application/json", list.append("]").toString());
        } else if (path.matches("upload/v1/[\\w.-]+/") && method.equals("POST")) {
            String bucketName = path.substring("upload/v1/".length(), path.length() - 1);
            File bucket = new File(uploads, bucketName);
            Matcher boundary = Pattern.compile("boundary=(.+)").matcher(
                    String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            Map<String, byte[]> parts = new HashMap<String, byte[]>();
            Map<String, String> fileNames = new HashMap<String, String>();
            if (!bucket.isDirectory() || !boundary.find()
                    || !multipart(body, boundary.group(1).trim(), parts, fileNames) || !parts.containsKey("blob")) {
                sendText(exchange, !bucket.isDirectory() ? 404 : 400, "text/plain", "no blob stored");
                return;
            }
            String extension = fileNames.get("blob").replaceAll("[^\\w.]", "");
            String name = UUID.randomUUID() + (extension.startsWith(".") ? extension : "");
            Files.write(new File(bucket, name).toPath(), parts.get("blob"));
            sendText(exchange, 201, "application/json",
                    "[{\"url\": \"https://content.example/submission/blob/" + bucketName + "/" + name + "\"}]");
        } else {
            sendText(exchange, 404, "text/plain", "not found");
        }
    }

    private List<String> consumerKeys() throws IOException {
        List<String> keys = new ArrayList<String>();
        File[] configurations = new File(data, "configuration").listFiles();
        for (int i = 0; configurations != null && i < configurations.length; i++) {
            Map<?, ?> entry = (Map<?, ?>) Json.parse(new String(Files.readAllBytes(configurations[i].toPath()), StandardCharsets.UTF_8));
            for (Object key : (List<?>) entry.get("keys")) {
                if ("submission_api_key".equals(((Map<?, ?>) key).get("name"))) {
                    keys.add((String) ((Map<?, ?>) key).get("value"));
                }
            }
        }
        return keys;
    }

    private static String oauthParameter(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher matcher = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header == null ? "" : header);
        return matcher.find() ? URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8) : null;
    }

    /** Splits a multipart body into its named parts; false when it is not one. */
    private static boolean multipart(byte[] body, String boundary, Map<String, byte[]> parts, Map<String, String> fileNames) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        if (start < 0) {
            return false;
        }
        while (true) {
            int headersStart = start + delimiter.length();
            if (text.startsWith("--", headersStart)) {
                return true;
            }
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf("\r\n" + delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                return false;
            }
            String headers = text.substring(headersStart, headersEnd);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
                Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                fileNames.put(name.group(1), fileName.find() ? fileName.group(1) : "");
            }
            start = next + 2;
        }
    }

    // ------------------------------------------------------------------ versions

    /** GET /services/apps/id/upgrade?current_version=v, from versions.json. */
    private void versionCheck(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        Matcher matcher = Pattern.compile("/services/apps/([^/]+)/upgrade").matcher(path);
        Map<?, ?> app = matcher.matches() ? app(matcher.group(1)) : null;
        if (app == null) {
            sendText(exchange, 404, "application/json", "{\"error\": \"unknown app\"}");
            return;
        }
        String upgrade = upgradeLevel(app, query.get("current_version"), "none", "suggest", "force");
        sendText(exchange, 200, "application/json",
                "{\"upgrade\": \"" + upgrade + "\", \"latest_version\": \"" + app.get("latest_version") + "\"}");
    }

    /** GET /upgrade/bundle/version/, from the same data. */
    private void needsUpdate(HttpExchange exchange, String path) throws IOException {
        Matcher matcher = Pattern.compile("/upgrade/([^/]+)/([^/]+)/?").matcher(path);
        Map<?, ?> app = matcher.matches() ? app(matcher.group(1)) : null;
        if (app == null) {
            sendText(exchange, 404, "application/json", "{\"error\": \"unknown app\"}");
            return;
        }
        String update = upgradeLevel(app, matcher.group(2), "none", "available", "force");
        sendText(exchange, 200, "application/json", "{\"entry\": {\"update\": {\"$t\": \"" + update + "\"}}}");
    }

    private Map<?, ?> app(String id) throws IOException {
        return (Map<?, ?>) ((Map<?, ?>) readJson("versions.json").get("apps")).get(id);
    }

    private static String upgradeLevel(Map<?, ?> app, String current, String none, String suggest, String force) {
        if (compareVersions(current, (String) app.get("minimum_version")) < 0) {
            return force;
        }
        return compareVersions(current, (String) app.get("latest_version")) < 0 ? suggest : none;
    }

    /** Compares dotted versions number by number: "1.10" is after "1.9"; a missing one is oldest. */
    static int compareVersions(String a, String b) {
        String[] left = a == null ? new String[0] : a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? Integer.parseInt(left[i].replaceAll("\\D", "0")) : 0;
            int r = i < right.length ? Integer.parseInt(right[i].replaceAll("\\D", "0")) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return a == null ? -1 : 0;
    }

    // ------------------------------------------------------------------ weather

    /**
     * The forecast XML for the location with the postcode pc, or the one nearest lat/lon, for the
     * number of days asked, to the user u whose key k is derived from its password and the date.
     */
    private void weather(HttpExchange exchange, Map<String, String> query) throws IOException {
        Map<String, Object> weather = readJson("weather.json");
        if (!weather.get("user").equals(query.get("u")) || !weatherKey((String) weather.get("password")).equals(query.get("k"))) {
            sendText(exchange, 403, "text/plain", "bad user or key");
            return;
        }
        Map<?, ?> location = null;
        double nearest = Double.MAX_VALUE;
        for (Object item : (List<?>) weather.get("locations")) {
            Map<?, ?> candidate = (Map<?, ?>) item;
            if (query.containsKey("pc") && candidate.get("postcode").equals(query.get("pc"))) {
                location = candidate;
            } else if (!query.containsKey("pc") && query.containsKey("lat") && query.containsKey("lon")) {
                double dLat = ((Number) candidate.get("lat")).doubleValue() - Double.parseDouble(query.get("lat"));
                double dLon = ((Number) candidate.get("lon")).doubleValue() - Double.parseDouble(query.get("lon"));
                if (dLat * dLat + dLon * dLon < nearest) {
                    nearest = dLat * dLat + dLon * dLon;
                    location = candidate;
                }
            }
        }
        if (location == null) {
            sendText(exchange, 404, "text/plain", "no such location");
            return;
        }
        List<?> days = (List<?>) location.get("forecast");
        int count = Math.min(days.size(), query.containsKey("days") ? Integer.parseInt(query.get("days")) : days.size());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weather><countries><country><location name=\"")
                .append(location.get("name")).append("\" code=\"").append(location.get("postcode")).append("\" type=\"")
                .append(query.getOrDefault("lt", "aploc")).append("\">\n<conditions><temp_c>").append(location.get("temp_c"))
                .append("</temp_c></conditions>\n<forecasts>\n");
        for (int i = 0; i < count; i++) {
            Map<?, ?> day = (Map<?, ?>) days.get(i);
            xml.append("<forecast><day_name>").append(day.get("day_name")).append("</day_name><temp_min_c>").append(day.get("min"))
                    .append("</temp_min_c><temp_max_c>").append(day.get("max")).append("</temp_max_c><prob_precip>")
                    .append(day.get("rain")).append("</prob_precip><icon filename=\"").append(day.get("icon"))
                    .append("\">").append(day.get("icon")).append("</icon></forecast>\n");
        }
        sendText(exchange, 200, "text/xml", xml.append("</forecasts>\n</location></country></countries></weather>\n").toString());
    }

    /** The upper-case MD5 of a number made of today's date, followed by the password. */
    static String weatherKey(String password) {
        Calendar today = Calendar.getInstance();
        int part = 170000 * (today.get(Calendar.YEAR) % 100) + 300 * (today.get(Calendar.MONTH) + 1)
                + 2 * today.get(Calendar.DAY_OF_MONTH);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((part + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ helpers

    private Map<String, Object> readJson(String name) throws IOException {
        @SuppressWarnings("unchecked")
        Map<String, Object> json = (Map<String, Object>) Json.parse(
                new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
        return json;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void sendText(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8), null);
    }

    /** Sends the body, naming UTF-8 for text, with the file's time as Last-Modified when there is a file. */
    private static void send(HttpExchange exchange, int status, String type, byte[] body, File file) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type.startsWith("text/") || type.endsWith("json") ? type + "; charset=UTF-8" : type);
        if (file != null) {
            exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                    Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
