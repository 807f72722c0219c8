package com.welmeto.control;

import org.json.JSONException;
import org.json.JSONObject;

/** Level choice, EQ sharing and boost split for the first-use fitting. */
final class FirstUseFittingPolicy {
    static final int LEVEL_BANDS = 24;
    static final int STANDARD_LEVEL = 2;
    static final int LEVEL_BOOST_MAX_DB = 12;
    static final int EAR_BOOST_MAX_DB = 9;
    static final int EAR_MIC_ONE_STEP_DB = 6;
    static final int EAR_MIC_TWO_STEPS_DB = 12;
    static final int EAR_BOOST_MAX_MIC = 2;
    static final String SHARE_KEY = "levelShareDb";
    static final String SHARE_FIRST_KEY = "levelShareFirst";

    static final int[] SPEECH_HZ = {500, 1_000, 2_000, 4_000};
    static final int STRONG_FROM_HL = 30;
    static final int STRONGEST_FROM_HL = 40;
    private static final int[] START_OUTPUT_DB = {-27, -21, -15, -9, -3, 0};

    /** Returns the opening offset for a level clamped to 0..4, in 3 dB steps. */
    static int startOffset(int level) {
        int clamped = Math.max(0, Math.min(4, level));
        return clamped * 3;
    }

    /**
     * Half the sum of the level's output and both gains, clamped to 0..LEVEL_BOOST_MAX_DB;
     * -1 for an unknown level.
     */
    static int levelBoostDb(int level, int weakGain, int strongGain) {
        // Example: level 3 (-9) with gains 4 and 6 gives -18+10 = -8, so 0. Level 4 (-3) with
        // gains 8 and 8 gives 10, so 5.
        if (level < 0 || level >= START_OUTPUT_DB.length) return -1;
        int raw = START_OUTPUT_DB[level] * 2 + weakGain + strongGain;
        return raw <= 0 ? 0 : Math.min(LEVEL_BOOST_MAX_DB, raw >> 1);
    }

    /** Mean pure-tone threshold at the four speech frequencies, in hearing level. */
    static int speechThresholdHl(int[] freqs, int[] dbfs) {
        if (freqs == null || dbfs == null || freqs.length != dbfs.length) return -1;
        int sum = 0;
        // Each speech frequency must be present with a dBFS value in -90..0, or the result is -1.
        // When a frequency appears twice, the last entry is used.
        for (int stimulus : SPEECH_HZ) {
            int found = -1;
            for (int i = 0; i < freqs.length; ++i) if (freqs[i] == stimulus) found = i;
            if (found < 0 || dbfs[found] < -90 || dbfs[found] > 0) return -1;
            sum += HearingThresholdUnits.hl(dbfs[found]);
        }
        return Math.max(0, Math.round((float) sum / SPEECH_HZ.length));
    }

    /** Mean per-band rise from the previous to the measured profile. */
    static int meanRiseDb(int[] before, int[] measured) {
        if (before == null || measured == null || before.length < LEVEL_BANDS
                || measured.length < LEVEL_BANDS) return 0;
        int sum = 0;
        for (int band = 0; band < LEVEL_BANDS; ++band) sum += measured[band] - before[band];
        // Only the first 24 bands count. Arrays shorter than that give 0.
        return Math.round(sum / (float) LEVEL_BANDS);
    }

    /** Picks the best-scoring level the threshold allows; equal scores keep the lower level. */
    static int chooseLevel(int strongestHl, int[] scores) {
        if (strongestHl < 0 || scores == null || scores.length != 5) return -1;
        for (int score : scores) if (score < 0 || score > LEVEL_BOOST_MAX_DB) return -1;
        int best = STANDARD_LEVEL;
        // Below 30 HL only the standard level is allowed, from 30 level 3, and from 40 level 4.
        // Levels 0 and 1 are never chosen, and ties keep the lower level because the comparison is
        // strict.
        int limit = strongestHl >= STRONGEST_FROM_HL ? 4
                : strongestHl >= STRONG_FROM_HL ? 3 : STANDARD_LEVEL;
        for (int i = 3; i <= limit; ++i) if (scores[i] > scores[best]) best = i;
        return best;
    }

    /** Score gain of the selected level over the standard level. */
    static int shareDb(int[] scores, int selected) {
        if (scores == null || scores.length != 5 || selected < 0 || selected > 4) return 0;
        return Math.max(0, scores[selected] - scores[STANDARD_LEVEL]);
    }

    /** Shifts the level bands down by {@code db}, not below -12 dB. */
    static int[] lower(int[] eq, int db) {
        // Works on a copy, and bands past the 24th are copied unchanged. Example: -10 lowered by 5
        // stops at -12.
        int[] out = eq.clone();
        if (db <= 0) return out;
        for (int band = 0; band < LEVEL_BANDS && band < out.length; ++band) {
            out[band] = Math.max(-12, out[band] - db);
        }
        return out;
    }

    /** Lowers the EQ of the selected ears; unselected ears are passed as null. */
    static EngineeringAudioProfile share(
            EngineeringAudioProfile measured, ComfortEqMeasurement comfort,
            int maxShareDb) {
        // A share of 0 or less returns the measured profile itself.
        if (maxShareDb <= 0) return measured;
        return measured.withEq(
                comfort.selected(0) ? lower(measured.eqLeft, maxShareDb) : null,
                comfort.selected(1) ? lower(measured.eqRight, maxShareDb) : null);
    }

    /** Zeroes the EQ of the selected ears. */
    static EngineeringAudioProfile blank(
            EngineeringAudioProfile measured, ComfortEqMeasurement comfort) {
        // Selected ears get new zero-filled arrays of the same length. The EQ enable flags are
        // kept.
        return measured.withEqState(
                comfort.selected(0) ? new int[measured.eqLeft.length] : measured.eqLeft,
                comfort.selected(1) ? new int[measured.eqRight.length] : measured.eqRight,
                measured.eqEnabledLeft, measured.eqEnabledRight);
    }

    /** Stores the share amount and order flag in a JSON EQ string. */
    static String mark(String equalizer, int db, boolean storeFirst) {
        // Only strings starting with "{" are marked, and the stored amount is capped at 12.
        if (db <= 0 || equalizer == null || !equalizer.startsWith("{")) return equalizer;
        try {
            JSONObject root = new JSONObject(equalizer);
            root.put(SHARE_KEY, Math.min(LEVEL_BOOST_MAX_DB, db));
            root.put(SHARE_FIRST_KEY, storeFirst);
            return root.toString();
        } catch (JSONException ignored) {
            return equalizer;
        }
    }

    static int marked(String equalizer) {
        if (equalizer == null || !equalizer.startsWith("{")) return 0;
        try {
            int db = new JSONObject(equalizer).optInt(SHARE_KEY, 0);
            // Values outside 1..12 read as 0, so they count as unmarked.
            return db <= 0 || db > LEVEL_BOOST_MAX_DB ? 0 : db;
        } catch (JSONException ignored) {
            return 0;
        }
    }

    /** Whether a marked share was flagged as stored first. */
    static boolean sharedFirst(String equalizer) {
        // The order flag is read only when a valid share is present.
        if (marked(equalizer) == 0) return false;
        try { return new JSONObject(equalizer).optBoolean(SHARE_FIRST_KEY, false); }
        catch (JSONException ignored) { return false; }
    }

    /** Average positive shortfall after subtracting tolerance and uncertainty. */
    static int residualDb(int[] unmet, int toleranceDb, int uncertaintyDb) {
        if (unmet == null || unmet.length < LEVEL_BANDS) return -1;
        int sum = 0;
        for (int band = 0; band < LEVEL_BANDS; ++band)
            sum += Math.max(0, unmet[band] - Math.max(0, toleranceDb) - uncertaintyDb);
        return sum / LEVEL_BANDS;
    }

    /** Fills up to 9 dB of boost first, then one or two mic steps for the remainder. */
    static int[] earBoost(int requestedDb) {
        // Example: 20 dB gives 9 hidden and 11 left, which is one mic step. 21 dB leaves 12, which
        // is two steps. Anything left beyond two steps is dropped.
        if (requestedDb <= 0) return new int[]{0, 0};
        int hidden = Math.min(EAR_BOOST_MAX_DB, requestedDb);
        int remaining = requestedDb - hidden;
        int mic = remaining >= EAR_MIC_TWO_STEPS_DB ? EAR_BOOST_MAX_MIC
                : remaining >= EAR_MIC_ONE_STEP_DB ? 1 : 0;
        return new int[]{hidden, mic};
    }

    private FirstUseFittingPolicy() { }
}
