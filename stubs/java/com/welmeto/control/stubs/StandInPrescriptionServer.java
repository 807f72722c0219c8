/*
 * Stand-in for the LT prescription service that LtPrescriptionApi calls. It is not the real
 * service and its answer is no prescription: it applies no fitting formula and knows no DSP
 * layout. It is a small HTTPS server on loopback, for the tests and the start only, on port 443
 * of the address that files.prescription.example maps to (the test JVM's jdk.net.hosts.file),
 * with the certificate the build generates; the app's own request reaches it unchanged.
 *
 * GET .../user/fitting/saveAudiometry checks the token against those the run allowed (allowToken)
 * and both ears' eight thresholds (-10..120 dB HL, 125 Hz equal to 250 Hz, 6 kHz the rounded mean
 * of 4 and 8 kHz); a refusal is {"code": 401 or 400, "msg": ...}. An accepted request gets the
 * next hearingId and a payload in the raw form LtFittingPayload reads: a 90-byte config holding
 * the id big-endian at bytes 4..7, the 16 thresholds + 10 at bytes 8..23 and the XOR of bytes
 * 0..88 at byte 89, and an 8672-byte data block whose eight 1084-byte entries start with their
 * frequency (2 bytes) and the left and right thresholds + 10.
 */
package com.welmeto.control.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInPrescriptionServer {
    private static final int[] FREQUENCIES = { 125, 250, 500, 1000, 2000, 4000, 6000, 8000 };
    private static StandInPrescriptionServer instance;
    private final Set<String> tokens = new HashSet<>();
    private final Map<Long, JSONObject> requests = new HashMap<>();
    private long lastId;

    /** The one server of this JVM (of its Robolectric sandbox), started on first use. */
    public static synchronized StandInPrescriptionServer start() throws Exception {
        if (instance == null) instance = new StandInPrescriptionServer();
        return instance;
    }

    private StandInPrescriptionServer() throws Exception {
        HttpsServer server = StandInCloudServer.https("files.prescription.example");
        server.createContext("/audiphone-admin/api/v1/user/fitting/saveAudiometry", this::handle);
        server.start();
    }

    public synchronized void allowToken(String token) { tokens.add(token); }

    /** The accepted request behind a hearingId: name, left and right thresholds. */
    public synchronized JSONObject request(long hearingId) { return requests.get(hearingId); }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String reply;
        try {
            synchronized (this) {
                reply = prescribe(exchange.getRequestURI().getRawQuery()).toString();
            }
        } catch (Exception invalid) {
            reply = "{\"code\":400,\"msg\":\"请求无效\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject prescribe(String query) throws Exception {
        String token = StandInCloudServer.parameter(query, "token");
        if (token == null || token.trim().isEmpty() || !tokens.contains(token)) {
            return new JSONObject().put("code", 401).put("msg", "token 无效");
        }
        String name = StandInCloudServer.parameter(query, "name");
        int[] left = thresholds(StandInCloudServer.parameter(query, "leftData"));
        int[] right = thresholds(StandInCloudServer.parameter(query, "rightData"));
        if (name == null || name.trim().isEmpty() || left == null || right == null) {
            return new JSONObject().put("code", 400).put("msg", "听力图无效");
        }
        long id = ++lastId;
        byte[] config = new byte[90];
        for (int i = 0; i < 4; i++) config[4 + i] = (byte) (id >>> (24 - 8 * i));
        byte[] data = new byte[8672];
        for (int i = 0; i < 8; i++) {
            config[8 + i] = (byte) (left[i] + 10);
            config[16 + i] = (byte) (right[i] + 10);
            data[i * 1084] = (byte) (FREQUENCIES[i] >>> 8);
            data[i * 1084 + 1] = (byte) FREQUENCIES[i];
            data[i * 1084 + 2] = (byte) (left[i] + 10);
            data[i * 1084 + 3] = (byte) (right[i] + 10);
        }
        for (int i = 0; i < 89; i++) config[89] ^= config[i];
        requests.put(id, new JSONObject().put("name", name)
                .put("left", new JSONArray(left)).put("right", new JSONArray(right)));
        return new JSONObject().put("code", 0).put("hearingId", id)
                .put("hearingCfg", HexFormat.of().formatHex(config))
                .put("hearingData", HexFormat.of().formatHex(data));
    }

    /** One ear's "[a,b,…]" in LT order, or null when it breaks the audiogram's rules. */
    private static int[] thresholds(String text) {
        if (text == null || !text.matches("\\[-?\\d{1,3}(,-?\\d{1,3}){7}]")) return null;
        String[] parts = text.substring(1, text.length() - 1).split(",");
        int[] values = new int[8];
        for (int i = 0; i < 8; i++) {
            values[i] = Integer.parseInt(parts[i]);
            if (values[i] < -10 || values[i] > 120) return null;
        }
        int sum = values[5] + values[7];
        int sixKilohertz = sum >= 0 ? (sum + 1) / 2 : -((-sum + 1) / 2);
        return values[0] == values[1] && values[6] == sixKilohertz ? values : null;
    }
}
