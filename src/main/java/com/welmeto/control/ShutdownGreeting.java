package com.welmeto.control;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * The custom shutdown greeting of one language slot (0 zh, 1 en, 2 ja) on command 0x0235. Every
 * body starts with an op byte:
 * <pre>
 * read    app {0, slot}
 *         device {0, slot, active 0|1, payload CRC32 (4), the text in UTF-8}
 * begin   app {1, slot, id (2), payload length (2), payload CRC32 (4)}   device {1, id (2)}
 * chunk   app {2, id (2), offset (2), up to 128 payload bytes}           device {2, id (2)}
 * commit  app {3, id (2)}                                                device {3, id (2)}
 * </pre>
 * All numbers are big-endian. While it stores a committed greeting the device may send status-7
 * notices {3, id (2), x, x}. A committed greeting becomes the slot's active one, and its read
 * reports the text and CRC32 of the payload that encode made.
 */
final class ShutdownGreeting {
    private static final int READ = 0;
    private static final int BEGIN = 1;
    private static final int CHUNK = 2;
    private static final int COMMIT = 3;
    private static final int CHUNK_SIZE = 128;

    private ShutdownGreeting() {
    }

    /** Takes a read reply into the slot's custom greeting state; false for a malformed reply. */
    static boolean apply(EarphoneState state, byte[] data) {
        if (data == null || data.length < 7 || data[0] != READ || (data[1] & 255) > 2
                || (data[2] & 255) > 1) return false;
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(data, 7, data.length - 7)).toString();
        } catch (CharacterCodingException invalid) {
            return false;
        }
        int slot = data[1];
        state.customGreetingSupported = true;
        state.customGreetingKnown[slot] = true;
        state.customGreetingActive[slot] = data[2] == 1;
        state.customGreetingText[slot] = text;
        state.customGreetingCrc[slot] = ByteBuffer.wrap(data).getInt(3) & 0xffffffffL;
        return true;
    }

    /**
     * The payload is the text's UTF-8 length (one byte) and bytes, then the font's image of it.
     * Throws IllegalArgumentException for empty or too long text and for characters no font has.
     */
    static byte[] encode(String text, ShutdownGreetingFont font) {
        byte[] utf8 = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        if (utf8.length == 0 || utf8.length > 255) throw new IllegalArgumentException("text length");
        byte[] image = font.render(text);
        if (1 + utf8.length + image.length > 0xffff) throw new IllegalArgumentException("too large");
        return ByteBuffer.allocate(1 + utf8.length + image.length)
                .put((byte) utf8.length).put(utf8).put(image).array();
    }

    private static int crc(byte[] payload) {
        CRC32 checksum = new CRC32();
        checksum.update(payload);
        return (int) checksum.getValue();
    }

    /** One write: begin, the chunks in order, commit, then a read of the slot as the readback. */
    static final class Transfer {
        final int language;
        final int id;
        boolean committed;
        private final byte[] payload;
        private int sent = BEGIN;
        private int offset;

        Transfer(int language, int id, byte[] payload) {
            this.language = language;
            this.id = id;
            this.payload = payload;
        }

        int[] begin() {
            int crc = crc(payload);
            return new int[]{BEGIN, language, id >>> 8, id & 255, payload.length >>> 8,
                    payload.length & 255, crc >>> 24, crc >>> 16 & 255, crc >>> 8 & 255, crc & 255};
        }

        /**
         * Returns the request after a status-0 reply. A reply that does not echo the op last sent
         * and this id gives null, so nothing is sent. The commit's echo sets committed and asks
         * for the readback.
         */
        int[] accept(byte[] data) {
            if (committed || data == null || data.length < 3 || data[0] != sent
                    || ((data[1] & 255) << 8 | data[2] & 255) != id) return null;
            if (sent == COMMIT) {
                committed = true;
                return new int[]{READ, language};
            }
            if (offset == payload.length) {
                sent = COMMIT;
                return new int[]{COMMIT, id >>> 8, id & 255};
            }
            int count = Math.min(CHUNK_SIZE, payload.length - offset);
            int[] request = new int[5 + count];
            request[0] = CHUNK;
            request[1] = id >>> 8;
            request[2] = id & 255;
            request[3] = offset >>> 8;
            request[4] = offset & 255;
            for (int index = 0; index < count; index++) request[5 + index] = payload[offset + index] & 255;
            offset += count;
            sent = CHUNK;
            return request;
        }

        /** The slot's readback holds this payload, active. */
        boolean matches(EarphoneState state) {
            return state.customGreetingKnown[language] && state.customGreetingActive[language]
                    && state.customGreetingCrc[language] == (crc(payload) & 0xffffffffL);
        }
    }
}
