/*
 * Collects one ear's thresholds at the eight REQUIRED frequencies, in that order, by finding each
 * frequency's column in the profile's main or supplemental table.
 */
package com.welmeto.control;

import java.util.Arrays;

/** Eight LT frequencies from an audiogram, looked up by frequency value. */
final class LtFrequencyOrder {
    static final int[] REQUIRED = { 125, 250, 500, 1000, 2000, 4000, 6000, 8000 };

    private LtFrequencyOrder() { }

    static int[] values(HearingLossProfiles.Profile profile, int ear) {
        if (profile == null || ear < 0 || ear > 1) {
            throw new IllegalArgumentException("Invalid LT audiogram or ear");
        }
        int[] values = new int[REQUIRED.length];
        for (int i = 0; i < REQUIRED.length; i++) {
            // binarySearch needs both tables sorted ascending; a frequency absent from both yields
            // a negative index and an ArrayIndexOutOfBoundsException.
            int pos = Arrays.binarySearch(HearingLossProfiles.FREQUENCIES, REQUIRED[i]);
            values[i] = pos >= 0
                    ? profile.ears[ear][pos]
                    : profile.supplemental[ear][Arrays.binarySearch(
                            HearingLossProfiles.SUPPLEMENTAL_FREQUENCIES, REQUIRED[i])];
        }
        return values;
    }
}
