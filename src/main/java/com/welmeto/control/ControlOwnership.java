/*
 * Encodes and decodes a 9-byte control-ownership frame made of 'B', 'O', version 1, a state or
 * command byte, a lock count, and a 4-byte big-endian revision. parse returns null for a wrong
 * length or header, an unknown state, or a zero revision. command builds the outgoing form for
 * REQUEST through CANCEL, with the lock byte set to 0.
 */
package com.welmeto.control;

final class ControlOwnership {
    static final int FREE = 0, SELF = 1, OTHER = 2, LOCKED = 3, WAITING = 4, YIELDED = 5;
    static final int REQUEST = 0x10, RELEASE = 0x11, DECLINE = 0x12, CANCEL = 0x13;
    static final int RELEASE_NOTICE = 0x20;
    final int state;
    final int locks;
    final long revision;

    private ControlOwnership(int state, int locks, long revision) {
        this.state = state;
        this.locks = locks;
        this.revision = revision;
    }

    static ControlOwnership parse(byte[] value) {
        if (value == null || value.length != 9 || (value[0] & 0xff) != 'B' || (value[1] & 0xff) != 'O'
                || (value[2] & 0xff) != 1) return null;
        int state = value[3] & 0xff;
        // Only states 0 to 5 and the release notice (0x20) are accepted.
        if (state > YIELDED && state != RELEASE_NOTICE) return null;
        long revision = 0;
        for (int i = 5; i < 9; i++) revision = (revision << 8) | (value[i] & 0xff);
        return revision == 0 ? null : new ControlOwnership(state, value[4] & 0xff, revision);
    }

    static byte[] command(int command, long revision) {
        // The revision must be positive and fit in 32 unsigned bits, matching parse's rejection of
        // revision 0.
        if (command < REQUEST || command > CANCEL || revision <= 0 || revision > 0xffff_ffffL) {
            throw new IllegalArgumentException("control ownership command");
        }
        return new byte[]{'B', 'O', 1, (byte) command, 0, (byte) (revision >> 24), (byte) (revision >> 16),
                (byte) (revision >> 8), (byte) revision};
    }

    /** Ownership can be requested when another owner holds it or it was yielded, and nothing is locked. */
    boolean canSwitch() {
        return (state == OTHER || state == YIELDED) && locks == 0;
    }

}
