/*
 * Records, as a bitmask, which of four parameter groups have been read successfully. accept sets
 * bits from read replies according to payload length, and ready blocks the four listed commands
 * until their group is known. complete is true once all four bits are set.
 */
package com.welmeto.control;

final class ParameterReadback {
    private static final int PROFILES = 1;
    private static final int TOUCH = 2;
    private static final int POWER = 4;
    private static final int MOTION = 8;
    private int known;

    void reset() { known = 0; }
    int mask() { return known; }
    boolean complete() { return known == (PROFILES | TOUCH | POWER | MOTION); }

    boolean ready(int command) {
        int required;
        switch (command) {
            case 0x215: required = PROFILES; break;
            case 0x219: required = TOUCH; break;
            case 0x21d: required = MOTION; break;
            case 0x221: required = POWER; break;
            default: return true;
        }
        return (known & required) == required;
    }

    boolean accept(int command, int status, byte[] payload) {
        if (status != 0 || payload == null) return false;
        int before = known;
        switch (command) {
            // One combined reply can confirm several groups: a 6-byte payload sets PROFILES and
            // TOUCH, and 15 bytes or more adds POWER.
            case 0x214:
                if (payload.length >= 4) known |= PROFILES;
                if (payload.length >= 6) known |= TOUCH;
                if (payload.length >= 15) known |= POWER;
                break;
            case 0x219:
                if (payload.length >= 2) known |= TOUCH;
                break;
            case 0x21d:
                if (payload.length >= 19) known |= MOTION;
                break;
            case 0x221:
                if (payload.length >= 4) known |= POWER;
                break;
        }
        // Returns true only when this reply added a group that was not known before.
        return before != known;
    }
}
