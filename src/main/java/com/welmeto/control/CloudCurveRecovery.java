/*
 * Checks whether a cloud curve command names exactly the given device and firmware and carries
 * schema-1 band gains that equal the expected 32-band arrays for each ear it includes.
 */
package com.welmeto.control;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudCurveRecovery {
    static boolean matches(JSONObject control, String rightMac, String version,
                           int[] left, int[] right) {
        if (control == null || !"curve".equals(control.optString("kind"))
                || !rightMac.equals(control.optString("device_id"))
                || !version.equals(control.optString("firmware"))) return false;
        JSONObject payload = control.optJSONObject("payload");
        JSONObject bands = payload == null ? null : payload.optJSONObject("bands");
        if (payload == null || payload.optInt("schema") != 1 || bands == null
                || left == null || right == null || left.length != 32
                || right.length != 32) return false;
        boolean nonempty = false;
        String[] ears = {"left", "right"};
        int[][] expectedSides = {left, right};
        for (int side = 0; side < 2; side++) {
            Object value = bands.opt(ears[side]);
            // A JSON null skips that ear, but an absent key is rejected, because opt returns null
            // and fails the JSONArray test.
            if (value == JSONObject.NULL) continue;
            if (!(value instanceof JSONArray)) return false;
            JSONArray gains = (JSONArray) value;
            if (gains.length() != 32) return false;
            for (int index = 0; index < 32; index++) {
                Object item = gains.opt(index);
                if (!(item instanceof Number)) return false;
                Number gain = (Number) item;
                // Each gain must be a whole number from -12 to 12 equal to the expected value; 3.5
                // fails because its double and int values differ.
                if (gain.doubleValue() != gain.intValue()
                        || gain.intValue() < -12 || gain.intValue() > 12
                        || gain.intValue() != expectedSides[side][index]) return false;
            }
            nonempty = true;
        }
        // At least one ear must carry gains, so two null ears give false.
        return nonempty;
    }
}
