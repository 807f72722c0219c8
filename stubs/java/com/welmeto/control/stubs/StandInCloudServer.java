/*
 * Stand-in for the LT cloud backend that CloudClient talks to. It is not the real service: a
 * small HTTPS JSON server on loopback, for the tests only, that keeps its state in memory and
 * computes every answer from what it was sent. It listens on port 443 of the address that
 * cloud.example maps to (the test JVM's jdk.net.hosts.file) with the certificate the build
 * generates (standin.cloud.keystore); the app reaches it through its own settings, unchanged.
 *
 * Enrollment codes are single use and registered by the test (newCode). Tokens are random.
 * Unknown tokens and unenrolled terminals get 401. Consent comes from the sync's "consent" field;
 * a sync keeps the device's latest snapshot and the finished records it counts as accepted;
 * per-device curve and settings authorizations start false and change only through
 * POST /api/v1/authorizations. Tasks exist only when a test queues them (queueTask), and only of a
 * kind an enrolled terminal has authorized for the device then; the device's task list shows them
 * until a receipt closes them, so an authorization withdrawn later is the app's to honour.
 * GET /api/v1/app-download, open to all, reports the app package registered with
 * StandInUpgradeServer.
 */
package com.welmeto.control.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInCloudServer {
    private static StandInCloudServer instance;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> codes = new HashSet<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Set<String> terminals = new HashSet<>();
    private final Map<String, Boolean> consent = new HashMap<>();
    private final Map<String, JSONObject> authorizations = new HashMap<>();
    private final Map<String, JSONObject> snapshots = new HashMap<>();
    private final Map<String, JSONObject> records = new HashMap<>();
    private final Map<String, JSONObject> tasks = new LinkedHashMap<>();
    private final Map<String, JSONObject> receipts = new HashMap<>();

    /** The one server of this JVM (of its Robolectric sandbox), started on first use. */
    public static synchronized StandInCloudServer start() throws Exception {
        if (instance == null) instance = new StandInCloudServer();
        return instance;
    }

    private StandInCloudServer() throws Exception {
        HttpsServer server = https("cloud.example");
        server.createContext("/", this::handle);
        server.start();
    }

    /** An HTTPS server on port 443 of the address a host name maps to, with the build's certificate. */
    static HttpsServer https(String host) throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.cloud.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, password);
        // The first provider's TLS, as the app's client uses: under Robolectric that is Conscrypt,
        // which the JDK's own TLS engine cannot run beside (it fails on Conscrypt's EC parameters).
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName(host), 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }

    /** Registers a fresh single-use enrollment code. */
    public synchronized String newCode() {
        String code = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        codes.add(code);
        return code;
    }

    /** Queues a task of a kind authorized for the device; returns its 43-character id. */
    public synchronized String queueTask(String deviceId, String firmware, String kind,
                                         JSONObject payload) throws Exception {
        boolean authorized = false;
        for (Map.Entry<String, JSONObject> granted : authorizations.entrySet()) {
            authorized |= granted.getKey().endsWith("|" + deviceId) && granted.getValue().optBoolean(kind);
        }
        if (!authorized) throw new IllegalStateException("not authorized: " + kind);
        String id = randomId();
        tasks.put(id, new JSONObject().put("id", id).put("kind", kind)
                .put("device_id", deviceId).put("firmware", firmware).put("payload", payload));
        return id;
    }

    public synchronized JSONObject receipt(String taskId) { return receipts.get(taskId); }
    public synchronized JSONObject snapshot(String deviceId) { return snapshots.get(deviceId); }
    public synchronized JSONObject record(long id) { return records.get(Long.toString(id)); }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        JSONObject reply;
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            synchronized (this) {
                reply = route(exchange, body);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = error(refusal.getMessage());
        } catch (Exception invalid) {
            status = 400;
            reply = error("请求无效");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(HttpExchange exchange, JSONObject body) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (method.equals("POST") && path.equals("/api/v1/enroll")) return enroll(body);
        if (method.equals("GET") && path.equals("/api/v1/app-download")) {
            JSONObject app = StandInUpgradeServer.appDownload();
            if (app == null) throw new Refusal(404, "没有可下载的安装包");
            return app;
        }
        String terminal = terminal(exchange);
        String query = exchange.getRequestURI().getRawQuery();
        if (method.equals("GET") && path.equals("/api/v1/me")) {
            return new JSONObject().put("terminalId", terminal)
                    .put("consentVersion", Boolean.TRUE.equals(consent.get(terminal)) ? 1 : 0);
        }
        if (method.equals("GET") && path.equals("/api/v1/authorizations")) {
            return authorization(terminal, device(parameter(query, "deviceId")));
        }
        if (method.equals("POST") && path.equals("/api/v1/authorizations")) {
            String kind = body.getString("kind");
            if (!kind.equals("curve") && !kind.equals("settings")
                    || !(body.opt("enabled") instanceof Boolean)) throw new Refusal(400, "授权内容无效");
            String device = device(body.getString("deviceId"));
            return authorization(terminal, device).put(kind, body.getBoolean("enabled"));
        }
        if (method.equals("POST") && path.equals("/api/v1/sync")) return sync(terminal, body);
        if (method.equals("GET") && path.equals("/api/v1/tasks")) {
            String device = device(parameter(query, "deviceId"));
            JSONArray list = new JSONArray();
            for (JSONObject task : tasks.values()) {
                if (device.equals(task.getString("device_id")) && !receipts.containsKey(task.getString("id"))) list.put(task);
            }
            return new JSONObject().put("tasks", list);
        }
        String[] parts = path.split("/");
        if (method.equals("POST") && parts.length == 6 && path.startsWith("/api/v1/tasks/")
                && parts[5].equals("receipt")) {
            if (!tasks.containsKey(parts[4])) throw new Refusal(404, "任务不存在");
            receipts.put(parts[4], body);
            return new JSONObject().put("id", parts[4]).put("status", body.optString("status"));
        }
        throw new Refusal(404, "接口不存在");
    }

    private JSONObject enroll(JSONObject body) throws Exception {
        String terminal = body.getString("terminalId");
        if (!terminal.matches("[A-Z0-9]{1,36}") || !codes.remove(body.getString("code")))
            throw new Refusal(403, "登记码无效或已使用");
        // A new enrollment replaces the terminal's earlier credentials.
        tokens.values().removeIf(terminal::equals);
        String token = randomId();
        tokens.put(token, terminal);
        terminals.add(terminal);
        return new JSONObject().put("token", token);
    }

    private JSONObject sync(String terminal, JSONObject body) throws Exception {
        String device = device(body.getJSONObject("device").getString("id"));
        boolean agreed = body.getInt("consent") == 1;
        JSONArray sent = body.optJSONArray("records");
        if (sent == null) sent = new JSONArray();
        if (!agreed && sent.length() > 0) throw new Refusal(400, "未同意上传个人记录");
        consent.put(terminal, agreed);
        if (body.has("snapshot")) snapshots.put(device, body.getJSONObject("snapshot"));
        // Only finished records with their measurement are accepted.
        int accepted = 0;
        for (int i = 0; i < sent.length(); i++) {
            JSONObject record = sent.getJSONObject(i);
            if (record.optLong("finishedAt") <= 0 || record.optString("snapshot").isEmpty()) continue;
            records.put(Long.toString(record.getLong("id")), record);
            accepted++;
        }
        return new JSONObject().put("deviceId", device).put("acceptedRecords", accepted)
                .put("authorizations", authorization(terminal, device));
    }

    /** The caller's terminal, from its token or, without one, from an enrolled terminal id. */
    private String terminal(HttpExchange exchange) throws Refusal {
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        if (bearer != null && bearer.startsWith("Bearer ")) {
            String terminal = tokens.get(bearer.substring(7));
            if (terminal == null) throw new Refusal(401, "凭据无效，请重新登记");
            return terminal;
        }
        String terminal = exchange.getRequestHeaders().getFirst("X-BOCO-Terminal-ID");
        if (terminal == null || !terminals.contains(terminal)) throw new Refusal(401, "终端未登记");
        return terminal;
    }

    private JSONObject authorization(String terminal, String device) throws Exception {
        JSONObject value = authorizations.get(terminal + "|" + device);
        if (value == null) {
            value = new JSONObject().put("curve", false).put("settings", false);
            authorizations.put(terminal + "|" + device, value);
        }
        return value;
    }

    private static String device(String id) throws Refusal {
        if (id == null || !id.matches("[0-9A-F]{12}")) throw new Refusal(400, "设备编号无效");
        return id;
    }

    static String parameter(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "="))
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private String randomId() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
