/*
 * Keeps the microphone parameters in sync with the device through a Host. Reads repeat
 * periodically. An edit waits in desired until it has sat unchanged for EDIT_DELAY_MS and is then
 * sent as a write. Only one request is pending at a time, tagged with a 16-bit token that receive
 * matches against the reply. tick must be called repeatedly to drive reads, writes and the 4 s
 * timeout.
 */
package com.welmeto.control;

final class MicTrialController {
    static final int PDM = 0, PHASE = 1, VMIC = 2, HF = 3, CUT = 4, DRIVE = 5;
    static final long WRITE_SETTLE_MS = 1000, EDIT_DELAY_MS = 600, READ_RETRY_MS = 1500, READ_INTERVAL_MS = 2000;

    /**
     * Immutable parameter set: with returns a changed copy, and get maps any index outside PDM
     * through CUT to drive.
     */
    static final class Config {
        final int pdmHalf, phase, vmic, hf, cut, drive;
        Config(int p, int ph, int v, int h, int c, int d) {
            pdmHalf = p; phase = ph; vmic = v; hf = h; cut = c; drive = d;
        }
        static Config defaults(int drive) { return new Config(0, 3, 22, 0, 0, drive); }
        boolean valid() { return pdmHalf >= 0 && pdmHalf <= 1 && phase >= 0 && phase <= 3
            && vmic >= 18 && vmic <= 22 && hf >= 0 && hf <= 6 && cut >= 0 && cut <= 12 && drive >= 1 && drive <= 15; }
        boolean same(Config o) { return o != null && pdmHalf == o.pdmHalf && phase == o.phase && vmic == o.vmic && hf == o.hf && cut == o.cut && drive == o.drive; }
        int get(int i) { return i == PDM ? pdmHalf : i == PHASE ? phase : i == VMIC ? vmic : i == HF ? hf : i == CUT ? cut : drive; }
        Config with(int i, int v) { return new Config(i == PDM ? v : pdmHalf, i == PHASE ? v : phase, i == VMIC ? v : vmic,
            i == HF ? v : hf, i == CUT ? v : cut, i == DRIVE ? v : drive); }
    }

    /**
     * confirmed is the last value read back, sent is the write awaiting its reply, and desired is
     * the edit not yet sent.
     */
    Config confirmed = Config.defaults(6), sent, desired;
    int runtime, revision;
    boolean known, supported = true, pending;
    String message = "正在读取麦克风参数";

    private final InputTrialController.Host host;
    private static int sequence;
    private int token;
    private long started, writeNotBefore, readNotBefore, lastRead, edited;

    MicTrialController(InputTrialController.Host host) { this.host = host; }

    Config display() { return desired != null ? desired : confirmed; }
    boolean canEdit() { return host.ready() && known && supported; }
    boolean writing() { return pending && sent != null || desired != null; }

    void open() { invalidate(); tick(); }
    void invalidate() {
        if (pending) host.cancel(token);
        pending = false;
        known = false;
        sent = desired = null;
        runtime = 0;
        confirmed = Config.defaults(6);
        writeNotBefore = 0;
        readNotBefore = 0;
        lastRead = 0;
        message = "正在读取麦克风参数";
        host.changed();
    }

    /**
     * Each call restarts the edit delay, so rapid changes send only the last value.
     */
    void queue(Config next) {
        if (!canEdit() || !next.valid()) return;
        desired = next;
        edited = host.now();
        message = "等待设备确认";
        host.changed();
    }

    void flush() { tick(); }

    void reset() { if (known) queue(Config.defaults(display().drive)); }

    // Stamps a fresh 16-bit token into bytes 2-3 and sends the request.
    private void begin(int[] request) {
        // The shared counter cycles from 1 to 65535 and skips 0, so after 65535 it wraps to 1.
        sequence = sequence % 0xffff + 1;
        token = sequence;
        request[2] = token >>> 8;
        request[3] = token & 0xff;
        pending = true;
        started = host.now();
        lastRead = started;
        host.send(request);
        host.changed();
    }

    void tick() {
        if (!host.ready()) {
            if (known || pending || desired != null) invalidate();
            return;
        }
        long now = host.now();
        if (pending) {
            // A request left unanswered for 4000 ms is dropped. The parameters become unknown, and
            // both reads and writes are held off.
            if (now - started < 4000) return;
            host.cancel(token);
            pending = false;
            known = false;
            sent = desired = null;
            runtime = 0;
            readNotBefore = now + READ_RETRY_MS;
            writeNotBefore = now + WRITE_SETTLE_MS;
            message = "未收到确认，修改未确认；请重新读取";
            lastRead = now;
            host.changed();
            return;
        }
        if (!supported || host.busy()) return;
        // Writes wait while runtime bit 16 is set, until 600 ms after the last edit, and until the
        // settle time after the previous write has passed.
        if (known && desired != null && (runtime & 16) == 0
            && now - edited >= EDIT_DELAY_MS && now >= writeNotBefore) {
            if (desired.same(confirmed)) desired = null;
            else {
                sent = desired;
                // The write request (opcode 6) packs pdmHalf above phase in one byte, so pdmHalf 1
                // with phase 3 gives 7. revision echoes the last value read.
                begin(new int[]{1, 6, 0, 0, sent.hf, sent.pdmHalf << 2 | sent.phase,
                    sent.vmic, sent.cut, sent.drive, revision});
                return;
            }
            host.changed();
        }
        // While the parameters are unknown, reads retry once readNotBefore passes. Once known,
        // they repeat every 2 s, counted from the last request.
        if (!known && now >= readNotBefore || known && now - lastRead >= READ_INTERVAL_MS) {
            begin(new int[]{1, 5, 0, 0});
        }
    }

    /**
     * Returns true when the reply was consumed. It returns false with nothing pending, with a
     * wrong token, or with invalid decoded values.
     */
    boolean receive(int error, byte[] data) {
        if (!pending) return false;
        if (data != null && data.length == 11) {
            if ((data[0] & 255) == 1
                && ((data[2] & 255) << 8 | data[3] & 255) == token) {
                // A matching reply whose opcode is not 5 marks the feature unsupported.
                if ((data[1] & 255) != 5) {
                    host.cancel(token);
                    pending = false;
                    known = false;
                    sent = desired = null;
                    supported = false;
                    message = "请更新配套固件以使用麦克风调试";
                    host.changed();
                    return true;
                }
                // Decoding mirrors the write packing: byte 5 holds pdmHalf in bit 2 and phase in
                // the low two bits.
                Config next = new Config((data[5] & 255) >>> 2, data[5] & 3, data[6] & 255,
                    data[4] & 255, data[7] & 255, data[8] & 255);
                if (!next.valid()) return false;
                confirmed = next;
                revision = data[9] & 255;
                runtime = data[10] & 255;
                known = true;
                // A nonzero error still applies the read-back values but discards the queued edit.
                if (error != 0) { desired = null; message = sent != null ? "设备未接受修改，已回读当前参数" : "设备暂未确认，等待重新回读"; }
                else {
                    // The queued edit survives only if it was changed again after being sent.
                    if (desired != null && desired.same(sent)) desired = null;
                    message = (runtime & 16) != 0 ? "等待助听参数应用" : (runtime & 1) == 0 ? "等待助听启动" : "参数已应用";
                }
                if (sent != null) writeNotBefore = host.now() + WRITE_SETTLE_MS;
                host.cancel(token);
                pending = false;
                sent = null;
                host.changed();
                return true;
            }
            return false;
        }
        // Data of another length with no error is ignored. Error 1 marks the feature unsupported,
        // and any other error schedules a reread after 1.5 s.
        if (error == 0) return false;
        host.cancel(token);
        pending = false;
        known = false;
        if (sent != null) writeNotBefore = host.now() + WRITE_SETTLE_MS;
        sent = desired = null;
        if (error == 1) {
            supported = false;
            message = "请更新配套固件以使用麦克风调试";
        } else {
            readNotBefore = host.now() + READ_RETRY_MS;
            message = "设备暂未确认，等待重新回读";
        }
        host.changed();
        return true;
    }
}
