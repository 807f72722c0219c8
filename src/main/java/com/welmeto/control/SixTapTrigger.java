package com.welmeto.control;

/**
 * Six taps within 3 s fire once; the count then starts over.
 */
final class SixTapTrigger {
    static final long TAP_WINDOW_MS = 3_000L;

    private long tapStarted;
    private int taps;

    boolean tap(long now) {
        // now < tapStarted covers a clock that moved backwards.
        if (taps == 0 || now - tapStarted > TAP_WINDOW_MS || now < tapStarted) {
            taps = 0;
            tapStarted = now;
        }
        if (++taps < 6) return false;
        taps = 0;
        return true;
    }
}
