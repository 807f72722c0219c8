package com.welmeto.control;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps, per device and firmware, the EQ curve read before any fitting change, apart from the
 * curve history, so an upload can carry a baseline even when no record holds evidence. The first
 * curve kept for a device and firmware stays.
 */
final class CloudReadBaseline {
    interface Storage {
        String read(String key);
        boolean write(String key, String json);
    }

    private CloudReadBaseline() {}

    /**
     * Returns the kept baseline, or null when nothing could be kept. The history's baseline is
     * preferred when it belongs to the same device and firmware.
     */
    static JSONObject retain(Storage storage, EngineeringAudioProfile profile,
                             EngineeringAudioProfile stateBaseline) {
        if (profile.deviceId.isEmpty()) return null;
        String key = key(profile.deviceId, profile.firmwareVersion);
        JSONObject kept = read(storage, profile.deviceId, profile.firmwareVersion);
        if (kept != null) return kept;
        EngineeringAudioProfile source = stateBaseline != null
                && stateBaseline.matchesDevice(profile.deviceId)
                && stateBaseline.firmwareVersion.equals(profile.firmwareVersion)
                ? stateBaseline : profile;
        try {
            JSONObject baseline = new JSONObject()
                    .put("firmware", source.firmwareVersion)
                    .put("eqMaxDb", source.eqMaxDb())
                    .put("eqLeft", new JSONArray(source.eqLeft))
                    .put("eqRight", new JSONArray(source.eqRight))
                    .put("readAtMs", source.savedAtMs);
            return storage.write(key, baseline.toString()) ? baseline : null;
        } catch (Exception error) {
            return null;
        }
    }

    /** The baseline kept for exactly this device and firmware, or null. */
    static JSONObject read(Storage storage, String deviceId, String firmware) {
        String raw = storage.read(key(deviceId, firmware));
        if (raw == null || raw.isEmpty()) return null;
        try {
            JSONObject baseline = new JSONObject(raw);
            return baseline.getString("firmware").equals(firmware) ? baseline : null;
        } catch (Exception error) {
            return null;
        }
    }

    private static String key(String deviceId, String firmware) {
        return EngineeringAudioProfile.normalizeIdentity(deviceId) + "_" + firmware;
    }
}
