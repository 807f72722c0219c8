/*
 * Follows a mode-change handshake through stages: 0 idle, 1 set requested, 2 first reply accepted,
 * 3 confirmed, -1 rejected. An initial reply with status 0 confirms at once. Otherwise two
 * status-0 replies after requestedSet confirm. Once confirmed, any later reply that is not command
 * 0 with status 0 rejects.
 */
package com.welmeto.control;

final class OtaHearingModeGate {
    private int stage;

    void reset() {
        stage = 0;
    }

    boolean requested() {
        return stage != 0;
    }

    boolean confirmed() {
        return stage == 3;
    }

    boolean rejected() {
        return stage < 0;
    }

    void observeInitial(int command, byte[] payload) {
        if (stage == 0 && command == 0
                && payload != null && payload.length > 0 && (payload[0] & 0xff) == 0)
            stage = 3;
    }

    void requestedSet() {
        if (stage == 0) stage = 1;
    }

    boolean observe(int command, byte[] payload) {
        if (stage == 3) {
            if (command != 0 || payload == null || payload.length < 1
                    || (payload[0] & 0xff) != 0) {
                stage = -1;
                return false;
            }
            return false;
        }
        if (stage != 1 && stage != 2) return false;
        if (command != 0 || payload == null || payload.length < 1) {
            stage = -1;
            return false;
        }
        // A non-zero status is tolerated as the first reply but rejects once a zero reply has been
        // seen.
        if ((payload[0] & 0xff) != 0) {
            if (stage == 2) stage = -1;
            return false;
        }
        if (stage == 1) {
            stage = 2;
            // Only this step returns true.
            return true;
        }
        stage = 3;
        return false;
    }
}
