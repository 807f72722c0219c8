/*
 * Decides whether a level qualifies for an enhanced retest and maps frequencies to the same eleven
 * edge intervals used by FittingAudibilityPlan. It also steps through the setting sequence that
 * FittingAudibilityController writes.
 */
package com.welmeto.control;

final class FittingAudibilityPolicy {
    static final int MAX_ATTEMPTS = 8;

    private FittingAudibilityPolicy() {
    }

    static boolean candidate(int levelDb, int calibratedDb, int thresholdDb) {
        // Example: calibrated 70 and threshold 10 accept levels of 50 and up.
        return thresholdDb > 0 && levelDb >= calibratedDb - thresholdDb * 2;
    }

    static boolean trigger(int levelDb, int calibratedDb, int thresholdDb, boolean earlierHeard) {
        return !earlierHeard && levelDb >= calibratedDb
                && candidate(levelDb, calibratedDb, thresholdDb);
    }

    static int group(int frequencyHz) {
        int[] edges = {250, 500, 750, 1_000, 1_500, 2_000, 2_500, 3_000, 4_000, 5_000, 6_000};
        for (int index = 0; index < edges.length; index++) {
            if (frequencyHz < edges[index]) return index;
        }
        // Frequencies of 6000 Hz and up fall in group 11.
        return 11;
    }

    /** Returns noise, offset and shift, changing noise first, then the band offset, then the overall shift. */
    static int[] next(int noiseDb, int minimumNoiseDb, int offsetDb, int shiftDb,
            int maximumOffsetDb, int maximumShiftDb) {
        if (noiseDb > minimumNoiseDb) {
            return new int[]{minimumNoiseDb, offsetDb, shiftDb};
        }
        if (offsetDb < maximumOffsetDb) {
            // Offset climbs in steps of -2, 3, then the maximum. Shift later climbs in steps of
            // -12, 0, 12, then the maximum.
            int nearest = offsetDb < -2 ? -2 : offsetDb < 3 ? 3 : maximumOffsetDb;
            return new int[]{noiseDb, Math.min(maximumOffsetDb, nearest), shiftDb};
        }
        if (shiftDb < maximumShiftDb) {
            int nearest = shiftDb < -12 ? -12 : shiftDb < 0 ? 0 : shiftDb < 12 ? 12 : maximumShiftDb;
            return new int[]{noiseDb, offsetDb, Math.min(maximumShiftDb, nearest)};
        }
        // Example from noise 12, offset -5, shift -20: noise drops to 5, offset goes -2, 3, 8,
        // shift goes -12, 0, 12, 24, and then null, which is 8 steps.
        return null;
    }
}
