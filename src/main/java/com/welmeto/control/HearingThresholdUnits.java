/*
 * Converts between internal digital levels and the displayed dB HL scale by a fixed offset of 65.
 * Digital ZERO_DBFS (-65) shows as 0 dB HL and digital -20 as 45, and digital() reverses number()
 * and hl().
 */
package com.welmeto.control;

final class HearingThresholdUnits {
    static final String UNIT = "dB HL";
    static final String NOTICE = "dB HL试验刻度，零点待校准";
    static final String SCALE_ID = "trial-zero-minus65-v1";
    static final int ZERO_DBFS = -65;

    private HearingThresholdUnits() {}

    static String number(int digital) {
        return Integer.toString(digital + 65);
    }

    static String label(int digital) {
        return number(digital) + " " + UNIT;
    }

    static int digital(int displayed) {
        return displayed - 65;
    }

    static int hl(int digital) {
        return digital + 65;
    }
}
