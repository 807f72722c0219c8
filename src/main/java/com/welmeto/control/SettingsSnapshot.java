/*
 * Builds paged read requests for a fixed table of setting commands and turns each reply page into
 * standalone frames. request(start) asks for entries beginning at a table row; parse() checks the
 * reply against that start, walks its entries in table order, marks each matched row in a bitmask,
 * and wraps each entry with frame(). ORing every page's seen mask can be compared with ALL, and
 * next gives the following page's start until it equals DONE.
 */
package com.welmeto.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class SettingsSnapshot {

    static final int VERSION = 1;
    static final int DONE = 0xFF;
    static final int STATUS_NOT_SUPPORTED = 1;
    static final int PAGE_BYTES = 223;

    /**
     * Each row is a command followed by its argument values; payload(index) returns the values
     * after the command, empty for one-element rows.
     */
    static final int[][] ITEMS = {
            {0x020C, 0}, {0x022A}, {0x023B}, {0x0229}, {0x0239}, {0x0214},
            {0x0219}, {0x0221}, {0x0224}, {0x0218}, {0x021B}, {0x021D},
            {0x021F}, {0x0226}, {0x022E}, {0x0234}, {0x0237}, {0x022F},
            {0x0227}, {0x0232, 0}
    };
    /**
     * One bit per row: with 20 rows this is (1 << 20) - 1, the low 20 bits set, so the table has
     * to stay under 64 rows.
     */
    static final long ALL = (1L << ITEMS.length) - 1L;

    private SettingsSnapshot() {}

    static final class Page {
        final int start;
        final int next;
        final long seen;
        final List<byte[]> frames;

        Page(int start, int next, long seen, List<byte[]> frames) {
            this.start = start;
            this.next = next;
            this.seen = seen;
            this.frames = Collections.unmodifiableList(frames);
        }

        boolean last() {
            return next == DONE;
        }
    }

    static int[] request(int start) {
        return new int[]{VERSION, start, PAGE_BYTES};
    }

    static int command(int index) {
        return ITEMS[index][0];
    }

    static int[] payload(int index) {
        int[] item = ITEMS[index];
        return Arrays.copyOfRange(item, 1, item.length);
    }

    // Page layout: version, start, next, count, then count entries of
    // command (2 bytes, high bit set), argument, length and data.
    static Page parse(int start, byte[] payload) {
        if (payload == null || payload.length < 4 || (payload[0] & 0xFF) != VERSION ||
                (payload[1] & 0xFF) != start || start < 0 || start >= ITEMS.length) {
            return null;
        }
        int next = payload[2] & 0xFF;
        int count = payload[3] & 0xFF;
        // next must lie after start and inside the table, or be DONE, so paging can only move
        // forward.
        if (next != DONE && (next <= start || next >= ITEMS.length)) {
            return null;
        }
        // On the last page the search may run to the end of the table.
        int exclusiveNext = next == DONE ? ITEMS.length : next;
        List<byte[]> frames = new ArrayList<>(count);
        long seen = 0L;
        int position = 4;
        int current = start;
        for (int i = 0; i < count; i++) {
            if (position + 4 > payload.length) {
                return null;
            }
            int command = ((payload[position] & 0xFF) << 8) |
                    (payload[position + 1] & 0xFF);
            int argument = payload[position + 2] & 0xFF;
            int length = payload[position + 3] & 0xFF;
            // The high bit marks a reply entry and stays in the frame; only the low 15 bits are
            // matched against ITEMS.
            if ((command & 0x8000) == 0 || position + 4 + length > payload.length) {
                return null;
            }
            int rawCommand = command & 0x7FFF;
            // The search only moves forward, so a repeated or out-of-order command runs out of
            // range and fails. E.g. start 0 with 0x8229 then 0x822A: 0x0229 matches row 3, and the
            // search for 0x022A resumes at row 4 and never finds it.
            while (current < exclusiveNext && ITEMS[current][0] != rawCommand) {
                current++;
            }
            if (current >= exclusiveNext) {
                return null;
            }
            seen |= 1L << current;
            frames.add(frame(command, argument, payload, position + 4, length));
            position += 4 + length;
            current++;
        }
        // Bytes left over after the last counted entry invalidate the page.
        if (position != payload.length) {
            return null;
        }
        return new Page(start, next, seen, frames);
    }

    static byte[] frame(int command, int argument, byte[] payload, int offset, int length) {
        // Nine header bytes precede the copied data; byte 3 holds length + 1 and bytes 6 and 7
        // hold the command, high byte first.
        byte[] frame = new byte[9 + length];
        frame[0] = (byte) 0xFF;
        frame[1] = 0x01;
        frame[2] = 0x00;
        frame[3] = (byte) (length + 1);
        frame[4] = 0x00;
        frame[5] = 0x0B;
        frame[6] = (byte) (command >>> 8);
        frame[7] = (byte) command;
        frame[8] = (byte) argument;
        System.arraycopy(payload, offset, frame, 9, length);
        return frame;
    }
}
