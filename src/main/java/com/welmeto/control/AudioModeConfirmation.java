/*
 * Waits for the device to confirm a requested audio mode by asking the host to read the mode every
 * 800 ms until a 4000 ms deadline. A matching accept or a cancel ends the wait, while the deadline
 * or reject reports failed with the requested mode. check runs on the given Handler, and a
 * requested value of -1 means nothing is pending.
 */
package com.welmeto.control;

import android.os.Handler;
import android.os.SystemClock;

final class AudioModeConfirmation {
    interface Host {
        boolean available();
        void readMode();
        void failed(int requestedMode);
    }

    static final long TIMEOUT_MS = 4000L;
    private static final long READ_INTERVAL_MS = 800L;

    private final Handler handler;
    private final Host host;
    private final Runnable check = this::check;
    private int requested = -1;
    private long deadline;

    AudioModeConfirmation(Handler handler, Host host) {
        this.handler = handler;
        this.host = host;
    }

    boolean pending() {
        return requested >= 0;
    }

    int requested() {
        return requested;
    }

    void start(int mode) {
        // Cancelling first removes any check still queued from an earlier request, so only one
        // chain runs.
        cancel();
        requested = mode;
        deadline = SystemClock.uptimeMillis() + TIMEOUT_MS;
        handler.postDelayed(check, READ_INTERVAL_MS);
    }

    /**
     * Returns true and clears the wait when nothing is pending or the mode matches; a different
     * mode leaves the wait running.
     */
    boolean accept(int mode) {
        if (pending() && mode != requested) return false;
        cancel();
        return true;
    }

    private void check() {
        if (!pending()) return;
        if (!host.available()) {
            cancel();
            return;
        }
        long remaining = deadline - SystemClock.uptimeMillis();
        if (remaining <= 0L) {
            int failedMode = requested;
            cancel();
            host.failed(failedMode);
            return;
        }
        host.readMode();
        if (pending()) {
            // readMode may already have called accept, so the check is re-posted only while still
            // pending; the last delay is cut to what remains, so 300 ms left gives a 300 ms delay.
            handler.postDelayed(check, Math.min(READ_INTERVAL_MS, remaining));
        }
    }

    void cancel() {
        requested = -1;
        handler.removeCallbacks(check);
    }

    void reject() {
        if (!pending()) return;
        int failedMode = requested;
        cancel();
        host.failed(failedMode);
    }
}
