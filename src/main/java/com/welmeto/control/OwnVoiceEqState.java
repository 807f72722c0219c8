/*
 * Holds the last device-confirmed attenuation and override mask, plus whether a request is
 * outstanding. query and write build frames and set pending. accept takes only a 6-byte reply
 * whose echoed token matches, and invalidate forgets everything.
 */
package com.welmeto.control;

final class OwnVoiceEqState {
    static final int TAG = 0xe1;
    boolean known;
    boolean pending;
    int db = 6;
    int overrideMask;
    private int token;
    private static int sequence;

    int[] query() {
        pending = true;
        token = 0;
        return new int[] {TAG};
    }

    int[] write(int requested) {
        if (!known || pending || requested < 0 || requested > 12) {
            return null;
        }
        // The shared static counter cycles 1 to 65535 (65535 % 65535 + 1 = 1) and never yields 0,
        // so a write token always differs from a query's 0.
        token = sequence = sequence % 0xffff + 1;
        pending = true;
        return new int[] {TAG, requested, token >>> 8, token & 0xff};
    }

    boolean accept(int status, byte[] response) {
        if (!pending || response == null || response.length != 6
                || (response[0] & 0xff) != TAG || response[1] != 1
                || (response[2] & 0xff) > 12 || (response[3] & 0xff) > 3) {
            return false;
        }
        // Bytes 4 and 5 echo the token high byte first, matching the order write sends it.
        int echo = (response[4] & 0xff) << 8 | response[5] & 0xff;
        if (echo != token) {
            return false;
        }
        pending = false;
        db = response[2] & 0xff;
        overrideMask = response[3] & 0xff;
        known = true;
        return true;
    }

    void invalidate() {
        pending = false;
        known = false;
        token = 0;
    }
}
