/*
 * Runs low-frequency EQ traffic with a device through Host, keeping exactly one request in flight
 * in `waiting` with the rest queued behind it. A read sends opcode 10 for a header and eight
 * half-profile chunks, collects them in `wire`, and decodes them into `confirmed`, which is then
 * copied into `draft` and `original`. Edits change `draft` and set per-mode, per-side bits in
 * `dirty` and `unsaved`. `pump`, called again from `tick` through `host.schedule`, turns those
 * bits into a write sequence of opcodes 11, 12 and 13. A save (kind 1) is followed by a verifying
 * re-read, and any failure discards `draft` and `confirmed`.
 */
package com.welmeto.control;

import java.lang.reflect.Array;
import java.util.ArrayDeque;

/**
 * Low-frequency EQ traffic: reads, per-side writes, response matching,
 * comparison with the original settings and rollback on failure.
 */
final class PhoneLowEqController {
    /**
     * Supplies the transport, a millisecond clock that every deadline here is compared against,
     * and timer hooks. `schedule` asks for a later `tick` or `pump`, and `cancel` is given the
     * current request token.
     */
    interface Host {
        boolean ready();
        void send(int[] packet);
        void changed();
        long now();
        void schedule(long millis);
        void cancel(int token);
    }

    private final ArrayDeque<int[]> queue = new ArrayDeque<>();
    private final Host host;
    /**
     * Four rows of ten bytes, where row = mode*2+side. Chunk index n fills row n/2 at byte offset
     * (n%2)*5, so chunk 5 lands in row 2, bytes 5-9.
     */
    private final byte[][] wire = (byte[][]) Array.newInstance(byte.class, 4, 10);
    boolean supported = true;
    PhoneLowEqSettings original, draft, confirmed;
    String message = "等待读取低频参数";
    boolean known, comparing;
    private int[] waiting;
    /**
     * A 16-bit tag carried in bytes 1-2 of every request. A response whose echoed tag differs is
     * not consumed.
     */
    private int token = (int) (System.nanoTime() & 0x7fff) + 1;
    /**
     * `dirty`, `unsaved` and `compareMask << compareMode*2` share one bit layout: bit =
     * mode*2+side. For example, mode 1, side 0 is bit 2 (value 4). `dirty` drives previews and
     * `unsaved` drives saves.
     */
    private int retry, readMask, dirty, unsaved, compareMode, compareMask;
    private long deadline, previewDue, saveDue, compareDue;
    private PhoneLowEqSettings reading, submitted;
    private int writeMode, writeMask, kind;
    private boolean verifying;

    PhoneLowEqController(Host host) { this.host = host; }

    boolean busy() { return waiting != null; }
    boolean available() {
        return host.ready() && known && supported && confirmed != null && draft != null;
    }
    /**
     * True while a request is outstanding, while edits have not been confirmed or saved, or while
     * comparing. `rebase` refuses to run in any of these states.
     */
    boolean pending() { return busy() || dirty != 0 || unsaved != 0 || comparing; }

    /**
     * Packet layout is [command, token high, token low, data...]. With token 0x0102, request(10,
     * 255) gives [10, 1, 2, 255].
     */
    private int[] request(int command, int... data) {
        int[] out = new int[data.length + 3];
        out[0] = command;
        out[1] = token >> 8;
        out[2] = token & 0xff;
        System.arraycopy(data, 0, out, 3, data.length);
        return out;
    }

    /**
     * Wraps at 16 bits and skips 0, so 0xffff becomes 1.
     */
    private void nextToken() {
        token = (token + 1) & 0xffff;
        if (token == 0) token = 1;
    }

    /**
     * Drops every local state before reading. It does nothing while a request is outstanding or
     * the host is not ready.
     */
    void load() {
        if (busy() || !host.ready()) return;
        verifying = false;
        original = draft = confirmed = null;
        known = false;
        unsaved = dirty = 0;
        comparing = false;
        startRead();
    }

    /**
     * Discards draft edits by copying the last confirmed read back into `draft` and `original`.
     * This is only allowed when nothing is pending.
     */
    boolean rebase() {
        if (pending() || !known || !supported || confirmed == null) return false;
        draft = confirmed.copy();
        original = confirmed.copy();
        message = "已读取低频参数";
        host.changed();
        return true;
    }

    /**
     * Queues the header request (index 255) and then chunk indexes 0-7. Each answered chunk sets
     * one bit of `readMask`, which `finishRead` requires to equal 255.
     */
    private void startRead() {
        nextToken();
        queue.clear();
        reading = new PhoneLowEqSettings();
        readMask = 0;
        queue.add(request(10, 255));
        for (int i = 0; i < 8; i++) queue.add(request(10, i));
        message = verifying ? "正在确认低频保存" : "正在读取低频参数";
        advance();
    }

    void edit(int mode, int mask, int index, int value) {
        if (!available() || comparing || mode < 0 || mode > 1 || mask <= 0
                || (mask & ~3) != 0 || index < 0 || index > 5) return;
        // Out-of-range values are clamped rather than rejected, using the per-index limits for
        // index 0-5.
        value = Math.max(PhoneLowEqSettings.MIN[index],
                Math.min(PhoneLowEqSettings.MAX[index], value));
        for (int side = 0; side < 2; side++) {
            if ((mask & (1 << side)) != 0) draft.profile[mode][side].values[index] = value;
        }
        edited(mode, mask);
    }

    void flag(int mode, int mask, int flag, boolean on) {
        if (!available() || comparing || mode < 0 || mode > 1 || mask <= 0
                || (mask & ~3) != 0 || (flag != PhoneLowEqSettings.ENABLED && flag != PhoneLowEqSettings.HIGH_PASS)) return;
        for (int side = 0; side < 2; side++) {
            if ((mask & (1 << side)) != 0) {
                PhoneLowEqSettings.Profile p = draft.profile[mode][side];
                p.flags = on ? p.flags | flag : p.flags & ~flag;
            }
        }
        edited(mode, mask);
    }

    void reset(int mode, int mask) {
        if (!available() || comparing || mode < 0 || mode > 1 || mask <= 0
                || (mask & ~3) != 0) return;
        for (int side = 0; side < 2; side++) {
            if ((mask & (1 << side)) != 0) draft.profile[mode][side] = new PhoneLowEqSettings.Profile();
        }
        edited(mode, mask);
    }

    void flat(int mode, int mask) {
        if (!available() || comparing || mode < 0 || mode > 1 || mask <= 0 || (mask & ~3) != 0)
            return;
        for (int side = 0; side < 2; side++) {
            if ((mask & (1 << side)) != 0) {
                PhoneLowEqSettings.Profile p = draft.profile[mode][side];
                // Zeroes both gain values and clears the high-pass flag, leaving all other values
                // unchanged.
                p.values[PhoneLowEqSettings.SHELF_GAIN] = p.values[PhoneLowEqSettings.PEAK_GAIN] = 0;
                p.flags &= ~PhoneLowEqSettings.HIGH_PASS;
            }
        }
        edited(mode, mask);
    }

    /**
     * `previewDue` is set only when nothing is dirty yet, so a stream of edits previews 100 ms
     * after the first one. `saveDue` moves forward on every edit, so the save happens 600 ms after
     * the last one.
     */
    private void edited(int mode, int mask) {
        int bits = mask << (mode * 2);
        if (dirty == 0) previewDue = host.now() + 100;
        dirty |= bits;
        unsaved |= bits;
        saveDue = host.now() + 600;
        message = "正在应用低频调节";
        host.changed();
        host.schedule(100);
    }

    /**
     * The first call starts playing `original` immediately, because `compareDue` is 0. The second
     * call marks the compared sides dirty with `previewDue` 0, so the draft is re-sent at once.
     */
    void compare(int mode, int mask) {
        if (!available() || busy() || mode < 0 || mode > 1 || mask <= 0 || (mask & ~3) != 0) return;
        if (!comparing) {
            compareMode = mode;
            compareMask = mask;
            comparing = true;
            compareDue = 0;
        } else {
            comparing = false;
            dirty |= compareMask << (compareMode * 2);
            previewDue = 0;
            saveDue = host.now() + 600;
        }
        pump();
        host.changed();
    }

    /**
     * Ends comparing and promotes every dirty bit into `unsaved`. Setting `saveDue` to 0 makes
     * `pump` write with kind 1.
     */
    void flush() {
        if (comparing) {
            comparing = false;
            dirty |= compareMask << (compareMode * 2);
        }
        unsaved |= dirty;
        saveDue = previewDue = 0;
        pump();
    }

    /**
     * `submitted` starts as a copy of `confirmed`, so unselected sides keep their confirmed
     * values. Each selected side's 10-byte payload goes out as two 5-byte packets indexed
     * mode*4+side*2+half; mode 1, side 1, half 0 is index 6. The header carries the confirmed
     * revision split into high and low bytes.
     */
    private void apply(PhoneLowEqSettings source, int mode, int mask, int kind) {
        submitted = confirmed.copy();
        for (int side = 0; side < 2; side++) {
            if ((mask & (1 << side)) != 0) submitted.profile[mode][side] = source.profile[mode][side].copy();
        }
        writeMode = mode;
        writeMask = mask;
        this.kind = kind;
        nextToken();
        queue.clear();
        queue.add(request(11, mode, mask, confirmed.revision >> 8, confirmed.revision & 0xff, kind));
        for (int side = 0; side < 2; side++) {
            if ((mask & (1 << side)) == 0) continue;
            byte[] payload = submitted.profile[mode][side].wire();
            for (int half = 0; half < 2; half++) {
                int[] packet = new int[6];
                packet[0] = mode * 4 + side * 2 + half;
                for (int i = 0; i < 5; i++) packet[i + 1] = payload[half * 5 + i] & 0xff;
                queue.add(request(12, packet));
            }
        }
        queue.add(request(13));
        message = kind == 1 ? "正在保存低频参数" : (comparing ? "正在切换原设置" : "正在应用低频调节");
        advance();
    }

    void pump() {
        if (busy() || !available()) return;
        // While comparing, `original` is re-sent every 3000 ms instead of processing edits.
        if (comparing) {
            if (host.now() >= compareDue) {
                compareDue = host.now() + 3000;
                apply(original, compareMode, compareMask, 0);
            } else host.schedule(compareDue - host.now());
            return;
        }
        // Each write covers only one mode, and mode 0 goes first whenever bit 0 or 1 is set. With
        // source 0b1100, mode is 1 and mask is 3.
        int source = host.now() >= saveDue ? unsaved : dirty;
        if (source != 0) {
            if (host.now() < previewDue && host.now() < saveDue) {
                host.schedule(Math.min(previewDue, saveDue) - host.now());
                return;
            }
            int mode = (source & 3) != 0 ? 0 : 1;
            int mask = (source >> (mode * 2)) & 3;
            apply(draft, mode, mask, host.now() >= saveDue ? 1 : 0);
        } else if (unsaved != 0) host.schedule(Math.max(1, saveDue - host.now()));
    }

    /**
     * A clone is sent, so the host cannot alter `waiting`, which is needed for matching the
     * response. An empty queue is reached only after a read, because the write path finishes
     * inside `receive` at opcode 13.
     */
    private void advance() {
        waiting = queue.poll();
        retry = 0;
        if (waiting == null) finishRead();
        else {
            deadline = host.now() + 3000;
            host.send(waiting.clone());
            host.changed();
            host.schedule(100);
        }
    }

    /**
     * Returns false when the response is not for the outstanding request. This covers a wrong
     * opcode, a wrong token, a wrong length or a wrong echo. Data shorter than 4 bytes with status
     * 0 is likewise ignored.
     */
    boolean receive(int status, byte[] data) {
        if (waiting == null) return false;
        if (data == null || data.length < 4) {
            if (status == 0) return false;
            if (status == 1) { known = true; supported = false; }
            fail("低频状态未确认，请重新读取");
            return true;
        }
        if ((data[1] & 0xff) != waiting[0]
                || (((data[2] & 0xff) << 8) | (data[3] & 0xff)) != token) return false;
        int device = data[0] & 0xff;
        // A response from a device other than 3 is consumed only when it rejects the header read,
        // which marks the feature unsupported.
        if (device != 3) {
            if (waiting[0] == 10 && waiting[3] == 255 && status != 0) {
                known = true;
                supported = false;
                fail("请升级设备固件后使用低频调试");
                return true;
            }
            return false;
        }
        if (status != 0) {
            fail("低频调节未确认，请重新读取");
            return true;
        }
        int opcode = waiting[0];
        if (opcode == 10) {
            if (data.length != 10 || (data[4] & 0xff) != waiting[3]) return false;
            if (waiting[3] == 255) {
                // All three low bits of byte 7 must be set for the header to be accepted.
                if ((data[7] & 7) != 7) {
                    supported = false;
                    known = true;
                    fail("设备不支持完整低频调试");
                    return true;
                }
                reading.revision = ((data[5] & 0xff) << 8) | (data[6] & 0xff);
            } else {
                System.arraycopy(data, 5, wire[waiting[3] / 2], (waiting[3] % 2) * 5, 5);
                readMask |= 1 << waiting[3];
            }
        } else if (opcode == 11 || opcode == 12) {
            // 11 echoes the write mask, 12 echoes the packet index
            if (data.length != 5 || (data[4] & 0xff) != waiting[opcode == 11 ? 4 : 3]) return false;
        } else if (opcode == 13) {
            // The commit reply echoes the mask and kind, then returns the new revision and a
            // 16-bit checksum. The checksum must equal the one computed locally for `submitted`.
            if (data.length != 10 || (data[4] & 0xff) != writeMask || (data[7] & 0xff) != kind)
                return false;
            int checksum = ((data[8] & 0xff) << 8) | (data[9] & 0xff);
            if (checksum != submitted.checksum()) {
                fail("低频应用回读不一致，请重试");
                return true;
            }
            submitted.revision = ((data[5] & 0xff) << 8) | (data[6] & 0xff);
            waiting = null;
            queue.clear();
            // A save is not trusted from its checksum alone: a full re-read follows, and
            // `finishRead` compares it with `submitted`.
            if (kind == 1) {
                verifying = true;
                startRead();
            } else {
                confirmed = submitted.copy();
                finishApply(false);
            }
            return true;
        }
        advance();
        return true;
    }

    private void finishRead() {
        if (readMask != 255) {
            fail("低频数据不完整，请重试");
            return;
        }
        // Any chunk that fails to decode aborts the whole read.
        for (int i = 0; i < 4; i++) {
            PhoneLowEqSettings.Profile p = PhoneLowEqSettings.Profile.decode(wire[i]);
            if (p == null) {
                fail("低频参数超出范围，请重试");
                return;
            }
            reading.profile[i / 2][i % 2] = p;
        }
        supported = true;
        known = true;
        confirmed = reading.copy();
        reading = null;
        if (verifying) {
            // The re-read after a save must match what was written for `writeMode`/`writeMask`, or
            // the controller fails.
            if (submitted == null || !submitted.matches(confirmed, writeMode, writeMask)) {
                fail("保存后回读不一致，请重试");
                return;
            }
            finishApply(true);
        } else {
            draft = confirmed.copy();
            original = confirmed.copy();
            message = "已读取低频参数";
            host.changed();
        }
    }

    /**
     * Dirty bits clear only where `draft` still equals what was sent, so edits made during the
     * write are sent again later. `unsaved` clears only after a verified save.
     */
    private void finishApply(boolean verified) {
        if (!comparing) {
            for (int side = 0; side < 2; side++) {
                if ((writeMask & (1 << side)) != 0 && draft.profile[writeMode][side]
                        .matches(submitted.profile[writeMode][side])) {
                    int bit = 1 << (writeMode * 2 + side);
                    dirty &= ~bit;
                    if (verified) unsaved &= ~bit;
                }
            }
        }
        submitted = null;
        verifying = false;
        // Sides with no pending bits and no comparison are resynced from `confirmed`. Pending
        // sides keep the user's values.
        int keep = dirty | unsaved | (comparing ? compareMask << (compareMode * 2) : 0);
        if (draft != null) {
            for (int mode = 0; mode < 2; mode++) for (int side = 0; side < 2; side++)
                if ((keep & (1 << (mode * 2 + side))) == 0)
                    draft.profile[mode][side] = confirmed.profile[mode][side].copy();
            draft.revision = confirmed.revision;
        }
        message = comparing ? "原设置试听中" : (verified ? "低频参数已保存" : "低频调节已应用");
        host.changed();
        host.schedule(comparing ? Math.max(1, compareDue - host.now()) : 100);
    }

    /**
     * A request gets one resend after 3000 ms, and a second timeout fails. A lost connection fails
     * at the first deadline.
     */
    void tick() {
        if (waiting != null && host.now() >= deadline) {
            if (!host.ready()) fail("连接中断，低频状态待确认");
            else if (retry++ != 0) fail("低频调节超时，请重新读取");
            else {
                deadline = host.now() + 3000;
                host.send(waiting.clone());
            }
        }
        if (waiting != null) host.schedule(100);
        else pump();
    }

    private void fail(String text) {
        host.cancel(token);
        // Sends opcode 14 only when a write was in flight, not during the verifying read.
        // `original` is kept, while `draft` and `confirmed` are cleared, so `available()` stays
        // false until a new read.
        if (submitted != null && !verifying && host.ready()) host.send(request(14));
        waiting = null;
        queue.clear();
        submitted = null;
        reading = null;
        draft = confirmed = null;
        unsaved = dirty = 0;
        comparing = verifying = false;
        known = true;
        message = text;
        host.changed();
    }

    /**
     * Unlike `fail`, this also clears `original` and resets `known` and `supported`, so the next
     * connection starts from a fresh read.
     */
    void disconnect() {
        host.cancel(token);
        waiting = null;
        queue.clear();
        submitted = reading = null;
        original = draft = confirmed = null;
        unsaved = dirty = 0;
        comparing = verifying = known = false;
        supported = true;
        message = "连接后读取低频参数";
        host.changed();
    }
}
