/*
 * Reports each battery warning threshold once as the level falls, and rearms when charging or at
 * 25% or more.
 */
package com.welmeto.control;

final class RemoteMicBatteryWarning {
    private int lastWarning;

    /** Returns the newly reached 20%, 10% or 5% warning level, or 0. */
    int update(int level, boolean charging) {
        if (level < 0 || level > 100) return 0;
        if (charging || level >= 25) {
            lastWarning = 0;
            return 0;
        }
        int warning = level <= 5 ? 5 : level <= 10 ? 10 : level <= 20 ? 20 : 0;
        // Only a lower threshold than the last one fires, so levels 18 then 15 report 20 just
        // once.
        if (warning == 0 || (lastWarning != 0 && warning >= lastWarning)) return 0;
        lastWarning = warning;
        return warning;
    }
}
