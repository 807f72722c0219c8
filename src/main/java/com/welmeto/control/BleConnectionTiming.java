package com.welmeto.control;

/** Retry timing for BLE connection attempts. */
final class BleConnectionTiming {
    /** Minimum delay between attempts. */
    static final long RETRY_GAP_MS = 3_000L;
    static final long READY_TIMEOUT_MS = 30_000L;
    /** Later attempts start no earlier than this long after the first one. */
    static final long MIN_ATTEMPT_WINDOW_MS = 10_000L;
    static final int MAX_ATTEMPTS = 5;

    private BleConnectionTiming() {
    }

    static long retryDelayMs(long firstAttemptAt, long nextAttemptAt, int attemptCount) {
        if (attemptCount <= 0) {
            return RETRY_GAP_MS;
        }
        // E.g. first attempt at 0, next at 4000, one attempt made: max(3000, 10000 - 4000) = 6000
        // ms. Once 10 s have passed, it is 3000 ms.
        return Math.max(RETRY_GAP_MS, MIN_ATTEMPT_WINDOW_MS - Math.max(0L, nextAttemptAt - firstAttemptAt));
    }
}
