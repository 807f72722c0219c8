/*
 * Builds the JSON record uploaded for a finished fitting and picks one battery percentage from the
 * readings it has.
 */
package com.welmeto.control;

import org.json.JSONException;
import org.json.JSONObject;

/** The upload form of a finished fitting record, as FittingRecordHistory exports it. */
final class CloudRecordExport {
    private CloudRecordExport() {}

    /** The diagnostic reading when known, else the lower known ear, else JSON null. */
    static Object batteryPercent(int diagnostic, int left, int right) {
        // Readings outside 0..100 count as unknown: diagnostic -1, left 80 and right 255 give 80,
        // and left 80 with right 60 give 60.
        if (diagnostic >= 0 && diagnostic <= 100) return diagnostic;
        boolean leftKnown = left >= 0 && left <= 100;
        boolean rightKnown = right >= 0 && right <= 100;
        if (leftKnown && rightKnown) return Math.min(left, right);
        if (leftKnown) return left;
        if (rightKnown) return right;
        // JSON null rather than Java null, so a put keeps the key present with an explicit null.
        return JSONObject.NULL;
    }

    static JSONObject record(long id, String deviceId, String firmware, long startedAtMs,
                             long updatedAtMs, long finishedAtMs, String snapshot,
                             String comfortListening, JSONObject age) throws JSONException {
        JSONObject record = new JSONObject()
                .put("id", id)
                .put("deviceId", deviceId)
                .put("firmware", firmware)
                .put("startedAt", startedAtMs)
                .put("updatedAt", updatedAtMs)
                .put("finishedAt", finishedAtMs)
                .put("snapshot", snapshot)
                .put("age", age);
        // comfortListening is left out when null or empty.
        if (comfortListening != null && !comfortListening.isEmpty())
            record.put("comfortListening", comfortListening);
        return record;
    }
}
