package com.welmeto.control;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * The phone low-frequency EQ keys of a cloud settings set. KEYS index i is mode i / 2 (0 hearing,
 * 1 music) and side i % 2 (0 left, 1 right), as PhoneLowEqController indexes profile[mode][side].
 * A value is one flat object:
 * {"enabled","highPass","shelfGain","peakGain","shelfHz","peakHz","peakQ10","highPassHz"},
 * gains in half-dB and Q times ten, within PhoneLowEqSettings.MIN..MAX.
 */
final class CloudPhoneLowEq {
    static final String[] KEYS = {
            "phoneLowEqHearingLeft", "phoneLowEqHearingRight",
            "phoneLowEqMusicLeft", "phoneLowEqMusicRight"};
    /** Field names in the order of PhoneLowEqSettings' value indexes. */
    private static final String[] FIELDS = {
            "shelfGain", "peakGain", "shelfHz", "peakHz", "peakQ10", "highPassHz"};

    private CloudPhoneLowEq() {}

    static boolean owns(String key) {
        return Arrays.asList(KEYS).contains(key);
    }

    /** Any low-EQ key counts, whatever its value. */
    static boolean needed(JSONObject wanted) {
        for (String key : KEYS) if (wanted != null && wanted.has(key)) return true;
        return false;
    }

    static boolean valid(Object value) {
        if (!(value instanceof JSONObject)) return false;
        JSONObject profile = (JSONObject) value;
        if (profile.length() != FIELDS.length + 2 || !(profile.opt("enabled") instanceof Boolean)
                || !(profile.opt("highPass") instanceof Boolean)) return false;
        for (int i = 0; i < FIELDS.length; i++) {
            Object item = profile.opt(FIELDS[i]);
            if (!(item instanceof Number)
                    || ((Number) item).doubleValue() != ((Number) item).intValue()
                    || ((Number) item).intValue() < PhoneLowEqSettings.MIN[i]
                    || ((Number) item).intValue() > PhoneLowEqSettings.MAX[i]) return false;
        }
        return true;
    }

    /** Puts one profile into the draft and saves it; the controller then re-reads to verify. */
    static void edit(PhoneLowEqController lowEq, String key, JSONObject value) {
        int index = Arrays.asList(KEYS).indexOf(key);
        int mode = index / 2;
        int mask = 1 << (index % 2);
        for (int i = 0; i < FIELDS.length; i++) lowEq.edit(mode, mask, i, value.optInt(FIELDS[i]));
        lowEq.flag(mode, mask, PhoneLowEqSettings.ENABLED, value.optBoolean("enabled"));
        lowEq.flag(mode, mask, PhoneLowEqSettings.HIGH_PASS, value.optBoolean("highPass"));
        lowEq.flush();
    }

    /** Caches the four confirmed profiles under their keys. */
    static void cache(EarphoneState state, PhoneLowEqSettings confirmed) {
        try {
            for (int index = 0; index < KEYS.length; index++) {
                PhoneLowEqSettings.Profile p = confirmed.profile[index / 2][index % 2];
                JSONObject value = new JSONObject()
                        .put("enabled", (p.flags & PhoneLowEqSettings.ENABLED) != 0)
                        .put("highPass", (p.flags & PhoneLowEqSettings.HIGH_PASS) != 0);
                for (int i = 0; i < FIELDS.length; i++) value.put(FIELDS[i], p.values[i]);
                CloudDeviceSettings.put(state, KEYS[index], value);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
