/*
 * Keeps a short rolling log of audio connection events in private shared preferences and builds a
 * JSON report from it. safe filters each state to a fixed list of fields, redacting MAC-like text
 * and capping string length. record stores the filtered state with the event name and a timestamp.
 * report pairs the filtered current state with the stored history.
 */
package com.welmeto.control;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

final class AudioConnectionDiagnostics {
    private static final String[] FIELDS = {
            "addressSuffix", "adapterEnabled", "systemSdp", "bond", "type",
            "uuidCount", "audioServices", "a2dp", "headset", "queryError",
            "appVersion", "firmware", "phoneModel", "androidSdk", "controlReady",
            "mode", "modeConfirmed", "leftWear", "rightWear", "otaBusy",
            "appSessionMask", "bluetoothPermission", "appVisible"};
    /**
     * Most events kept; the oldest are dropped as new ones are recorded.
     */
    private static final int LIMIT = 16;
    private final SharedPreferences preferences;

    AudioConnectionDiagnostics(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(
                "audio_connection_diagnostics", Context.MODE_PRIVATE);
    }

    private static JSONObject safe(JSONObject input) {
        JSONObject result = new JSONObject();
        if (input == null) return result;
        for (String key : FIELDS) {
            try {
                Object value = input.opt(key);
                // Only booleans, numbers and strings are copied; nested objects, arrays and JSON
                // null values for a listed key are left out.
                if (value instanceof Boolean || value instanceof Number) {
                    result.put(key, value);
                } else if (value instanceof String) {
                    // Text shaped like a colon-separated MAC address of six hex pairs is replaced,
                    // and the result is cut to 96 characters.
                    String text = ((String) value).replaceAll(
                            "(?i)(?:[0-9a-f]{2}:){5}[0-9a-f]{2}", "[redacted]");
                    result.put(key, text.substring(0, Math.min(96, text.length())));
                }
            } catch (Exception ignored) { }
        }
        return result;
    }

    private JSONArray history() {
        try {
            return new JSONArray(preferences.getString("events", "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    void record(String event, JSONObject state) {
        // Event names must be 1 to 40 lower-case letters or underscores; anything else is ignored.
        if (event == null || !event.matches("[a-z_]{1,40}")) return;
        try {
            JSONArray current = history();
            JSONArray next = new JSONArray();
            JSONObject safe = safe(state);
            JSONObject previous = current.optJSONObject(current.length() - 1);
            // An event that matches the last one after filtering is skipped; the previous entry is
            // filtered again so that its event and timeMs keys drop out of the comparison.
            if (previous != null && event.equals(previous.optString("event"))
                    && safe(previous).toString().equals(safe.toString())) {
                return;
            }
            // Copies only the newest LIMIT - 1 entries, so with 20 stored the loop starts at 5,
            // and after the new entry is added 16 remain.
            for (int i = Math.max(0, current.length() - LIMIT + 1);
                 i < current.length(); i++) {
                next.put(current.get(i));
            }
            safe.put("event", event);
            safe.put("timeMs", System.currentTimeMillis());
            next.put(safe);
            preferences.edit().putString("events", next.toString()).apply();
        } catch (Exception ignored) { }
    }

    String report(JSONObject current) {
        try {
            return new JSONObject()
                    .put("schema", 1)
                    .put("current", safe(current))
                    .put("events", history())
                    .toString(2);
        } catch (Exception ignored) {
            // Fixed fallback text for when the report JSON cannot be built.
            return "{\"schema\":1,\"status\":\"unavailable\"}";
        }
    }
}
