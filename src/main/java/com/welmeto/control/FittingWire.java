/*
 * Encodes fitting commands into outgoing frames and validates the 18-byte acknowledgement frames
 * that come back. Outgoing frames start with an operation byte, a 32-bit token and a 32-bit
 * transaction, all big-endian. APPLY and APPLY_EQ frames also carry a CRC32 of the device's
 * current profile bytes and the 103-byte desired profile. Every frame ends with a CRC32 over all
 * bytes before it. decode returns null for any malformed acknowledgement. Ack.accepted then checks
 * that the result code, stage and persistent-feature byte match the acknowledged operation.
 */
package com.welmeto.control;

import java.util.zip.CRC32;

final class FittingWire {
  static final int MARKER = 0xc2;
  static final int PROFILE_SIZE = 103;
  static final int APPLY = 0x12;
  static final int RESTORE = 0x13;
  static final int COMMIT = 0x14;
  static final int FINALIZE = 0x15;
  static final int APPLY_EQ = 0x16;
  static final int OK = 0;
  static final int BUSY = 2;

  /**
   * Fields are read straight from fixed offsets, so an Ack should only be built by decode after
   * the frame has passed its checks.
   */
  static final class Ack {
    final int operation;
    final int token;
    final int transaction;
    final int result;
    final int stage;
    final int persistentFeatures;

    Ack(byte[] frame) {
      operation = u8(frame[2]);
      token = get32(frame, 3);
      transaction = get32(frame, 7);
      result = u8(frame[11]);
      stage = u8(frame[12]);
      persistentFeatures = u8(frame[13]);
    }

    /**
     * A result of OK is not enough on its own; each operation also needs its own stage value, and
     * some need a persistent-feature value. For example, COMMIT is accepted only with stage 2 and
     * persistentFeatures 4. An unknown operation is always rejected.
     */
    boolean accepted() {
      if (result != OK) return false;
      switch (operation) {
        case APPLY:
        case APPLY_EQ:
          return stage == 1;
        case RESTORE:
          return stage == 4 && persistentFeatures == 0;
        case COMMIT:
          return stage == 2 && persistentFeatures == 4;
        case FINALIZE:
          return stage == 3 && persistentFeatures == 4;
        default:
          return false;
      }
    }
  }

  /**
   * Acknowledgement layout: 0 marker, 1 version 1, 2 operation, 3-6 token, 7-10 transaction, 11
   * result, 12 stage, 13 persistent features, 14-17 CRC32 of bytes 0-13. Zero tokens and zero
   * transactions are rejected, as are out-of-range bytes and a CRC mismatch.
   */
  static Ack decode(byte[] frame) {
    if (frame == null || frame.length != 18 || u8(frame[0]) != MARKER
        || frame[1] != 1 || u8(frame[2]) < APPLY || u8(frame[2]) > APPLY_EQ
        || get32(frame, 3) == 0 || get32(frame, 7) == 0
        || u8(frame[11]) > 5 || u8(frame[12]) > 5
        || (frame[13] != 0 && frame[13] != 4)
        || get32(frame, 14) != crc(frame, 14)) {
      return null;
    }
    return new Ack(frame);
  }

  /**
   * Only RESTORE, COMMIT and FINALIZE are allowed here because they carry no profile; APPLY and
   * APPLY_EQ go through apply.
   */
  static int[] command(int operation, int token, int transaction) {
    if (operation < RESTORE || operation > FINALIZE) {
      throw new IllegalArgumentException("operation");
    }
    return packet(operation, token, transaction, null, null);
  }

  static int[] apply(int token, int transaction, FittingDeviceSnapshot snapshot,
      EngineeringAudioProfile target) {
    return apply(token, transaction, snapshot, target, false);
  }

  /**
   * Refuses a target built for another device or firmware, one missing any of the five low feature
   * bits, or one whose EQ exceeds the snapshot's limit. This check happens before any bytes are
   * built.
   */
  static int[] apply(int token, int transaction, FittingDeviceSnapshot snapshot,
      EngineeringAudioProfile target, boolean eqOnly) {
    if (snapshot == null || target == null
        || !target.matchesDevice(snapshot.profile.deviceId)
        || !target.firmwareVersion.equals(snapshot.profile.firmwareVersion)
        || (target.featureMask & 0x1f) != 31
        || !target.eqFits(snapshot.profile.eqMaxDb())) {
      throw new IllegalArgumentException("profile identity/capability");
    }
    byte[] payload = profile(target);
    // In EQ-only mode, the device's current profile is kept and only the EQ enable byte (4) and
    // the 64 EQ bytes (7-70) are replaced. Gain, DAC, music and WDRC settings are left as they are
    // on the device.
    if (eqOnly) {
      byte[] mixed = snapshot.profileBytes();
      mixed[4] = payload[4];
      System.arraycopy(payload, 7, mixed, 7, 64);
      payload = mixed;
    }
    return packet(eqOnly ? APPLY_EQ : APPLY, token, transaction, snapshot.profileBytes(), payload);
  }

  /**
   * Profile layout: 0 feature mask, 1 gain cap, 2-3 DAC left/right, 4 EQ enables, 5 music low
   * protection, 6 music gain, 7-38 left EQ, 39-70 right EQ, then a 16-byte WDRC block per ear.
   * Each int is narrowed to its low 8 bits, so -3 is stored as 0xFD.
   */
  static byte[] profile(EngineeringAudioProfile profile) {
    byte[] value = new byte[PROFILE_SIZE];
    value[0] = (byte) (profile.featureMask & 0x1f);
    value[1] = (byte) profile.gainCapDb;
    value[2] = (byte) profile.dacLeftDb;
    value[3] = (byte) profile.dacRightDb;
    // Bit 0 is left and bit 1 is right, so both ears enabled gives 3.
    value[4] = (byte) (
        (profile.eqEnabledLeft ? 1 : 0) | (profile.eqEnabledRight ? 2 : 0));
    value[5] = (byte) (profile.musicLowProtection ? 1 : 0);
    value[6] = (byte) profile.musicGainDb;
    for (int index = 0; index < 32; index++) {
      value[7 + index] = (byte) profile.eqLeft[index];
      value[39 + index] = (byte) profile.eqRight[index];
    }
    for (int ear = 0; ear < 2; ear++) {
      // The left block starts at 71 and the right at 87. Each holds enable, point count,
      // calibration and ceiling, then six inputs (base+4 to base+9) and six gains (base+10 to
      // base+15); 87+16 ends at 103.
      int base = 71 + ear * 16;
      value[base] = (byte) ((ear == 0 ? profile.wdrcEnabledLeft : profile.wdrcEnabledRight) ? 1 : 0);
      value[base + 1] = (byte) (ear == 0 ? profile.wdrcPointCountLeft : profile.wdrcPointCountRight);
      value[base + 2] = (byte) (ear == 0
          ? profile.wdrcCalibrationLeft : profile.wdrcCalibrationRight);
      value[base + 3] = (byte) (ear == 0
          ? profile.wdrcCeilingLeft : profile.wdrcCeilingRight);
      int[] inputs = ear == 0 ? profile.wdrcInputLeft : profile.wdrcInputRight;
      int[] gains = ear == 0 ? profile.wdrcGainLeft : profile.wdrcGainRight;
      for (int point = 0; point < 6; point++) {
        value[base + 4 + point] = (byte) inputs[point];
        value[base + 10 + point] = (byte) gains[point];
      }
    }
    return value;
  }

  private static int[] packet(int operation, int token, int transaction,
      byte[] previous, byte[] desired) {
    // Zero is rejected for both values, matching decode's refusal of zero token and transaction in
    // acknowledgements.
    if (token == 0 || transaction == 0) throw new IllegalArgumentException("nonce/id");
    // APPLY frames are 1+4+4+4+103+4 = 120 bytes; other frames are 1+4+4 plus the 4-byte trailing
    // CRC, giving 13.
    int frameLength = operation == APPLY || operation == APPLY_EQ ? 120 : 13;
    byte[] frame = new byte[frameLength];
    frame[0] = (byte) operation;
    put32(frame, 1, token);
    put32(frame, 5, transaction);
    if (operation == APPLY || operation == APPLY_EQ) {
      // Bytes 9-12 hold the CRC32 of the profile being replaced.
      put32(frame, 9, crc(previous, previous.length));
      System.arraycopy(desired, 0, frame, 13, PROFILE_SIZE);
    }
    // The trailing CRC covers every byte before it, written big-endian into the last four bytes.
    put32(frame, frame.length - 4, crc(frame, frame.length - 4));
    int[] packet = new int[frame.length];
    // Bytes are widened to unsigned 0-255 so the caller gets plain int values.
    for (int index = 0; index < frame.length; index++) packet[index] = u8(frame[index]);
    return packet;
  }

  static int crc(byte[] data, int length) {
    CRC32 checksum = new CRC32();
    checksum.update(data, 0, length);
    // getValue holds the 32-bit CRC in a long; the cast keeps those bits, so large CRCs become
    // negative ints and still compare equal with get32.
    return (int) checksum.getValue();
  }

  /**
   * Big-endian: bytes 12 34 56 78 give 0x12345678.
   */
  static int get32(byte[] data, int offset) {
    return (u8(data[offset]) << 24) | (u8(data[offset + 1]) << 16)
        | (u8(data[offset + 2]) << 8) | u8(data[offset + 3]);
  }

  /**
   * Writes the most significant byte first, the inverse of get32.
   */
  static void put32(byte[] data, int offset, int value) {
    for (int index = 0; index < 4; index++) {
      data[offset + index] = (byte) (value >>> (24 - index * 8));
    }
  }

  private static int u8(byte value) {
    return value & 0xff;
  }
}
