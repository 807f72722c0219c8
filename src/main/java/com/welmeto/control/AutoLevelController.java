/*
 * Keeps a controller-side copy of a device's nine-value auto-level configuration, its sound-level
 * calibration and its live input levels, and exchanges request packets with the device through a
 * Host. Only one request is in flight at a time: start() builds a packet tagged with a fresh
 * nonzero token and a deadline, written() handles the send result, and receive() accepts only a
 * reply that echoes the marker 2, the operation and the token, then updates state and calls
 * finishPending(). tick() must be called repeatedly; it enforces deadlines, runs queued
 * environment reads, steps the snapshot sequence (config, then calibration, then environment) and
 * polls meter samples every 250 ms while monitoring. Operation codes used here are 0 read config,
 * 1 write config, 2 and 4 level reads, 3 read calibration, 5 write calibration and 8 meter sample.
 */
package com.welmeto.control;

import java.util.Arrays;
import java.util.Locale;

final class AutoLevelController {
    /**
     * Callbacks into the owner: ready() gates every send, now() is the millisecond clock for
     * deadlines and throttles, send() transmits a packet, cancel() drops a token that is no longer
     * awaited, and changed() is called after visible state changes. receive() calls saved() after
     * a write-config reply is accepted and calibrated() after a write-calibration reply is
     * accepted.
     */
    interface Host {
        boolean ready();

        long now();

        void send(int[] packet);

        void cancel(int token);

        void changed();

        default void saved() {
        }

        default void calibrated() {
        }
    }

    /**
     * Nine configuration values. valid() requires v[0] to be 0 or 1, v[1] in -127..0, v[4] in -127
     * and strictly below v[1], v[2] and v[5] in 1..255, v[3] and v[6] in 1..2, and 1 <= v[7] <=
     * v[8] <= 5.
     */
    static final class Config {
        final int[] v;

        /**
         * The varargs array is cloned, so a caller that later changes its own array cannot alter
         * this config.
         */
        Config(int... values) {
            this.v = values.clone();
        }

        static Config defaults() {
            return new Config(0, -35, 10, 1, -45, 10, 1, 2, 4);
        }

        boolean valid() {
            return v.length == 9
                    && v[0] >= 0 && v[0] <= 1
                    && v[1] >= -127 && v[1] <= 0
                    && v[4] >= -127 && v[4] < v[1]
                    && v[2] >= 1 && v[2] <= 255
                    && v[5] >= 1 && v[5] <= 255
                    && v[3] >= 1 && v[3] <= 2
                    && v[6] >= 1 && v[6] <= 2
                    && v[7] >= 1 && v[7] <= v[8]
                    && v[8] <= 5;
        }

        /**
         * Copies before writing, so the receiver is unchanged; the result is not checked, so
         * callers run valid() themselves, and field must be 0..8.
         */
        Config with(int field, int value) {
            int[] copy = v.clone();
            copy[field] = value;
            return new Config(copy);
        }

        String preview() {
            return Arrays.toString(v);
        }

        /**
         * Reads the output of preview(), e.g. "[0, -35, 10, 1, -45, 10, 1, 2, 4]": brackets are
         * removed, the text is split on commas and each part is trimmed. Returns null for null
         * text, a count other than nine, a non-integer or a config that fails valid().
         */
        static Config preview(String text) {
            if (text == null) {
                return null;
            }
            try {
                String[] parts = text.replace("[", "").replace("]", "").split(",");
                if (parts.length != 9) {
                    return null;
                }
                int[] values = new int[9];
                for (int i = 0; i < 9; i++) {
                    values[i] = Integer.parseInt(parts[i].trim());
                }
                Config config = new Config(values);
                return config.valid() ? config : null;
            } catch (NumberFormatException ignored) {
                return null;
            }
        }

        boolean same(Config other) {
            return other != null && Arrays.equals(v, other.v);
        }

        /**
         * Six wire bytes: byte 0 holds v[0] in bit 0, v[3]-1 in bit 1 and v[6]-1 in bit 2; the two
         * levels go out as two's-complement bytes; the last byte holds v[7] in bits 0-2 and v[8]
         * from bit 3. The defaults pack to 0, 221, 10, 211, 10, 34 (2 | 4 << 3).
         */
        int[] packed() {
            return new int[]{
                    v[0] | ((v[3] - 1) << 1) | ((v[6] - 1) << 2),
                    v[1] & 0xff,
                    v[2],
                    v[4] & 0xff,
                    v[5],
                    v[7] | (v[8] << 3)
            };
        }

        /**
         * Inverse of packed() starting at offset. Unused flag bits or stray bits above bit 5 in
         * the last byte reject the input, and the (byte) casts restore the sign, so 221 becomes
         * -35. The result must also pass valid(), otherwise null.
         */
        static Config unpack(int[] packed, int offset) {
            if (packed.length < offset + 6
                    || (packed[offset] & ~0x07) != 0
                    || (packed[offset + 5] & ~0x3f) != 0) {
                return null;
            }
            Config config = new Config(
                    packed[offset] & 0x01,
                    (byte) packed[offset + 1],
                    packed[offset + 2],
                    ((packed[offset] >> 1) & 0x01) + 1,
                    (byte) packed[offset + 3],
                    packed[offset + 4],
                    ((packed[offset] >> 2) & 0x01) + 1,
                    packed[offset + 5] & 0x07,
                    (packed[offset + 5] >> 3) & 0x07
            );
            return config.valid() ? config : null;
        }
    }

    /**
     * Maps a dBFS level to sound pressure level in half-dB units (Q1): percent scales the slope
     * and offsetQ1 is the level at 0 dBFS. valid marks a calibration the device reported as set;
     * sane() bounds percent to 50..200 and offsetQ1 to 0..400.
     */
    static final class Calibration {
        final int percent;
        final int offsetQ1;
        final boolean valid;

        Calibration(int percent, int offsetQ1, boolean valid) {
            this.percent = percent;
            this.offsetQ1 = offsetQ1;
            this.valid = valid;
        }

        static Calibration defaults() {
            return new Calibration(100, 284, true);
        }

        boolean sane() {
            return percent >= 50 && percent <= 200 && offsetQ1 >= 0 && offsetQ1 <= 400;
        }

        /**
         * Computes offsetQ1 + dbfs * percent * 2 / 100, rounding the product half away from zero.
         * With the defaults, -40 dBFS gives numerator -8000, rounded -80, result 204 (102 dB).
         * With percent 150 and -3 dBFS, -900 rounds to -9, result 275.
         */
        int splQ1(int dbfs) {
            int numerator = dbfs * percent * 2;
            int rounded = numerator >= 0 ? (numerator + 50) / 100 : -((-numerator + 50) / 100);
            return offsetQ1 + rounded;
        }

        /**
         * Prints Q1 as whole decibels with ".5" for odd values, so 204 prints "102" and 275 prints
         * "137.5"; the sign is applied separately so -3 prints "-1.5".
         */
        String label(int dbfs) {
            if (!valid) {
                return "—";
            }
            int value = splQ1(dbfs);
            int absolute = Math.abs(value);
            return (value < 0 ? "-" : "") + (absolute / 2) + (absolute % 2 == 0 ? "" : ".5");
        }

        /**
         * Keeps percent and shifts the offset so that splQ1(dbfs) equals the measured actualQ1.
         * From the defaults at -40 dBFS (204) with actualQ1 180, the offset becomes 284 + 180 -
         * 204 = 260. dbfs must be strictly inside -127..0, actualQ1 within 40..240, and a result
         * that fails sane() gives null.
         */
        static Calibration reference(Calibration current, int dbfs, int actualQ1) {
            if (current == null || !current.valid || dbfs <= -127 || dbfs >= 0
                    || actualQ1 < 40 || actualQ1 > 240) {
                return null;
            }
            int replacement = current.offsetQ1 + actualQ1 - current.splQ1(dbfs);
            Calibration calibration = new Calibration(current.percent, replacement, true);
            return calibration.sane() ? calibration : null;
        }

        String preview() {
            return valid ? percent + "," + offsetQ1 : "";
        }

        /**
         * Parses the "percent,offsetQ1" form written by preview(); the parsed calibration is
         * marked valid and must pass sane(), otherwise null.
         */
        static Calibration preview(String text) {
            if (text == null) {
                return null;
            }
            try {
                String[] parts = text.split(",");
                if (parts.length != 2) {
                    return null;
                }
                Calibration calibration = new Calibration(
                        Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), true);
                return calibration.sane() ? calibration : null;
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
    }

    /**
     * A baseline input level with the up and down distances in dB, stored with the calibration
     * percent and offset it was taken under, so that apply() runs only while that same calibration
     * is current.
     */
    static final class Environment {
        final int dbfs;
        final int upDb;
        final int downDb;
        final int percent;
        final int offsetQ1;

        Environment(int dbfs, int upDb, int downDb, Calibration calibration) {
            this(dbfs, upDb, downDb, calibration.percent, calibration.offsetQ1);
        }

        private Environment(int dbfs, int upDb, int downDb, int percent, int offsetQ1) {
            this.dbfs = dbfs;
            this.upDb = upDb;
            this.downDb = downDb;
            this.percent = percent;
            this.offsetQ1 = offsetQ1;
        }

        boolean valid() {
            return dbfs >= -127 && dbfs <= 0
                    && upDb >= 1 && upDb <= 60
                    && downDb >= 1 && downDb <= 60
                    && new Calibration(percent, offsetQ1, true).sane();
        }

        boolean calibrated(Calibration calibration) {
            return calibration != null && calibration.valid && calibration.sane()
                    && percent == calibration.percent && offsetQ1 == calibration.offsetQ1;
        }

        /**
         * Derives the two level fields of a config from the baseline. With percent 100 each dB
         * step is 2 Q1, so dbfs -50 (base 184 at the default offset) with upDb 10 needs at least
         * 204, found at -40, and downDb 10 needs at most 164, found at -60; the result has v[1] =
         * -40 and v[4] = -60.
         */
        Config apply(Config current, Calibration calibration) {
            if (current == null || !valid() || !calibrated(calibration)) {
                return null;
            }
            int base = calibration.splQ1(dbfs);
            // First dBFS step above the baseline that is upDb louder, and below that is downDb quieter
            int level = 1;
            for (int db = dbfs + 1; db <= 0; db++) {
                if (calibration.splQ1(db) >= base + upDb * 2) {
                    level = db;
                    break;
                }
            }
            int floor = -128;
            for (int db = dbfs - 1; db >= -127; db--) {
                if (calibration.splQ1(db) <= base - downDb * 2) {
                    floor = db;
                    break;
                }
            }
            if (level > 0 || floor < -127) {
                return null;
            }
            Config config = current.with(1, level).with(4, floor);
            return config.valid() ? config : null;
        }

        /**
         * apply() copies every other field from config itself, so this only tests that v[1] and
         * v[4] are the levels this baseline derives under the given calibration.
         */
        boolean matches(Config config, Calibration calibration) {
            Config expected = apply(config, calibration);
            return expected != null && expected.same(config);
        }

        String preview() {
            return "1," + dbfs + "," + upDb + "," + downDb + "," + percent + "," + offsetQ1;
        }

        /**
         * Parses the six-field form from preview(); the first field must be exactly "1", and the
         * result must pass valid().
         */
        static Environment preview(String text) {
            if (text == null) {
                return null;
            }
            try {
                String[] parts = text.split(",");
                if (parts.length != 6 || !parts[0].equals("1")) {
                    return null;
                }
                Environment environment = new Environment(
                        Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                        Integer.parseInt(parts[3]), Integer.parseInt(parts[4]),
                        Integer.parseInt(parts[5]));
                return environment.valid() ? environment : null;
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
    }

    /**
     * Per-microphone statistics: a ring of the last MAX_HISTORY levels in Q1 with a validity flag
     * for each slot, plus minimum, maximum, sum and count over valid samples only.
     */
    static final class Mic {
        boolean valid;
        int peak;
        int dbfs = -127;
        long sumQ1;
        long count;
        final int[] history = new int[MAX_HISTORY];
        final boolean[] historyValid = new boolean[MAX_HISTORY];
        int historyWrite;
        int historySize;
        int maxQ1;
        int minQ1;

        /**
         * Zeroes the counters and the write position; the array contents stay but historySize 0
         * marks that no slot is filled. valid, peak and dbfs are left as they were.
         */
        void reset() {
            sumQ1 = 0;
            count = 0;
            historyWrite = 0;
            historySize = 0;
            maxQ1 = 0;
            minQ1 = 0;
        }

        /**
         * Every sample takes a history slot, valid or not, but only valid ones count in the
         * statistics. The write index wraps modulo 120 and the size stops at 120; the first valid
         * sample after a reset (count 0) sets both min and max.
         */
        void sample(boolean valid, int peak, Calibration calibration) {
            this.valid = valid;
            this.peak = peak;
            dbfs = proxyDbfs(peak);
            int currentQ1 = calibration.splQ1(dbfs);
            history[historyWrite] = currentQ1;
            historyValid[historyWrite] = this.valid;
            historyWrite = (historyWrite + 1) % history.length;
            historySize = Math.min(history.length, historySize + 1);
            if (this.valid) {
                if (count == 0) {
                    maxQ1 = minQ1 = currentQ1;
                } else {
                    minQ1 = Math.min(minQ1, currentQ1);
                    maxQ1 = Math.max(maxQ1, currentQ1);
                }
                count++;
                sumQ1 += currentQ1;
            }
        }
    }

    static final int MAX_HISTORY = 120;

    static final int COMMAND = 0x241;
    /**
     * retrySnapshot() allows this many restarts, so one snapshot makes at most three attempts.
     */
    static final int MAX_SNAPSHOT_RETRIES = 2;
    /**
     * Reply wait that written() sets once a send succeeds; meter samples use 1500 ms instead.
     */
    static final long REPLY_TIMEOUT_MS = 5000;
    /**
     * Initial deadline set by start() while the packet waits for written().
     */
    static final long QUEUE_TIMEOUT_MS = 12000;
    static final long SNAPSHOT_RETRY_MS = 1000;

    /**
     * Shared by every controller instance, hence the synchronized nextToken().
     */
    private static int serial;

    final Host host;

    /**
     * The config being written; a write-config reply must read back equal to it.
     */
    private Config desired;
    /**
     * Last config the device echoed on a read or accepted write.
     */
    Config confirmed;
    Environment environment;
    private Environment desiredEnvironment;
    private Calibration desiredCalibration;
    Calibration calibration = Calibration.defaults();
    boolean known;
    boolean environmentSupported = true;
    boolean supported = true;
    /**
     * Device revision byte; level, meter and calibration-read replies must echo it or all known
     * state is dropped.
     */
    int revision;
    int operation;
    int phase;
    /**
     * Token of the request in flight, 0 when idle.
     */
    int token;
    private long deadline;
    int current;
    int inputDbfs = -127;
    int upElapsed;
    int downElapsed;
    String message = "正在读取自动升降档";
    /**
     * Starts 1100 ms in the past so the 1.1 s spacing check passes from clock time 0.
     */
    private long lastEnvironmentAttempt = -1_100;
    /**
     * Reference level in Q1 for a calibration in progress, -1 when none.
     */
    private int referenceQ1 = -1;
    boolean capturePending;
    int capturedDbfs;
    int captureEpoch;
    /**
     * Set when an environment read must wait for the 1.1 s spacing; busy() treats it like a
     * request in flight.
     */
    private boolean captureQueued;
    /**
     * Snapshot sequence position: 0 idle, 1 read config, 2 read calibration, any other value the
     * environment read.
     */
    private int snapshotStep;
    private int snapshotRetries;
    private long snapshotRetryAt;
    boolean liveValid;
    boolean calibrationKnown;
    boolean calibrationSupported = true;
    boolean meterSupported = true;
    private boolean meterRunning;
    int meterEpoch;
    int meterHistorySize;
    int meterHistoryWrite;
    long meterSumQ1;
    long meterCount;
    int meterMaxQ1;
    int meterMinQ1;
    /**
     * Starts 250 ms in the past so the first meter poll is not held back.
     */
    private long lastMeterAttempt = -250;
    final int[] meterHistory = new int[MAX_HISTORY];
    final boolean[] meterHistoryValid = new boolean[MAX_HISTORY];
    final Mic[] microphones = {new Mic(), new Mic()};

    AutoLevelController(Host host) {
        this.host = host;
    }

    /**
     * True only when the config and calibration have both been read and the calibration is valid
     * and sane; level conversions and environment features require it.
     */
    boolean splReady() {
        return known && calibrationKnown && calibration != null
                && calibration.valid && calibration.sane();
    }

    boolean monitoring() {
        return meterRunning;
    }

    /**
     * Peak relative to 2^23, floored and clamped to -127..0. A zero peak maps to -127 because
     * log10(0) is undefined. For example, 2^22 gives -6.02, which floors to -7.
     */
    static int proxyDbfs(int peak) {
        if (peak == 0) {
            return -127;
        }
        return Math.max(-127, Math.min(0,
                (int) Math.floor(20f * (float) Math.log10(peak / 8388608f))));
    }

    /**
     * Unlike proxyDbfs(), this is neither floored nor clamped and keeps one decimal; 2^22 prints
     * "-6.0" and a zero peak prints minus infinity.
     */
    static String micDbfs(int peak) {
        return peak == 0 ? "−∞"
                : String.format(Locale.ROOT, "%.1f", 20.0 * Math.log10(peak / 8388608.0));
    }

    /**
     * Returns true if already running. Live reads are cancelled to free the channel, but a config
     * or calibration request or a queued capture still in progress makes it return false. Any
     * pending snapshot is abandoned.
     */
    boolean startMonitoring() {
        if (meterRunning) {
            return true;
        }
        if (!splReady() || !meterSupported || calibrating() || !host.ready()) {
            return false;
        }
        if (liveReading()) {
            cancel();
        }
        if (busy()) {
            return false;
        }
        snapshotStep = 0;
        meterRunning = true;
        liveValid = false;
        for (Mic microphone : microphones) {
            microphone.valid = false;
        }
        // Backdating the last attempt lets the tick() call below send the first meter request at
        // once.
        lastMeterAttempt = host.now() - 250;
        message = "正在连续采集环境音量";
        resetMeterStats();
        tick();
        return true;
    }

    /**
     * Drops an in-flight meter sample, then sends a stop packet (operation 7) with its own token;
     * that token is not stored, so no reply to it is awaited.
     */
    void stopMonitoring() {
        if (!meterRunning) {
            return;
        }
        meterRunning = false;
        if (token != 0 && operation == 8) {
            finishPending();
        }
        if (host.ready()) {
            int next = nextToken();
            host.send(new int[]{2, 7, next >>> 8, next & 0xff});
        }
        host.changed();
    }

    /**
     * meterEpoch rises on every reset and on every combined sample, so a changed value shows new
     * meter data.
     */
    void resetMeterStats() {
        for (Mic microphone : microphones) {
            microphone.reset();
        }
        meterSumQ1 = 0;
        meterCount = 0;
        meterMaxQ1 = 0;
        meterMinQ1 = 0;
        meterHistoryWrite = 0;
        meterHistorySize = 0;
        meterEpoch++;
        host.changed();
    }

    /**
     * Same ring and statistics rules as Mic.sample(), applied to the combined input level.
     */
    private void meterSample(boolean valid, int dbfs) {
        int currentQ1 = calibration.splQ1(dbfs);
        meterHistory[meterHistoryWrite] = currentQ1;
        meterHistoryValid[meterHistoryWrite] = valid;
        meterHistoryWrite = (meterHistoryWrite + 1) % meterHistory.length;
        meterHistorySize = Math.min(meterHistory.length, meterHistorySize + 1);
        if (valid) {
            if (meterCount == 0) {
                meterMaxQ1 = meterMinQ1 = currentQ1;
            } else {
                meterMinQ1 = Math.min(meterMinQ1, currentQ1);
                meterMaxQ1 = Math.max(meterMaxQ1, currentQ1);
            }
            meterCount++;
            meterSumQ1 += currentQ1;
        }
        meterEpoch++;
    }

    /**
     * True from calibrateReference() until the environment reply is handled, and while a
     * calibration write is queued or in flight.
     */
    boolean calibrating() {
        return referenceQ1 >= 0 || desiredCalibration != null;
    }

    boolean writing() {
        return busy() && (operation == 1 || operation == 5);
    }

    /**
     * Accepts one to three digits with an optional ".0" or ".5" and returns half-dB units: "85.5"
     * gives 171. Values outside 40..240 (20 to 120 dB) give -1, so "120.5" (241) and "7" (14) are
     * rejected.
     */
    static int referenceValueQ1(String value) {
        if (value == null || !value.trim().matches("[0-9]{1,3}(\\.[05])?")) {
            return -1;
        }
        try {
            int q1 = (int) Math.round(Double.parseDouble(value.trim()) * 2.0);
            return q1 >= 40 && q1 <= 240 ? q1 : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    boolean busy() {
        return token != 0 || captureQueued;
    }

    boolean snapshotPending() {
        return snapshotStep != 0;
    }

    /**
     * Only live reads are cancelled; a pending write stays, and advanceSnapshot() waits until it
     * finishes.
     */
    void requestSnapshot() {
        if (liveReading()) {
            cancel();
        }
        snapshotRetries = 0;
        snapshotRetryAt = 0;
        snapshotStep = 1;
    }

    /**
     * Goes straight to the environment read when config and calibration are already known,
     * otherwise runs the full sequence from the config read.
     */
    void requestEnvironmentSnapshot() {
        if (liveReading()) {
            cancel();
        }
        snapshotRetries = 0;
        snapshotRetryAt = 0;
        snapshotStep = splReady() ? 3 : 1;
    }

    /**
     * Each step records the next step before issuing its request, so once the reply is handled the
     * following tick() moves on; if a request cannot start the sequence ends. The environment step
     * waits for the 1.1 s spacing and is skipped when levels cannot be converted or the device
     * lacks the feature.
     */
    private void advanceSnapshot() {
        if (busy() || snapshotStep == 0 || !host.ready() || host.now() < snapshotRetryAt) {
            return;
        }
        if (snapshotStep == 1) {
            snapshotStep = 2;
            if (!load()) {
                snapshotStep = 0;
            }
        } else if (snapshotStep == 2) {
            snapshotStep = 3;
            if (!readCalibration()) {
                snapshotStep = 0;
            }
        } else if (splReady() && environmentSupported) {
            if (host.now() - lastEnvironmentAttempt >= 1_100) {
                snapshotStep = 0;
                pollEnvironment();
            }
        } else {
            snapshotStep = 0;
        }
    }

    boolean liveReading() {
        return busy() && (operation == 2 || operation == 4 || operation == 8);
    }

    /**
     * Cycles 1..65535 and never returns 0, which marks an idle controller: 65535 % 65535 + 1 wraps
     * to 1.
     */
    private static synchronized int nextToken() {
        serial = (serial % 0xffff) + 1;
        return serial;
    }

    /**
     * Packet layout is marker 2, operation, token high and low bytes; a config write appends the
     * revision and the six packed bytes (11 in all), a calibration write appends the revision,
     * percent and offset high and low bytes (8), and other operations send 4. desiredCalibration
     * must be set before operation 5.
     */
    private boolean start(int operation, Config config, int revision) {
        if (busy() || !host.ready() || !supported) {
            return false;
        }
        this.operation = operation;
        desired = config;
        token = nextToken();
        // A long deadline covers the wait before written() confirms the send and replaces it with
        // the reply timeout.
        deadline = host.now() + QUEUE_TIMEOUT_MS;
        if (operation == 4) {
            lastEnvironmentAttempt = host.now();
        }
        if (operation == 8) {
            lastMeterAttempt = host.now();
        }
        int length = operation == 1 ? 11 : operation == 5 ? 8 : 4;
        int[] packet = new int[length];
        packet[0] = 2;
        packet[1] = operation;
        packet[2] = token >>> 8;
        packet[3] = token & 0xff;
        if (operation == 1) {
            packet[4] = revision;
            System.arraycopy(config.packed(), 0, packet, 5, 6);
        }
        if (operation == 5) {
            packet[4] = revision;
            packet[5] = desiredCalibration.percent;
            packet[6] = desiredCalibration.offsetQ1 >>> 8;
            packet[7] = desiredCalibration.offsetQ1 & 0xff;
        }
        // Live reads leave message alone so a status from an earlier step stays visible.
        if (operation != 2 && operation != 4 && operation != 8) {
            message = operation == 5 ? "正在保存声级校准"
                    : operation == 1 ? "正在保存到助听器" : "正在读取自动升降档";
        }
        host.changed();
        host.send(packet);
        return true;
    }

    /**
     * Clears the calibration and live flags first, so the calibration has to be read again after
     * the config.
     */
    boolean load() {
        if (liveReading()) {
            cancel();
        }
        calibrationKnown = false;
        liveValid = false;
        current = 0;
        return start(0, null, 0);
    }

    boolean readCalibration() {
        return known && start(3, null, 0);
    }

    boolean poll() {
        return known && start(2, null, 0);
    }

    boolean pollEnvironment() {
        return known && environmentSupported && start(4, null, 0);
    }

    boolean readEnvironment() {
        if (calibrating()) {
            return false;
        }
        return beginEnvironmentRead(true);
    }

    /**
     * Records the reference level and starts an environment read without capture; when the reply
     * arrives, receive() derives a new calibration from the measured level and writes it with
     * operation 5.
     */
    boolean calibrateReference(int q1) {
        if (!splReady() || !calibrationSupported || q1 < 40 || q1 > 240 || calibrating()) {
            return false;
        }
        stopMonitoring();
        if (liveReading()) {
            cancel();
        }
        if (busy()) {
            return false;
        }
        referenceQ1 = q1;
        if (!beginEnvironmentRead(false)) {
            referenceQ1 = -1;
            return false;
        }
        return true;
    }

    /**
     * Environment reads are spaced at least 1.1 s apart. When asked too soon, the read is queued:
     * operation is set to 4 and captureQueued makes the controller busy until tick() sends it.
     * With capture true the reply stores the baseline in capturedDbfs.
     */
    private boolean beginEnvironmentRead(boolean capture) {
        if (!splReady() || !environmentSupported) {
            return false;
        }
        stopMonitoring();
        if (liveReading()) {
            cancel();
        }
        if (busy()) {
            return false;
        }
        snapshotStep = 0;
        capturePending = capture;
        operation = 4;
        message = capture ? "正在读取环境音量" : "正在采集并校准环境音量";
        if (host.now() - lastEnvironmentAttempt < 1_100) {
            captureQueued = true;
            host.changed();
            return true;
        }
        if (!start(4, null, 0)) {
            capturePending = false;
            return false;
        }
        return true;
    }

    boolean save(Config config, int revision) {
        return save(config, revision, null);
    }

    /**
     * Refused while a capture or calibration is pending, and when revision differs from the last
     * one read back.
     */
    boolean save(Config config, int revision, Environment environment) {
        if (capturePending || calibrating()) {
            return false;
        }
        stopMonitoring();
        // Without ready levels, only one save is let through: config and calibration were read,
        // the calibration is not marked valid, the confirmed config has v[0] = 1, and the new
        // config is the confirmed one with v[0] cleared to 0.
        if (config == null || !config.valid()
                || (!splReady()
                && (!known || !calibrationKnown || calibration == null || calibration.valid
                || confirmed == null || confirmed.v[0] != 1 || config.v[0] != 0
                || !config.same(confirmed.with(0, 0))))
                || revision != this.revision) {
            message = "自动升降档参数无效或已变化，请重新读取";
            host.changed();
            return false;
        }
        // The derived levels must equal what this baseline gives under the current calibration, so
        // a baseline captured under other values is rejected.
        if (environment != null && !environment.matches(config, calibration)) {
            message = "环境基准无效，请重新读取";
            host.changed();
            return false;
        }
        if (liveReading()) {
            cancel();
        }
        if (busy()) {
            return false;
        }
        // Held until the write reply is accepted; receive() then adopts it as environment.
        desiredEnvironment = environment;
        if (!start(1, config, revision)) {
            desiredEnvironment = null;
            return false;
        }
        return true;
    }

    void disconnect() {
        cancel();
        known = false;
        calibrationKnown = false;
        liveValid = false;
        current = 0;
        message = "连接并唤醒助听器后使用";
        host.changed();
    }

    /**
     * Clears every per-request field, referenceQ1 and desiredCalibration included, but leaves the
     * snapshot step and monitoring alone; cancel() resets those as well.
     */
    private void finishPending() {
        if (token != 0) {
            host.cancel(token);
        }
        token = 0;
        desired = null;
        desiredEnvironment = null;
        captureQueued = false;
        capturePending = false;
        referenceQ1 = -1;
        desiredCalibration = null;
    }

    void cancel() {
        stopMonitoring();
        snapshotStep = 0;
        snapshotRetries = 0;
        snapshotRetryAt = 0;
        finishPending();
    }

    /**
     * Applies only to config or calibration reads made during a snapshot; the sequence restarts
     * from the config read after SNAPSHOT_RETRY_MS and the known flags are cleared meanwhile.
     */
    private boolean retrySnapshot() {
        if (snapshotStep == 0 || (operation != 0 && operation != 3)
                || !supported || !host.ready() || snapshotRetries >= MAX_SNAPSHOT_RETRIES) {
            return false;
        }
        // cancel() clears the retry counter, so keep the previous count
        int retries = snapshotRetries;
        cancel();
        snapshotRetries = retries + 1;
        snapshotStep = 1;
        snapshotRetryAt = host.now() + SNAPSHOT_RETRY_MS;
        known = false;
        calibrationKnown = false;
        liveValid = false;
        message = "正在读取自动升降档";
        host.changed();
        return true;
    }

    /**
     * Order matters: a lost connection stops monitoring first, then an expired deadline is
     * handled, then a queued environment read; each of these returns early, so snapshot steps and
     * meter polls run only on an otherwise quiet tick.
     */
    void tick() {
        if (meterRunning && !host.ready()) {
            cancel();
            liveValid = false;
            message = "连接并唤醒助听器后使用";
            host.changed();
            return;
        }
        if (token != 0 && host.now() >= deadline) {
            if (retrySnapshot()) {
                return;
            }
            int finished = operation;
            // Read before cancel() clears the capture and calibration flags; a timed-out level
            // read only changes the message when one of them was set.
            boolean needsRead = capturePending || calibrating();
            cancel();
            liveValid = false;
            if (finished == 8) {
                message = "连续采集未确认，请重新开始";
            } else if (finished == 2 || finished == 4) {
                if (needsRead) {
                    message = "环境音量未确认，请重新读取";
                }
            } else {
                known = false;
                calibrationKnown = false;
                message = "自动升降档未确认，请重新读取；旧固件需升级";
            }
            host.changed();
            return;
        }
        if (captureQueued) {
            if (host.now() - lastEnvironmentAttempt < 1_100) {
                return;
            }
            captureQueued = false;
            if (!start(4, null, 0)) {
                cancel();
                message = "环境音量未确认，请重新读取";
                host.changed();
            }
            return;
        }
        advanceSnapshot();
        // advanceSnapshot() may have just started a request, which makes busy() true and skips
        // this poll.
        if (meterRunning && !busy() && host.now() - lastMeterAttempt >= 250) {
            start(8, null, 0);
        }
    }

    /**
     * Matches the token in bytes 2-3 of the sent packet. A successful send replaces the queue
     * deadline with the reply timeout; a failed send retries the snapshot if it can, otherwise
     * abandons the request.
     */
    void written(int[] bytes, boolean ok) {
        if (bytes == null || bytes.length < 4 || token == 0
                || ((bytes[2] & 0xff) << 8) + (bytes[3] & 0xff) != token) {
            return;
        }
        if (ok) {
            deadline = host.now() + (operation == 8 ? 1_500 : REPLY_TIMEOUT_MS);
            return;
        }
        if (retrySnapshot()) {
            return;
        }
        cancel();
        liveValid = false;
        message = "自动升降档发送失败，请重试";
        host.changed();
    }

    void written(byte[] bytes, boolean ok) {
        written(unsigned(bytes), ok);
    }

    void receive(int opcode, byte[] bytes) {
        receive(opcode, unsigned(bytes));
    }

    private static int[] unsigned(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        int[] values = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            values[i] = bytes[i] & 0xff;
        }
        return values;
    }

    /**
     * An empty reply with status 4 to a meter, calibration-write or environment request marks that
     * feature unsupported; these checks come first because an empty body carries no token to
     * match.
     */
    void receive(int opcode, int[] bytes) {
        if (token != 0 && operation == 8 && opcode == 4
                && (bytes == null || bytes.length == 0)) {
            meterSupported = false;
            cancel();
            liveValid = false;
            message = "更新固件后可连续采集环境音量";
            host.changed();
            return;
        }
        if (token != 0 && operation == 5 && opcode == 4
                && (bytes == null || bytes.length == 0)) {
            calibrationSupported = false;
            cancel();
            message = "更新固件后可校准环境音量";
            host.changed();
            return;
        }
        if (token != 0 && operation == 4 && opcode == 4
                && (bytes == null || bytes.length == 0)) {
            environmentSupported = false;
            cancel();
            liveValid = false;
            message = "更新固件后可读取环境基准";
            host.changed();
            return;
        }
        // Local copy keeps this reply's operation for the rest of the method even if a chained
        // start() changes the field.
        int operation = this.operation;
        if (token == 0 || bytes == null || bytes.length < 4
                || bytes[0] != 2 || bytes[1] != operation
                || (((bytes[2] & 0xff) << 8) + (bytes[3] & 0xff)) != token) {
            return;
        }
        // Any nonzero status abandons the request. Status 7 first tries a snapshot retry; status 4
        // marks the feature unsupported. Later checks overwrite the message from earlier ones.
        if (opcode != 0) {
            if (opcode == 7 && retrySnapshot()) {
                return;
            }
            cancel();
            liveValid = false;
            message = opcode == 7 ? "设备忙，自动升降档未保存，请稍后重试"
                    : "自动升降档未确认，请重新读取";
            if (operation == 1 && opcode != 7) {
                known = false;
            }
            if (operation == 0 && opcode == 4) {
                supported = false;
                message = "更新固件后可使用声级标定";
            }
            if (operation == 3) {
                known = false;
                calibrationKnown = false;
                message = "声级标定未确认，请重新读取";
            }
            if (operation == 5) {
                if (opcode == 4) {
                    calibrationSupported = false;
                    message = "更新固件后可校准环境音量";
                } else {
                    if (opcode != 7) {
                        known = false;
                        calibrationKnown = false;
                    }
                    message = "声级校准未确认，请重试";
                }
            }
            if (operation == 4) {
                if (opcode == 4) {
                    environmentSupported = false;
                    message = "更新固件后可读取环境基准";
                } else {
                    message = "环境音量未确认，请重新读取";
                }
            }
            if (operation == 8) {
                if (opcode == 4) {
                    meterSupported = false;
                    message = "更新固件后可连续采集环境音量";
                } else {
                    message = "连续采集未确认，请重新开始";
                }
            }
            host.changed();
            return;
        }
        Calibration readBack = null;
        // Meter reply: byte 4 is a validity mask (bit 0 first microphone, bit 1 second), byte 5
        // the revision, bytes 6-8 and 9-11 two 24-bit peaks of at most 2^23. A malformed reply is
        // ignored and the request runs to its deadline.
        if (operation == 8) {
            if (bytes.length != 12 || bytes[4] < 0 || bytes[4] > 3) {
                return;
            }
            int peak0 = (bytes[6] & 0xff) << 16 | (bytes[7] & 0xff) << 8
                    | (bytes[8] & 0xff);
            int peak1 = (bytes[9] & 0xff) << 16 | (bytes[10] & 0xff) << 8
                    | (bytes[11] & 0xff);
            if (peak0 > 0x800000 || peak1 > 0x800000) {
                return;
            }
            if ((bytes[5] & 0xff) != revision) {
                cancel();
                calibrationKnown = false;
                known = false;
                liveValid = false;
                message = "声级标定已变化，请重新读取";
                host.changed();
                return;
            }
            microphones[0].sample((bytes[4] & 1) != 0, peak0, calibration);
            microphones[1].sample((bytes[4] & 2) != 0, peak1, calibration);
            liveValid = bytes[4] != 0;
            // Uses the larger peak among valid microphones, or 0 (-127 dBFS) when none is valid;
            // with mask 2 and a second peak of 2^22 the result is -7.
            inputDbfs = proxyDbfs(Math.max((bytes[4] & 1) != 0 ? peak0 : 0,
                    (bytes[4] & 2) != 0 ? peak1 : 0));
            meterSample(liveValid, inputDbfs);
            message = liveValid ? "正在连续采集环境音量" : "本次采集不可用，等待新样本";
            finishPending();
            host.changed();
            return;
        }
        // Calibration-write reply: byte 4 revision, byte 5 must be 1, byte 6 percent, bytes 7-8
        // offset. The echoed values must equal what was sent.
        if (operation == 5) {
            if (bytes.length != 9 || bytes[5] != 1) {
                return;
            }
            Calibration candidate = new Calibration(
                    bytes[6], (bytes[7] & 0xff) << 8 | (bytes[8] & 0xff), true);
            // The write may advance the revision; after 255 the next is 1, since 0 is skipped.
            int nextRevision = (revision + 1) & 0xff;
            if (nextRevision == 0) {
                nextRevision = 1;
            }
            if (!candidate.sane() || desiredCalibration == null
                    || candidate.percent != desiredCalibration.percent
                    || candidate.offsetQ1 != desiredCalibration.offsetQ1
                    || ((bytes[4] & 0xff) != revision && (bytes[4] & 0xff) != nextRevision)) {
                cancel();
                calibrationKnown = false;
                known = false;
                message = "声级校准回读不一致，请重新读取";
                host.changed();
                return;
            }
            boolean changed = calibration == null || calibration.percent != candidate.percent
                    || calibration.offsetQ1 != candidate.offsetQ1;
            calibration = candidate;
            calibrationKnown = true;
            revision = bytes[4] & 0xff;
            message = "环境音量校准已保存";
            // Stored history was converted with the old calibration, so it is cleared when the
            // values change.
            if (changed) {
                resetMeterStats();
            }
            // The baseline is rebuilt under the new calibration and kept only if it still derives
            // the confirmed config.
            if (environment != null) {
                Environment adjusted = new Environment(environment.dbfs, environment.upDb,
                        environment.downDb, candidate);
                environment = adjusted.matches(confirmed, candidate) ? adjusted : null;
            }
        } else if (operation == 3) {
            // Calibration-read reply: byte 5 is the set flag; even an unset calibration must pass
            // sane(), then the defaults replace it.
            if (bytes.length != 9 || bytes[5] < 0 || bytes[5] > 1) {
                return;
            }
            Calibration candidate = new Calibration(
                    bytes[6], (bytes[7] & 0xff) << 8 | (bytes[8] & 0xff), bytes[5] == 1);
            if (!candidate.sane()) {
                return;
            }
            if ((bytes[4] & 0xff) != revision) {
                cancel();
                known = false;
                calibrationKnown = false;
                liveValid = false;
                message = "声级标定已变化，请重新读取";
                host.changed();
                return;
            }
            if (!candidate.valid) {
                candidate = Calibration.defaults();
            }
            boolean changed = calibration == null || calibration.percent != candidate.percent
                    || calibration.offsetQ1 != candidate.offsetQ1;
            calibration = candidate;
            calibrationKnown = true;
            message = "自动升降档参数已读取";
            if (changed) {
                resetMeterStats();
            }
            if (environment != null && !environment.matches(confirmed, calibration)) {
                environment = null;
            }
        } else if (operation == 2 || operation == 4) {
            // Level reply: byte 4 phase 0..9, byte 5 current 0..5, byte 6 input level, bytes 7-8
            // elapsed counters, byte 9 live flag, byte 10 revision.
            if (bytes.length != 11 || bytes[4] < 0 || bytes[4] > 9
                    || bytes[5] < 0 || bytes[5] > 5
                    || bytes[9] < 0 || bytes[9] > 1) {
                return;
            }
            if ((bytes[10] & 0xff) != revision) {
                cancel();
                known = false;
                calibrationKnown = false;
                liveValid = false;
                message = "声级标定已变化，请重新读取";
                host.changed();
                return;
            }
            // The input level is a signed byte
            if ((byte) bytes[6] < -127 || (byte) bytes[6] > 0) {
                return;
            }
            phase = bytes[4];
            current = bytes[5];
            inputDbfs = (byte) bytes[6];
            upElapsed = bytes[7] & 0xff;
            downElapsed = bytes[8] & 0xff;
            liveValid = bytes[9] == 1;
            // During calibration an invalid sample gives no new calibration; finishPending() below
            // still clears referenceQ1, so the attempt ends.
            if (referenceQ1 >= 0) {
                readBack = liveValid
                        ? Calibration.reference(calibration, inputDbfs, referenceQ1)
                        : null;
                if (readBack == null) {
                    message = "校准读取无效，请重新校准";
                }
            } else if (capturePending) {
                if (liveValid && splReady()) {
                    capturedDbfs = inputDbfs;
                    captureEpoch++;
                    message = "环境基准已读取，保存后生效";
                } else {
                    message = "未读取到环境音量，请稍后点击读取";
                }
            } else if (liveValid) {
                message = "自动升降档参数已读取";
            }
        } else {
            // Config reply: byte 4 is the revision and bytes 5-10 the packed config; a write is
            // accepted only if its read-back equals the config sent.
            if (bytes.length != 11) {
                return;
            }
            Config candidate = Config.unpack(bytes, 5);
            if (candidate == null) {
                return;
            }
            if (operation == 1 && !candidate.same(desired)) {
                cancel();
                known = false;
                message = "设备回读与设置不一致，请重新读取";
                host.changed();
                return;
            }
            confirmed = candidate;
            revision = bytes[4] & 0xff;
            known = true;
            message = operation == 1 ? "自动升降档已保存" : "自动升降档参数已读取";
            if (operation == 1 && desiredEnvironment != null) {
                environment = desiredEnvironment;
            }
        }
        // Runs before the chained write because it clears desiredCalibration, which is set again
        // just below.
        finishPending();
        if (readBack != null) {
            desiredCalibration = readBack;
            if (!start(5, null, revision)) {
                cancel();
                message = "声级校准未确认，请重试";
                host.changed();
            }
            return;
        }
        // The saved and calibrated callbacks fire only after finishPending(), so the controller is
        // idle when they run.
        host.changed();
        if (operation == 1) {
            host.saved();
        } else if (operation == 5) {
            host.calibrated();
        }
    }
}
