/*
 * Estimates the median age-related hearing threshold shift for a frequency, age and sex. It uses a
 * per-frequency power law, alpha * (age - 18)^beta. Between table frequencies it interpolates on a
 * logarithmic frequency axis, and it converts the result to dBFS and HL through
 * HearingThresholdUnits. medianShiftDb accepts ages 18 to 80 only and returns NaN otherwise. The
 * integer conversions turn NaN into the Integer.MAX_VALUE sentinel.
 */
package com.welmeto.control;

final class FittingAgeReference {
    /**
     * MIN_AGE is also the origin of the curve: at age 18 the years term is 0, so the shift is 0 dB
     * at every frequency.
     */
    static final int MIN_AGE = 18;
    static final int MAX_AGE = 80;
    static final int MAX_CURVE_AGE = 120;

    /**
     * The four coefficient arrays are indexed in step with FREQUENCIES, so all five arrays must
     * keep the same length and order.
     */
    private static final int[] FREQUENCIES = {125, 250, 500, 750, 1000, 1500, 2000, 3000, 4000, 6000, 8000};
    private static final double[] MALE_ALPHA = {
            2.50e-06, 1.39e-04, 4.59e-04, 5.70e-04, 7.02e-04, 1.09e-03, 1.56e-03, 2.54e-03, 3.40e-03, 4.53e-03, 5.06e-03
    };
    private static final double[] MALE_BETA = {3.841, 2.832, 2.537, 2.512, 2.494, 2.446, 2.404, 2.350, 2.325, 2.315, 2.328};
    private static final double[] FEMALE_ALPHA = {
            6.16e-04, 3.98e-04, 2.61e-04, 2.25e-04, 2.21e-04, 2.53e-04, 3.12e-04, 4.88e-04, 7.37e-04, 1.47e-03, 2.53e-03
    };
    private static final double[] FEMALE_BETA = {2.451, 2.568, 2.708, 2.775, 2.805, 2.813, 2.792, 2.728, 2.660, 2.539, 2.439};

    private FittingAgeReference() {
    }

    static boolean supportsAge(int age) {
        return age >= MIN_AGE && age <= MAX_AGE;
    }

    static boolean supportsCurveAge(int age) {
        return age >= MIN_AGE && age <= MAX_CURVE_AGE;
    }

    /** Ages above 80 within the curve range use the 80-year values. */
    static int referenceAge(int age) {
        // Ages outside 18-120 pass through unchanged, so 95 becomes 80 while 10 stays 10 and is
        // still rejected by supportsAge.
        return supportsCurveAge(age) ? Math.min(age, MAX_AGE) : age;
    }

    /** Returns the median threshold shift, interpolated on a logarithmic frequency scale. */
    static double medianShiftDb(int frequency, int age, int sex) {
        // A curve age above 80 only gets a value after referenceAge has mapped it to 80.
        if (!supportsAge(age) || frequency <= 0) return Double.NaN;
        int index = 0;
        while (index < FREQUENCIES.length && FREQUENCIES[index] < frequency) index++;
        if (index <= 0) return shiftAt(0, age, sex);
        if (index >= FREQUENCIES.length) return shiftAt(FREQUENCIES.length - 1, age, sex);
        if (FREQUENCIES[index] == frequency) return shiftAt(index, age, sex);

        int lower = index - 1;
        double logFrequency = Math.log(frequency);
        double lowerLog = Math.log(FREQUENCIES[lower]);
        double upperLog = Math.log(FREQUENCIES[index]);
        // For 600 Hz between 500 and 750, fraction = ln(1.2) / ln(1.5) ≈ 0.45, giving 55% of the
        // 500 Hz shift plus 45% of the 750 Hz shift.
        double fraction = (logFrequency - lowerLog) / (upperLog - lowerLog);
        return shiftAt(lower, age, sex) * (1.0 - fraction) + shiftAt(index, age, sex) * fraction;
    }

    /** Estimated normal-hearing dBFS under the 0 dB HL = -65 dBFS convention. */
    static int expectedEngineeringDbfs(int frequency, int age, int sex) {
        double shift = medianShiftDb(frequency, age, sex);
        // Addition binds tighter than ?:, so only a non-NaN shift is rounded and offset. NaN maps
        // to Integer.MAX_VALUE.
        return Double.isNaN(shift) ? Integer.MAX_VALUE : (int) Math.round(shift)
                + HearingThresholdUnits.ZERO_DBFS;
    }

    static int expectedHl(int frequency, int age, int sex) {
        int dbfs = expectedEngineeringDbfs(frequency, age, sex);
        // The sentinel is passed through rather than converted, so callers can test for
        // Integer.MAX_VALUE at either scale.
        return dbfs == Integer.MAX_VALUE ? Integer.MAX_VALUE : HearingThresholdUnits.hl(dbfs);
    }

    /**
     * Sex 1 selects the MALE tables and sex 2 the FEMALE tables, and any other value averages the
     * two. Example: sex 1 at 1000 Hz and age 58 gives 7.02e-4 * 40^2.494 ≈ 6.9 dB.
     */
    private static double shiftAt(int frequencyIndex, int age, int sex) {
        double years = age - MIN_AGE;
        if (sex == 1) return MALE_ALPHA[frequencyIndex] * Math.pow(years, MALE_BETA[frequencyIndex]);
        if (sex == 2) return FEMALE_ALPHA[frequencyIndex] * Math.pow(years, FEMALE_BETA[frequencyIndex]);
        return (MALE_ALPHA[frequencyIndex] * Math.pow(years, MALE_BETA[frequencyIndex])
                + FEMALE_ALPHA[frequencyIndex] * Math.pow(years, FEMALE_BETA[frequencyIndex])) / 2.0;
    }
}
