/*
 * Tracks one on/off media setting that a remote side confirms. write starts a change and returns a
 * four-value request, matches recognises the echo of that request, and accept applies each result
 * and clears the pending state. While a request is pending, display shows the requested value and
 * write refuses new requests.
 */
package com.welmeto.control;

final class HearingMediaSettings {
    boolean enabled = true;
    boolean known;
    boolean supported;
    private int serial = (int) (System.nanoTime() & 0x7fff);
    private int pendingToken;
    private boolean requested;

    boolean pending() { return pendingToken != 0; }
    int token() { return pendingToken; }
    boolean display() { return pending() ? requested : enabled; }

    int[] write(boolean value) {
        if (!known || !supported || pending()) return null;
        // Tokens cycle through 1 to 65535 and are never 0, since 0 means nothing is pending; a
        // serial of 65535 wraps to 1.
        pendingToken = serial = serial % 0xffff + 1;
        requested = value;
        // Layout: marker 1, token high byte, token low byte, then 1 or 0 for the requested value.
        return new int[]{1, pendingToken >> 8, pendingToken & 0xff, value ? 1 : 0};
    }

    boolean matches(byte[] value) {
        return pending() && value != null && value.length == 4 && value[0] == 1
                && ((value[1] & 0xff) << 8 | value[2] & 0xff) == pendingToken
                && (value[3] & 0xff) == (requested ? 1 : 0);
    }

    boolean accept(int resultCode, byte[] value) {
        if (resultCode == 1) {
            known = true; supported = false; pendingToken = 0; return true;
        }
        if (resultCode == 4 || resultCode == 7) return false;
        if (resultCode != 0 && (value == null || value.length == 0)) {
            known = false; pendingToken = 0; return true;
        }
        if (value == null || value.length != 4 || value[0] != 1 || (value[3] & 0xff) > 1) {
            return false;
        }
        int token = (value[1] & 0xff) << 8 | value[2] & 0xff;
        // A reply must carry the pending token, or token 0 when nothing is pending.
        if (pending() ? token != pendingToken : token != 0) return false;
        // Reads as (value[3] != 0) != requested, so a success reply must echo the value that was
        // requested.
        if (pending() && resultCode == 0 && value[3] != 0 != requested) return false;
        enabled = value[3] != 0;
        supported = known = true;
        pendingToken = 0;
        return true;
    }

    void invalidate() { known = supported = false; pendingToken = 0; }
    void copyTo(HearingMediaSettings target) {
        // Pending token and requested value are not copied, so the target keeps its own in-flight
        // state.
        target.enabled = enabled; target.known = known; target.supported = supported;
    }
}
