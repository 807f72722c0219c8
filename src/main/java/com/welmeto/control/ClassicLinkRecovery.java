/*
 * Tracks which of five profile bits are connected for one selected device address, and decides
 * when one recovery attempt may be taken. Profile events and system snapshots update the connected
 * mask. Going from no profiles to some arms a pending recovery, and dropping back to none disarms
 * it. A remote sleep disarms it, sets a not-before time, and lets the next snapshot that shows a
 * connected profile arm it again. Callers poll delayUntilRecovery and consume the recovery with
 * takeRecovery, so each arming yields at most one recovery. Every method is synchronized on the
 * instance.
 */
package com.welmeto.control;

final class ClassicLinkRecovery {
    /**
     * Each constant is a distinct bit, so a set of profiles is a bitmask; ALL is 1|2|4|8|16 = 31.
     */
    static final int A2DP = 1, HEADSET = 2, LE_AUDIO = 4, HEARING_AID = 8, GATT = 16;
    private static final int ALL = 31;

    private String address;
    private int connectedProfiles;
    private boolean pending;
    private long notBeforeMs;
    private boolean sleepSnapshotPending;

    /**
     * Clears all tracking for the new target. A null address makes isTarget false for every input,
     * so all later events are ignored.
     */
    synchronized void select(String deviceAddress) {
        address = deviceAddress;
        connectedProfiles = 0;
        pending = false;
        notBeforeMs = 0;
        sleepSnapshotPending = false;
    }

    synchronized boolean isTarget(String deviceAddress) {
        return address != null && deviceAddress != null && address.equalsIgnoreCase(deviceAddress);
    }

    synchronized void onProfileState(String deviceAddress, int profile, boolean connected) {
        // Accepts exactly one known bit: 3 (A2DP|HEADSET) fails the bitCount test, 32 fails the
        // ~ALL test, and 0 fails the ALL test.
        if (!isTarget(deviceAddress) || (profile & ALL) == 0 || (profile & ~ALL) != 0
                || Integer.bitCount(profile) != 1) {
            return;
        }
        int previous = connectedProfiles;
        connectedProfiles = connected ? previous | profile : previous & ~profile;
        // Only the change from zero to non-zero arms recovery; adding a second profile while one
        // is already up does not.
        if (previous == 0 && connectedProfiles != 0) {
            pending = true;
        }
        if (connectedProfiles == 0) {
            pending = false;
        }
    }

    /**
     * The flag lets the first qualifying snapshot after sleep arm recovery again, even when
     * profiles were already marked connected.
     */
    synchronized void onRemoteSleep(long notBeforeMs) {
        pending = false;
        this.notBeforeMs = notBeforeMs;
        sleepSnapshotPending = true;
    }

    synchronized void onSystemSnapshot(String deviceAddress, int connectedMask, int activeMask, long nowMs) {
        if (!isTarget(deviceAddress) || nowMs < notBeforeMs) {
            return;
        }
        // Only the profiles the snapshot covers are replaced; other bits keep their old state.
        // Example: previous 0b00011, connectedMask 1, activeMask 0 gives 0b00010.
        int supportedMask = connectedMask & ALL;
        int observedConnected = activeMask & supportedMask;
        int previous = connectedProfiles;
        connectedProfiles = (previous & ~supportedMask) | observedConnected;
        if (observedConnected != 0 && (sleepSnapshotPending || previous == 0)) {
            pending = true;
            sleepSnapshotPending = false;
        }
        if (connectedProfiles == 0) {
            pending = false;
        }
    }

    /**
     * Returns -1 when nothing is pending, otherwise the remaining wait clamped at 0; notBefore
     * 5000 and now 4200 give 800.
     */
    synchronized long delayUntilRecovery(long nowMs) {
        return pending ? Math.max(0, notBeforeMs - nowMs) : -1;
    }

    /**
     * Consumes the armed recovery, so a second call returns false until something arms it again.
     */
    synchronized boolean takeRecovery(long nowMs) {
        if (!pending || nowMs < notBeforeMs) {
            return false;
        }
        pending = false;
        sleepSnapshotPending = false;
        return true;
    }

    synchronized void cancelPending() {
        pending = false;
        sleepSnapshotPending = false;
    }
}
