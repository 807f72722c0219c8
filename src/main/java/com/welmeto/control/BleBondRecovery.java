package com.welmeto.control;

/**
 * Tracks quick disconnects and authentication failures that point to a broken BLE bond.
 */
final class BleBondRecovery {
    static final long MAX_CONNECTED_AGE_MS = 5_000L;
    static final int FAILURE_LIMIT = 2;

    private int consecutiveFailures;
    private int authenticationFailures;
    private int lastAuthenticationStatus = -1;

    /**
     * Counts disconnects where the local host terminated a bonded link whose control channel was
     * not ready, within MAX_CONNECTED_AGE_MS; any other disconnect resets the count.
     */
    void recordDisconnect(boolean localHostTerminated, boolean bonded, boolean controlReady,
                          long connectedAgeMs) {
        // A negative age is treated like a long-lived link and resets the count.
        if (!localHostTerminated || !bonded || controlReady || connectedAgeMs < 0
                || connectedAgeMs > MAX_CONNECTED_AGE_MS) {
            consecutiveFailures = 0;
            return;
        }
        consecutiveFailures++;
    }

    /** Returns true once authentication-class failures reach FAILURE_LIMIT. */
    boolean recordAuthenticationFailure(int status) {
        // Only statuses accepted by isAuthenticationFailure() count; any other status leaves the
        // count unchanged.
        if (!isAuthenticationFailure(status)) {
            return false;
        }
        lastAuthenticationStatus = status;
        // Disconnects never reset this count; only reset() clears it.
        authenticationFailures++;
        return authenticationFailures >= FAILURE_LIMIT;
    }

    int lastAuthenticationStatus() {
        return lastAuthenticationStatus;
    }

    int failureCount() {
        return consecutiveFailures;
    }

    void reset() {
        consecutiveFailures = 0;
        authenticationFailures = 0;
        lastAuthenticationStatus = -1;
    }

    static boolean isAuthenticationFailure(int status) {
        return status == 5 || status == 0x0f || status == 0x89;
    }
}
