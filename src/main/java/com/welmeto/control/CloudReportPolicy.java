package com.welmeto.control;

import org.json.JSONObject;

/**
 * Decides what in an upload snapshot counts as a reportable change. Readings that move on every
 * read (clock, battery, motion and climate sensors) are left out of the compared parameters; they
 * still go up whole with each report. The device clock counts only when it drifts.
 */
final class CloudReportPolicy {
    private static final String[] VOLATILE = {
            "readAt", "deviceTime", "deviceTimeReadAtMs", "batteryPercent", "charging",
            "batteryFull", "touchCounts", "temperatureX10", "humidityX10", "imuX", "imuY", "imuZ",
            "gyroX", "gyroY", "gyroZ", "diagnosticBatteryMv", "remoteMicBatteryPercent",
            "engineeringDiagnostics"};
    private static final long DAY_MS = 86_400_000L;
    /** The device clock counts in whole seconds, so smaller moves are read jitter. */
    private static final long CLOCK_TOLERANCE_MS = 5_000L;

    private CloudReportPolicy() {}

    /** Keeps the app-opening identity and the revision, so report ids stay unique after a reset. */
    static JSONObject keepOpening(JSONObject acknowledged) throws Exception {
        JSONObject kept = new JSONObject();
        if (acknowledged.has("openId")) kept.put("openId", acknowledged.getString("openId"));
        if (acknowledged.has("revision")) kept.put("revision", acknowledged.getLong("revision"));
        return kept;
    }

    static JSONObject parameters(JSONObject snapshot) throws Exception {
        JSONObject stable = new JSONObject(snapshot.toString());
        for (String key : VOLATILE) stable.remove(key);
        return stable;
    }

    /** Null when the snapshot carries no device time. */
    static JSONObject clock(JSONObject snapshot) throws Exception {
        if (!snapshot.has("deviceTime")) return null;
        return new JSONObject()
                .put("deviceTime", snapshot.getString("deviceTime"))
                .put("deviceTimeReadAtMs", snapshot.getLong("deviceTimeReadAtMs"))
                .put("timezoneQuarters", snapshot.optInt("timezoneQuarters"));
    }

    static boolean clockChanged(JSONObject previous, JSONObject current) {
        if (current == null) return false;
        if (previous == null) return true;
        if (previous.optInt("timezoneQuarters") != current.optInt("timezoneQuarters")) return true;
        long drift = Math.floorMod(offset(current) - offset(previous), DAY_MS);
        return Math.min(drift, DAY_MS - drift) > CLOCK_TOLERANCE_MS;
    }

    /** Device time of day less the phone time it was read at, modulo one day. */
    private static long offset(JSONObject clock) {
        String[] parts = clock.optString("deviceTime").split(":");
        long seconds = 0;
        try {
            for (String part : parts) seconds = seconds * 60 + Integer.parseInt(part);
        } catch (NumberFormatException ignored) {
            seconds = 0;
        }
        return Math.floorMod(seconds * 1000 - clock.optLong("deviceTimeReadAtMs"), DAY_MS);
    }
}
