/*
 * Turns retest reports from FittingAudibilityController into points of the form [side, frequency,
 * state, noise reduction, offset rise, shift rise]. It keeps one point per side and frequency.
 * From these points it derives per-ear and per-band gain targets, which strengthen() applies on
 * top of the current band values.
 */
package com.welmeto.control;

import java.util.Arrays;

/** Decodes enhanced-retest reports and applies their outcomes to band gains. */
final class FittingAudibilityPlan {
    static final int HEARD = 1;
    static final int EXHAUSTED = 2;
    static final int EXHAUSTED_BEYOND_DB = 12;
    static final int NOISE_STEP_DB = 3;

    private static final int[] EDGES = {250, 500, 750, 1_000, 1_500, 2_000, 2_500, 3_000, 4_000, 5_000, 6_000};

    private FittingAudibilityPlan() {
    }

    /** Decodes {@code aux-v2,side,frequency,level,noise,offset,shift,attempts,calibration,base:noise/offset/shift;...,outcome}. */
    static int[] point(String report) {
        if (report == null) return null;
        String[] parts = report.trim().split(",");
        // Reports with another outcome, such as rejected or mismatch, yield state 0 and are
        // dropped.
        if (parts.length != 11 || !parts[0].equals("aux-v2") || !parts[9].startsWith("base:")) return null;
        int state = parts[10].equals("heard_auxiliary") ? HEARD
                : parts[10].equals("no_response") || parts[10].equals("limit") ? EXHAUSTED : 0;
        int marker = parts[9].indexOf(';');
        if (state == 0 || marker < 0) return null;
        // Only the first trace entry, up to its ';', is read as the base values.
        String[] base = parts[9].substring(5, marker).split("/");
        if (base.length != 3) return null;
        try {
            int side = Integer.parseInt(parts[1]);
            int frequency = Integer.parseInt(parts[2]);
            int noise = Integer.parseInt(parts[4]);
            int updatedOffset = Integer.parseInt(parts[5]);
            int updatedShift = Integer.parseInt(parts[6]);
            int baseNoise = Integer.parseInt(base[0]);
            int baseOffset = Integer.parseInt(base[1]);
            int baseShift = Integer.parseInt(base[2]);
            // Side must be 0 or 1. Noise may only have fallen, and offset and shift may only have
            // risen, within the device ranges.
            if (side < 0 || side > 1 || frequency <= 0 || noise < 5 || noise > baseNoise
                    || baseNoise > 18 || updatedOffset < baseOffset || updatedOffset > 8
                    || baseOffset < -8 || updatedShift < baseShift || updatedShift > 24
                    || baseShift < -24) return null;
            // Example: "…,5,3,0,2,calibration=unavailable,base:12/-1/0;…,heard_auxiliary" on side
            // 0 at 1000 Hz gives [0, 1000, 1, 7, 4, 0].
            return new int[]{side, frequency, state, baseNoise - noise,
                    updatedOffset - baseOffset, updatedShift - baseShift};
        } catch (NumberFormatException error) {
            return null;
        }
    }

    /** Keeps the latest decoded point per side and frequency, at the position of its first report. */
    static int[][] points(String reports) {
        if (reports == null || reports.isEmpty()) return new int[0][];
        String[] lines = reports.split("\n");
        int[][] decoded = new int[lines.length][];
        int count = 0;
        for (String line : lines) {
            int[] point = point(line);
            if (point == null) continue;
            int duplicate = -1;
            for (int index = 0; index < count; index++) {
                // decoded never holds two points with the same side and frequency, so at most one
                // index matches.
                if (decoded[index][0] == point[0] && decoded[index][1] == point[1]) duplicate = index;
            }
            if (duplicate < 0) decoded[count++] = point;
            else decoded[duplicate] = point;
        }
        return Arrays.copyOf(decoded, count);
    }

    static int halfRoundedUp(int db) {
        // Rounds half of a non-negative value up: 5 gives 3, 4 gives 2, 0 gives 0.
        return (db + 1) / 2;
    }

    static int earRiseDb(int[][] points, int side) {
        int rise = 0;
        for (int[] point : points) {
            if (point[0] != side || point[2] != HEARD || point[5] <= 0) continue;
            int gain = halfRoundedUp(point[5]);
            // Keeps the smallest half-shift among heard points, so shifts of 6 and 3 give 2. It
            // returns 0 when no heard point raised the shift.
            if (rise == 0 || gain < rise) rise = gain;
        }
        return rise;
    }

    static int outcome(int[][] points, int side, int frequency) {
        for (int[] point : points) {
            if (point[0] == side && point[1] == frequency) return point[2];
        }
        return 0;
    }

    static int beyondMaximumDb(int[][] points, int side, int frequency) {
        for (int[] point : points) {
            if (point[0] == side && point[1] == frequency) {
                // An exhausted point reports a fixed 12 dB. A heard point reports its offset rise
                // plus half its shift rise.
                return point[2] == EXHAUSTED ? EXHAUSTED_BEYOND_DB : point[4] + halfRoundedUp(point[5]);
            }
        }
        return 0;
    }

    /** Maps the edge interval containing the frequency onto 250 Hz wide band indices. */
    static int[] bands(int frequencyHz, int bands) {
        int upper = EDGES.length;
        for (int index = 0; index < EDGES.length; index++) {
            if (frequencyHz < EDGES[index]) {
                upper = index;
                break;
            }
        }
        int lower = upper == 0 ? 0 : EDGES[upper - 1];
        // At or above 6000 Hz the interval runs to the top band. Example: 1200 Hz lies in
        // 1000-1500, so it gives bands [4, 5].
        int high = upper == EDGES.length ? bands * 250 : EDGES[upper];
        return new int[]{Math.min(bands - 1, lower / 250), Math.min(bands - 1, (high - 1) / 250)};
    }

    /** Applies auxiliary audibility needs while never lowering the current values. */
    static int[] strengthen(int[] base, int[] current, int[][] points, int side, int maximum) {
        // base must be at least as long as current, because it is read at every band index.
        int[] result = current.clone();
        int earRise = earRiseDb(points, side);
        if (earRise > 0) {
            for (int band = 0; band < result.length; band++) {
                // Raises every band to at least base plus the ear rise, capped at maximum.
                result[band] = Math.max(result[band], Math.min(maximum, base[band] + earRise));
            }
        }
        for (int[] point : points) {
            if (point[0] != side) continue;
            int[] range = bands(point[1], result.length);
            for (int band = range[0]; band <= range[1]; band++) {
                // An exhausted point drives its bands to maximum. A heard point adds its offset
                // rise plus half its shift rise to base.
                int target = point[2] == EXHAUSTED ? maximum : Math.min(maximum, base[band] + point[4] + halfRoundedUp(point[5]));
                result[band] = Math.max(result[band], target);
            }
        }
        return result;
    }

    static boolean noiseOnly(int[][] points) {
        for (int[] point : points) {
            // True when any heard point needed only a noise reduction.
            if (point[2] == HEARD && point[3] > 0 && point[4] == 0 && point[5] == 0) return true;
        }
        return false;
    }

    static int count(int[][] points, int outcome) {
        int result = 0;
        for (int[] point : points) {
            if (point[2] == outcome) result++;
        }
        return result;
    }
}
