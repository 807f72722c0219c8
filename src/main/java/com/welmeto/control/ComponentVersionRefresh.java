/*
 * Paces firmware-version requests. start opens a 60 s window that allows up to 20 requests spaced
 * at least 3 s apart, while startSingle presets the counter so only one request fits. waitMs is
 * the gate: it deactivates and returns -1 once the count or the window is used up, and otherwise
 * returns the milliseconds until the next slot. request succeeds only when that value is 0.
 * received and replied clear the request stamp that awaitingReply checks against the 3 s wait.
 */
package com.welmeto.control;

/** Bounded request/reply state for component firmware-version refresh. */
final class ComponentVersionRefresh {
    static final long INTERVAL_MS = 3000;
    static final int MAX_REQUESTS = 20;
    static final long WINDOW_MS = 60_000;
    static final long REPLY_WAIT_MS = INTERVAL_MS;

    private long next;
    private long started;
    private long requestedAt = -1;
    private int requests;
    private boolean active;

    void start(long now, boolean reset) {
        if (active && !reset) return;
        active = true;
        next = now;
        started = now;
        requests = 0;
    }

    boolean startSingle(long now) {
        if (active) return false;
        active = true;
        next = now;
        started = now;
        requests = MAX_REQUESTS - 1;
        return true;
    }

    void cancel() {
        active = false;
        requestedAt = -1;
    }

    long waitMs(long now) {
        if (!active) return -1;
        if (requests >= MAX_REQUESTS || now - started >= WINDOW_MS) {
            active = false;
            return -1;
        }
        return Math.max(0, next - now);
    }

    boolean request(long now) {
        if (waitMs(now) != 0) return false;
        requests++;
        next = now + INTERVAL_MS;
        requestedAt = now;
        return true;
    }

    void received(boolean frameAccepted, boolean completeFrame) {
        requestedAt = -1;
        // A rejected frame or a complete one ends the refresh, while an accepted partial frame
        // keeps requests going.
        if (!frameAccepted || completeFrame) cancel();
    }

    void replied() {
        requestedAt = -1;
    }

    /** True while the latest request is still awaiting a reply. */
    boolean awaitingReply(long now) {
        return requestedAt >= 0 && now - requestedAt < REPLY_WAIT_MS;
    }
}
