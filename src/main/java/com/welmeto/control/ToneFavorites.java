/*
 * Stores one favorite tone per device in SharedPreferences, as a JSON string under a key built
 * from the normalized device identity. save merges the given ears into any existing favorite and
 * always writes version 2 with per-ear shifts. load accepts version 1 (shifts read as 0) or
 * version 2, and returns null for any missing, malformed or invalid entry. loadOrDefault overlays
 * the favorite's active ears onto the defaults.
 */
package com.welmeto.control;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

final class ToneFavorites {
    private static String key(String identity) {
        String normalized = EngineeringAudioProfile.normalizeIdentity(identity);
        // An empty normalized identity throws; load and save catch this and return null and false.
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Device identity required");
        }
        return "product_tone_favorite_v1_" + normalized;
    }

    static ToneSettings load(SharedPreferences preferences, String identity) {
        try {
            JSONObject document =
                    new JSONObject(preferences.getString(key(identity), ""));
            int version = document.getInt("version");
            if (version != 1 && version != 2) return null;
            int mask = document.getInt("mask");
            JSONArray ears = document.getJSONArray("ears");
            if (ears.length() != 2) return null;
            ToneSettings value = new ToneSettings();
            value.activeMask = mask;
            for (int ear = 0; ear < 2; ear++) {
                JSONArray curve = ears.getJSONArray(ear);
                if (curve.length() != ToneSettings.BANDS) return null;
                // Loaded curves are always marked custom, since only offsets and shifts are
                // stored.
                value.preset[ear] = ToneSettings.CUSTOM;
                for (int band = 0; band < ToneSettings.BANDS; band++) {
                    value.offset[ear][band] = curve.getInt(band);
                }
                value.shiftQ1[ear] = version == 2
                        ? document.getJSONArray("shiftQ1").getInt(ear) : 0;
            }
            // Any parse error, wrong length or failed validity check yields null instead of a
            // partial result.
            return value.valid() ? value : null;
        } catch (Exception ignored) { return null; }
    }

    static ToneSettings loadOrDefault(SharedPreferences preferences, String identity) {
        // An empty identity returns null here rather than defaults.
        if (EngineeringAudioProfile.normalizeIdentity(identity).isEmpty()) return null;
        ToneSettings value = ToneSettings.defaults();
        ToneSettings favorite = load(preferences, identity);
        if (favorite != null) {
            for (int ear = 0; ear < 2; ear++) {
                // Inactive ears keep the default curve and shift.
                if ((favorite.activeMask & 1 << ear) != 0) {
                    value.offset[ear] = favorite.offset[ear].clone();
                    value.shiftQ1[ear] = favorite.shiftQ1[ear];
                }
            }
        }
        return value;
    }

    static boolean save(SharedPreferences preferences, String identity, ToneSettings source,
            int sourceMask) {
        // sourceMask must be 1..3 and every ear in it must be active in source; otherwise nothing
        // is written.
        if (source == null || !source.valid() || sourceMask <= 0
                || (sourceMask & ~3) != 0
                || (source.activeMask & sourceMask) != sourceMask) return false;
        try {
            // The existing favorite is loaded first, so an ear outside sourceMask keeps its stored
            // curve.
            ToneSettings value = load(preferences, identity);
            if (value == null) value = new ToneSettings();
            for (int ear = 0; ear < 2; ear++) {
                if ((sourceMask & 1 << ear) == 0) continue;
                value.offset[ear] = source.offset[ear].clone();
                value.shiftQ1[ear] = source.shiftQ1[ear];
                value.activeMask |= 1 << ear;
            }
            JSONArray ears = new JSONArray();
            for (int[] curve : value.offset) {
                JSONArray encoded = new JSONArray();
                for (int band : curve) encoded.put(band);
                ears.put(encoded);
            }
            JSONArray shifts = new JSONArray().put(value.shiftQ1[0]).put(value.shiftQ1[1]);
            // commit writes synchronously and its result is returned; any JSON or key error
            // returns false.
            return preferences.edit().putString(key(identity), new JSONObject()
                    .put("version", 2).put("mask", value.activeMask)
                    .put("ears", ears).put("shiftQ1", shifts).toString()).commit();
        } catch (Exception ignored) { return false; }
    }
}
