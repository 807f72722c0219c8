/*
 * Validates and uploads the engineering part of a cloud settings set. valid checks a value against
 * the shape and range its key demands, using small checkers built on whole and number.
 * needsEngineering tells whether a set writes device engineering state. merge runs the same checks
 * over cached device values, gated by the engineering access flag or, for the long-term profiles,
 * by personal consent. It copies container values so the snapshot owns them.
 */
package com.welmeto.control;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The engineering keys of a cloud settings set: their value shapes, which of them write device
 * engineering state, and how their read-back values join the upload snapshot.
 */
final class CloudEngineeringContract {
    /**
     * Every key here is accepted by owns and checked by valid, but merge never uploads
     * engineeringCommand; the seven ltProfile keys share one shape through their prefix.
     */
    static final String[] KEYS = {
            "engineerGainCap", "engineerDacLeft", "engineerDacRight", "engineerLinearLeft",
            "engineerLinearRight", "engineerLowLeft", "engineerLowRight", "engineerMusicProtection",
            "engineerMusicGain", "engineerEqLeft", "engineerEqRight", "engineerWdrcLeft",
            "engineerWdrcRight", "ownVoiceSuppression", "ownVoiceModel", "usageTerm",
            "ltProfile0", "ltProfile1", "ltProfile2", "ltProfile3", "ltProfile4", "ltProfile5",
            "ltProfile6", "engineeringCommand"};
    /** Status objects the engineering agent keeps next to the keys; they go up with them. */
    private static final String[] STATUS = {
            "engineeringCapabilities", "engineeringDiagnostics", "usageTermState"};

    private CloudEngineeringContract() {}

    static boolean owns(String key) {
        return Arrays.asList(KEYS).contains(key);
    }

    static boolean valid(String key, Object value) {
        if (!owns(key) || value == null) return false;
        // The ltProfile keys have no case label below, so they are routed by prefix before the
        // switch.
        if (key.startsWith("ltProfile")) return profile(value);
        switch (key) {
            case "engineerGainCap":
                // whole is checked first so the Number cast cannot fail; 26.0 passes the shape
                // check, 26.5 does not, and the cap rule itself is EngineeringAudioProfile's.
                return whole(value) && EngineeringAudioProfile.validGainCap(((Number) value).intValue());
            case "engineerDacLeft": case "engineerDacRight":
            case "engineerLinearLeft": case "engineerLinearRight":
            case "engineerLowLeft": case "engineerLowRight":
                return number(value, 0, 12);
            case "engineerMusicProtection":
                return value instanceof Boolean;
            case "engineerMusicGain":
                // The music reply confirms at most 3, so a larger gain could never be verified.
                return number(value, 0, 3);
            case "engineerEqLeft": case "engineerEqRight":
                return eq(value);
            case "engineerWdrcLeft": case "engineerWdrcRight":
                return wdrc(value);
            case "ownVoiceSuppression":
                return number(value, 0, 100);
            case "ownVoiceModel":
                return value instanceof JSONArray && model((JSONArray) value);
            case "usageTerm":
                return usageTerm(value);
            case "engineeringCommand":
                return value instanceof JSONObject && command((JSONObject) value);
            default:
                return false;
        }
    }

    /** True when the set writes device engineering state, read back through the EQ snapshot. */
    static boolean needsEngineering(JSONObject wanted) {
        if (wanted == null) return false;
        for (String key : KEYS) {
            // Since && binds tighter than ||, a present key counts when it starts with ownVoice,
            // or starts with engineer and is not engineeringCommand (which also starts with
            // engineer); usageTerm and the ltProfile keys never count.
            if (wanted.has(key) && (key.startsWith("engineer") && !key.equals("engineeringCommand")
                    || key.startsWith("ownVoice"))) return true;
        }
        return false;
    }

    /** The own-voice model: exactly 12 wire bytes, each 0..255. */
    static boolean model(JSONArray array) {
        if (array == null || array.length() != 12) return false;
        // Each entry goes through number, so a string, a fraction or 256 rejects the whole model.
        for (int i = 0; i < 12; i++) if (!number(array.opt(i), 0, 255)) return false;
        return true;
    }

    /** Only the operations the command flow knows how to watch through to a record. */
    static boolean command(JSONObject command) {
        // optString yields an empty string for a missing op, so a command without op fails.
        return command != null && ("audiometry".equals(command.optString("op"))
                || "fitting".equals(command.optString("op")));
    }

    /**
     * Adds the cached engineering values to the upload snapshot. Device engineering values need
     * engineering access, as in CloudSettingsContract.supported; the named long-term profiles are
     * personal and need consent.
     */
    static void merge(EarphoneState state, JSONObject snapshot, boolean personalConsent)
            throws Exception {
        // A missing or non-Boolean flag counts as no access.
        boolean access = Boolean.TRUE.equals(CloudDeviceSettings.value(state, "engineeringAccess"));
        for (String key : KEYS) {
            // engineeringCommand is always skipped, the ltProfile keys need personal consent, and
            // every other key, usageTerm included, needs engineering access.
            if (key.equals("engineeringCommand")
                    || (key.startsWith("ltProfile") ? !personalConsent : !access)) continue;
            Object value = CloudDeviceSettings.value(state, key);
            // Cached values pass the same check as wanted ones, so a malformed or missing cached
            // value is left out rather than uploaded.
            if (valid(key, value)) snapshot.put(key, detached(value));
        }
        if (!access) return;
        for (String key : STATUS) {
            Object value = CloudDeviceSettings.value(state, key);
            // Status objects are not shape-checked; any non-null one goes up, and only when access
            // is held.
            if (value != null) snapshot.put(key, detached(value));
        }
    }

    private static Object detached(Object value) throws Exception {
        // Rebuilding from the JSON text gives the snapshot its own containers, so later changes on
        // either side do not reach the other.
        if (value instanceof JSONObject) return new JSONObject(value.toString());
        if (value instanceof JSONArray) return new JSONArray(value.toString());
        return value;
    }

    private static boolean whole(Object value) {
        // A Number is whole when its double and long values agree: 3.0 and 3 pass, 3.5 does not.
        return value instanceof Number
                && ((Number) value).doubleValue() == ((Number) value).longValue();
    }

    private static boolean number(Object value, long low, long high) {
        return whole(value) && ((Number) value).longValue() >= low
                && ((Number) value).longValue() <= high;
    }

    private static boolean numbers(JSONArray array, int count, int low, int high) {
        // The length must equal count exactly; a null array, as optJSONArray gives for a missing
        // or non-array field, fails.
        if (array == null || array.length() != count) return false;
        for (int i = 0; i < count; i++) if (!number(array.opt(i), low, high)) return false;
        return true;
    }

    /** {"enabled":bool,"bands":[32 × -12..20]}; the agent checks the device maximum itself. */
    private static boolean eq(Object value) {
        if (!(value instanceof JSONObject)) return false;
        JSONObject eq = (JSONObject) value;
        // Exactly two keys, so any extra field rejects the curve.
        return eq.length() == 2 && eq.opt("enabled") instanceof Boolean
                && numbers(eq.optJSONArray("bands"), 32, -12, 20);
    }

    /** 2..6 points with strictly rising inputs 20..120 and gains -24..12. */
    private static boolean wdrc(Object value) {
        if (!(value instanceof JSONObject)) return false;
        JSONObject wdrc = (JSONObject) value;
        JSONArray inputs = wdrc.optJSONArray("inputSpl");
        JSONArray gains = wdrc.optJSONArray("gainDb");
        // The five keys are enabled, calibrationSpl, ceilingDbfs, inputSpl and gainDb, so extras
        // fail; gainDb must have as many entries as inputSpl.
        if (wdrc.length() != 5 || !(wdrc.opt("enabled") instanceof Boolean)
                || !number(wdrc.opt("calibrationSpl"), 80, 130)
                || !number(wdrc.opt("ceilingDbfs"), -18, -1)
                || inputs == null || inputs.length() < 2 || inputs.length() > 6
                || !numbers(inputs, inputs.length(), 20, 120)
                || !numbers(gains, inputs.length(), -24, 12)) return false;
        for (int i = 1; i < inputs.length(); i++) {
            // Inputs must rise strictly: [40, 60, 90] passes, [40, 40] fails on the second point.
            if (inputs.optInt(i) <= inputs.optInt(i - 1)) return false;
        }
        return true;
    }

    /**
     * {"mode","durationSeconds"} under UsageTermProtocol.countdownSetting's rules: normal and
     * region lock carry no duration, rental and trial 1..3_155_759_999 seconds.
     */
    private static boolean usageTerm(Object value) {
        if (!(value instanceof JSONObject)) return false;
        JSONObject term = (JSONObject) value;
        Object mode = term.opt("mode");
        Object duration = term.opt("durationSeconds");
        if (term.length() != 2 || !number(mode, UsageTermProtocol.NORMAL,
                UsageTermProtocol.REGION_UNAUTHORIZED) || !whole(duration)) return false;
        int m = ((Number) mode).intValue();
        long seconds = ((Number) duration).longValue();
        return m == UsageTermProtocol.RENTAL || m == UsageTermProtocol.TRIAL
                ? seconds >= 1 && seconds <= 3_155_759_999L : seconds == 0;
    }

    /** A HearingLossProfiles slot: {"name","left":[6],"right":[6]}, thresholds -10..120. */
    private static boolean profile(Object value) {
        if (!(value instanceof JSONObject)) return false;
        JSONObject profile = (JSONObject) value;
        Object name = profile.opt("name");
        // The name must be non-empty, at most 32 characters and without leading or trailing
        // whitespace, so " home" fails; each side needs exactly six thresholds.
        return profile.length() == 3 && name instanceof String
                && ((String) name).equals(((String) name).trim())
                && !((String) name).isEmpty() && ((String) name).length() <= 32
                && numbers(profile.optJSONArray("left"), 6, -10, 120)
                && numbers(profile.optJSONArray("right"), 6, -10, 120);
    }
}
