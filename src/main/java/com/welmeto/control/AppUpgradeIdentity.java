/*
 * Chooses and checks the terminal ID used for APP upgrades, tagging each ID with a Kind. read
 * prefers a normalized IMEI, then a normalized serial, then the fixed fallback ID, and swallows
 * runtime errors from the Source so that one failing getter only skips its own step. fromAndroidId
 * and newInstallationIdentity build B-prefixed IDs. restore re-checks a saved ID against the rules
 * of its stored kind and returns null when they no longer hold.
 */
package com.welmeto.control;

import java.util.Locale;
import java.util.UUID;

final class AppUpgradeIdentity {
    static final String FALLBACK_ID = "A00000000000001";

    enum Kind { IMEI, SERIAL, ANDROID_ID, INSTALLATION, FALLBACK }

    interface Source {
        String imei();
        String serial();

        default String androidId() {
            return "";
        }
    }

    /**
     * For the IMEI kind, terminalId and imei hold the same string; every other kind leaves imei
     * empty.
     */
    final String terminalId;
    final String imei;
    final Kind kind;

    private AppUpgradeIdentity(String terminalId, String imei, Kind kind) {
        this.terminalId = terminalId;
        this.imei = imei;
        this.kind = kind;
    }

    static AppUpgradeIdentity read(Source source) {
        if (source != null) {
            try {
                String imei = PhoneImei.normalize(source.imei());
                if (!imei.isEmpty()) {
                    return new AppUpgradeIdentity(imei, imei, Kind.IMEI);
                }
            } catch (RuntimeException ignored) {
            }

            try {
                String serial = normalizeSerial(source.serial());
                if (!serial.isEmpty()) {
                    return new AppUpgradeIdentity(serial, "", Kind.SERIAL);
                }
            } catch (RuntimeException ignored) {
            }
        }

        return new AppUpgradeIdentity(FALLBACK_ID, "", Kind.FALLBACK);
    }

    /**
     * A trimmed fallback ID maps to itself; anything else goes through the serial rules, so null
     * or rejected input gives an empty string.
     */
    static String normalizeTerminalId(String value) {
        if (value != null && FALLBACK_ID.equals(value.trim())) {
            return FALLBACK_ID;
        }
        return normalizeSerial(value);
    }

    static AppUpgradeIdentity fromAndroidId(String value) {
        if (value == null) return null;
        String raw = value.trim().toUpperCase(Locale.ROOT);
        // Case is folded first, so lower-case hex is accepted; 1 to 16 hex digits pass, except
        // all-zero values and one listed value.
        if (!raw.matches("[0-9A-F]{1,16}")
                || raw.matches("0+")
                || raw.equals("9774D56D682E549C")) return null;
        // Left-pads to 16 hex digits, so ABC becomes B0000000000000ABC.
        return new AppUpgradeIdentity(
                "B" + String.format(Locale.ROOT, "%16s", raw).replace(' ', '0'),
                "",
                Kind.ANDROID_ID);
    }

    static AppUpgradeIdentity newInstallationIdentity() {
        // A UUID with its dashes removed gives 32 upper-case hex digits, which matches the
        // B-plus-32-hex check in restore.
        String installation = UUID.randomUUID().toString()
                .replace("-", "").toUpperCase(Locale.ROOT);
        return new AppUpgradeIdentity(
                "B" + installation,
                "",
                Kind.INSTALLATION);
    }

    /**
     * A null or unknown kind name makes valueOf throw, so the method returns null rather than
     * picking a kind.
     */
    static AppUpgradeIdentity restore(String terminalId, String storedKind) {
        Kind kind;
        try {
            kind = Kind.valueOf(storedKind);
        } catch (RuntimeException ignored) {
            return null;
        }

        // Every kind goes through normalizeTerminalId first, so a stored ID must also be 1 to 36
        // letters or digits.
        String restoredId = normalizeTerminalId(terminalId);
        if (restoredId.isEmpty()) return null;

        switch (kind) {
            case IMEI:
                String imei = PhoneImei.normalize(restoredId);
                return imei.isEmpty()
                        ? null
                        : new AppUpgradeIdentity(restoredId, restoredId, kind);
            case SERIAL:
                return restoredId.equals(FALLBACK_ID)
                        ? null
                        : new AppUpgradeIdentity(restoredId, "", kind);
            case ANDROID_ID:
                // The hex part is run through fromAndroidId again, so values it rejects, such as
                // all zeros, also fail on restore.
                return restoredId.matches("B[0-9A-F]{16}")
                        && fromAndroidId(restoredId.substring(1)) != null
                        ? new AppUpgradeIdentity(restoredId, "", kind)
                        : null;
            case INSTALLATION:
                return restoredId.matches("B[0-9A-F]{32}")
                        && !restoredId.substring(1).matches("0+")
                        ? new AppUpgradeIdentity(restoredId, "", kind)
                        : null;
            case FALLBACK:
                return restoredId.equals(FALLBACK_ID)
                        ? new AppUpgradeIdentity(restoredId, "", kind)
                        : null;
            default:
                return null;
        }
    }

    private static String normalizeSerial(String serial) {
        if (serial == null) return "";

        String value = serial.trim().toUpperCase(Locale.ROOT);
        // Placeholder words, all-zero values, one listed value, and anything that is not 1 to 36
        // letters or digits after trimming and upper-casing count as no serial.
        if (value.equals("UNKNOWN")
                || value.equals("NULL")
                || value.matches("0+")
                || value.equals("A0000000000001")
                || !value.matches("[A-Z0-9]{1,36}")) {
            return "";
        }

        return value;
    }
}
