/*
 * Validates hearing-level packets: read checks a five-value request, request checks the framed
 * byte form, and matches and ack both rely on request before comparing the packet's token with a
 * caller's token or a reply.
 */
package com.welmeto.control;

final class HearingLevelPacketPolicy {
    static boolean read(int[] values) {
        // values[0] is the version; the action in values[1] must be 0, or 4 when the version is 3
        // or later; values[2] and values[3] may not both be zero.
        return values != null && values.length == 5 && version(values[0]) &&
                (values[1] == 0 || values[0] >= 3 && values[1] == 4) &&
                (values[2] != 0 || values[3] != 0);
    }
    static boolean request(byte[] packet) {
        if (packet == null || packet.length < 13 ||
                (((packet[6] & 0xff) << 8) | (packet[7] & 0xff)) != HearingLevelController.COMMAND ||
                !version(packet[8] & 0xff)) return false;
        // Byte 3 counts the bytes from byte 8 onward, so the whole packet is that plus eight:
        // action 2 with length 10 needs 18 bytes.
        int length = packet[3] & 0xff, action = packet[9] & 0xff;
        boolean valid = packet.length == length + 8 &&
                (action == 0 && length == 5 ||
                 action == 4 && (packet[8] & 0xff) >= 3 && length == 5 ||
                 (action == 1 || action == 3) && length == 6 ||
                 action == 2 && length == 10);
        return valid && token(packet) > 0;
    }
    static boolean version(int value) { return value >= 1 && value <= 4; }
    static int token(byte[] packet) {
        return packet == null || packet.length < 12 ? 0 :
                (((packet[10] & 0xff) << 8) | (packet[11] & 0xff));
    }
    static boolean matches(byte[] packet, int token) {
        return request(packet) && token(packet) == token;
    }
    /**
     * An ack is an 11-byte value whose bytes 1 and 2 repeat the request token, or an empty value
     * for a nonzero piece; the command's top bit is ignored.
     */
    static boolean ack(byte[] packet, int command, int piece, byte[] value) {
        if (!request(packet) || (command & 0x7fff) != HearingLevelController.COMMAND) return false;
        return (value != null && value.length == 11 &&
                (((value[1] & 0xff) << 8) | (value[2] & 0xff)) == token(packet)) ||
                (piece != 0 && value != null && value.length == 0);
    }
    private HearingLevelPacketPolicy() { }
}
