/*
 * Holds per-earphone cloud setting values in a static map keyed by EarphoneState identity. merge
 * copies them, plus the state's mode gains and media flag when these are known and supported, into
 * an outgoing JSON object. tone, toneState and level build JSON values from settings objects. JSON
 * failures surface as IllegalArgumentException throughout.
 */
package com.welmeto.control;

import java.util.IdentityHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudDeviceSettings {
    /**
     * With identity keys, equal but distinct EarphoneState objects get separate stores, and an
     * entry stays until clear is called. All direct access goes through the synchronized methods.
     */
    private static final IdentityHashMap<EarphoneState, JSONObject> VALUES =
            new IdentityHashMap<>();

    static synchronized Object value(EarphoneState state, String key) {
        JSONObject values = VALUES.get(state);
        return values == null ? null : values.opt(key);
    }

    static synchronized void put(EarphoneState state, String key, Object value) {
        try {
            // Creates the per-state object on first use; a later put with the same key replaces
            // the earlier value.
            VALUES.computeIfAbsent(state, ignored -> new JSONObject()).put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    static synchronized void clear(EarphoneState state) {
        VALUES.remove(state);
    }

    static JSONObject tone(ToneSettings tone, int ear) {
        try {
            JSONArray offset = new JSONArray(tone.offset[ear]);
            return new JSONObject().put("preset", tone.preset[ear])
                    .put("shiftQ1", tone.shiftQ1[ear]).put("offset", offset);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject toneState(ToneSettings tone) {
        try {
            return new JSONObject().put("activeMask", tone.activeMask)
                    .put("legacy", new JSONArray(tone.legacy))
                    .put("bandMinDb", tone.minimumDb())
                    .put("bandMaxDb", tone.maximumDb());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject level(HearingLevelController.Config level) {
        try {
            return new JSONObject().put("output", level.output).put("mic", level.mic)
                    .put("gainQ1", level.gainQ1).put("tone", level.tone)
                    .put("noiseDb", level.noiseDb);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Object detached(Object value) throws Exception {
        // Copies containers by reparsing their text, so the target never shares the stored
        // instance and cannot change it; other values are returned as they are.
        if (value instanceof JSONObject) return new JSONObject(value.toString());
        if (value instanceof JSONArray) return new JSONArray(value.toString());
        return value;
    }

    static void merge(EarphoneState state, JSONObject target) {
        try {
            // Values copied here overwrite any existing keys of the same name in target.
            for (String key : CloudSettingsContract.ADVANCED_KEYS) {
                Object value = value(state, key);
                if (value != null) target.put(key, detached(value));
            }
            String[] single = {"musicVolumeLeft", "musicVolumeRight"};
            for (String key : single) {
                Object value = value(state, key);
                if (value != null) target.put(key, value);
            }
            Object presets = value(state, "tonePresets");
            if (presets != null) target.put("tonePresets", detached(presets));
            Object toneState = value(state, "toneState");
            if (toneState != null) target.put("toneState", detached(toneState));
            Object writable = value(state, "hearingLevelWritable");
            if (writable != null) target.put("hearingLevelWritable", writable);
            // The tone maximum is added only when the stored flag is exactly Boolean.TRUE.
            if (Boolean.TRUE.equals(writable))
                target.put("hearingLevelToneMax", 6);
            if (state.modeGain.known && state.modeGain.supported) {
                String[][] gains = {{"hearingGainLeft", "hearingGainRight"},
                        {"musicGainLeft", "musicGainRight"}};
                // Mode 0 maps to the hearing keys and 1 to the music keys, ear 0 to left and 1 to
                // right; for example, values[1][0] becomes musicGainLeft.
                for (int mode = 0; mode < 2; mode++)
                    for (int ear = 0; ear < 2; ear++)
                        target.put(gains[mode][ear], state.modeGain.values[mode][ear]);
            }
            if (state.hearingMedia.known && state.hearingMedia.supported)
                target.put("hearingMediaEnabled", state.hearingMedia.enabled);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
