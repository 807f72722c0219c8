/*
 * Stores one hearing-loss profile per ID, from 0 to CUSTOM, in SharedPreferences as a JSON string
 * under KEY plus the ID, with left and right thresholds at FREQUENCIES. get parses and checks the
 * stored JSON and accepts versions 1 to 3. When nothing is stored, or anything fails to parse or
 * validate, it falls back to the built-in DEFAULTS row with saved false. save writes the current
 * version and carries forward the legacy 3000 Hz pair already stored for that ID by calling get
 * first. Profile copies its input and derives the supplemental 125 Hz and 6000 Hz values, so they
 * always follow the main thresholds.
 */
package com.welmeto.control;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HearingLossProfiles {
    static final int[] FREQUENCIES = {250, 500, 1000, 2000, 4000, 8000};
    static final int[] SUPPLEMENTAL_FREQUENCIES = {125, 6000};
    /**
     * Sentinel for a missing legacy threshold; it lies outside the -10 to 120 range, so copyLegacy
     * lets it through only by its explicit equality check.
     */
    static final int UNSET = 127;
    private static final int VERSION = 3;
    private static final String KEY = "lt_hearing_loss_profile_v1_";
    private static final String[] NAMES = {"G15 · 平坦听损", "G15 · 高频听损",
            "G25 · 平坦听损", "G25 · 高频听损", "G30 · 平坦听损", "G30 · 高频听损", "自定义"};
    /**
     * One row per profile ID, indexed like NAMES, with thresholds in FREQUENCIES order; the last
     * row is the starting curve for CUSTOM.
     */
    private static final int[][] DEFAULTS = {
            {30, 30, 30, 30, 30, 30}, {20, 20, 30, 35, 40, 40}, {50, 50, 50, 50, 50, 50},
            {40, 40, 50, 55, 60, 60}, {60, 60, 60, 60, 60, 60}, {50, 50, 60, 65, 70, 70},
            {30, 30, 30, 30, 30, 30}
    };
    static final int CUSTOM = 6;

    private final SharedPreferences preferences;

    HearingLossProfiles(SharedPreferences preferences) { this.preferences = preferences; }

    Profile get(int id) {
        checkId(id);
        // Both ears point at the same DEFAULTS row here, but Profile clones each ear, so a
        // returned profile never writes into the shared table.
        int[][] defaults = {DEFAULTS[id], DEFAULTS[id]};
        int[] unset = {UNSET, UNSET};
        String raw = preferences.getString(KEY + id, "");
        if (raw == null || raw.isEmpty()) return new Profile(id, NAMES[id], defaults, unset, false);
        try {
            JSONObject object = new JSONObject(raw);
            int storedVersion = object.getInt("version");
            // A record stored for a different ID or with an unknown version is rejected and,
            // through the catch below, replaced by defaults.
            if ((storedVersion != 1 && storedVersion != 2 && storedVersion != VERSION)
                    || object.getInt("id") != id)
                throw new IllegalArgumentException("Profile version or ID");
            int[][] ears = new int[2][FREQUENCIES.length];
            for (int ear = 0; ear < ears.length; ear++) {
                JSONArray values = object.getJSONArray(ear == 0 ? "left" : "right");
                if (values.length() != FREQUENCIES.length) throw new IllegalArgumentException("Frequency count");
                for (int index = 0; index < values.length(); index++) ears[ear][index] = values.getInt(index);
            }
            validate(ears);
            int[] legacy = unset;
            // Version 1 stored the legacy value as the first entry of each supplemental array.
            if (storedVersion == 1 && (object.has("extraLeft") || object.has("extraRight"))) {
                legacy = new int[]{UNSET, UNSET};
                for (int ear = 0; ear < legacy.length; ear++) {
                    JSONArray values = object.getJSONArray(ear == 0 ? "extraLeft" : "extraRight");
                    if (values.length() != SUPPLEMENTAL_FREQUENCIES.length)
                        throw new IllegalArgumentException("Supplemental frequency count");
                    legacy[ear] = values.getInt(0);
                }
            }
            // Only version 2 and later records read this key; a version 1 record keeps whatever
            // the extra arrays above supplied, or UNSET.
            if (storedVersion >= 2 && object.has("legacy3000")) {
                JSONArray values = object.getJSONArray("legacy3000");
                if (values.length() != 2) throw new IllegalArgumentException("Legacy value count");
                legacy = new int[]{values.getInt(0), values.getInt(1)};
            }
            // Each legacy value must be UNSET or a multiple of 5 within -10 to 120, otherwise this
            // throws into the fallback.
            legacy = copyLegacy(legacy);
            // Only CUSTOM keeps a stored, trimmed name; preset IDs always show their fixed NAMES
            // entry whatever the record holds.
            String name = id == CUSTOM ? object.getString("name").trim() : NAMES[id];
            if (name.isEmpty() || name.length() > 32) throw new IllegalArgumentException("Name");
            return new Profile(id, name, ears, legacy, true);
        } catch (JSONException | IllegalArgumentException ignored) {
            return new Profile(id, NAMES[id], defaults, unset, false);
        }
    }

    boolean save(int id, String name, int[][] ears) {
        // Unlike get, bad input here throws IllegalArgumentException to the caller instead of
        // falling back to defaults.
        checkId(id); validate(ears);
        String value = id == CUSTOM ? (name == null ? "" : name.trim()) : NAMES[id];
        if (value.isEmpty() || value.length() > 32) throw new IllegalArgumentException("Name");
        int[][] supplemental = deriveSupplemental(ears);
        try {
            JSONObject object = new JSONObject()
                    .put("version", VERSION)
                    .put("id", id)
                    .put("name", value)
                    .put("left", array(ears[0]))
                    .put("right", array(ears[1]))
                    .put("extraLeft", array(supplemental[0]))
                    .put("extraRight", array(supplemental[1]))
                    .put("legacy3000", array(get(id).legacy3000));
            // Returns commit's synchronous success flag, so false means the record was not
            // written.
            return preferences.edit().putString(KEY + id, object.toString()).commit();
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    static void validate(int[][] ears) {
        if (ears == null || ears.length != 2) throw new IllegalArgumentException("Ear count");
        for (int[] ear : ears) {
            if (ear == null || ear.length != FREQUENCIES.length) throw new IllegalArgumentException("Frequency count");
            for (int threshold : ear) {
                if (threshold < -10 || threshold > 120)
                    throw new IllegalArgumentException("Use integer -10 to 120 dB HL thresholds");
            }
        }
    }

    private static int[][] copy(int[][] source) {
        validate(source); return new int[][]{source[0].clone(), source[1].clone()};
    }

    /**
     * Index 0 (125 Hz) copies the 250 Hz threshold, and index 1 (6000 Hz) averages indices 4 and
     * 5, the 4000 Hz and 8000 Hz thresholds; reordering FREQUENCIES would change these results.
     */
    static int[][] deriveSupplemental(int[][] ears) {
        validate(ears);
        int[][] derived = new int[2][SUPPLEMENTAL_FREQUENCIES.length];
        for (int ear = 0; ear < derived.length; ear++) {
            derived[ear][0] = ears[ear][0];
            derived[ear][1] = sixKilohertz(ears[ear][4], ears[ear][5]);
        }
        return derived;
    }

    /** Mean of the 4 kHz and 8 kHz thresholds, rounded half away from zero. */
    static int sixKilohertz(int four, int eight) {
        // Example: 45 and 50 give sum 95 and (95 + 1) / 2 = 48; -5 and -10 give sum -15 and -((15
        // + 1) / 2) = -8.
        int sum = four + eight;
        return sum >= 0 ? (sum + 1) / 2 : -((-sum + 1) / 2);
    }

    private static int[] copyLegacy(int[] source) {
        if (source == null || source.length != 2) throw new IllegalArgumentException("Legacy ear count");
        for (int threshold : source) {
            // Legacy values must also fall on a 5 dB step, a rule that validate does not apply to
            // the main thresholds.
            if (threshold != UNSET && (threshold < -10 || threshold > 120 || threshold % 5 != 0))
                throw new IllegalArgumentException("Invalid legacy threshold");
        }
        return source.clone();
    }

    private static JSONArray array(int[] values) {
        JSONArray array = new JSONArray(); for (int value : values) array.put(value); return array;
    }

    private static void checkId(int id) {
        if (id < 0 || id > CUSTOM) throw new IllegalArgumentException("Profile ID");
    }

    /**
     * The fields are final but the arrays stay mutable; the constructor works on clones, so later
     * changes to the caller's arrays do not reach a Profile.
     */
    static final class Profile {
        final int id; final String name; final int[][] ears; final int[][] supplemental;
        final int[] legacy3000; final boolean saved;
        Profile(int id, String name, int[][] ears, int[] legacy3000, boolean saved) {
            this.id = id; this.name = name; this.ears = HearingLossProfiles.copy(ears);
            // Derived from the cloned ears, so supplemental matches ears as of construction.
            this.supplemental = HearingLossProfiles.deriveSupplemental(this.ears);
            this.legacy3000 = HearingLossProfiles.copyLegacy(legacy3000);
            this.saved = saved;
        }
    }
}
