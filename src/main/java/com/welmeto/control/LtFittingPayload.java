/*
 * Checks and holds one LT fitting prescription: a 90-byte config and 8672 bytes of data, given as
 * hex either raw or already framed as device command frames. Parsing rejects any bad length, frame
 * header, packet sequence or checksum by throwing IllegalArgumentException. A stored prescription
 * later hands out the config payload, per-packet data payloads rebuilt in the same framing, and
 * the 4-byte ID the device should report.
 */
package com.welmeto.control;

import java.util.Arrays;

/** Guarded codec for the fixed LT fitting configuration and data payloads. */
final class LtFittingPayload {
    /**
     * A framed config is 8 header bytes plus 90 payload bytes.
     */
    static final int HEADER_BYTES = 8, CONFIG_BYTES = 90, FRAMED_CONFIG_BYTES = 98;
    static final int ENTRY_COUNT = 8, PACKETS_PER_ENTRY = 9, PACKET_COUNT = 72;
    /**
     * Each entry is 8 packets of 128 bytes plus one of 60, so 1084 bytes and 8672 in all; framed,
     * 64 packets take 138 bytes and 8 take 70, giving 9392.
     */
    static final int ENTRY_BYTES = 1084, DATA_BYTES = 8672, FRAMED_DATA_BYTES = 9392;
    static final int READ_ID_COMMAND = 0x4001;
    static final int CONFIG_COMMAND = 0x0102, DATA_COMMAND = 0x0103, CONFIRM_COMMAND = 0x0101;

    private final byte[] config, data;

    private LtFittingPayload(byte[] config, byte[] data) {
        this.config = config;
        this.data = data;
    }

    static LtFittingPayload fromHex(String configHex, String dataHex) {
        byte[] payloadConfig;
        byte[] rawData;
        // Both strings must have framed lengths to take the framed path; otherwise each must have
        // its raw length, or decode throws.
        if (configHex != null && dataHex != null
                && configHex.length() == FRAMED_CONFIG_BYTES * 2
                && dataHex.length() == FRAMED_DATA_BYTES * 2) {
            byte[] rawConfig = decode(configHex, FRAMED_CONFIG_BYTES);
            checkHeader(rawConfig, 0, CONFIG_COMMAND, CONFIG_BYTES);
            payloadConfig = Arrays.copyOfRange(rawConfig, HEADER_BYTES, rawConfig.length);
            rawData = unpackDataFrames(decode(dataHex, FRAMED_DATA_BYTES));
        } else {
            payloadConfig = decode(configHex, CONFIG_BYTES);
            rawData = decode(dataHex, DATA_BYTES);
        }
        // The last config byte must equal the XOR of the other 89, whichever path was used.
        int checksum = 0;
        for (int index = 0; index < CONFIG_BYTES - 1; index++)
            checksum ^= payloadConfig[index] & 0xff;
        if (checksum != (payloadConfig[CONFIG_BYTES - 1] & 0xff))
            throw new IllegalArgumentException("LT configuration checksum mismatch");
        return new LtFittingPayload(payloadConfig, rawData);
    }

    private static byte[] unpackDataFrames(byte[] frames) {
        byte[] unpacked = new byte[DATA_BYTES];
        int frameOffset = 0, byteOffset = 0;
        for (int packet = 0; packet < PACKET_COUNT; packet++) {
            // The ninth packet of each entry carries the 60-byte remainder.
            int length = packet % PACKETS_PER_ENTRY == PACKETS_PER_ENTRY - 1 ? 60 : 128;
            int payloadLength = length + 2;
            checkHeader(frames, frameOffset, DATA_COMMAND, payloadLength);
            int body = frameOffset + HEADER_BYTES;
            // Body layout: a 1-based sequence byte, the data, then an XOR of the sequence byte and
            // the data.
            if ((frames[body] & 0xff) != packet + 1)
                throw new IllegalArgumentException("LT data packet sequence mismatch");
            int checksum = 0;
            for (int index = 0; index < length + 1; index++)
                checksum ^= frames[body + index] & 0xff;
            if (checksum != (frames[body + payloadLength - 1] & 0xff))
                throw new IllegalArgumentException("LT data packet checksum mismatch");
            System.arraycopy(frames, body + 1, unpacked, byteOffset, length);
            byteOffset += length;
            frameOffset += HEADER_BYTES + payloadLength;
        }
        // Every framed byte must be consumed, with none left over.
        if (frameOffset != frames.length || byteOffset != DATA_BYTES)
            throw new IllegalArgumentException("LT data packet count mismatch");
        return unpacked;
    }

    private static void checkHeader(byte[] frame, int offset, int command, int payload) {
        // The length is checked first so the header reads below stay in bounds; the payload length
        // must fit in the single byte at offset 3.
        if (frame.length < offset + HEADER_BYTES + payload
                || (frame[offset] & 0xff) != 0xff || frame[offset + 1] != 1
                || frame[offset + 2] != 0 || (frame[offset + 3] & 0xff) != payload
                || frame[offset + 4] != 0 || (frame[offset + 5] & 0xff) != 0x0b
                || (frame[offset + 6] & 0xff) != command >>> 8
                || (frame[offset + 7] & 0xff) != (command & 0xff))
            throw new IllegalArgumentException("LT command frame header mismatch");
    }

    /**
     * Includes the trailing checksum byte.
     */
    int[] configPayload() { return unsigned(config); }

    int[] dataPayload(int packet) {
        if (packet < 0 || packet >= PACKET_COUNT)
            throw new IllegalArgumentException("LT packet index");
        int entry = packet / PACKETS_PER_ENTRY, index = packet % PACKETS_PER_ENTRY;
        int length = index == PACKETS_PER_ENTRY - 1 ? 60 : 128;
        // Packet 17 is entry 1, index 8: 60 bytes from offset 1084 + 1024 = 2108, sent with
        // sequence byte 18.
        int offset = entry * ENTRY_BYTES + index * 128;
        int[] payload = new int[length + 2];
        // The checksum starts from the sequence byte, matching the check in unpackDataFrames.
        int checksum = packet + 1;
        payload[0] = checksum;
        for (int byteIndex = 0; byteIndex < length; byteIndex++) {
            payload[byteIndex + 1] = data[offset + byteIndex] & 0xff;
            checksum ^= payload[byteIndex + 1];
        }
        payload[length + 1] = checksum;
        return payload;
    }

    byte[] expectedIdReadback() {
        // Config bytes 4 to 7 hold the ID the device should report after the transfer.
        return new byte[]{config[4], config[5], config[6], config[7]};
    }

    boolean matchesHearingId(long hearingId) {
        byte[] readback = expectedIdReadback();
        long value = 0;
        for (byte item : readback) value = value << 8 | item & 0xffL;
        // The ID bytes are read as an unsigned big-endian 32-bit number: 00 00 01 02 gives 258.
        // Only IDs from 1 to 0xffffffff can match.
        return hearingId > 0 && hearingId <= 0xffffffffL && value == hearingId;
    }

    private static byte[] decode(String hex, int bytes) {
        if (hex == null || hex.length() != bytes * 2)
            throw new IllegalArgumentException("Unexpected LT payload length");
        byte[] out = new byte[bytes];
        for (int index = 0; index < bytes; index++) {
            int position = index * 2;
            int high = Character.digit(hex.charAt(position), 16);
            int low = Character.digit(hex.charAt(position + 1), 16);
            // Character.digit also accepts non-ASCII digits, so characters above 0x7f are rejected
            // separately.
            if (high < 0 || low < 0 || hex.charAt(position) > 0x7f
                    || hex.charAt(position + 1) > 0x7f)
                throw new IllegalArgumentException("LT payload is not ASCII hex");
            out[index] = (byte) (high << 4 | low);
        }
        return out;
    }

    private static int[] unsigned(byte[] bytes) {
        int[] out = new int[bytes.length];
        for (int index = 0; index < bytes.length; index++) out[index] = bytes[index] & 0xff;
        return out;
    }

    static boolean isTransferCommand(int command) {
        return command == CONFIG_COMMAND || command == DATA_COMMAND
                || command == CONFIRM_COMMAND || command == READ_ID_COMMAND;
    }
}
