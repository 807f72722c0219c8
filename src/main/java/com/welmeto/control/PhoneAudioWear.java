package com.welmeto.control;

/** Tracks the per-ear wear mask reported by the hearing aid. */
final class PhoneAudioWear {
    private int mask = -1; // -1 means no wear state has been seen yet.
    private boolean exact;

    synchronized void reset() { mask = -1; exact = false; }
    /**
     * Both −1 (unknown) and 0 (no ear) block audio.
     */
    synchronized boolean permitsAudio() { return mask > 0; }
    synchronized boolean acceptExact(byte[] payload) {
        // The exact form is 0xB1 plus a mask that may use only the low two bits.
        if (payload.length != 2 || (payload[0] & 0xff) != 0xb1
                || (payload[1] & 0xfc) != 0) return false;
        boolean changed = mask != payload[1];
        mask = payload[1]; exact = true; return changed;
    }
    synchronized boolean acceptLegacy(byte[] payload) {
        // Ignored once an exact 0xB1 value has been received.
        if (exact || payload.length < 3 || payload[1] < 0 || payload[1] > 2
                || payload[2] < 0 || payload[2] > 2) return false;
        // Only a value of 1 counts as worn; for example, {x, 1, 2} gives mask 1.
        int parsed = (payload[1] == 1 ? 1 : 0) | (payload[2] == 1 ? 2 : 0);
        boolean changed = mask != parsed; mask = parsed; return changed;
    }
}
