package com.welmeto.control;

/** Timing of the adaptation reminder and count of unheard attempts. */
final class FittingAdaptationTip {
    static final String REMIND_AT = "fitting.adapt.remind.at";
    /**
     * 14 days: 14 × 24 × 3,600,000 = 1,209,600,000 ms.
     */
    static final long REMIND_AFTER_MS = 14L * 24 * 3_600_000L;

    private FittingAdaptationTip() { }

    static int unheard(int[][] attempts, int[][] measurements) {
        int misses = 0;
        for (int[] attempt : attempts) {
            // Any outcome other than HEARD counts as unheard.
            if (FittingAudibilityPlan.outcome(measurements, attempt[0], attempt[1])
                    != FittingAudibilityPlan.HEARD) ++misses;
        }
        return misses;
    }

    static long remindAt(long now) { return now + REMIND_AFTER_MS; }

    /**
     * A value of 0 or below means no reminder is scheduled.
     */
    static boolean due(long remindAt, long now) { return remindAt > 0 && now >= remindAt; }
}
