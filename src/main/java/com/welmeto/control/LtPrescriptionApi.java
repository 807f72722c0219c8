/*
 * Builds the LT save-audiometry request and turns its JSON reply into a Prescription. saveUri
 * validates the base URL, the request fields and two eight-value audiograms, then encodes them as
 * a query string. fetch runs a time- and size-bounded HTTPS GET on that URI and hands the body to
 * parse, which checks the status code and the three returned fields. Bad input raises
 * IllegalArgumentException; transport and response problems raise IOException.
 */
package com.welmeto.control;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** LT HTTPS fitting endpoint client. */
final class LtPrescriptionApi {
    static final String DEFAULT_BASE_URL =
            "https://files.fitting-service.example/audiphone-admin/api/v1";
    static final String SOC = "BC";
    static final String DEVICE_MODEL = "HA-6A1";
    /**
     * Bounds the whole fetch, because the watchdog disconnects after this many milliseconds; it is
     * also used as the per-read timeout.
     */
    static final int OVERALL_TIMEOUT_MS = 40000;
    /**
     * Response bodies above one MiB (1048576 bytes) are rejected.
     */
    private static final int MAX_RESPONSE_BYTES = 1048576;

    /**
     * Result of a successful parse: a positive hearingId plus hex-encoded hearingCfg and
     * hearingData.
     */
    static final class Prescription {
        final long hearingId;
        final String hearingCfg;
        final String hearingData;
        Prescription(long hearingId, String hearingCfg, String hearingData) {
            this.hearingId = hearingId;
            this.hearingCfg = hearingCfg;
            this.hearingData = hearingData;
        }
    }

    private LtPrescriptionApi() { }

    /** Builds the save-audiometry request URI from validated LT-ordered audiograms. */
    static URI saveUri(String rawBase, String token, String name,
                       long auditId, long timestamp, int[] left, int[] right,
                       String soc, String deviceModel) {
        URI base = checkedBase(rawBase);
        // Blank means null or whitespace-only; the id and the timestamp must both be positive.
        if (blank(token) || blank(name) || blank(soc) || blank(deviceModel)
                || auditId <= 0 || timestamp <= 0) {
            throw new IllegalArgumentException("Incomplete LT request");
        }
        checkAudiogram(left); checkAudiogram(right);
        StringBuilder q = new StringBuilder();
        add(q, "token", token); add(q, "name", name);
        add(q, "audiometry_id", Long.toString(auditId));
        add(q, "needBTCode", "true"); add(q, "time", Long.toString(timestamp));
        // Q1 through Q7 are always sent as "0".
        for (int i = 1; i <= 7; i++) add(q, "Q" + i, "0");
        // Each ear is sent as a bracketed list, e.g. [10,10,20] encodes to %5B10%2C10%2C20%5D.
        add(q, "leftData", array(left)); add(q, "rightData", array(right));
        add(q, "soc", soc); add(q, "deviceName", deviceModel);
        // checkedBase strips trailing slashes from base, so the path joins with exactly one slash.
        return URI.create(base + "/user/fitting/saveAudiometry?" + q);
    }

    static Prescription fetch(URI uri) throws IOException {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException("HTTPS required");
        }
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "lt-prescription-deadline");
            thread.setDaemon(true);
            return thread;
        });
        // The watchdog disconnects the connection once the overall deadline passes, which ends a
        // read that keeps receiving data often enough to avoid the per-read timeout; its thread is
        // a daemon so it does not hold up JVM exit.
        ScheduledFuture<?> deadline = watchdog.schedule(connection::disconnect,
                OVERALL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        try {
            // Redirects are not followed, so any 3xx reply fails the HTTP 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(OVERALL_TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("LT service returned HTTP "
                        + connection.getResponseCode());
            }
            String type = connection.getContentType();
            // The content type only has to contain application/json, so a trailing charset
            // parameter is accepted.
            if (type == null || !type.toLowerCase(java.util.Locale.ROOT)
                    .contains("application/json")) {
                throw new IOException("LT service did not return JSON");
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing, so the buffer never grows past MAX_RESPONSE_BYTES.
                    if (output.size() + read > MAX_RESPONSE_BYTES) {
                        throw new IOException("LT response exceeds size limit");
                    }
                    output.write(buffer, 0, read);
                }
                return parse(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on success and failure alike: stops the pending deadline, ends the watchdog
            // thread and closes the connection.
            deadline.cancel(false);
            watchdog.shutdownNow();
            connection.disconnect();
        }
    }

    static Prescription parse(String text) throws IOException {
        try {
            org.json.JSONObject value = new org.json.JSONObject(text);
            // A code other than 0 means the service refused the request; missing or mistyped keys
            // make getInt, getLong or getString throw JSONException, which the catch below rewraps
            // as IOException.
            if (value.getInt("code") != 0) {
                throw new IOException("LT service rejected audiometry");
            }
            long id = value.getLong("hearingId");
            String cfg = value.getString("hearingCfg");
            String data = value.getString("hearingData");
            // Both strings must be non-empty, even-length hexadecimal, as checked by hex.
            if (id <= 0 || !hex(cfg) || !hex(data)) {
                throw new IOException("LT prescription is incomplete");
            }
            return new Prescription(id, cfg, data);
        } catch (org.json.JSONException e) {
            throw new IOException("Invalid LT prescription response", e);
        }
    }

    /**
     * Accepts only an https URL with a host and no query, fragment or user info, then strips every
     * trailing slash, so a base ending in "/v1//" ends in "/v1".
     */
    private static URI checkedBase(String raw) {
        if (blank(raw)) throw new IllegalArgumentException("LT base URL required");
        URI uri = URI.create(raw.trim());
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null ||
                uri.getRawQuery() != null || uri.getRawFragment() != null ||
                uri.getUserInfo() != null) {
            throw new IllegalArgumentException("HTTPS LT base URL required");
        }
        String value = uri.toString();
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return URI.create(value);
    }

    private static void checkAudiogram(int[] values) {
        if (values == null || values.length != 8) {
            throw new IllegalArgumentException("Eight LT frequencies required for each ear");
        }
        // Thresholds must lie in -10 through 120 dB HL inclusive.
        for (int value : values) if (value < -10 || value > 120) {
            throw new IllegalArgumentException("Invalid dB HL threshold");
        }
        // Positions follow LtFrequencyOrder.REQUIRED: the 125 Hz value must equal the 250 Hz
        // value, and the 6000 Hz value must equal what sixKilohertz returns for the 4000 Hz and
        // 8000 Hz values.
        if (values[0] != values[1]
                || values[6] != HearingLossProfiles.sixKilohertz(values[5], values[7])) {
            throw new IllegalArgumentException("Derived LT frequencies do not match the audiogram");
        }
    }

    private static String array(int[] values) {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) out.append(',');
            out.append(values[i]);
        }
        return out.append(']').toString();
    }

    /**
     * Appends name=value, with & before every pair after the first; the name itself is not
     * encoded.
     */
    private static void add(StringBuilder q, String name, String value) {
        if (q.length() > 0) q.append('&');
        try {
            // URLEncoder turns spaces into '+' and a literal '+' into %2B, so replacing '+' with
            // %20 only changes spaces, e.g. "A B" becomes A%20B.
            q.append(name).append('=')
                    .append(URLEncoder.encode(value, "UTF-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static boolean hex(String value) {
        // Odd lengths fail, so "abc" is rejected while "0aF3" passes.
        if (value == null || value.isEmpty() || (value.length() & 1) != 0) return false;
        for (int i = 0; i < value.length(); i++) {
            char x = value.charAt(i);
            if ((x < '0' || x > '9') && (x < 'a' || x > 'f') && (x < 'A' || x > 'F')) {
                return false;
            }
        }
        return true;
    }
}
