package com.welmeto.control;

/**
 * Backoff and credential state of one enrollment scope. Failures back off exponentially from 5 s
 * to 5 min with jitter; a 401/403 while a token is held means the credential is gone, and
 * automatic traffic then waits for a new enrollment. Called from the main thread and the network
 * worker.
 */
final class CloudRetryPolicy {
    private static final long FIRST_MS = 5_000L;
    private static final long MAX_MS = 300_000L;
    private int failures;
    private long retryAt;
    private boolean needsEnrollment;

    /** 0 when automatic traffic may go now; Long.MAX_VALUE while the credential is invalid. */
    synchronized long delay(long now) {
        if (needsEnrollment) return Long.MAX_VALUE;
        return Math.max(0L, retryAt - now);
    }

    synchronized void networkRestored() {
        failures = 0;
        retryAt = 0L;
    }

    synchronized boolean needsEnrollment() {
        return needsEnrollment;
    }

    synchronized void succeeded() {
        failures = 0;
        retryAt = 0L;
        needsEnrollment = false;
    }

    /** status 0 is a network failure; random is in [0, 1) and spreads the wait over its upper half. */
    synchronized void failed(long now, int status, double random) {
        if (status == 401 || status == 403) needsEnrollment = true;
        failures = Math.min(failures + 1, 31);
        long wait = Math.min(MAX_MS, FIRST_MS << Math.min(failures - 1, 6));
        retryAt = now + wait / 2 + (long) (wait / 2 * Math.max(0d, Math.min(1d, random)));
    }
}
