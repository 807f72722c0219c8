/*
 * Tracks a two-by-two grid of gain values, each capped by a per-group maximum, and at most one
 * in-flight write to one of them. write builds a six-value request tagged with a token.
 * markTransmitted and retryAfterMissingAck follow its delivery. accept applies device frames and
 * clears the pending write once a matching nine-byte status arrives. displayValue shows the
 * pending value before it is confirmed.
 */
package com.welmeto.control;

final class ModeGainSettings {
    static final int MAX_Q1 = 24;
    static final int DEFAULT_Q1 = 4;
    final int[][] values = new int[][]{{DEFAULT_Q1, DEFAULT_Q1}, {DEFAULT_Q1, DEFAULT_Q1}};
    final int[] maxima = new int[]{MAX_Q1, MAX_Q1};
    boolean known;
    boolean supported;
    private int serial;
    private int pendingToken;
    private int pendingGroup;
    private int pendingSide;
    private int pendingValue;
    private boolean retried;
    private boolean transmitted;

    /**
     * Values count half-decibel steps: 5 gives 5 / 2 = 2 plus ".5", so "+2.5 dB", and 24 gives
     * "+12 dB".
     */
    static String label(int q1) {
        return "+" + q1 / 2 + (q1 % 2 == 0 ? "" : ".5") + " dB";
    }

    boolean pending() {
        return pendingToken != 0;
    }

    int token() {
        return pendingToken;
    }

    boolean awaitingAck() {
        return pending() && transmitted;
    }

    boolean markTransmitted(byte[] payload) {
        if (!matchesWrite(payload)) return false;
        transmitted = true;
        return true;
    }

    /**
     * Allows one resend per write, and only after the request was marked transmitted. Clearing
     * transmitted means the resent payload must be marked again before the write counts as
     * awaiting an acknowledgement.
     */
    int[] retryAfterMissingAck() {
        if (!awaitingAck() || retried) return null;
        retried = true;
        transmitted = false;
        return pendingPayload();
    }

    private int[] pendingPayload() {
        return new int[]{2, pendingGroup, pendingSide, pendingValue,
                pendingToken >>> 8, pendingToken & 0xFF};
    }

    int displayValue(int group, int side) {
        return pending() && group == pendingGroup && side == pendingSide ? pendingValue : values[group][side];
    }

    /**
     * The token is read big-endian from the last two bytes, the same order pendingPayload emits.
     */
    boolean matchesWrite(byte[] payload) {
        return pending() && payload != null && payload.length == 6
                && (payload[0] & 0xFF) == 2
                && (payload[1] & 0xFF) == pendingGroup
                && (payload[2] & 0xFF) == pendingSide
                && (payload[3] & 0xFF) == pendingValue
                && (((payload[4] & 0xFF) << 8) | (payload[5] & 0xFF)) == pendingToken;
    }

    /**
     * Returns null while the state is unknown or unsupported, while another write is pending, or
     * when group, side or value is out of range.
     */
    int[] write(int group, int side, int value) {
        if (!known || !supported || pending()
                || group < 0 || group > 1 || side < 0 || side > 1
                || value < 0 || value > maxima[group]) return null;
        // Cycles the token through 1 to 65535, so it is never 0, which pending reads as no write;
        // 65535 % 65535 + 1 wraps to 1.
        serial = serial % 65_535 + 1;
        pendingToken = serial;
        pendingGroup = group;
        pendingSide = side;
        pendingValue = value;
        retried = false;
        transmitted = false;
        return pendingPayload();
    }

    boolean accept(int command, byte[] payload) {
        if (command == 1) {
            known = true;
            supported = false;
            pendingToken = 0;
            return true;
        }
        // An empty reply to any other positive command while a write is pending drops the write
        // and marks the state unknown.
        if (pending() && command > 0
                && command != 4 && command != 7
                && (payload == null || payload.length == 0)) {
            known = false;
            pendingToken = 0;
            return true;
        }
        if (command == 4 || command == 7) return false;
        // A nine-byte frame tagged 1 reports the feature as unsupported.
        if (payload != null && payload.length == 9 && (payload[0] & 0xFF) == 1) {
            known = true;
            supported = false;
            pendingToken = 0;
            return true;
        }
        if (payload == null || payload.length != 9 || (payload[0] & 0xFF) != 2) return false;
        int token = ((payload[1] & 0xFF) << 8) | (payload[2] & 0xFF);
        // With no write pending, only a status with token 0 is accepted; otherwise the token must
        // be the pending one.
        if (pending() ? token != pendingToken : token != 0) return false;
        int voiceMax = payload[3] & 0xFF;
        int musicMax = payload[4] & 0xFF;
        if (voiceMax < DEFAULT_Q1 || voiceMax > MAX_Q1 || musicMax < DEFAULT_Q1 || musicMax > MAX_Q1) return false;
        for (int i = 0; i < 4; i++) {
            int value = payload[i + 5] & 0xFF;
            // The first two values belong to group 0 and are bounded by voiceMax, the last two by
            // musicMax.
            if (value > (i < 2 ? voiceMax : musicMax)) return false;
        }
        // For command 0 the slot being written must already hold the requested value; for group 1,
        // side 0 that slot is byte 5 + 2 + 0 = 7.
        if (pending() && command == 0
                && (payload[5 + pendingGroup * 2 + pendingSide] & 0xFF) != pendingValue) return false;
        for (int i = 0; i < 4; i++) values[i / 2][i % 2] = payload[i + 5] & 0xFF;
        maxima[0] = voiceMax;
        maxima[1] = musicMax;
        known = true;
        supported = true;
        pendingToken = 0;
        return true;
    }

    void invalidate() {
        known = supported = false;
        pendingToken = 0;
    }

    /**
     * Copies values, maxima and the two flags but no pending-write state, so the target does not
     * take over an in-flight token.
     */
    void copyTo(ModeGainSettings target) {
        for (int group = 0; group < 2; group++) {
            System.arraycopy(values[group], 0, target.values[group], 0, 2);
            target.maxima[group] = maxima[group];
        }
        target.known = known;
        target.supported = supported;
    }
}
