/*
 * Builds read-request frames and strictly validates 161-byte snapshot replies into an
 * EngineeringAudioProfile plus device-state fields. decode checks the header, token and expected
 * identity, then a CRC over bytes 0–156 and a CRC of the expected firmware string at bytes
 * 153–156. Next it range-checks the settings, EQ, noise and WDRC blocks. Only then does it fill an
 * EarphoneState and capture the profile. The private constructor runs only after validation, so
 * its fields come from checked bytes.
 */
package com.welmeto.control;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.CRC32;

/** Strict decoder for firmware snapshot schema 1. */
final class FittingDeviceSnapshot {
    static final int SCHEMA = 0x01;
    static final int MARKER = 0xC1;
    static final int OP_READ = 0x11;
    static final int OP_READ_EQ = 0x17;
    /**
     * Layout: marker, schema, opcode, big-endian token at 3–6, profile bytes 7–109, state bytes
     * 110–119, noise 120–122, self-voice flag 123, own-voice model 124–135, DSP ready 136, peaks
     * and clips 137–152, then two CRCs.
     */
    static final int SIZE = 161;
    static final int CRC_OFFSET = 157;
    static final int SNAPSHOT_NOISE_MIN_DB = 1;
    static final int SNAPSHOT_NOISE_MAX_DB = 18;

    final EngineeringAudioProfile profile;
    final int token;
    final int audioMode;
    final int hearingMode;
    final boolean hearingOn;
    final int outputIndexLeft;
    final int outputIndexRight;
    final int hearingIndexLeft;
    final int hearingIndexRight;
    final int scene;
    final boolean dspReady;
    final long[] rollingPeaks;
    final long[] clips;
    private final byte[] wire;

    /**
     * The cast keeps the token's bit pattern, so bytes FF FF FF FE give -2, matching tokens sent
     * from negative counters.
     */
    private FittingDeviceSnapshot(byte[] wire, EngineeringAudioProfile profile) {
        this.wire = wire.clone();
        this.profile = profile;
        token = (int) be32(wire, 3);
        audioMode = u8(wire[110]);
        hearingMode = u8(wire[111]);
        hearingOn = wire[112] != 0;
        outputIndexLeft = u8(wire[113]);
        outputIndexRight = u8(wire[114]);
        hearingIndexLeft = u8(wire[115]);
        hearingIndexRight = u8(wire[116]);
        scene = u8(wire[117]);
        dspReady = wire[136] != 0;
        rollingPeaks = new long[] { be32(wire, 137), be32(wire, 141) };
        clips = new long[] { be32(wire, 145), be32(wire, 149) };
    }

    static int[] request(int token) {
        // Opcode followed by the token big-endian, so token 0x01020304 gives {0x11, 1, 2, 3, 4}.
        return new int[] { OP_READ, token >>> 24 & 0xff, token >>> 16 & 0xff,
                token >>> 8 & 0xff, token & 0xff };
    }

    static int[] requestEq(int token) {
        int[] request = request(token);
        request[0] = OP_READ_EQ;
        return request;
    }

    /**
     * Lanes 0–2 map to bytes 120–122, which decode has already limited to 1–18 dB.
     */
    int noiseDb(int lane) {
        if (lane < 0
                || lane > 2) {
            throw new IllegalArgumentException();
        }
        return u8(wire[lane + 0x78]);
    }

    static boolean isSnapshot(byte[] frame) {
        return frame != null && frame.length > 0 && u8(frame[0]) == MARKER;
    }

    static int tokenOf(byte[] frame) {
        // Returns 0 for short or non-snapshot frames, and decode never accepts 0 as a token.
        return isSnapshot(frame) && frame.length >= 7 ? (int) be32(frame, 3) : 0;
    }

    static FittingDeviceSnapshot decode(byte[] wire, int expectedToken,
                                        String expectedMac,
                                        String expectedFirmware, long now) {
        return decode(wire, expectedToken, expectedMac, expectedFirmware,
                now, 12);
    }

    /**
     * Returns null on any validation failure instead of throwing.
     */
    static FittingDeviceSnapshot decode(byte[] wire, int expectedToken,
                                        String expectedMac,
                                        String expectedFirmware, long now,
                                        int eqLimit) {
        if (eqLimit != 12 && eqLimit != 20) return null;
        if (wire == null || wire.length != SIZE || u8(wire[0]) != MARKER
                || u8(wire[1]) != SCHEMA
                || (u8(wire[2]) != OP_READ
                    && u8(wire[2]) != OP_READ_EQ)
                || (int) be32(wire, 3) != expectedToken || expectedToken == 0
                || EngineeringAudioProfile.normalizeIdentity(expectedMac).isEmpty()
                || expectedFirmware == null
                || expectedFirmware.trim().isEmpty()
                || "--".equals(expectedFirmware)) return null;
        CRC32 crc = new CRC32();
        crc.update(wire, 0, CRC_OFFSET);
        if (crc.getValue() != be32(wire, CRC_OFFSET)) return null;
        // Reset so the second CRC covers only the firmware string, binding the snapshot to the
        // expected firmware.
        crc.reset();
        crc.update(expectedFirmware.getBytes(StandardCharsets.UTF_8));
        if (crc.getValue() != be32(wire, 153)) return null;
        // Byte 7 must equal 31; the gain cap must be one of five allowed values and DAC levels
        // must be 0–12.
        if (u8(wire[7]) != 31 || !gainCap(u8(wire[8]))
                || !dac(u8(wire[9])) || !dac(u8(wire[10]))
                || u8(wire[11]) > 3 || u8(wire[12]) > 1
                || u8(wire[13]) > 12 || u8(wire[110]) > 2
                || u8(wire[111]) > 2 || u8(wire[112]) > 1
                || u8(wire[113]) > 16 || u8(wire[114]) > 16
                || u8(wire[115]) > 15 || u8(wire[116]) > 15
                || u8(wire[117]) > 2 || u8(wire[118]) > 3
                || u8(wire[119]) > 3 || u8(wire[123]) > 1
                || u8(wire[136]) > 1) return null;
        // Bytes 14–77 hold 32 left and then 32 right signed EQ bands, each within -12 to eqLimit.
        for (int index = 14; index < 78; index++) {
            if (wire[index] < -12 || wire[index] > eqLimit) return null;
        }
        for (int index = 120; index < 123; index++) {
            if (u8(wire[index]) < SNAPSHOT_NOISE_MIN_DB
                    || u8(wire[index]) > SNAPSHOT_NOISE_MAX_DB) {
                return null;
            }
        }
        // Two 16-byte WDRC blocks, left at 78 and right at 94.
        if (!validWdrc(wire, 78) || !validWdrc(wire, 94)) return null;

        // Every capability and loaded flag is set so capture treats the snapshot as a complete
        // parameter set.
        EarphoneState parameters = new EarphoneState();
        parameters.engineeringProtocolVersion = 2;
        parameters.engineeringEqMaxDb = eqLimit;
        parameters.engineeringSummaryLoaded = true;
        parameters.engineeringDacSupported = true;
        parameters.engineeringGainCapSupported = true;
        parameters.engineeringWdrcSupported = true;
        parameters.engineeringMusicSupported = true;
        parameters.engineeringEqSupported = true;
        parameters.engineeringEqLoadedRight = true;
        parameters.engineeringEqLoadedLeft = true;
        parameters.engineeringWdrcLoadedRight = true;
        parameters.engineeringWdrcLoadedLeft = true;
        parameters.engineeringMusicLoaded = true;
        parameters.engineeringGainCapDb = u8(wire[8]);
        parameters.engineeringDacLeftDb = u8(wire[9]);
        parameters.engineeringDacRightDb = u8(wire[10]);
        // Bit 0 enables left EQ and bit 1 enables right EQ.
        parameters.engineeringEqEnabledLeft = (wire[11] & 0x01) != 0;
        parameters.engineeringEqEnabledRight = (wire[11] & 0x02) != 0;
        parameters.engineeringMusicLowProtection = wire[12] != 0;
        parameters.engineeringMusicGainDb = u8(wire[13]);
        for (int index = 0; index < 32; index++) {
            parameters.engineeringEqLeft[index] = wire[14 + index];
            parameters.engineeringEqRight[index] = wire[46 + index];
        }
        readWdrc(wire, 78, parameters, true);
        readWdrc(wire, 94, parameters, false);
        EngineeringAudioProfile profile = EngineeringAudioProfile.capture(
                parameters, expectedMac, expectedFirmware, now);
        return new FittingDeviceSnapshot(wire, profile);
    }

    String encodeWire() { return Base64.getEncoder().encodeToString(wire); }
    byte[] profileBytes() { return Arrays.copyOfRange(wire, 7, 110); }
    byte[] ownVoiceModel() { return Arrays.copyOfRange(wire, 124, 136); }
    boolean selfVoiceEnabled() { return wire[123] != 0; }

    /**
     * Copies all six points whatever the point count; inputs are unsigned and gains signed,
     * followed by enable, count, calibration and signed ceiling.
     */
    private static void readWdrc(byte[] wire, int offset, EarphoneState target,
                                 boolean left) {
        int[] inputs = left
                ? target.engineeringWdrcInputLeft : target.engineeringWdrcInputRight;
        int[] gains = left
                ? target.engineeringWdrcGainLeft : target.engineeringWdrcGainRight;
        for (int index = 0; index < 6; index += 1) {
            inputs[index] = u8(wire[offset + 4 + index]);
            gains[index] = wire[offset + 10 + index];
        }
        if (left) {
            target.engineeringWdrcEnabledLeft = wire[offset] != 0;
            target.engineeringWdrcPointCountLeft = u8(wire[offset + 1]);
            target.engineeringWdrcCalibrationLeft = u8(wire[offset + 2]);
            target.engineeringWdrcCeilingLeft = wire[offset + 3];
        } else {
            target.engineeringWdrcEnabledRight = wire[offset] != 0;
            target.engineeringWdrcPointCountRight = u8(wire[offset + 1]);
            target.engineeringWdrcCalibrationRight = u8(wire[offset + 2]);
            target.engineeringWdrcCeilingRight = wire[offset + 3];
        }
    }

    /**
     * Only the first count points are checked, and inputs must strictly rise, so inputs 40, 60, 60
     * fail.
     */
    private static boolean validWdrc(byte[] wire, int offset) {
        if (u8(wire[offset]) > 1) return false;
        int points = u8(wire[offset + 1]);
        if (points < 2 || points > 6 || u8(wire[offset + 2]) < 80
                || u8(wire[offset + 2]) > 130 || wire[offset + 3] < -18
                || wire[offset + 3] > -1) return false;
        for (int point = 0; point < points; point += 1) {
            int input = u8(wire[offset + 4 + point]);
            int gain = wire[offset + 10 + point];
            if (input < 20 || input > 120 || gain < -24 || gain > 12
                    || (point > 0 && input
                    <= u8(wire[offset + 4 + point - 1]))) return false;
        }
        return true;
    }

    private static boolean dac(int value) { return value >= 0 && value <= 12; }
    private static boolean gainCap(int value) {
        return value == 20 || value == 23 || value == 26 || value == 30
                || value == 35;
    }
    /**
     * Unsigned big-endian read held in a long, so FF 00 00 01 gives 4278190081.
     */
    private static long be32(byte[] data, int offset) {
        return ((long)u8(data[offset])<<24) | ((long)u8(data[offset+1])<<16)
                | ((long)u8(data[offset+2])<<8) | u8(data[offset+3]);
    }
    private static int u8(byte value) { return value & 0xff; }
}
