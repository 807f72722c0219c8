/*
 * Checks that the same device comes back with the target firmware after a restart. prepare records
 * the device address, the target version and the transport in use before the restart. begin starts
 * a 60-second window. Each later status report goes through observe, which returns VERIFIED only
 * when that device is back on a different transport, connected, paired and configured, and reports
 * the target version. When the window ends, it returns TIMED_OUT if no other complete version was
 * seen, otherwise VERSION_MISMATCH.
 */
package com.welmeto.control;

final class FirmwareRestartVerification {
    static final long TIMEOUT_MS = 60_000L;

    private String device = "";
    private String target = "";
    private String observedVersion = "";
    private int previousTransport;
    private long deadline = -1;

    static boolean canPrepare(String address, String targetVersion) {
        // The address must be exactly 12 uppercase hex digits; lowercase or all-zero addresses are
        // rejected.
        return address != null && address.matches("[0-9A-F]{12}") && !address.equals("000000000000")
                && completeVersion(targetVersion);
    }

    void prepare(String address, String targetVersion, int transport) {
        // State is cleared first, so a rejected prepare leaves empty fields and begin will not
        // start a window.
        clear();
        if (!canPrepare(address, targetVersion)) return;
        device = address;
        target = targetVersion;
        previousTransport = transport;
    }

    void begin(long now) {
        // Only the first begin sets the deadline; later calls do not extend it. For example, now =
        // 1000 gives a deadline of 61000.
        if (deadline < 0 && !device.isEmpty() && completeVersion(target)) deadline = now + TIMEOUT_MS;
    }

    boolean active() { return deadline >= 0; }
    boolean prepared() { return canPrepare(device, target); }
    String targetVersion() { return target; }
    String observedVersion() { return observedVersion; }
    long remaining(long now) { return Math.max(0, deadline - now); }
    boolean sameDevice(String address) { return !device.isEmpty() && device.equals(address); }

    void clear() {
        device = "";
        target = "";
        observedVersion = "";
        deadline = -1;
    }

    Result observe(long now, String address, String version, int transport,
                   boolean transportConnected, boolean sessionPaired, boolean configurationReady) {
        if (!active()) return Result.WAITING;
        // The deadline is checked before any match, so a report at or after it can no longer be
        // verified.
        if (now >= deadline) return observedVersion.isEmpty() ? Result.TIMED_OUT : Result.VERSION_MISMATCH;
        // A reconnection on the same transport that was recorded at prepare keeps waiting.
        if (!sameDevice(address) || transport == previousTransport || !transportConnected
                || !sessionPaired || !configurationReady || !completeVersion(version)) return Result.WAITING;
        if (target.equalsIgnoreCase(version)) return Result.VERIFIED;
        // The latest non-matching complete version is remembered while waiting continues, since
        // the target may still appear before the deadline.
        observedVersion = version;
        return Result.WAITING;
    }

    static boolean completeVersion(String value) {
        // Besides the protocol check, the version must end in an underscore, eight digits, an
        // underscore and six digits.
        return EarphoneProtocol.validFirmwareVersion(value) && value.matches(".*_\\d{8}_\\d{6}");
    }

    enum Result { WAITING, VERIFIED, VERSION_MISMATCH, TIMED_OUT }
}
