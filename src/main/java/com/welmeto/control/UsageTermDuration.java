/*
 * Converts a duration chosen as 1–12 days, weeks or 30-day months into seconds, and back.
 */
package com.welmeto.control;

final class UsageTermDuration {
    static final int DAYS = 0;
    static final int WEEKS = 1;
    static final int MONTHS = 2;

    private static final long[] UNIT_SECONDS = {86_400L, 604_800L, 2_592_000L};

    private UsageTermDuration() {
    }

    static long seconds(int count, int unit) {
        if (count < 1 || count > 12 || unit < DAYS || unit > MONTHS)
            throw new IllegalArgumentException("Invalid duration choice");
        // For example 3 weeks gives 3 × 604,800 = 1,814,400.
        return count * UNIT_SECONDS[unit];
    }

    /**
     * Tries the smallest unit first, so 604,800 gives {7, DAYS} rather than {1, WEEKS}. A value no
     * unit can express, such as 13 days, gives {0, DAYS}.
     */
    static int[] choice(long seconds) {
        for (int unit = DAYS; unit <= MONTHS; unit++) {
            long unitSeconds = UNIT_SECONDS[unit];
            long count = seconds / unitSeconds;
            if (seconds % unitSeconds == 0L && count >= 1L && count <= 12L)
                return new int[]{(int) count, unit};
        }
        return new int[]{0, DAYS};
    }
}
