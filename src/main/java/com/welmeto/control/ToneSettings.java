/*
 * Holds tone settings for two ears, indexed 0 and 1. Each ear has a preset id, twelve band offsets
 * in dB, a shift in half-dB steps and a legacy value, and activeMask records which ears have been
 * changed. select, adjust and shift write only the ears named in a 2-bit mask. valid, fitsDevice
 * and matches check the result, and encode and decode turn it into a semicolon-separated text
 * record and back. expand spreads the twelve band values over 32 slots using ENDS.
 */
package com.welmeto.control;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

final class ToneSettings {
    static final int BANDS = 12;
    static final int CUSTOM = 6;
    static final int MIN = -8;
    static final int MAX = 8;
    static final int DEFAULT_SHIFT_Q1 = -2;
    static final int SHIFT_MIN_Q1 = -24;
    static final int SHIFT_MAX_Q1 = 24;
    static final int CAP_EXPANDED_RANGE = 0x08;
    static final int CAP_CONTENT_HASH = 0x10;
    static final int CAP_PRESET_SLOTS = 0x20;
    /**
     * Band offsets used for the CUSTOM preset and by defaults(); every value lies within MIN..MAX.
     */
    private static final int[] DEFAULT_OFFSETS = {-7, -6, -5, -4, -3, -2, -1, 0, 0, 0, 1, 2};
    static final int COMMAND = 0x023a;
    static final int DEFAULT_PRESET = CUSTOM;

    static final String[] NAMES = {"自然", "清晰轻盈", "人声偏重", "柔和", "低音减弱", "温暖饱满"};
    static final String[] DESCRIPTIONS = {"保留原有听感", "低音减弱 · 高音微增", "突出中频层次",
            "减轻尖锐感", "减少低频厚重", "低频略丰厚"};
    static final String[] LABELS = {"250 Hz 以下", "250–500 Hz", "500–750 Hz", "750 Hz–1 kHz", "1–1.5 kHz",
            "1.5–2 kHz", "2–2.5 kHz", "2.5–3 kHz", "3–4 kHz", "4–5 kHz", "5–6 kHz", "6–8 kHz"};
    /**
     * Exclusive end slot of each band in the 32-slot layout: band 0 covers slot 0, band 4 covers
     * slots 4–5 and band 11 covers slots 24–31.
     */
    static final int[] ENDS = {1, 2, 3, 4, 6, 8, 10, 12, 16, 20, 24, 32};
    /**
     * Indexed by preset id 0..5; CUSTOM (6) has no row here and is resolved by preset(int).
     */
    private static final int[][] PRESETS = {
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {-3, -3, -2, -1, 0, 0, 1, 2, 2, 2, 1, 0},
            {-2, -2, -1, 0, 1, 2, 2, 2, 1, 0, -1, -1},
            {0, 0, 0, 0, 0, 0, 0, -1, -2, -3, -3, -2},
            {-4, -4, -3, -2, -1, 0, 0, 0, 0, 0, 0, 0},
            {1, 2, 1, 0, 0, 0, 0, 0, -1, -1, -2, -2}
    };

    /**
     * The default value 15 sets CAP_EXPANDED_RANGE but not CAP_CONTENT_HASH, so a freshly built
     * object fails hashed() until capabilities is replaced.
     */
    int capabilities = 15;
    /**
     * -1 means no hash; hashed() accepts only 0..0xffffffff, the range of a CRC32 value.
     */
    long contentHash = -1L;
    final int[] legacy = new int[2];
    final int[] preset = new int[2];
    final int[] shiftQ1 = new int[2];
    final int[][] offset = new int[2][BANDS];
    /**
     * Bit 0 and bit 1 stand for ears 0 and 1; select, adjust and shift set the bit of each ear
     * they write.
     */
    int activeMask;
    /**
     * valid() checks this against 0..0xffff, but it is neither encoded nor hashed, so decode
     * leaves it at 0.
     */
    int revision;

    /**
     * Accepts an optional V, then "1.", any number of zeros, "1.", the build digits and an
     * optional suffix after _, + or -. For example "V1.01.600_x" gives build 600 and returns true,
     * while "1.1.623" and build 0 return false. A build too long for an int fails parsing and
     * returns false.
     */
    static boolean firmwareNeedsUpgrade(String version) {
        if (version == null) return false;
        Matcher match = Pattern.compile(
                "(?i)^V?1\\.0*1\\.(\\d+)(?:[_+\\-].*)?$").matcher(version.trim());
        if (!match.matches()) return false;
        try {
            int build = Integer.parseInt(match.group(1));
            return build > 0 && build < 623;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Copies every array element by element, so later edits to either object do not reach the
     * other.
     */
    ToneSettings copy() {
        ToneSettings copy = new ToneSettings();
        copy.activeMask = activeMask;
        copy.revision = revision;
        copy.capabilities = capabilities;
        copy.contentHash = contentHash;
        for (int ear = 0; ear < 2; ear++) {
            copy.legacy[ear] = legacy[ear];
            copy.preset[ear] = preset[ear];
            copy.shiftQ1[ear] = shiftQ1[ear];
            System.arraycopy(offset[ear], 0, copy.offset[ear], 0, BANDS);
        }
        return copy;
    }

    /**
     * Returns a fresh clone, so callers may modify the array without changing the tables. An id
     * outside 0..6 throws.
     */
    static int[] preset(int id) {
        if (id == CUSTOM) return DEFAULT_OFFSETS.clone();
        if (id < 0 || id >= PRESETS.length) throw new IllegalArgumentException("Preset");
        return PRESETS[id].clone();
    }

    /**
     * Both ears start active on CUSTOM with shift -2, which is -1 dB; legacy stays 0.
     */
    static ToneSettings defaults() {
        ToneSettings value = new ToneSettings();
        value.activeMask = 0x03;
        for (int ear = 0; ear < 2; ear++) {
            value.preset[ear] = CUSTOM;
            value.offset[ear] = DEFAULT_OFFSETS.clone();
            value.shiftQ1[ear] = DEFAULT_SHIFT_Q1;
        }
        return value;
    }

    /**
     * The mask must be 1, 2 or 3. preset(id) runs before the loop, so a bad id throws before any
     * ear changes. Each ear gets its own clone, so the two ears never share one array.
     */
    void select(int mask, int id) {
        if (mask <= 0 || (mask & 0x03) != mask) throw new IllegalArgumentException("Ear mask");
        int[] values = preset(id);
        for (int ear = 0; ear < 2; ear++) {
            int bit = 1 << ear;
            if ((mask & bit) == 0) continue;
            preset[ear] = id;
            offset[ear] = values.clone();
            shiftQ1[ear] = presetDefaultShiftQ1(id);
            activeMask |= bit;
        }
    }

    /**
     * Checks the value only against MIN..MAX; the narrower range of a device without expanded
     * range is enforced separately by fitsDevice.
     */
    void adjust(int mask, int band, int value) {
        if (mask <= 0 || (mask & 0x03) != mask || band < 0 || band >= BANDS
                || value < MIN || value > MAX) throw new IllegalArgumentException("Tone range");
        for (int ear = 0; ear < 2; ear++) {
            int bit = 1 << ear;
            if ((mask & bit) == 0) continue;
            offset[ear][band] = value;
            activeMask |= bit;
        }
    }

    /**
     * value is in half-dB units, so 24 means +12 dB.
     */
    void shift(int mask, int value) {
        if (mask <= 0 || (mask & 0x03) != mask || value < SHIFT_MIN_Q1 || value > SHIFT_MAX_Q1)
            throw new IllegalArgumentException("Tone shift");
        for (int ear = 0; ear < 2; ear++) {
            int bit = 1 << ear;
            if ((mask & bit) == 0) continue;
            shiftQ1[ear] = value;
            activeMask |= bit;
        }
    }

    float total(int ear, int band) {
        // Combined level in dB; for example an offset of 2 with shiftQ1 -3 gives 2 + (-1.5) = 0.5.
        return offset[ear][band] + shiftQ1[ear] * 0.5f;
    }

    int minimumDb() {
        // Without CAP_EXPANDED_RANGE the allowed range is -7..3 dB instead of -8..8.
        return (capabilities & CAP_EXPANDED_RANGE) != 0 ? MIN : MIN + 1;
    }

    int maximumDb() {
        return (capabilities & CAP_EXPANDED_RANGE) != 0 ? MAX : MAX - 5;
    }

    /**
     * Checks this object's offsets against the other object's range and ignores the shift; mask
     * bits above bit 1 are ignored.
     */
    boolean fitsDevice(ToneSettings device, int mask) {
        if (device == null) return false;
        for (int ear = 0; ear < 2; ear++) {
            if ((mask & (1 << ear)) == 0) continue;
            for (int value : offset[ear])
                if (value < device.minimumDb() || value > device.maximumDb()) return false;
        }
        return true;
    }

    boolean valid() {
        // Only bits 0 and 1 may be set in activeMask.
        if ((activeMask & ~0x03) != 0 || revision < 0 || revision > 0xffff) return false;
        for (int ear = 0; ear < 2; ear++) {
            if (legacy[ear] < 0 || legacy[ear] > 3 || preset[ear] < 0
                    || preset[ear] > CUSTOM || offset[ear].length != BANDS
                    || shiftQ1[ear] < SHIFT_MIN_Q1
                    || shiftQ1[ear] > SHIFT_MAX_Q1) return false;
            for (int value : offset[ear]) if (value < MIN || value > MAX) return false;
        }
        return true;
    }

    boolean matches(ToneSettings requested, int mask) {
        // Every ear in mask must be active in requested. Legacy, capabilities and hash are not
        // compared.
        if (requested == null || (requested.activeMask & mask) != mask) return false;
        for (int ear = 0; ear < 2; ear++) {
            if ((mask & (1 << ear)) == 0) continue;
            if (preset[ear] != requested.preset[ear] || shiftQ1[ear] != requested.shiftQ1[ear]
                    || !Arrays.equals(offset[ear], requested.offset[ear])) return false;
        }
        return true;
    }

    String name(int ear) {
        // An ear never changed and carrying a nonzero legacy value is shown with the legacy-tone
        // label rather than its preset name.
        if ((activeMask & (1 << ear)) == 0 && legacy[ear] != 0) return "原有音色";
        return preset[ear] == CUSTOM ? "我的自定义音色" : NAMES[preset[ear]];
    }

    boolean hashed() {
        return (capabilities & CAP_CONTENT_HASH) != 0 && contentHash >= 0L
                && contentHash <= 0xffffffffL;
    }

    /**
     * CRC32.update(int) uses only the low byte of each value, so -3 adds 0xFD. The field order
     * fixes the result; revision, capabilities and contentHash are not included.
     */
    long localHash() {
        CRC32 checksum = new CRC32();
        checksum.update(activeMask);
        checksum.update(preset[0]);
        checksum.update(preset[1]);
        for (int ear = 0; ear < 2; ear++) for (int value : offset[ear]) checksum.update(value);
        checksum.update(shiftQ1[0]);
        checksum.update(shiftQ1[1]);
        checksum.update(legacy[0]);
        checksum.update(legacy[1]);
        return checksum.getValue();
    }

    /**
     * Format is "v1;mask;capabilities;hash;ear0;ear1", with each ear written as
     * legacy,preset,shift followed by its 12 offsets. For example defaults() encodes as
     * "v1;3;15;-1;0,6,-2,-7,…".
     */
    String encode() {
        StringBuilder out = new StringBuilder("v1;").append(activeMask).append(';')
                .append(capabilities).append(';').append(contentHash);
        for (int ear = 0; ear < 2; ear++) {
            out.append(';').append(legacy[ear]).append(',').append(preset[ear]).append(',')
                    .append(shiftQ1[ear]);
            for (int value : offset[ear]) out.append(',').append(value);
        }
        return out.toString();
    }

    /**
     * Any parse error returns null, as does a record failing valid() or hashed(); so the encoding
     * of defaults(), with capabilities 15 and hash -1, decodes to null.
     */
    static ToneSettings decode(String encoded) {
        if (encoded == null) return null;
        try {
            String[] fields = encoded.split(";");
            if (fields.length != 6 || !"v1".equals(fields[0])) return null;
            ToneSettings value = new ToneSettings();
            value.activeMask = Integer.parseInt(fields[1]);
            value.capabilities = Integer.parseInt(fields[2]);
            value.contentHash = Long.parseLong(fields[3]);
            for (int ear = 0; ear < 2; ear++) {
                String[] ears = fields[4 + ear].split(",");
                // Each ear needs 15 fields: legacy, preset, shift and the 12 offsets.
                if (ears.length != 2 + 1 + BANDS) return null;
                value.legacy[ear] = Integer.parseInt(ears[0]);
                value.preset[ear] = Integer.parseInt(ears[1]);
                value.shiftQ1[ear] = Integer.parseInt(ears[2]);
                for (int band = 0; band < BANDS; band++)
                    value.offset[ear][band] = Integer.parseInt(ears[3 + band]);
            }
            return value.valid() && value.hashed() ? value : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns the first band whose end exceeds slot; for example slot 5 maps to band 4 because
     * ENDS[4] is 6. Any slot of 32 or more maps to the last band.
     */
    static int group(int slot) {
        for (int band = 0; band < BANDS; band++) if (slot < ENDS[band]) return band;
        return BANDS - 1;
    }

    // Spreads the 12 band values over 32 slots, following ENDS.
    static int[] expand(int[] requested) {
        if (requested.length != BANDS) throw new IllegalArgumentException();
        int[] expanded = new int[32];
        // For example slot 20 is not below ENDS[9] (20) but is below ENDS[10] (24), so it takes
        // band 10's value.
        for (int slot = 0; slot < 32; slot++) expanded[slot] = requested[group(slot)];
        return expanded;
    }

    static int presetDefaultShiftQ1(int preset) {
        // Preset 1 starts at +2 dB (4 half-steps), CUSTOM at -1 dB and every other preset at 0.
        return preset == 1 ? 4 : (preset == CUSTOM ? DEFAULT_SHIFT_Q1 : 0);
    }
}
