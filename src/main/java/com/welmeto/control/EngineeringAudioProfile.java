/*
 * Snapshots an earphone pair's engineering audio settings into an immutable value and converts it
 * to a compact text token and back. capture reads an EarphoneState and sets feature bits only for
 * setting groups the device supports and has loaded. The private constructor then clamps or
 * defaults the scalars and fixes array lengths at 32 EQ bands and 6 WDRC points per ear. The with
 * methods build changed copies through that same constructor. encode writes a fixed binary layout,
 * Base64url-encodes it and appends a CRC32 checksum. decode reads the same fields in the same
 * order, accepts format versions 1 and 2, and returns null for any token it cannot fully validate.
 */
package com.welmeto.control;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Fields are set only in the private constructor, so capture, the with methods and decode all pass
 * through the same normalization.
 */
final class EngineeringAudioProfile {
    /**
     * Bit flags for the setting groups a profile carries; the constructor drops every other bit,
     * so featureMask stays within 0x3F. capture sets FEATURE_EQ_20_DB only together with
     * FEATURE_EQ, and the bit selects a +20 dB EQ ceiling instead of +12.
     */
    static final int FEATURE_GAIN_CAP = 0x01;
    static final int FEATURE_DAC = 0x02;
    static final int FEATURE_EQ = 0x04;
    static final int FEATURE_MUSIC = 0x08;
    static final int FEATURE_WDRC = 0x10;
    static final int FEATURE_EQ_20_DB = 0x20;
    /**
     * The only accepted gain cap values; validGainCap checks membership and normalizeGainCap falls
     * back to 20 for anything else.
     */
    static final int[] GAIN_CAPS_DB = {20, 23, 26, 30, 35};

    /**
     * Leading marker and format version of an encoded payload; decode rejects a payload whose
     * first int differs, and any version other than 1 or 2.
     */
    private static final int MAGIC = 0x424F434F;
    private static final int FORMAT_VERSION = 2;
    /**
     * WDRC defaults per ear: four ascending input points with their gains, padded with zeros to
     * six slots, matching the point count of 4 that decode assumes for version 1 tokens.
     */
    private static final int[] DEFAULT_WDRC_INPUT =
            {35, 50, 65, 95, 0, 0};
    private static final int[] DEFAULT_WDRC_GAIN =
            {-18, -9, 0, -3, 0, 0};

    final long savedAtMs;
    final String deviceId;
    final String firmwareVersion;
    final int protocolVersion;
    final int featureMask;
    final int gainCapDb;
    final int dacLeftDb;
    final int dacRightDb;
    final boolean eqEnabledLeft;
    final boolean eqEnabledRight;
    final int[] eqLeft;
    final int[] eqRight;
    final boolean musicLowProtection;
    final int musicGainDb;
    final boolean wdrcEnabledLeft;
    final boolean wdrcEnabledRight;
    final int wdrcPointCountLeft;
    final int wdrcPointCountRight;
    final int wdrcCalibrationLeft;
    final int wdrcCalibrationRight;
    final int wdrcCeilingLeft;
    final int wdrcCeilingRight;
    final int[] wdrcInputLeft;
    final int[] wdrcInputRight;
    final int[] wdrcGainLeft;
    final int[] wdrcGainRight;

    /**
     * Callers may pass nulls, arrays of the wrong length and out-of-range numbers. EQ arrays
     * become 32 entries clamped to -12..20, and WDRC arrays become six entries whose missing slots
     * come from the defaults. Invalid gain caps become 20, and DAC values outside 0..12 become 0.
     * New arrays are built for every array field, so the instance never shares an array with the
     * caller.
     */
    private EngineeringAudioProfile(long savedAtMs, String deviceId,
                                    String firmwareVersion, int protocolVersion,
                                    int featureMask, int gainCapDb, int dacLeftDb,
                                    int dacRightDb, boolean eqEnabledLeft,
                                    boolean eqEnabledRight, int[] eqLeft,
                                    int[] eqRight, boolean musicLowProtection,
                                    int musicGainDb,
                                    boolean wdrcEnabledLeft,
                                    boolean wdrcEnabledRight,
                                    int wdrcPointCountLeft,
                                    int wdrcPointCountRight,
                                    int wdrcCalibrationLeft,
                                    int wdrcCalibrationRight,
                                    int wdrcCeilingLeft,
                                    int wdrcCeilingRight,
                                    int[] wdrcInputLeft,
                                    int[] wdrcInputRight,
                                    int[] wdrcGainLeft,
                                    int[] wdrcGainRight) {
        this.savedAtMs = Math.max(0, savedAtMs);
        this.deviceId = normalizeIdentity(deviceId);
        this.firmwareVersion = normalizeText(firmwareVersion);
        // encode later writes this as a single byte, so only values up to 255 round-trip.
        this.protocolVersion = Math.max(0, protocolVersion);
        this.featureMask = featureMask & (FEATURE_GAIN_CAP | FEATURE_DAC
                | FEATURE_EQ | FEATURE_MUSIC | FEATURE_WDRC
                | FEATURE_EQ_20_DB);
        this.gainCapDb = normalizeGainCap(gainCapDb);
        this.dacLeftDb = normalizeDac(dacLeftDb);
        this.dacRightDb = normalizeDac(dacRightDb);
        this.eqEnabledLeft = eqEnabledLeft;
        this.eqEnabledRight = eqEnabledRight;
        this.eqLeft = normalizeEq(eqLeft);
        this.eqRight = normalizeEq(eqRight);
        this.musicLowProtection = musicLowProtection;
        this.musicGainDb = clamp(musicGainDb, 0, 6);
        this.wdrcEnabledLeft = wdrcEnabledLeft;
        this.wdrcEnabledRight = wdrcEnabledRight;
        this.wdrcPointCountLeft = normalizeWdrcPointCount(wdrcPointCountLeft);
        this.wdrcPointCountRight = normalizeWdrcPointCount(wdrcPointCountRight);
        this.wdrcCalibrationLeft = clamp(wdrcCalibrationLeft, 80, 130);
        this.wdrcCalibrationRight = clamp(wdrcCalibrationRight, 80, 130);
        // Ceilings are negative; encode writes them as signed bytes and decode reads them back
        // with readByte.
        this.wdrcCeilingLeft = clamp(wdrcCeilingLeft, -18, -1);
        this.wdrcCeilingRight = clamp(wdrcCeilingRight, -18, -1);
        this.wdrcInputLeft = normalizeWdrcArray(wdrcInputLeft,
                DEFAULT_WDRC_INPUT);
        this.wdrcInputRight = normalizeWdrcArray(wdrcInputRight,
                DEFAULT_WDRC_INPUT);
        this.wdrcGainLeft = normalizeWdrcArray(wdrcGainLeft,
                DEFAULT_WDRC_GAIN);
        this.wdrcGainRight = normalizeWdrcArray(wdrcGainRight,
                DEFAULT_WDRC_GAIN);
    }

    /**
     * EQ and WDRC count only when both ears are loaded, and music only when it is loaded. Values
     * for groups whose bit stays clear are still copied and normalized, so the arrays are always
     * complete. Example: EQ supported, left loaded, right not loaded gives neither FEATURE_EQ nor
     * FEATURE_EQ_20_DB. state must not be null.
     */
    static EngineeringAudioProfile capture(EarphoneState state, String deviceId,
                                           String firmwareVersion,
                                           long savedAtMs) {
        int mask = 0;
        if (state.engineeringGainCapSupported) mask |= FEATURE_GAIN_CAP;
        if (state.engineeringDacSupported) mask |= FEATURE_DAC;
        if (state.engineeringEqSupported && state.engineeringEqLoadedLeft
                && state.engineeringEqLoadedRight) {
            mask |= FEATURE_EQ;
            if (state.engineeringEqMaxDb == 20) {
                mask |= FEATURE_EQ_20_DB;
            }
        }
        if (state.engineeringMusicSupported && state.engineeringMusicLoaded) {
            mask |= FEATURE_MUSIC;
        }
        if (state.engineeringWdrcSupported && state.engineeringWdrcLoadedLeft
                && state.engineeringWdrcLoadedRight) {
            mask |= FEATURE_WDRC;
        }
        return new EngineeringAudioProfile(savedAtMs, deviceId, firmwareVersion,
                state.engineeringProtocolVersion, mask,
                state.engineeringGainCapDb, state.engineeringDacLeftDb,
                state.engineeringDacRightDb, state.engineeringEqEnabledLeft,
                state.engineeringEqEnabledRight,
                state.engineeringEqLeft, state.engineeringEqRight,
                state.engineeringMusicLowProtection,
                state.engineeringMusicGainDb,
                state.engineeringWdrcEnabledLeft,
                state.engineeringWdrcEnabledRight,
                state.engineeringWdrcPointCountLeft,
                state.engineeringWdrcPointCountRight,
                state.engineeringWdrcCalibrationLeft,
                state.engineeringWdrcCalibrationRight,
                state.engineeringWdrcCeilingLeft,
                state.engineeringWdrcCeilingRight,
                state.engineeringWdrcInputLeft,
                state.engineeringWdrcInputRight,
                state.engineeringWdrcGainLeft,
                state.engineeringWdrcGainRight);
    }

    /**
     * Upper band limit implied by the mask; the lower limit is -12 either way.
     */
    int eqMaxDb() {
        return hasFeature(FEATURE_EQ_20_DB) ? 20 : 12;
    }

    /**
     * Only toggles FEATURE_EQ_20_DB and leaves the band values unchanged. Switching to 12 can
     * therefore keep bands above +12; eqFits(12) tells whether they would fit.
     */
    EngineeringAudioProfile withEqMaxDb(int maxDb) {
        if (maxDb != 12 && maxDb != 20) {
            throw new IllegalArgumentException("EQ ceiling");
        }
        int mask = featureMask & ~FEATURE_EQ_20_DB;
        if (maxDb == 20) mask |= FEATURE_EQ_20_DB;
        return new EngineeringAudioProfile(savedAtMs, deviceId, firmwareVersion,
                protocolVersion, mask, gainCapDb, dacLeftDb, dacRightDb,
                eqEnabledLeft, eqEnabledRight,
                eqLeft, eqRight, musicLowProtection, musicGainDb,
                wdrcEnabledLeft, wdrcEnabledRight, wdrcPointCountLeft,
                wdrcPointCountRight, wdrcCalibrationLeft,
                wdrcCalibrationRight, wdrcCeilingLeft, wdrcCeilingRight,
                wdrcInputLeft, wdrcInputRight, wdrcGainLeft, wdrcGainRight);
    }

    /**
     * The EQ arrays are always 32 long, so both loops check every band. Example: a band at +15
     * fits a maximum of 20 but not 12.
     */
    boolean eqFits(int maxDb) {
        for (int value : eqLeft) {
            if (value < -12 || value > maxDb) return false;
        }
        for (int value : eqRight) {
            if (value < -12 || value > maxDb) return false;
        }
        return true;
    }

    boolean hasFeature(int feature) {
        return (featureMask & feature) != 0;
    }

    /**
     * A null side keeps its current bands and its enabled flag. A non-null side replaces the bands
     * and turns that ear on. Example: withEq(bands, null) enables the left ear and leaves the
     * right ear as it was.
     */
    EngineeringAudioProfile withEq(int[] left, int[] right) {
        return withEqState(left == null ? eqLeft : left,
                right == null ? eqRight : right,
                left != null || eqEnabledLeft,
                right != null || eqEnabledRight);
    }

    /**
     * Replaces the bands and flags of both ears and keeps every other field, including the feature
     * mask; the constructor normalizes the new arrays.
     */
    EngineeringAudioProfile withEqState(int[] left, int[] right,
                                        boolean leftEnabled,
                                        boolean rightEnabled) {
        return new EngineeringAudioProfile(savedAtMs, deviceId, firmwareVersion,
                protocolVersion, featureMask, gainCapDb, dacLeftDb, dacRightDb,
                leftEnabled, rightEnabled,
                left, right,
                musicLowProtection, musicGainDb, wdrcEnabledLeft,
                wdrcEnabledRight, wdrcPointCountLeft, wdrcPointCountRight,
                wdrcCalibrationLeft, wdrcCalibrationRight, wdrcCeilingLeft,
                wdrcCeilingRight, wdrcInputLeft, wdrcInputRight,
                wdrcGainLeft, wdrcGainRight);
    }

    /**
     * A profile counts only when it carries at least one feature and an identity that survives
     * normalization; decode and the history's prepend drop anything else.
     */
    boolean isUsable() {
        return featureMask != 0 && !deviceId.isEmpty();
    }

    /**
     * Compares normalized identities, so case, whitespace and separators are ignored; an empty
     * stored identity never matches.
     */
    boolean matchesDevice(String candidateIdentity) {
        return !deviceId.isEmpty()
                && deviceId.equals(normalizeIdentity(candidateIdentity));
    }

    /**
     * Clears the bits of groups the given device cannot take. The 20 dB bit is cleared whenever
     * the device ceiling is not 20, even when FEATURE_EQ stays. Example: mask 0x25 (gain cap, EQ,
     * 20 dB) on a device with a 12 dB ceiling that supports both groups gives 0x05.
     */
    int compatibleFeatureMask(EarphoneState state) {
        int mask = featureMask;
        if (state.engineeringEqMaxDb != 20) mask &= ~FEATURE_EQ_20_DB;
        if (!state.engineeringGainCapSupported) mask &= ~FEATURE_GAIN_CAP;
        if (!state.engineeringDacSupported) mask &= ~FEATURE_DAC;
        if (!state.engineeringEqSupported) mask &= ~FEATURE_EQ;
        if (!state.engineeringMusicSupported) mask &= ~FEATURE_MUSIC;
        if (!state.engineeringWdrcSupported) mask &= ~FEATURE_WDRC;
        return mask;
    }

    /**
     * The write order here is the format, and decode reads the same fields in the same order, so a
     * change to one side breaks reading tokens written by the other. Signed values (EQ bands, WDRC
     * ceilings and gains) are read back with readByte; the rest are read unsigned. The result is
     * the unpadded Base64url payload, a dot, and the CRC32 of the raw payload as eight uppercase
     * hex digits.
     */
    String encode() {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(raw);
            out.writeInt(MAGIC);
            out.writeByte(FORMAT_VERSION);
            out.writeLong(savedAtMs);
            out.writeUTF(deviceId);
            out.writeUTF(firmwareVersion);
            out.writeByte(protocolVersion);
            out.writeByte(featureMask);
            out.writeByte(gainCapDb);
            out.writeByte(dacLeftDb);
            out.writeByte(dacRightDb);
            out.writeBoolean(eqEnabledLeft);
            out.writeBoolean(eqEnabledRight);
            for (int value : eqLeft) out.writeByte(value);
            for (int value : eqRight) out.writeByte(value);
            out.writeBoolean(musicLowProtection);
            out.writeByte(musicGainDb);
            out.writeBoolean(wdrcEnabledLeft);
            out.writeBoolean(wdrcEnabledRight);
            out.writeByte(wdrcPointCountLeft);
            out.writeByte(wdrcPointCountRight);
            out.writeByte(wdrcCalibrationLeft);
            out.writeByte(wdrcCalibrationRight);
            out.writeByte(wdrcCeilingLeft);
            out.writeByte(wdrcCeilingRight);
            for (int value : wdrcInputLeft) out.writeByte(value);
            for (int value : wdrcInputRight) out.writeByte(value);
            for (int value : wdrcGainLeft) out.writeByte(value);
            for (int value : wdrcGainRight) out.writeByte(value);
            out.flush();
            byte[] payload = raw.toByteArray();
            CRC32 crc = new CRC32();
            crc.update(payload);
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(payload)
                    + "." + String.format(Locale.ROOT, "%08X", crc.getValue());
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * Returns null instead of throwing for null, blank, malformed, checksum-mismatched, truncated,
     * over-long or out-of-range input. Bad Base64 and a non-hex checksum raise
     * IllegalArgumentException (NumberFormatException is one of these), and running out of bytes
     * raises EOFException; both are caught below.
     */
    static EngineeringAudioProfile decode(String encoded) {
        if (encoded == null || encoded.trim().isEmpty()) return null;
        // The -1 limit keeps a trailing empty part, so "abc." gives two parts and then fails at
        // the checksum parse. The URL-safe alphabet has no dot, so a well-formed token splits into
        // exactly two parts.
        String[] parts = encoded.trim().split("\\.", -1);
        if (parts.length != 2) return null;
        try {
            byte[] payload = Base64.getUrlDecoder().decode(parts[0]);
            long expectedCrc = Long.parseUnsignedLong(parts[1], 16);
            CRC32 crc = new CRC32();
            crc.update(payload);
            // The checksum is compared before any field is read, so a corrupted payload is
            // rejected early.
            if (crc.getValue() != expectedCrc) return null;
            DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(payload));
            if (in.readInt() != MAGIC) return null;
            int version = in.readUnsignedByte();
            // Version 1 tokens end after the music fields and have no WDRC block.
            if (version != 1 && version != FORMAT_VERSION) return null;
            long savedAtMs = in.readLong();
            String deviceId = in.readUTF();
            String firmwareVersion = in.readUTF();
            int protocolVersion = in.readUnsignedByte();
            int featureMask = in.readUnsignedByte();
            int gainCapDb = in.readUnsignedByte();
            int dacLeftDb = in.readUnsignedByte();
            int dacRightDb = in.readUnsignedByte();
            boolean eqEnabledLeft = in.readBoolean();
            boolean eqEnabledRight = in.readBoolean();
            // Fixed at 32 bands per ear, the length that the constructor produces and encode
            // writes.
            int[] eqLeft = new int[32];
            int[] eqRight = new int[32];
            for (int i = 0; i < eqLeft.length; i++) eqLeft[i] = in.readByte();
            for (int i = 0; i < eqRight.length; i++)
                eqRight[i] = in.readByte();
            boolean musicLowProtection = in.readBoolean();
            int musicGainDb = in.readUnsignedByte();
            // Copies of the defaults, used as-is for version 1 tokens; version 2 overwrites every
            // slot, and the DEFAULT arrays themselves are never written.
            int[] wdrcInputLeft =
                    Arrays.copyOf(DEFAULT_WDRC_INPUT, DEFAULT_WDRC_INPUT.length);
            int[] wdrcInputRight =
                    Arrays.copyOf(DEFAULT_WDRC_INPUT, DEFAULT_WDRC_INPUT.length);
            int[] wdrcGainLeft =
                    Arrays.copyOf(DEFAULT_WDRC_GAIN, DEFAULT_WDRC_GAIN.length);
            int[] wdrcGainRight =
                    Arrays.copyOf(DEFAULT_WDRC_GAIN, DEFAULT_WDRC_GAIN.length);
            boolean wdrcEnabledLeft = false;
            boolean wdrcEnabledRight = false;
            int wdrcPointCountLeft = 4;
            int wdrcPointCountRight = 4;
            int wdrcCalibrationLeft = 110;
            int wdrcCalibrationRight = 110;
            int wdrcCeilingLeft = -3;
            int wdrcCeilingRight = -3;
            if (version >= FORMAT_VERSION) {
                wdrcEnabledLeft = in.readBoolean();
                wdrcEnabledRight = in.readBoolean();
                wdrcPointCountLeft = in.readUnsignedByte();
                wdrcPointCountRight = in.readUnsignedByte();
                wdrcCalibrationLeft = in.readUnsignedByte();
                wdrcCalibrationRight = in.readUnsignedByte();
                wdrcCeilingLeft = in.readByte();
                wdrcCeilingRight = in.readByte();
                for (int i = 0; i < wdrcInputLeft.length; i++) {
                    wdrcInputLeft[i] = in.readUnsignedByte();
                }
                for (int i = 0; i < wdrcInputRight.length; i++) {
                    wdrcInputRight[i] = in.readUnsignedByte();
                }
                for (int i = 0; i < wdrcGainLeft.length; i++) {
                    wdrcGainLeft[i] = in.readByte();
                }
                for (int i = 0; i < wdrcGainRight.length; i++) {
                    wdrcGainRight[i] = in.readByte();
                }
            } else {
                // A version 1 token cannot carry WDRC settings, so the bit is cleared even when
                // set.
                featureMask &= ~FEATURE_WDRC;
            }
            // Leftover bytes mean the token does not match this layout. The range checks reject
            // bad data instead of letting the constructor clamp it silently. Music gain values of
            // 7..12 still pass here, and the constructor then lowers them to 6; a stored 9 loads
            // as 6.
            if (in.available() != 0
                    || normalizeIdentity(deviceId).isEmpty()
                    || !validGainCap(gainCapDb) || !validDac(dacLeftDb)
                    || !validDac(dacRightDb) || musicGainDb > 12
                    || !validEq(eqLeft) || !validEq(eqRight)
                    || !validWdrc(wdrcPointCountLeft, wdrcCalibrationLeft,
                    wdrcCeilingLeft, wdrcInputLeft, wdrcGainLeft)
                    || !validWdrc(wdrcPointCountRight, wdrcCalibrationRight,
                    wdrcCeilingRight, wdrcInputRight, wdrcGainRight)) {
                return null;
            }
            EngineeringAudioProfile profile = new EngineeringAudioProfile(
                    savedAtMs, deviceId, firmwareVersion, protocolVersion,
                    featureMask, gainCapDb, dacLeftDb, dacRightDb,
                    eqEnabledLeft, eqEnabledRight, eqLeft, eqRight,
                    musicLowProtection, musicGainDb,
                    wdrcEnabledLeft, wdrcEnabledRight, wdrcPointCountLeft,
                    wdrcPointCountRight, wdrcCalibrationLeft,
                    wdrcCalibrationRight, wdrcCeilingLeft,
                    wdrcCeilingRight, wdrcInputLeft, wdrcInputRight,
                    wdrcGainLeft, wdrcGainRight);
            // A token that passes every check is still dropped when no feature bit remains, for
            // example a version 1 token whose only bit was WDRC.
            return profile.isUsable() ? profile : null;
        } catch (IllegalArgumentException | IOException ignored) {
            return null;
        }
    }

    /**
     * Pads with 0 or truncates to 32 bands. Example: a 10-entry input gives those 10 values, each
     * clamped to -12..20, followed by 22 zeros.
     */
    private static int[] normalizeEq(int[] bands) {
        int[] result = new int[32];
        if (bands != null) {
            System.arraycopy(bands, 0, result, 0,
                    Math.min(bands.length, result.length));
        }
        for (int i = 0; i < result.length; i++) {
            result[i] = clamp(result[i], -12, 20);
        }
        return result;
    }

    /**
     * Unlike normalizeEq, it requires the length to be exactly 32 already.
     */
    private static boolean validEq(int[] bands) {
        return bands != null
                && bands.length == 32
                && Arrays.stream(bands)
                .allMatch(value -> value >= -12 && value <= 20);
    }

    private static int normalizeWdrcPointCount(int value) {
        return clamp(value, 2, 6);
    }

    /**
     * Overlays the given values on a copy of the defaults, so a short array keeps default values
     * in its tail. No range check happens here; only decode checks ranges.
     */
    private static int[] normalizeWdrcArray(int[] values, int[] defaults) {
        int[] result = Arrays.copyOf(defaults, defaults.length);
        if (values != null) {
            System.arraycopy(values, 0, result, 0,
                    Math.min(values.length, result.length));
        }
        return result;
    }

    /**
     * Only the first pointCount entries are checked: inputs must lie in 20..120 and rise strictly,
     * and gains must lie in -24..12. Slots past the count may hold any value. Example: count 4
     * with inputs 35, 50, 65, 95 passes, while 35, 50, 50 fails at the third point.
     */
    private static boolean validWdrc(int pointCount, int calibration,
                                     int ceiling, int[] input, int[] gain) {
        if (pointCount < 2
                || pointCount > 6
                || calibration < 80 || calibration > 130
                || ceiling < -18 || ceiling > -1
                || input == null || gain == null
                || input.length != 6
                || gain.length != 6) {
            return false;
        }
        for (int index = 0; index < pointCount; index++) {
            if (input[index] < 20 || input[index] > 120
                    || gain[index] < -24 || gain[index] > 12
                    || (index > 0 && input[index] <= input[index - 1])) {
                return false;
            }
        }
        return true;
    }

    static boolean validGainCap(int value) {
        for (int candidate : GAIN_CAPS_DB) {
            if (candidate == value) return true;
        }
        return false;
    }

    private static int normalizeGainCap(int value) {
        return validGainCap(value) ? value : 20;
    }

    private static int normalizeDac(int value) {
        return validDac(value) ? value : 0;
    }

    private static boolean validDac(int value) {
        return value >= 0 && value <= 12;
    }

    /**
     * Example: " aa:bb-01 " becomes "AABB01". null becomes the empty string, which isUsable and
     * matchesDevice treat as having no identity.
     */
    static String normalizeIdentity(String raw) {
        return normalizeText(raw).toUpperCase(Locale.ROOT)
                .replaceAll("[^A-Z0-9]", "");
    }

    private static String normalizeText(String raw) {
        return raw == null ? "" : raw.trim();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
