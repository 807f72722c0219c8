/*
 * Builds the report of a locally chosen curve, and tests whether a cloud curve command was derived
 * from the locally selected record without naming the current local curve as the one it overrides.
 */
package com.welmeto.control;

import org.json.JSONException;
import org.json.JSONObject;

final class CloudCurveLocalChoice {
    private CloudCurveLocalChoice() {}

    static JSONObject report(long curveId, long recordId, int percent, int algorithm)
            throws JSONException {
        return new JSONObject().put("curveId", curveId).put("recordId", recordId)
                .put("percent", percent).put("algorithm", algorithm);
    }

    /**
     * True only for a non-retry curve command with an algorithm whose sourceRecordId equals
     * localSelected and whose overridesAppCurve differs from localCurrent. For example, selected
     * 42, source "42", overrides 7 and current 9 give true.
     */
    static boolean yields(JSONObject control, long localCurrent, long localSelected) {
        if (control == null || localCurrent <= 0 || localSelected <= 0
                || !"curve".equals(control.optString("kind"))) return false;
        JSONObject payload = control.optJSONObject("payload");
        if (payload == null || payload.optString("algorithm", "").isEmpty()
                || payload.has("retryOf")) return false;
        if (!Long.toString(localSelected).equals(payload.optString("sourceRecordId", "")))
            return false;
        return payload.optLong("overridesAppCurve", 0L) != localCurrent;
    }
}
