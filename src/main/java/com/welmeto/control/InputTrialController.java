/*
 * Keeps a device's trial tuning in step with local edits through one request at a time. A Host
 * supplies readiness, time, sending and change notices. tick() drives all traffic, and receive()
 * settles each reply by matching its token. Edits wait in desired until EDIT_DELAY_MS passes
 * without a new edit, then go out as a write. When nothing is queued, tick polls the config and,
 * once it is known, alternates with a gain read. After any write or reset, the next write waits
 * WRITE_SETTLE_MS, and a failed read waits READ_RETRY_MS.
 */
package com.welmeto.control;

/** Serialized owner for device-side input trial tuning. */
final class InputTrialController {
    static final int MASTER = 1, CAPTURE = 2, CALIBRATION = 4;
    static final int EQ_OVERRIDE = 8, EQ_ENABLED = 16;
    static final long EDIT_DELAY_MS = 600, WRITE_SETTLE_MS = 1000, READ_RETRY_MS = 1500;

    /**
     * Immutable value; flag() and value() return changed copies, so a displayed Config is never
     * mutated in place.
     */
    static final class Config {
        final int flags, captureDb, sensitivity, snr, eqDb;
        Config(int flags, int capture, int sensitivity, int snr, int eq) {
            this.flags = flags;
            captureDb = capture;
            this.sensitivity = sensitivity;
            this.snr = snr;
            eqDb = eq;
        }
        static Config defaults() { return new Config(EQ_ENABLED, 0, -37, 56, 6); }
        boolean valid() {
            // Flags may use only the five defined bits (mask 31), and each value must fall in its
            // device range; queue and receive drop any Config that fails this.
            return (flags & ~31) == 0 && captureDb >= 0 && captureDb <= 12
                    && sensitivity >= -45 && sensitivity <= -25
                    && snr >= 40 && snr <= 75 && eqDb >= 0 && eqDb <= 12;
        }
        boolean same(Config other) {
            return other != null && flags == other.flags
                    && captureDb == other.captureDb && sensitivity == other.sensitivity
                    && snr == other.snr && eqDb == other.eqDb;
        }
        Config flag(int mask, boolean on) {
            return new Config(on ? flags | mask : flags & ~mask, captureDb, sensitivity, snr, eqDb);
        }
        /**
         * Channels 0 to 3 map to capture, sensitivity, snr and eq; any other channel gives an
         * unchanged copy.
         */
        Config value(int channel, int value) {
            return new Config(flags,
                    channel == 0 ? value : captureDb,
                    channel == 1 ? value : sensitivity,
                    channel == 2 ? value : snr,
                    channel == 3 ? value : eqDb);
        }
    }

    interface Host {
        boolean ready();
        default boolean busy() { return false; }
        void send(int[] data);
        void cancel(int token);
        long now();
        void changed();
    }

    private final Host host;
    /**
     * confirmed is the device's last read-back config, sent is the config of the write in flight,
     * and desired is a local edit not yet written.
     */
    Config confirmed = Config.defaults();
    Config sent;
    Config desired;
    int runtime;
    int revision;
    /**
     * -128 marks a gain slot not yet read; invalidate restores it.
     */
    final int[] gains = new int[]{-128, -128, -128, -128};
    int gainFlags;
    String message = "正在读取临时调试状态";
    boolean supported = true, known, pending;
    // op: 0 read config, 1 write config, 2 reset, 3 read gains
    private int op, token;
    private long edited, writeNotBefore, readNotBefore, started, lastRead;
    private boolean lastWriteFailed, gainNext;
    /**
     * Static, so every controller draws tokens from one counter.
     */
    private static int sequence;

    InputTrialController(Host host) { this.host = host; }

    /**
     * A queued edit shows ahead of the device value until it is confirmed or dropped.
     */
    Config display() { return desired == null ? confirmed : desired; }
    boolean enabled(int mask) { return (display().flags & mask) != 0; }
    boolean canEdit() { return host.ready() && known && supported; }
    boolean canReset() {
        // Reset also waits for an idle link, a device that is not applying (runtime bit 16) and
        // the end of the settle window after the last write.
        return canEdit() && !pending && !applying() && host.now() >= writeNotBefore;
    }
    /**
     * Reads as (pending write or reset) or a queued edit.
     */
    boolean writing() { return pending && (op == 1 || op == 2) || desired != null; }
    boolean applying() { return (runtime & 16) != 0; }

    /**
     * invalidate leaves readNotBefore at 0, so tick starts a read at once if the host is ready.
     */
    void open() { invalidate(); tick(); }
    void invalidate() {
        if (pending) host.cancel(token);
        pending = known = false;
        sent = desired = null;
        gainFlags = runtime = 0;
        for (int slot = 0; slot < 4; slot++) gains[slot] = -128;
        confirmed = Config.defaults();
        writeNotBefore = readNotBefore = lastRead = 0;
        lastWriteFailed = gainNext = false;
        message = "正在读取临时调试状态";
        host.changed();
    }

    /**
     * Each call restarts the debounce: edits at t=1000 and t=1400 produce one write at t=2000 or
     * later.
     */
    void queue(Config next) {
        if (!canEdit() || !next.valid()) return;
        desired = next;
        edited = host.now();
        lastWriteFailed = false;
        message = "等待设备确认";
        host.changed();
    }

    /**
     * flush only runs tick, so it does not skip EDIT_DELAY_MS or the settle window.
     */
    void flush() { tick(); }

    void reset() {
        if (!canReset()) return;
        desired = null;
        sent = Config.defaults();
        begin(2, new int[]{1, 2, 0, 0, revision});
    }

    private void begin(int operation, int[] data) {
        // The counter runs 1 to 65535 and never reaches 0: 65535 % 65535 + 1 = 1.
        sequence = sequence % 65535 + 1;
        token = sequence;
        op = operation;
        // Token goes big-endian into bytes 2 and 3, which receive compares against the reply.
        data[2] = sequence >>> 8;
        data[3] = sequence & 0xff;
        pending = true;
        started = lastRead = host.now();
        host.send(data);
        host.changed();
    }

    void tick() {
        if (!host.ready()) {
            // Losing the host drops all device state so nothing stale is written after reconnect.
            if (known || pending || desired != null) invalidate();
            return;
        }
        long now = host.now();
        if (pending) {
            // A request without a matching reply for 4000 ms is abandoned, and the config must be
            // read again.
            if (now - started < 4000) return;
            host.cancel(token);
            pending = known = false;
            sent = desired = null;
            gainFlags = runtime = 0;
            readNotBefore = now + READ_RETRY_MS;
            writeNotBefore = now + WRITE_SETTLE_MS;
            message = "未收到确认，修改未确认；请重新读取";
            lastRead = now;
            host.changed();
            return;
        }
        if (!supported || host.busy()) return;
        // Writes need a known config so the write can carry the revision last read back.
        if (known && desired != null && !applying()
                && now - edited >= EDIT_DELAY_MS && now >= writeNotBefore) {
            // An edit that ends equal to the device value is dropped instead of written.
            if (desired.same(confirmed)) {
                desired = null;
                host.changed();
            } else {
                sent = desired;
                begin(1, new int[]{1, 1, 0, 0, sent.flags,
                        sent.captureDb, sent.sensitivity & 0xff,
                        sent.snr, sent.eqDb, revision});
                return;
            }
        }
        // lastRead is set by begin, so the interval counts from the previous request's start;
        // polling speeds up to 500 ms while the device is applying.
        if (!known && now >= readNotBefore
                || known && now - lastRead >= (applying() ? 500 : 1000)) {
            // Once known, requests alternate config read and gain read.
            int next = known && gainNext ? 3 : 0;
            gainNext = !gainNext;
            begin(next, new int[]{1, next, 0, 0});
        }
    }

    boolean receive(int code, byte[] payload) {
        if (!pending) return false;
        // A non-zero code with no 11-byte reply ends the request; code 1 marks the device
        // unsupported, which stops all later tick traffic.
        if ((payload == null || payload.length != 11) && code != 0) {
            // Error status without a usable reply ends the pending request.
            host.cancel(token);
            pending = known = false;
            sent = desired = null;
            lastWriteFailed = op == 1 || op == 2;
            if (code == 1) {
                supported = false;
                message = "请更新配套固件以使用临时调试";
            } else {
                readNotBefore = host.now() + READ_RETRY_MS;
                message = "设备暂未确认，等待重新回读";
            }
            if (op == 1 || op == 2) writeNotBefore = host.now() + WRITE_SETTLE_MS;
            host.changed();
            return true;
        }
        // A reply counts only if its token matches and byte 1 is 3 for a gain read or 0 otherwise;
        // writes and resets are answered with a config read-back.
        if (payload != null && payload.length == 11 && (payload[0] & 0xff) == 1
                && ((payload[2] & 0xff) << 8 | payload[3] & 0xff) == token
                && (payload[1] & 0xff) == (op == 3 ? 3 : 0)) {
            // Read errors clear state like a timeout; write errors fall through and still take the
            // read-back.
            if (code != 0 && (op == 0 || op == 3)) {
                host.cancel(token);
                pending = known = false;
                sent = desired = null;
                gainFlags = runtime = 0;
                if (code == 1) {
                    supported = false;
                    message = "请更新配套固件以使用临时调试";
                } else {
                    readNotBefore = host.now() + READ_RETRY_MS;
                    message = "设备暂未确认，等待重新回读";
                }
                host.changed();
                return true;
            }
            if (op == 3) {
                // An unexpected reply kind or an invalid config leaves the request pending until
                // the timeout.
                if ((payload[10] & 0xff) != 2) return false;
                gainFlags = payload[4] & 0xff;
                for (int slot = 0; slot < 4; slot++) gains[slot] = payload[5 + slot];
            } else {
                Config got = new Config(payload[4] & 0xff, payload[5] & 0xff,
                        payload[6], payload[7] & 0xff, payload[8] & 0xff);
                if (!got.valid()) return false;
                confirmed = got;
                revision = payload[9] & 0xff;
                // revision is echoed in later writes and resets; runtime bits choose the status
                // message.
                runtime = payload[10] & 0xff;
                known = true;
                String text = "设备未接受修改，已回读当前参数";
                if (code != 0) {
                    desired = null;
                    lastWriteFailed = true;
                } else {
                    // The queued edit is cleared only if it is the one just written; a newer edit
                    // stays queued for the next write.
                    if (desired != null && desired.same(sent)) desired = null;
                    if (op == 1 || op == 2) lastWriteFailed = false;
                    // After a failed write, the failure text stays through later reads until a
                    // write succeeds or queue clears the flag.
                    if (!lastWriteFailed) {
                        text = (runtime & 16) != 0 ? "等待助听参数应用"
                                : (runtime & 1) == 0 ? "等待助听启动"
                                : (runtime & 32) != 0
                                        ? "采集增益未应用，请关闭该项后重试"
                                : (confirmed.flags & MASTER) == 0
                                        ? "试验已关闭，使用正常配置"
                                        : "参数已应用";
                    }
                }
                message = text;
            }
            if (op == 1 || op == 2) writeNotBefore = host.now() + WRITE_SETTLE_MS;
            host.cancel(token);
            pending = false;
            sent = null;
            host.changed();
            return true;
        }
        return false;
    }
}
