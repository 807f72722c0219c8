/*
 * Decides which Bluetooth advertised names count as supported devices and builds a display name
 * that keeps the advertised prefix but takes its last four characters from the MAC address.
 */
package com.welmeto.control;

import java.util.Locale;

/** BLE advertising-name policy. */
final class DeviceNamePolicy {
    static final String PREFIX = "HA6-";
    private static final String LEGACY_PREFIX = "BOCO";

    private DeviceNamePolicy() {
    }

    /**
     * Trims and uppercases first, so case and surrounding spaces never matter. Any name starting
     * with the legacy prefix passes. Other names must be the prefix, an optional model code and
     * four hex digits, e.g. "HA6-J71A2B".
     */
    static boolean supported(String name) {
        if (name == null) return false;
        String upperName = name.trim().toUpperCase(Locale.ROOT);
        return upperName.startsWith(LEGACY_PREFIX)
                || upperName.matches("HA6-(?:[JC]?[67890A-Z])?[0-9A-F]{4}");
    }

    static String displayName(String advertisedName, String mac) {
        String name = advertisedName == null ? "" : advertisedName.trim().toUpperCase(Locale.ROOT);
        // Without a well-formed six-octet MAC no suffix can be built, so a supported name comes
        // back normalized and anything else becomes the bare prefix.
        if (mac == null || !mac.matches("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}")) {
            return supported(name) ? name : PREFIX;
        }

        String tail = mac.replace(":", "").toUpperCase(Locale.ROOT);
        String prefix;
        // Checked before the generic branch because a legacy name need not end in four replaceable
        // characters; "BOCO" alone with MAC ending EE:FF gives "BOCOEEFF".
        if (name.startsWith(LEGACY_PREFIX)) {
            prefix = LEGACY_PREFIX;
        } else if (supported(name)) {
            // Keep the advertised model prefix; the last four characters come from the MAC.
            prefix = name.substring(0, name.length() - 4);
        } else {
            prefix = PREFIX;
        }
        // E.g. "HA6-1234" with AA:BB:CC:DD:EE:FF gives prefix "HA6-" and tail "EEFF", so the
        // result is "HA6-EEFF".
        return prefix + tail.substring(tail.length() - 4);
    }
}
