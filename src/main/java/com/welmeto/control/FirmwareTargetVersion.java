/*
 * Turns a raw target-version string into a full version string, or throws
 * IllegalArgumentException. A full form (optional V, three or four dotted numbers, then eight and
 * six digit fields) is returned with an uppercase V. A short alias form is accepted only if the
 * main firmware image passes header checks and contains exactly one embedded version string whose
 * revision, and date field if given, agree with the alias. In that case the embedded string is
 * returned.
 */
package com.welmeto.control;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FirmwareTargetVersion {
    private static final Pattern FULL = Pattern.compile("(?i)V?\\d+(?:\\.\\d+){2,3}_\\d{8}_\\d{6}");
    /**
     * Accepts 1.01, 1.1, 1.001 and similar prefixes, a revision of up to nine digits, and an
     * optional eight-digit field.
     */
    private static final Pattern ALIAS = Pattern.compile("(?i)V?1\\.0*1\\.([0-9]{1,9})(?:_([0-9]{8}))?");
    private static final Pattern INTERNAL = Pattern.compile(
            "V1\\.01\\.([0-9]+)_([0-9]{8})_([0-9]{6})");
    private static final long MAIN_BASE = 0x3401_8000L;
    private static final int MAX_MAIN_BYTES = 4_000 * 1024;

    private FirmwareTargetVersion() { }

    static String resolve(String raw, byte[] mainFirmware) {
        String value = raw == null ? "" : raw.trim();
        Matcher full = FULL.matcher(value);
        // A leading lowercase v is replaced, so "v1.2.3_…" becomes "V1.2.3_…"; a value without any
        // prefix gets a V added.
        if (full.matches()) return value.startsWith("V") ? value : "V" + value.replaceFirst("^v", "");
        Matcher alias = ALIAS.matcher(value);
        if (!alias.matches()) throw invalid();
        String firmwareVersion = readMainVersion(mainFirmware);
        Matcher embedded = INTERNAL.matcher(firmwareVersion);
        // Revisions are compared after leading zeros are stripped; the eight-digit field is
        // compared only when the alias supplies one.
        if (!embedded.matches()
                || !revision(alias.group(1)).equals(revision(embedded.group(1)))
                || (alias.group(2) != null && !alias.group(2).equals(embedded.group(2)))) {
            throw invalid();
        }
        return firmwareVersion;
    }

    /**
     * Strips leading zeros but keeps a final one: "0012" becomes "12", and "000" becomes "0".
     */
    private static String revision(String value) { return value.replaceFirst("^0+(?!$)", ""); }

    private static String readMainVersion(byte[] firmware) {
        // The image must be between 4096 bytes and MAX_MAIN_BYTES long.
        if (firmware == null || firmware.length < 4_096 || firmware.length > MAX_MAIN_BYTES) throw invalid();
        long magic = le32(firmware, 0);
        // The word at offset 12, minus MAIN_BASE, is used as an offset into the image; it must be
        // at least 16 and inside the array.
        long header = le32(firmware, 12) - MAIN_BASE;
        if ((magic != 0xffff_ffffL && magic != 0xbe57_ec1cL)
                || header < 16 || header >= firmware.length) {
            throw invalid();
        }
        // Reads up to 4096 bytes at that offset as ASCII text.
        String app = new String(firmware, (int) header,
                Math.min(4_096, firmware.length - (int) header), StandardCharsets.US_ASCII);
        // Both lines must appear exactly, each with a newline on both sides.
        if (!app.contains("\nCHIP_SUBSYS=bth\n") || !app.contains("\nOTA_CODE_OFFSET=0x18000\n")) {
            throw invalid();
        }
        final Set<String> versions = new HashSet<>();
        // A candidate starts at the array start or after a zero byte and begins with "V1.01."; the
        // bound i + 6 < length keeps indices i through i+5 in range.
        for (int i = 0; i + 6 < firmware.length; ++i) {
            if ((i > 0 && firmware[i - 1] != 0) || firmware[i] != 'V'
                    || firmware[i + 1] != '1' || firmware[i + 2] != '.'
                    || firmware[i + 3] != '0' || firmware[i + 4] != '1'
                    || firmware[i + 5] != '.') {
                continue;
            }
            int end = i;
            while (end < firmware.length && end - i < 64 && firmware[end] != 0) ++end;
            // Strings with no zero terminator within 64 bytes, or that run to the end of the
            // array, are skipped.
            if (end >= firmware.length || firmware[end] != 0) continue;
            String version = new String(firmware, i, end - i, StandardCharsets.US_ASCII);
            if (INTERNAL.matcher(version).matches()) versions.add(version);
            // The set merges repeats of the same string, but two distinct valid strings fail at
            // once.
            if (versions.size() > 1) throw invalid();
        }
        if (versions.size() != 1) throw invalid();
        return versions.iterator().next();
    }

    private static long le32(byte[] value, int offset) {
        // Reads an unsigned little-endian 32-bit value; the masks stop sign extension, so bytes 01
        // 02 03 04 give 0x04030201.
        return ((long) value[offset] & 0xffL)
                | (((long) value[offset + 1] & 0xffL) << 8)
                | (((long) value[offset + 2] & 0xffL) << 16)
                | (((long) value[offset + 3] & 0xffL) << 24);
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("升级目标信息不完整，请重新检查更新");
    }
}
