/*
 * Drives a five-level hearing setting on a connected device through a request/response protocol in
 * which each request carries a token. Entry points such as open, select, activate, apply,
 * queueApply and restore all go through start, which sends one frame through Host. The matching
 * 11-byte reply goes to receive, which updates the per-level cache and then picks one outcome:
 * done, retry, resync, or a follow-up failure diagnostic. Only one request is in flight at a time;
 * leftover work (debounced edits in pending, deferred retries) is drained by pump after every
 * reply and on every tick. The host must report sent frames to written, replies to receive,
 * scheduled wake-ups to tick, and link loss to disconnect.
 */
package com.welmeto.control;

final class HearingLevelController {
    static final int COMMAND = 0x023C;
    /**
     * Reply status meaning the device could not act yet; receive re-queues the operation after
     * BUSY_DELAY_MS, at most MAX_BUSY_RETRIES times in a row.
     */
    static final int BUSY_STATUS = 7;
    static final int DEFAULT_LEVEL = 3;

    /**
     * TIMEOUT_MS (writes) and READ_TIMEOUT_MS (reads) replace the deadline once written confirms a
     * frame went out; until then QUEUE_TIMEOUT_MS applies.
     */
    static final long TIMEOUT_MS = 8000;
    /**
     * Debounce for non-immediate edits, so a burst of queueApply calls collapses into one write of
     * the latest value.
     */
    static final long LIVE_DELAY_MS = 600;
    static final long QUEUE_TIMEOUT_MS = 12000;
    static final long BUSY_DELAY_MS = 500;
    /**
     * Gap after any non-busy write reply before pump sends the next edit or receive issues an
     * activation select.
     */
    static final long WRITE_SETTLE_MS = 1000;
    static final long READ_TIMEOUT_MS = 4000;
    static final int MAX_BUSY_RETRIES = 24;

    static final int GAIN_MAX_Q1 = 24;

    /**
     * Indexed by the diagnostic reason byte; receiveDiagnostic rejects reasons at or beyond the
     * array length, and failureMessage only reads indexes above 0.
     */
    private static final String[] FAILURE_MESSAGES = {
            "",
            "助听等级参数无效",
            "请切换到助听模式后重试",
            "设备暂不可调节，请稍后重试",
            "设备暂不可调节，请稍后重试",
            "助听授权未就绪",
            "助听等级配置读取失败",
            "音色参数读取失败",
            "音色参数保存失败，请重试",
            "增益参数保存失败，请重试",
            "耳机音量设置失败，请重试",
            "耳机音量保存失败，请重试",
            "降噪参数保存失败，请重试",
            "麦克风参数保存失败，请重试",
            "麦克风参数写入失败，请重试",
            "设置写入失败，请重试",
            "配置已变化，请重新选择",
            "助听等级保存失败，请重试",
            "助听参数应用失败，请稍后重试",
            "默认配置更新失败，请重试"
    };

    /**
     * Platform bridge: ready gates writes and readReady gates reads; send takes the frame, cancel
     * takes the token, and schedule requests a later tick call after the given delay.
     */
    interface Host {
        boolean ready();
        default boolean readReady() {
            return ready();
        }

        void send(int[] req);
        void cancel(int callback);
        long now();
        default void schedule(long delay) {
        }

        void changed();
        void saved();
        default void savedAndExit() {
        }
    }

    /**
     * One level's settings, either decoded from a reply or built for a write; -1 marks noiseScene
     * or noiseDb as absent.
     */
    static final class Config {
        final int output;
        final int mic;
        final int gainQ1;
        final int tone;
        final int noiseScene;
        final int noiseDb;

        Config(int output, int mic, int gainQ1, int tone) {
            this(output, mic, gainQ1, tone, -1);
        }

        Config(int output, int mic, int gainQ1, int tone, int noiseScene) {
            this(output, mic, gainQ1, tone, noiseScene, -1);
        }

        Config(int output, int mic, int gainQ1, int tone,
                int noiseScene, int noiseDb) {
            this.output = output;
            this.mic = mic;
            this.gainQ1 = gainQ1;
            this.tone = tone;
            this.noiseScene = noiseScene;
            this.noiseDb = noiseDb;
        }

        /**
         * The -1 "absent" markers pass; noise dB must otherwise lie in 5..18, which both protocol
         * 3 and 4 encodings can reach.
         */
        boolean valid() {
            return output >= 0 && output <= 5 && mic >= 0 && mic <= 5
                    && gainQ1 >= 0 && gainQ1 <= GAIN_MAX_Q1
                    && tone >= 0 && tone <= 6
                    && noiseScene >= -1 && noiseScene <= 2
                    && (noiseDb == -1 || (noiseDb >= 5 && noiseDb <= 18));
        }

        /**
         * Field-by-field equality; a null argument yields false rather than throwing.
         */
        boolean same(Config c) {
            return c != null && output == c.output && mic == c.mic
                    && gainQ1 == c.gainQ1 && tone == c.tone
                    && noiseScene == c.noiseScene && noiseDb == c.noiseDb;
        }

        Config withNoise(int scene) {
            return new Config(
                    output, mic, gainQ1, tone, scene, noiseDb);
        }

        Config withNoiseDb(int db) {
            return new Config(
                    output, mic, gainQ1, tone, noiseScene, db);
        }
    }

    private final Host host;
    /**
     * Cache indexed by the level the device reported, written only by receive; entries stay null
     * until read and are cleared on disconnect.
     */
    final Config[] configurations = new Config[5];
    int current = -1; // level currently active on the device
    int readTarget = 0xFF;  // level requested by the last read
    /**
     * Level number the device last reported (reply byte 4); a retried select re-reads first when
     * this differs from the retry level.
     */
    int selected;
    /**
     * Last non-negative current, shown by displayLevel while no level is active.
     */
    int remembered = DEFAULT_LEVEL;
    /**
     * Cleared only when a non-diagnostic request gets status 1 with no data; start refuses
     * everything until disconnect resets it.
     */
    boolean supported = true;
    /**
     * True only after a successful read or a verified write; busy retries, timeouts and failed
     * writes drop it so the next work re-reads first.
     */
    boolean known;
    /**
     * Device revision from reply byte 5, echoed in select, apply and restore frames.
     */
    int revision;
    String message = "正在读取助听等级";
    /**
     * Operation codes: 0 read (read), 1 select, 2 write values (apply), 3 restore, 4 diagnostic
     * read; requested is the target level byte.
     */
    private int operation;
    private int requested;
    private int requestedRevision;
    /**
     * Snapshot of current when the request was sent; a busy write is only treated as desynced if
     * the device moved away from both this and the target.
     */
    private int requestedActive = -1;
    /**
     * Level that activate wants selected once its read finishes; -1 when none.
     */
    private int activation = -1;
    private Config desired;

    /**
     * Shared by all instances, so tokens are unique across controllers.
     */
    private static int serial;
    /**
     * 0 means idle; any other value is the token of the single outstanding request.
     */
    private int token;
    private long deadline;
    /**
     * Debounced edit for pendingLevel, sent by pump no earlier than pendingAt.
     */
    private Config pending;
    private int pendingLevel = -1;
    private long pendingAt;
    /**
     * Deferred operation stored by a busy or revision retry; retryOperation -1 means none is
     * queued.
     */
    private long retryAt;
    private int retryOperation = -1;
    private int retryLevel = -1;
    private int retryActive = -1;
    private Config retryValue;
    /**
     * Set by queueApply; the host's saved callback is held back until the queued edits have
     * settled.
     */
    private boolean liveChanged;
    private boolean exitRequested;
    private int exitLevel = -1;
    private Config exitValue;
    private int busyRetries;
    private long liveWriteReadyAt;
    /**
     * Consecutive unselected background reads, counted up to 2; any reply with an active level
     * resets it.
     */
    private int unselectedReads;
    boolean noiseSupported;
    /**
     * Starts at 4 and can only drop while reading, when a reply carries a lower version;
     * disconnect restores 4.
     */
    private int protocol = 4;
    /**
     * Sticky write failure; it forces the next queued edit to be written even if the cache already
     * matches, and only a verified write or disconnect clears it.
     */
    boolean saveFailed;
    private int failedToken;
    private int failureReason;
    private int failedLevel = -1;
    private boolean diagnosticPending;
    private boolean diagnosticSupported = true;
    private int lastWriteStatus;
    /**
     * Bumped once per accepted non-diagnostic reply, even one that leads to a retry.
     */
    int responseEpoch;

    HearingLevelController(Host host) {
        this.host = host;
    }

    boolean currentKnown() {
        return known && current >= 0;
    }

    boolean busy() {
        return token != 0;
    }

    boolean reading() {
        return busy() && (operation == 0 || operation == 4);
    }

    /**
     * A background poll: a read of 0xFF (any level) while state is known and nothing else is
     * waiting; user actions may cancel it.
     */
    boolean refreshing() {
        return busy() && operation == 0 && requested == 0xFF
                && known && !pendingWork() && activation < 0;
    }

    boolean interactionBusy() {
        return busy() && !refreshing();
    }

    /**
     * Switches to the active interval after two consecutive background reads found no active
     * level.
     */
    long readPollInterval(long idle, long active) {
        return known && unselectedReads >= 2 ? active : idle;
    }

    /**
     * Cancels a background poll so a user request can take the slot; the cached state stays known.
     */
    private boolean yieldRefresh() {
        if (!refreshing()) return false;
        host.cancel(token);
        token = 0;
        message = "已从助听器读取";
        host.changed();
        return true;
    }

    boolean pendingWork() {
        return pending != null || retryOperation >= 0;
    }

    boolean editing() {
        return (busy() && operation == 2)
                || pending != null || retryOperation == 2;
    }

    boolean savingAndExiting() {
        return exitRequested;
    }

    void cancelSaveAndExit() {
        exitRequested = false;
        exitLevel = -1;
        exitValue = null;
    }

    /**
     * Commits the displayed, possibly unsent values for the active level; it fails when nothing is
     * being edited or no level is active.
     */
    boolean savePendingAndExit() {
        return editing() && current >= 0
                && saveAndExit(current, displayConfig(current));
    }

    /**
     * Exit state is set before queueApply because queueApply rejects any other value once
     * exitRequested is true.
     */
    boolean saveAndExit(int n, Config v) {
        exitRequested = true;
        exitLevel = n;
        exitValue = v;
        if (!queueApply(n, v, true)) {
            cancelSaveAndExit();
            return false;
        }
        finishSaveAndExit();
        return true;
    }

    /**
     * Fires savedAndExit only once everything has settled with no error and the device's cached
     * config for the exit level equals the requested value; receive and tick call it again until
     * then.
     */
    private void finishSaveAndExit() {
        if (!exitRequested || !known || busy() || pendingWork()
                || hasError() || !host.ready() || current != exitLevel
                || !exitValue.same(configurations[exitLevel])) {
            return;
        }
        cancelSaveAndExit();
        host.savedAndExit();
    }

    int displayLevel() {
        return current >= 0 ? current : remembered;
    }

    /**
     * Prefers the unsent pending edit, then the value of a write in flight to that level, then the
     * device cache, so the UI never snaps back mid-edit.
     */
    Config displayConfig(int n) {
        return pending != null && pendingLevel == n ? pending
                : busy() && operation == 2 && requested == n
                ? desired : configurations[n];
    }

    /**
     * The resync state is detected by comparing the message text, so that string must stay
     * identical everywhere it is set.
     */
    boolean hasError() {
        return !supported || (known && !noiseSupported)
                || saveFailed
                || message.equals("设置未确认，正在重新同步");
    }

    /**
     * Status 6 from the last unverified write gets its own text when no diagnostic reason arrived.
     */
    String failureMessage() {
        return failureReason > 0
                ? FAILURE_MESSAGES[failureReason]
                : lastWriteStatus == 6
                ? "设备未接受设置，请稍后重试"
                : "设置未保存，请重试";
    }

    private boolean allowed(int op) {
        return op == 0 || op == 4 ? host.readReady() : host.ready();
    }

    /**
     * Cycles 1..65535 and never yields 0, the idle marker; for example, serial 65535 gives 65535 %
     * 65535 + 1 = 1.
     */
    private static synchronized int nextToken() {
        serial = serial % 65535 + 1;
        return serial;
    }

    int noiseMinimum() {
        return protocol >= 4 ? 5 : 6;
    }

    /**
     * Non-read operations need protocol 3 or higher. While busy, only select, apply and restore
     * may proceed, and only by cancelling a background poll.
     */
    private boolean start(int op, int level, int rev, Config value) {
        if ((op != 0 && protocol < 3) || !allowed(op)
                || !supported || level < 0 || level > 0xFF
                || (busy() && (op < 1 || op > 3 || !yieldRefresh()))) {
            return false;
        }
        // A new write starts a fresh failure record, so an old diagnostic cannot describe it.
        if (op >= 1 && op <= 3) {
            failureReason = 0;
            failedToken = 0;
            failedLevel = -1;
            diagnosticPending = false;
        }
        operation = op;
        requested = level;
        requestedRevision = rev;
        requestedActive = current;
        desired = value;
        token = nextToken();
        // Covers the wait until written confirms transmission, which then shortens the deadline.
        deadline = host.now() + QUEUE_TIMEOUT_MS;
        message = op == 4 ? "正在读取设置失败原因"
                : op == 0 ? "正在读取助听等级" : "正在保存到助听器";
        host.changed();
        // Frame layout: protocol, op, token high, token low, level; writes add revision, and apply
        // adds output, mic, gain and a packed byte.
        if (op == 0 || op == 4) {
            host.send(new int[] {
                    protocol, op, token >>> 8, token & 0xFF, level
            });
        } else if (op == 1 || op == 3) {
            host.send(new int[] {
                    protocol, op, token >>> 8, token & 0xFF,
                    level, rev
            });
        } else {
            // Noise dB is sent as an offset from noiseMinimum in bits 3 and up, with tone in the
            // low 3 bits; for example, dB 12 and tone 6 on protocol 4 give (12 - 5) << 3 | 6 = 62.
            host.send(new int[] {
                    protocol, 2, token >>> 8, token & 0xFF,
                    level, rev, value.output,
                    value.mic, value.gainQ1,
                    (value.noiseDb - noiseMinimum()) << 3
                            | value.tone
            });
        }
        host.schedule(QUEUE_TIMEOUT_MS);
        return true;
    }

    /**
     * 0xFF asks for whatever level the device reports; any other value must be a level 0..4, and
     * the reply must then report exactly that level.
     */
    boolean read(int level) {
        if ((level != 0xFF && (level < 0 || level >= 5))
                || !start(0, level, 0, null)) return false;
        readTarget = level;
        return true;
    }

    /**
     * Only starts when idle; a busy controller returns false.
     */
    boolean open() {
        cancelSaveAndExit();
        readTarget = 0xFF;
        return !busy() && read(0xFF);
    }

    /**
     * Sends the cached config as the expected value, so verification fails if the device reports
     * different values for that level.
     */
    boolean select(int n) {
        if (!known || n < 0 || n >= 5
                || configurations[n] == null) return false;
        readTarget = n;
        return start(1, n, revision, configurations[n]);
    }

    /**
     * Reads level n first; receive then selects it (after the write settle delay if needed) when
     * the read succeeds.
     */
    boolean activate(int n) {
        if (!host.ready() || !noiseSupported
                || ((busy() && !refreshing()) || pendingWork()) || n < 0 || n >= 5) return false;
        if (refreshing()) yieldRefresh();
        busyRetries = 0;
        activation = n;
        if (read(n)) return true;
        activation = -1;
        return false;
    }

    boolean apply(int level, Config value, int rev) {
        if (!known || !validEdit(level, value)
                || rev < 0 || rev > 0xFF) {
            return false;
        }
        readTarget = level;
        return start(2, level, rev, value);
    }

    /**
     * Edits always carry a noise dB at or above the protocol minimum and never a scene value,
     * which only protocol 2 reads produce.
     */
    private boolean validEdit(int level, Config value) {
        return protocol >= 3 && level >= 0 && level < 5
                && value != null && value.valid()
                && value.noiseDb >= noiseMinimum()
                && value.noiseScene == -1;
    }

    /**
     * Edits are accepted only for the active level. With nothing outstanding and a value equal to
     * the cache it returns true without any write or saved callback. A repeat of the same pending
     * value only makes it due now when immediate.
     */
    boolean queueApply(int n, Config v, boolean immediate) {
        if (exitRequested && (!immediate || n != exitLevel
                || v == null || !v.same(exitValue))) {
            return false;
        }
        if (!host.ready() || !noiseSupported
                || !validEdit(n, v)
                || !(known || editing())
                || n != current) return false;
        // Frees the slot so pump can send the edit right away.
        if (refreshing()) yieldRefresh();
        if (saveFailed || busy() || pendingWork()
                || !v.same(configurations[n])) {
            if (pending != null && pendingLevel == n
                    && v.same(pending)) {
                if (immediate) {
                    pendingAt = host.now();
                    host.changed();
                    pump();
                }
                return true;
            }
            pending = v;
            pendingLevel = n;
            pendingAt = host.now()
                    + (immediate ? 0 : LIVE_DELAY_MS);
            liveChanged = true;
            host.changed();
            pump();
            return true;
        }
        return true;
    }

    void flushLive() {
        pump();
    }

    /**
     * Preset per level for protocol 4; for example, factory(2) is output 5, mic 3, gain 8, tone 6,
     * no scene, dB 8.
     */
    static Config factory(int n) {
        return n >= 0 && n < 5 ? new Config(5,
                new int[] {2, 3, 3, 4, 5}[n],
                new int[] {3, 5, 8, 14, 24}[n],
                6, -1,
                new int[] {6, 6, 8, 12, 12}[n]) : null;
    }

    /**
     * Presets used by restore when protocol is below 4.
     */
    private static Config legacyFactory(int n) {
        return n >= 0 && n < 5 ? new Config(5,
                new int[] {2, 2, 3, 4, 5}[n],
                new int[] {2, 4, 6, 10, 12}[n],
                new int[] {2, 2, 4, 4, 4}[n], -1,
                new int[] {6, 6, 6, 8, 10}[n]) : null;
    }

    boolean restore(int n) {
        if (!known || (busy() && !refreshing())
                || pendingWork() || n < 0 || n >= 5) return false;
        readTarget = n; busyRetries = 0;
        return start(3, n, revision,
                protocol >= 4 ? factory(n) : legacyFactory(n));
    }

    /**
     * Besides an exact match, accepts one fixed alternative reply config for level 3 and one for
     * level 4 when the factory preset was requested.
     */
    static boolean restoreMatches(int n, Config desired,
            Config actual) {
        return actual.same(desired) || (n == 3
                && desired.same(factory(3))
                && actual.same(new Config(5, 4, 12, 6, -1, 12))) || (n == 4
                && desired.same(factory(4))
                && actual.same(new Config(5, 5, 16, 6, -1, 16)));
    }

    /**
     * Runs one step of deferred work per call, and only when idle. A queued retry comes before a
     * pending edit, and both wait for the write settle time and first re-read the level if state
     * is unknown.
     */
    private void pump() {
        if (busy()) return;
        if (!supported || !host.readReady()) {
            clearPending();
            return;
        }
        if (retryOperation >= 0) {
            if (!host.ready()) {
                clearPending();
                return;
            }
            long ready = retryAt;
            if (retryOperation == 2) {
                ready = Math.max(ready, liveWriteReadyAt);
                if (pending != null)
                    ready = Math.max(ready, pendingAt);
            }
            if (host.now() < ready) {
                host.schedule(ready - host.now());
                return;
            }
            // Re-reads first; retryOperation stays set, so the next pump after the read resumes
            // the retry.
            if (!known) {
                read(retryLevel);
                return;
            }
            if (retryOperation == 1
                    && selected != retryLevel) {
                read(retryLevel);
                return;
            }
            // The device switched to an unrelated level meanwhile, so the write is abandoned and
            // state is resynced.
            if (retryOperation == 2
                    && current != retryLevel
                    && current != retryActive) {
                saveFailed = true;
                known = false;
                clearPending();
                message = "设置未确认，正在重新同步";
                host.changed();
                return;
            }
            // A newer pending edit for the same level replaces the stored retry value, and the
            // retried write also consumes it.
            Config value = retryOperation == 2
                    && pending != null
                    && pendingLevel == retryLevel
                    ? pending : retryValue;
            if (retryOperation == 1) {
                value = configurations[retryLevel];
            }
            int op = retryOperation;
            int level = retryLevel;
            retryOperation = -1;
            retryValue = null;
            if (op == 2) {
                pending = null;
                pendingLevel = -1;
            }
            // The retried values are already on the device, so only the saved notification is
            // owed.
            if (op == 2 && liveChanged
                    && !saveFailed
                    && level == current
                    && value.same(configurations[level])) {
                liveChanged = false;
                host.saved();
                return;
            }
            start(op, level, revision, value);
            return;
        }
        if (pending != null) {
            if (!host.ready()) {
                clearPending();
                return;
            }
            long ready = Math.max(pendingAt, liveWriteReadyAt);
            if (host.now() < ready) {
                host.schedule(ready - host.now());
                return;
            }
            if (!known) {
                read(pendingLevel);
                return;
            }
            Config value = pending;
            int level = pendingLevel;
            pending = null;
            pendingLevel = -1;
            busyRetries = 0;
            // Skips the write when the device already holds the value, leaving liveChanged to emit
            // saved below.
            if (saveFailed || level != current
                    || !value.same(configurations[level])) {
                start(2, level, revision, value);
                return;
            }
        }
        if (liveChanged) {
            liveChanged = false;
            host.saved();
        }
    }

    private void clearPending() {
        cancelSaveAndExit();
        pending = null;
        pendingLevel = -1;
        retryOperation = -1;
        retryLevel = -1;
        retryActive = -1;
        retryValue = null;
        liveChanged = false;
    }

    /**
     * The 250 ms schedule gives tick a chance to run pump after the diagnostic ends.
     */
    private void finishDiagnostic() {
        host.cancel(token);
        token = 0;
        diagnosticPending = false;
        message = known ? "已从助听器读取"
                : "设置未确认，正在重新同步";
        host.changed();
        host.schedule(250);
    }

    /**
     * Empty error replies end the diagnostic without a reason; a reason is kept only if the
     * reply's echoed level and token match the failed write.
     */
    private boolean receiveDiagnostic(int status, byte[] d) {
        if (status != 0 && (d == null || d.length == 0)) {
            if (status == 1 || status == 5) {
                diagnosticSupported = false;
            }
            finishDiagnostic();
            return true;
        }
        if (d == null || d.length != 11
                || (d[0] & 0xFF) != protocol) return false;
        int token = (d[1] & 0xFF) << 8 | d[2] & 0xFF;
        if (token != this.token) return false;
        if (status == 0) {
            int field = d[3] & 0xFF;
            int reason = d[4] & 0xFF;
            int level = d[8] & 0xFF;
            if (field != 0xFE || d[10] != 1
                    || reason >= FAILURE_MESSAGES.length
                    || level >= 5 && level != 0xFF) return false;
            if ((d[5] & 0xFF) == failedLevel
                    && ((d[6] & 0xFF) << 8 | d[7] & 0xFF)
                    == failedToken) {
                failureReason = reason;
            }
        } else if (status == 1 || status == 5) {
            diagnosticSupported = false;
        }
        finishDiagnostic();
        return true;
    }

    /**
     * Validates an 11-byte reply: protocol, token (1-2), active level (3), reported level (4),
     * revision (5), output, mic, gain (6-8), packed tone/noise (9), and 1 (10).
     */
    boolean receive(int status, byte[] d) {
        if (!busy() || !allowed(operation)) return false;
        if (operation == 4) return receiveDiagnostic(status, d);
        if (status == 1 && (d == null || d.length == 0)) {
            host.cancel(token);
            token = 0; activation = -1;
            known = false; supported = false; clearPending();
            message = "请更新固件以使用助听等级";
            host.changed();
            return true;
        }
        if (d == null || d.length != 11) return false;
        int token = (d[1] & 0xFF) << 8 | d[2] & 0xFF;
        if (token != this.token) return false;
        // A read answered with an older protocol version and a nonzero status steps down and
        // re-sends the read. From 4 it goes to 3, otherwise to the reply's version.
        if (operation == 0 && (d[0] & 0xFF) >= 1
                && (d[0] & 0xFF) < protocol && status != 0) {
            host.cancel(token);
            this.token = 0;
            protocol = protocol == 4 ? 3 : d[0] & 0xFF;
            noiseSupported = false;
            return read(requested);
        }
        if ((d[0] & 0xFF) != protocol) return false;
        int active = d[3] & 0xFF;
        int reported = d[4] & 0xFF;
        int packed = d[9] & 0xFF;
        // Protocol 2 uses 5 bits and protocol 3+ uses 7 bits of the packed byte; the top offset,
        // 13 or 12, maps to dB 18 on either protocol.
        if ((protocol == 2 && (packed & 0xE0) != 0)
                || (protocol >= 3
                && ((packed & 0x80) != 0
                || (packed >> 3) > (protocol == 4 ? 13 : 12)))) {
            return false;
        }
        Config value = new Config(d[6] & 0xFF,
                d[7] & 0xFF, d[8] & 0xFF,
                protocol >= 2 ? packed & 7 : packed,
                protocol == 2 ? packed >> 3 & 3 : -1,
                protocol >= 3
                        ? (packed >> 3) + noiseMinimum() : -1);
        if (!(active < 5 || active == 0xFF) || reported >= 5
                || !value.valid()) return false;
        if ((d[10] & 0xFF) != 1
                || requested != 0xFF && reported != requested) {
            return false;
        }
        // refreshed is the level activate is waiting on, set only for a successful read.
        int restoredLevel = activation;
        int refreshed = operation == 0 && status == 0
                ? restoredLevel : -1;
        Config target = desired;
        boolean verified = operation != 0
                && status == 0 && active == requested
                && (operation == 3
                ? restoreMatches(requested, target, value)
                : value.same(target));
        // A select refused with status 6 because the revision changed is retried like a busy
        // reply.
        boolean retryRevision = operation == 1
                && status == 6 && (d[5] & 0xFF)
                != requestedRevision;
        if (operation != 0) {
            lastWriteStatus = verified ? 0 : status;
        }
        if (operation != 0 && status != BUSY_STATUS) {
            liveWriteReadyAt = host.now()
                    + WRITE_SETTLE_MS;
        }
        // Kept so a later diagnostic can ask about this exact write after the token is cleared.
        int writeToken = this.token;
        host.cancel(writeToken);
        this.token = 0; activation = -1;
        current = active == 0xFF ? -1 : active;
        if (current >= 0) remembered = current;
        if (current >= 0) unselectedReads = 0;
        else if (operation == 0 && requested == 0xFF
                && status == 0 && unselectedReads < 2) {
            unselectedReads++;
        }
        selected = reported;
        revision = d[5] & 0xFF;
        configurations[reported] = value;
        noiseSupported = protocol >= 3;
        supported = true;
        responseEpoch++;
        if (status == BUSY_STATUS
                && operation == 2
                && current != requested
                && current != requestedActive) {
            saveFailed = true;
            known = false;
            clearPending();
            message = "设置未确认，正在重新同步";
            host.changed();
            return true;
        }
        // The post-increment allows 24 retries; the 25th busy reply falls through as a failure.
        if ((status == BUSY_STATUS || retryRevision)
                && protocol >= 3
                && busyRetries++ < MAX_BUSY_RETRIES) {
            known = false;
            retryAt = host.now() + BUSY_DELAY_MS;
            if (operation != 0) {
                retryOperation = operation;
                retryLevel = requested;
                retryActive = requestedActive;
                retryValue = desired;
            } else {
                activation = restoredLevel;
                if (retryOperation < 0) {
                    retryOperation = 0;
                    retryLevel = requested;
                }
            }
            message = "正在应用设置";
            host.changed();
            host.schedule(BUSY_DELAY_MS);
            return true;
        }
        if (verified) {
            saveFailed = false;
            busyRetries = 0;
        } else if (operation != 0
                || status != 0
                || (restoredLevel >= 0 && !host.ready())) {
            // A plain read error only sets saveFailed if edits or an activation were waiting.
            saveFailed |= operation != 0
                    || restoredLevel >= 0 || pendingWork();
            clearPending();
        }
        known = status == 0 && (operation == 0 || verified);
        // Status 6 on an unverified write schedules a diagnostic read, which tick starts once
        // idle.
        if (operation != 0
                && !verified && status == 6
                && protocol >= 3 && diagnosticSupported) {
            failedToken = writeToken;
            failedLevel = requested;
            diagnosticPending = true;
            host.schedule(250);
        }
        message = known && !noiseSupported ? "请更新固件以使用助听等级"
                :  known ? operation == 0 ? "已从助听器读取" : "已保存并应用"
                : "设置未确认，正在重新同步";
        if (!noiseSupported) clearPending();
        if (verified && !liveChanged) host.saved();
        if (operation == 0
                && status == 0
                && retryOperation == 0) {
            retryOperation = -1;
        }
        if (operation == 0 && status == 0
                && !pendingWork() && restoredLevel < 0) {
            busyRetries = 0;
        }
        host.changed();
        // Finishes activate: it selects the level just read, deferring through the retry slot
        // until liveWriteReadyAt.
        if (refreshed == reported && host.ready()) {
            if (host.now() < liveWriteReadyAt) {
                retryOperation = 1;
                retryLevel = reported;
                retryActive = current;
                retryAt = liveWriteReadyAt;
                message = "正在应用设置";
                host.changed();
                host.schedule(liveWriteReadyAt - host.now());
            } else {
                select(reported);
            }
        } else {
            pump();
        }
        finishSaveAndExit();
        return true;
    }

    /**
     * A request is abandoned when its deadline passes or the host loses the needed readiness; a
     * timed-out diagnostic just ends quietly.
     */
    void tick() {
        if (busy() && (!allowed(operation)
                || host.now() >= deadline)) {
            if (operation == 4) {
                finishDiagnostic();
                return;
            }
            saveFailed |= operation != 0
                    || activation >= 0 || pending != null;
            host.cancel(token);
            token = 0; activation = -1;
            known = false; clearPending();
            message = "设置未确认，正在重新同步";
            host.changed();
            return;
        }
        pump();
        finishSaveAndExit();
        // A pending diagnostic is dropped if reads become unavailable, and started once idle with
        // no other work.
        if (diagnosticPending && !host.readReady()) {
            diagnosticPending = false;
        }
        if (diagnosticPending && !busy()
                && !pendingWork() && host.readReady()) {
            diagnosticPending = false;
            start(4, failedLevel, 0, null);
        }
    }

    /**
     * Bytes 2-3 of the sent frame carry the token. ready true starts the reply deadline; false
     * means the frame was not sent, which fails the request.
     */
    void written(byte[] frame, boolean ready) {
        if (!busy() || frame == null || frame.length < 4) return;
        int frameToken = (frame[2] & 0xFF) << 8 | frame[3] & 0xFF;
        if (frameToken != token) return;
        if (ready) {
            long wait = operation == 0
                    || operation == 4
                    ? READ_TIMEOUT_MS : TIMEOUT_MS;
            deadline = host.now() + wait;
            host.schedule(wait);
            return;
        }
        if (operation == 4) {
            finishDiagnostic();
            return;
        }
        saveFailed |= operation != 0 || activation >= 0;
        host.cancel(token);
        token = 0; activation = -1;
        known = false; clearPending(); diagnosticPending = false;
        message = "设置未确认，正在重新同步";
        host.changed();
    }

    /**
     * Resets the controller to its startup state, so the next connection negotiates from protocol
     * 4 with an empty cache.
     */
    void disconnect() {
        if (busy()) host.cancel(token);
        token = 0;
        activation = -1;
        protocol = 4;
        noiseSupported = false; known = false;
        supported = true; saveFailed = false;
        lastWriteStatus = 0;
        failedToken = 0; failureReason = 0;
        failedLevel = -1; diagnosticPending = false;
        diagnosticSupported = true;
        current = -1;
        unselectedReads = 0;
        liveWriteReadyAt = 0;
        clearPending();
        for (int i = 0; i < configurations.length; i++) {
            configurations[i] = null;
        }
        message = "连接后读取设置";
        host.changed();
    }
}
