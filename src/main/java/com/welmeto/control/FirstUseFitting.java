/*
 * Runs a staged first-use fitting flow for a connected hearing device on the main thread. A 250 ms
 * tick drives pump() through CHECK, PROFILE, TEST, CONFIGURE, SAVING and VERIFY, and fail() moves
 * the flow to ERROR. The Host reports device state, runs the measurement, level transfers and
 * curve save, and calls back through measured(), prepareRestart(), receiveLevel() and failed().
 * Level configurations go through a HearingLevelController created on demand. Profile answers,
 * per-device flags and a JSON journal written at each milestone are kept in SharedPreferences, and
 * views are rebuilt from viewState() and feed input back through viewActions().
 */
package com.welmeto.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.function.Consumer;

import org.json.JSONObject;

final class FirstUseFitting {
    /**
     * Stage 0 means idle. The numeric order matters: fail() records only stages CHECK..VERIFY as
     * failedStep, and resumable() treats any failedStep of CONFIGURE or later as able to skip
     * re-measuring.
     */
    static final int CHECK = 1, PROFILE = 2, TEST = 3, CONFIGURE = 4, SAVING = 5,
            VERIFY = 6, ERROR = 7;

    private final SharedPreferences prefs;
    private final Host host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * ears is a wear mask passed to worn(): bit 1 is the left side and bit 2 the right, as
     * viewState() queries them, so the default 3 requires both. method is 0 or 1, and ramp()
     * reports 1.
     */
    private int stage, failedStep = CHECK, age = 65, ears = 3, method;
    /**
     * selected and recommended are indices 0..4 into levels.configurations, with -1 meaning no
     * level is chosen yet.
     */
    private int sex, loss, selected = -1, recommended = -1;
    /**
     * record is the measurement id handed over by measured(). nextRead is the elapsedRealtime
     * after which the next requestState poll may go out. deadline is the timeout checked in
     * pump().
     */
    private long record, nextRead, deadline;
    /**
     * offered limits the automatic welcome to once per instance. selecting marks that activation
     * of the selected level was sent, and reading marks that the first read of the current stage
     * was issued.
     */
    private boolean offered, selecting, reading, verifying, configurationConfirmed;
    private boolean curveStarted;
    /**
     * device and firmware are snapshots taken on entering PROFILE. same() compares them with the
     * host's current values to detect a swapped device or firmware.
     */
    private String device = "", firmware = "", error = "", confirmedProfiles = "";
    private String reviewNotice = "";
    /**
     * Null until prepareWindowMode() saves the window's soft input mode, so the mode is captured
     * only once per run.
     */
    private Integer originalInputMode;
    /**
     * Counts offerPending() polls, so waiting for an unknown device stops after 150 calls.
     */
    private int offerWaits;
    // 0: no noise change, 1: lower noise before activating, 2: noise already lowered
    private int noiseStep;
    /**
     * Held only while the view was built in CHECK or PROFILE, so refreshInPlace() can update it
     * without rebuilding.
     */
    private FirstUseFittingView prepareView;
    private HearingLevelController levels;
    /**
     * Snapshot of the selected configuration that VERIFY compares against the value read back
     * after the restart.
     */
    private HearingLevelController.Config expectedLevel;
    /**
     * Callback stored by prepareRestart(). While it is non-null, pump() works in SAVING. It is
     * cleared before it is invoked so it runs once.
     */
    private Consumer<Boolean> restartPreparation;
    /**
     * Last phase() value reported by track(). After a failure it is passed to the view as
     * failedPhase.
     */
    private int lastPhase;
    private AlertDialog welcomeDialog;

    /**
     * Runs pump() and then track(), and reschedules itself every 250 ms while the stage is
     * non-zero, so ERROR keeps ticking and only stage 0 ends the loop.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            pump(); track(); if (active()) handler.postDelayed(this, 250);
        }
    };

    /**
     * Boundary to the app. Its defaults fall back to coarser answers: earConnected uses
     * connected(), earWearState maps side 0 to mask 1 and side 1 to mask 2, share succeeds, and
     * lowerNoise reports no change, which leaves noiseStep at 0.
     */
    interface Host {
        Activity activity(); boolean available(); int language();
        boolean connected();
        default boolean earConnected(int side) { return connected(); }
        boolean worn(int earMask);
        default int earWearState(int side) { return worn(side == 0 ? 1 : 2) ? 1 : 0; }
        default boolean deviceKnown() { return connected(); }
        String device(); String firmware(); void open(); void requestState();
        default void selectDevice() { requestState(); }
        void start(int age, int sex, int loss, int ears);
        default void rewear() { }
        boolean levelReady(); void sendLevel(int[] payload); void cancelLevel(int cookie);
        void analyze(long record, java.util.function.Consumer<Integer> supportedLevel);
        default boolean share(long record, int shareDb) { return true; }
        default boolean lowerNoise(long record) { return false; }
        void curve(long record, java.util.function.Consumer<Boolean> result);
        default View curvePanel() { return null; }
        default String planNote(long record) { return ""; }
        default boolean personalCurveOn() { return false; }
        default void refreshEntry() { }
        void releaseTest();
        default void pauseTest() { cancelled(); }
        void redraw(); void cancelled(); void home();
    }

    FirstUseFitting(Host host, SharedPreferences prefs) {
        this.host = host; this.prefs = prefs;
    }

    boolean active() { return stage != 0; }
    boolean measuring() { return stage == TEST; }
    boolean panel() { return active() && stage != TEST; }
    boolean saving() { return stage == SAVING || stage == VERIFY; }
    int loss() { return loss; }
    int ears() { return ears; }
    int age() { return age; }
    boolean ramp() { return method == 1; }
    private String tr(String key) { return AppText.translate(key, host.language()); }

    /**
     * True only for a non-empty device id whose kept flag is stored. The user sets it by choosing
     * to keep the current sound.
     */
    static boolean kept(SharedPreferences prefs, String device) {
        return device != null && !device.isEmpty()
                && prefs.getBoolean("first.use.kept." + device, false);
    }

    /**
     * Shows the automatic welcome at most once per instance. It is skipped when the global v1
     * flag, or this device's offered, complete or kept flag, is set, or when a personal curve is
     * already on.
     */
    void offer() {
        if (offered || active() || !host.available() || !host.deviceKnown()) return;
        String id = host.device();
        if (id.isEmpty() || prefs.getBoolean("first.use.offered.v1", false)
                || prefs.getBoolean("first.use.offered." + id, false)
                || prefs.getBoolean("first.use.complete." + id, false)
                || kept(prefs, id) || host.personalCurveOn()) return;
        offered = true;
        showWelcome(id, true);
    }

    /**
     * Returns true when the flow is already running or a welcome is open, without opening another.
     * It returns false only when the host is unavailable.
     */
    boolean welcome() {
        if (active() || welcomeDialog != null) return true;
        if (!host.available()) return false;
        showWelcome(host.device(), false);
        return true;
    }

    /**
     * Start dismisses the dialog and begins the flow. Later marks the device as offered only for
     * the automatic prompt, so a manual open can be declined without suppressing the offer. Keep
     * sets both offered and kept for a non-empty id.
     */
    private void showWelcome(String id, boolean automatic) {
        final AlertDialog dialog = new AppAlertDialogBuilder(host.activity())
                .setTitle(tr("让声音更适合你"))
                .create();
        welcomeDialog = dialog;
        final FirstUseFittingView view = ui();
        View content = view.welcome(new FirstUseFittingView.WelcomeActions() {
            @Override public void start() { dialog.dismiss(); begin(); }
            @Override public void later() {
                if (automatic) prefs.edit().putBoolean("first.use.offered." + id, true).apply();
                dialog.dismiss();
            }
            @Override public void keep() {
                if (!id.isEmpty()) prefs.edit()
                        .putBoolean("first.use.offered." + id, true)
                        .putBoolean("first.use.kept." + id, true).apply();
                dialog.dismiss();
                host.refreshEntry();
            }
        });
        // Clears the reference only if it still points at this dialog, so dismissing an older
        // dialog cannot drop a newer one.
        dialog.setOnDismissListener(done -> { if (welcomeDialog == dialog) welcomeDialog = null; });
        dialog.show();
        view.expandWelcome(dialog, content);
    }

    /**
     * True while a first offer is still possible but the device is not yet known. The counter is
     * bumped only when every earlier condition holds, so after 150 such calls this reports false.
     */
    boolean offerPending() {
        return !offered && !active() && !prefs.getBoolean("first.use.offered.v1", false)
                && !host.deviceKnown() && ++offerWaits <= 150;
    }

    /**
     * Resets all per-run state and reloads saved profile answers. An out-of-range age falls back
     * to 65. The tick is removed before posting so only one chain runs.
     */
    void begin() {
        if (active() || !host.available()) return;
        host.cancelled(); prepareWindowMode();
        if (!host.device().isEmpty())
            prefs.edit().putBoolean("first.use.offered." + host.device(), true).apply();
        stage = CHECK; device = ""; firmware = ""; error = ""; record = 0;
        recommended = selected = -1;
        lastPhase = 0;
        selecting = reading = verifying = configurationConfirmed = false;
        curveStarted = false;
        nextRead = 0; confirmedProfiles = "";
        reviewNotice = "";
        age = prefs.getInt("first.use.age", 65);
        sex = prefs.getInt("first.use.sex", 0);
        loss = prefs.getInt("first.use.loss", 0);
        method = 0;
        if (age < FirstUseFittingView.AGE_MIN || age > FirstUseFittingView.AGE_MAX) age = 65;
        host.open(); handler.removeCallbacks(tick); handler.post(tick); host.redraw();
    }

    /**
     * Fails when no device was captured yet, or when the host's device or firmware string no
     * longer matches the snapshot.
     */
    private boolean same() {
        return !device.isEmpty() && device.equals(host.device())
                && firmware.equals(host.firmware());
    }

    private void pump() {
        if (!active() || stage == ERROR) return;
        if (!host.available()) return;
        // Polls requestState at most once a second. It moves to PROFILE only when connected with a
        // non-empty id, a firmware other than "--", and the required ears worn.
        if (stage == CHECK) {
            if (SystemClock.elapsedRealtime() >= nextRead) {
                nextRead = SystemClock.elapsedRealtime() + 1000; host.requestState(); host.redraw();
            }
            if (host.connected() && !host.device().isEmpty()
                    && !"--".equals(host.firmware()) && host.worn(ears)) {
                device = host.device(); firmware = host.firmware(); stage = PROFILE; host.redraw();
            }
            return;
        }
        if (stage == PROFILE) {
            if (SystemClock.elapsedRealtime() >= nextRead) {
                nextRead = SystemClock.elapsedRealtime() + 1000; host.requestState();
            }
            // Dropping the connection or taking the device off while answering the profile sends
            // the flow back to CHECK.
            if (!host.connected() || !host.worn(ears)) { stage = CHECK; host.redraw(); }
            return;
        }
        // Later stages wait while disconnected, and the deadline is not checked then, so a
        // disconnect alone does not time out.
        if (!host.connected()) return;
        if (!same()) { fail("设备或版本已变化，请重新开始首次设置"); return; }
        // TEST is driven by the host, so nothing happens here. SAVING proceeds only after
        // prepareRestart() has stored its callback.
        if (stage != CONFIGURE && stage != VERIFY && (stage != SAVING || restartPreparation == null))
            return;
        // The deadline applies except in CONFIGURE while the user is still choosing, that is, with
        // a recommendation shown and no confirmation yet.
        if (stage != CONFIGURE || selected < 0 || configurationConfirmed)
            if (SystemClock.elapsedRealtime() > deadline) { fail("首次设置核对超时，请检查连接后重试"); return; }
        if (!host.levelReady()) return;
        // Created once the level channel is ready. Its ready() also requires same(), so transfers
        // stop if the device changes.
        if (levels == null) {
            levels = new HearingLevelController(new HearingLevelController.Host() {
                @Override public boolean ready() {
                    return host.available() && same() && host.levelReady();
                }
                @Override public long now() { return SystemClock.elapsedRealtime(); }
                @Override public void send(int[] payload) { host.sendLevel(payload); }
                @Override public void cancel(int cookie) { host.cancelLevel(cookie); }
                @Override public void changed() { }
                @Override public void saved() { }});
        }
        levels.tick();
        if (!levels.supported) { fail("请更新配套固件后完成首次设置"); return; }
        // Waits for outstanding reads or writes before acting on configuration values.
        if (levels.busy() || levels.pendingWork()) return;
        if (stage == SAVING) {
            // Lowers noise by 3 dB but not below the controller minimum. For example, noiseDb 10
            // with minimum 5 gives 7, and noiseDb 5 with minimum 5 gives 5, so no write is made.
            // noiseStep is set to 2 first, so this runs once even when apply() returns and defers
            // to later ticks.
            if (noiseStep == 1) {
                noiseStep = 2;
                HearingLevelController.Config selectedConfig = levels.configurations[selected];
                int noise = selectedConfig == null ? -1
                        : Math.max(levels.noiseMinimum(), selectedConfig.noiseDb - 3);
                if (selectedConfig != null && noise < selectedConfig.noiseDb
                        && levels.apply(selected, selectedConfig.withNoiseDb(noise)
                        .withNoise(-1), levels.revision)) return;
            }
            // Activation is requested once. If activate() refuses, selecting stays false and the
            // next tick tries again.
            if (!selecting) {
                selecting = true;
                if (!levels.activate(selected)) selecting = false;
                return;
            }
            Consumer<Boolean> callback = restartPreparation;
            restartPreparation = null;
            // Succeeds only if the device reports the selected level as current and the journal
            // write commits. expectedLevel is refreshed to include any lowered noise value.
            boolean kept = levels.currentKnown() && levels.current == selected;
            if (kept) expectedLevel = levels.configurations[selected];
            callback.accept(kept && journal("grade_saved"));
            return;
        }
        if (stage == VERIFY) {
            // reading was reset when the curve finished, so one read of 255 is issued after the
            // restart.
            if (!reading) { reading = true; levels.read(255); return; }
            if (levels.currentKnown() && levels.current == selected
                    && expectedLevel != null && expectedLevel.same(levels.configurations[selected])) {
                complete(); return;
            }
            // A mismatch fails only once the controller reports known data. Until then, the flow
            // keeps waiting until the deadline.
            if (levels.known) fail("重启后助听等级不一致，首次设置未完成");
            return;
        }
        // The first tick reads level 0. Each later tick requests the first unread level of 0..4,
        // so all five are loaded before a recommendation.
        if (!reading) { reading = true; levels.read(0); return; }
        for (int level = 0; level < 5; level++)
            if (levels.configurations[level] == null) { levels.read(level); return; }
        if (selected < 0) {
            selected = recommendLevel();
            if (selected < 0) { fail("设备等级参数不完整，首次设置未完成"); return; }
            recommended = selected; host.redraw();
        }
        if (!configurationConfirmed) return;
        // Compares the live configurations with those the user confirmed. Any difference clears
        // the selection, so a new recommendation is computed and must be confirmed again.
        if (!confirmedProfiles.equals(profilesSignature())) {
            configurationConfirmed = false; selected = -1;
            reviewNotice = "设备配置已变化，请重新确认"; host.redraw(); return;
        }
        // curveStarted makes the curve request go out once. Stage SAVING is set before the journal
        // so the record shows it.
        if (!curveStarted) {
            expectedLevel = levels.configurations[selected];
            curveStarted = true; stage = SAVING;
            if (!journal("writing")) { fail("首次设置记录保存失败，请重试"); return; }
            host.redraw();
            host.curve(record, done -> {
                // Results that arrive after the flow left SAVING or the device changed are ignored.
                if (stage != SAVING || !same()) return;
                if (!done) { fail("频点曲线保存或重启核对失败，首次设置未完成"); return; }
                // Disconnecting and clearing reading make VERIFY read the level again from
                // scratch. The device then gets 30 s to come back and match.
                stage = VERIFY; verifying = true; reading = false; levels.disconnect();
                deadline = SystemClock.elapsedRealtime() + 30000;
                if (!journal("curve_verified")) { fail("首次设置记录保存失败，请重试"); return; }
                host.redraw();
            });
        }
    }

    /**
     * Computes a boost for each of the five levels from output, gain and the tone's default shift.
     * It then picks one against the stored hearing-loss value, or -1 if the analysis has not
     * stored one. share() runs only for a real choice, and a refused share turns the result into
     * -1, which pump() reports as a failure.
     */
    private int recommendLevel() {
        int[] shares = new int[5];
        for (int level = 0; level < shares.length; level++) {
            HearingLevelController.Config config = levels.configurations[level];
            shares[level] = FirstUseFittingPolicy.levelBoostDb(config.output, config.gainQ1,
                    ToneSettings.presetDefaultShiftQ1(config.tone));
        }
        int chosen = FirstUseFittingPolicy.chooseLevel(prefs.getInt("first.use.hearing.hl." + device, -1), shares);
        return chosen >= 0 && !host.share(record, FirstUseFittingPolicy.shareDb(shares, chosen))
                ? -1 : chosen;
    }

    /**
     * Passes a level payload to the controller only during an active flow on the same connected
     * device with a controller present. Otherwise it returns false.
     */
    boolean receiveLevel(int cookie, byte[] payload) {
        if (!active() || !same() || !host.connected() || levels == null) return false;
        return levels.receive(cookie, payload);
    }

    /**
     * Refused with false unless in SAVING with a selection and controller, and no callback already
     * pending. noiseStep becomes 1 when the host lowered noise, so pump() writes the lowered value
     * before activating. The device then has 30 s.
     */
    void prepareRestart(Consumer<Boolean> callback) {
        if (stage != SAVING || levels == null || selected < 0 || restartPreparation != null) {
            callback.accept(false); return;
        }
        if (!journal("grade_pending")) { callback.accept(false); return; }
        restartPreparation = callback;
        selecting = false;
        noiseStep = host.lowerNoise(record) ? 1 : 0;
        deadline = SystemClock.elapsedRealtime() + 30000;
    }

    /**
     * Ignored unless in TEST on the same device. Dropping the controller forces all five levels to
     * be read fresh for this record.
     */
    void measured(long record, int gaps) {
        if (stage != TEST || !same()) return;
        this.record = record; stage = CONFIGURE; configurationConfirmed = false;
        curveStarted = false;
        selecting = reading = false; levels = null; recommended = selected = -1;
        confirmedProfiles = "";
        reviewNotice = "";
        lastPhase = 0;
        deadline = SystemClock.elapsedRealtime() + 60000;
        if (!journal("measured")) { fail("首次设置记录保存失败，请重试"); return; }
        host.redraw();
        // The stored hearing loss is removed before analysis, so recommendLevel() sees -1 rather
        // than an earlier value until the new result is committed.
        prefs.edit().remove("first.use.hearing.hl." + device).apply();
        // Results arriving after the flow left CONFIGURE or the device changed are ignored. The
        // value is written with commit() so a failed write can be detected before the test is
        // released.
        host.analyze(record, hearingLoss -> {
            if (stage != CONFIGURE || !same()) return;
            if (hearingLoss == null || hearingLoss < 0) { fail("设备等级参数不完整，首次设置未完成"); return; }
            if (!prefs.edit().putInt("first.use.hearing.hl." + device, hearingLoss).commit()) {
                fail("首次设置记录保存失败，请重试"); return;
            }
            host.releaseTest();
        });
    }

    void failed(String message) { if (active()) fail(message); }

    /**
     * Returns a cancelled test to device checking. nextRead 0 makes the next tick poll at once.
     */
    void interrupted() {
        if (stage != TEST) return;
        host.cancelled(); stage = CHECK; nextRead = 0;
    }

    /**
     * In PROFILE the current answers are submitted again. Other active stages only redraw.
     */
    void restartTest() {
        if (stage == PROFILE) submitProfile(age);
        else if (active()) host.redraw();
    }

    void quit() { cancel(); }

    /**
     * Ignored while saving or verifying. Unlike cancel(), it does not return the host to home.
     */
    void leaving() {
        if (saving()) return;
        stage = 0; handler.removeCallbacks(tick); restoreWindowMode(); host.cancelled();
    }

    /**
     * Releases the window mode, tick, level channel and welcome dialog without changing the stage.
     */
    void destroy() {
        restoreWindowMode(); handler.removeCallbacks(tick);
        if (levels != null) levels.disconnect();
        if (welcomeDialog != null) { welcomeDialog.dismiss(); welcomeDialog = null; }
    }

    /**
     * Both the journal and the completion flag must commit before the flow ends. The completion
     * flag also stops offer() from prompting this device again.
     */
    private void complete() {
        if (!verifying || !curveStarted || record <= 0 || !same()) return;
        if (!journal("complete") || !prefs.edit()
                .putBoolean("first.use.complete." + device, true).commit()) {
            fail("首次设置记录保存失败，请重试"); return;
        }
        stage = 0; handler.removeCallbacks(tick); restoreWindowMode(); host.home();
        Toast.makeText(host.activity(), tr("首次设置完成，已应用最新配置"), Toast.LENGTH_LONG).show();
    }

    /**
     * Overwrites a single journal key on each call. It reports false if JSON building throws or
     * commit() fails, and callers treat that as a failed step.
     */
    private boolean journal(String status) {
        try {
            return prefs.edit().putString("first.use.journal", new JSONObject()
                    .put("schema", 1).put("device", device).put("firmware", firmware)
                    .put("record", record).put("stage", stage).put("status", status)
                    .put("level", selected).put("percent", 100)
                    .put("at", System.currentTimeMillis()).toString()).commit();
        } catch (Exception ignored) { return false; }
    }

    /**
     * failedStep keeps the previous real stage when failing again from ERROR. The pending restart
     * callback is cleared before it is invoked with false, so it runs once.
     */
    private void fail(String message) {
        error = message;
        if (stage >= CHECK && stage <= VERIFY) failedStep = stage;
        stage = ERROR;
        java.util.function.Consumer<Boolean> callback = restartPreparation;
        restartPreparation = null;
        if (levels != null) levels.disconnect();
        journal("failed");
        if (callback != null) callback.accept(false);
        host.redraw();
    }

    /**
     * Ignored while saving or verifying.
     */
    private void cancel() {
        if (saving()) return;
        stage = 0; handler.removeCallbacks(tick); restoreWindowMode(); host.cancelled(); host.home();
    }

    private void prepareWindowMode() {
        if (originalInputMode == null && host.activity().getWindow() != null) {
            originalInputMode = host.activity().getWindow().getAttributes().softInputMode;
            // Java precedence applies & before |, so the original adjust bits are cleared and
            // ADJUST_RESIZE is set. Other bits of the mode are kept.
            host.activity().getWindow().setSoftInputMode(originalInputMode
                    & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    private void restoreWindowMode() {
        if (originalInputMode != null && host.activity().getWindow() != null)
            host.activity().getWindow().setSoftInputMode(originalInputMode);
        originalInputMode = null;
    }

    /**
     * 1 means the curve is saving before any restart request, 2 means a restart callback is
     * pending, and 3 or 4 mean activation went out while connected or disconnected. 5 is
     * verification, and 0 covers every other stage.
     */
    private int phase() {
        if (stage == VERIFY) return 5;
        if (stage != SAVING) return 0;
        if (restartPreparation != null) return 2;
        if (!selecting) return 1;
        return host.connected() ? 3 : 4;
    }

    /**
     * Redraws only when the saving phase changes, since pump() does not redraw on these
     * transitions.
     */
    private void track() {
        if (stage != SAVING && stage != VERIFY) return;
        int currentPhase = phase();
        if (currentPhase == lastPhase) return;
        lastPhase = currentPhase;
        host.redraw();
    }

    /**
     * A failure at CONFIGURE or later with a stored record and device can retry without measuring
     * again.
     */
    private boolean resumable() {
        return record > 0 && failedStep >= CONFIGURE && !device.isEmpty();
    }

    /**
     * Without a usable record, the stage is reset to 0 first because begin() returns while active.
     * Otherwise the flow passes through TEST so measured() accepts the kept record again.
     */
    private void retryFromFailure() {
        if (stage != ERROR) return;
        if (!resumable()) {
            stage = 0;
            begin();
            return;
        }
        if (!host.available() || !host.connected() || !same()) {
            reviewNotice = "等待助听器连接";
            host.redraw();
            return;
        }
        long kept = record;
        error = "";
        reviewNotice = "";
        stage = TEST;
        measured(kept, 8);
        // If measured() rejected the record and left the stage at TEST, the error screen is
        // restored.
        if (stage == TEST) {
            stage = ERROR;
            error = "首次设置记录保存失败，请重试";
            host.redraw();
        }
    }

    boolean refreshInPlace() {
        return (stage == CHECK || stage == PROFILE) && prepareView != null
                && prepareView.refresh(viewState());
    }

    private FirstUseFittingView ui() {
        return new FirstUseFittingView(host.activity(), host.language());
    }

    View entry() {
        return ui().entry(this::welcome);
    }

    /**
     * A new view is built on every call. It is kept for in-place refresh only during CHECK and
     * PROFILE.
     */
    View wrap(View base) {
        FirstUseFittingView view = ui();
        prepareView = stage == CHECK || stage == PROFILE ? view : null;
        return view.wrap(base, viewState(), viewActions());
    }

    private FirstUseFittingView.State viewState() {
        FirstUseFittingView.State state = new FirstUseFittingView.State();
        state.stage = stage; state.failedStep = failedStep; state.age = age;
        state.sex = sex; state.loss = loss; state.method = method; state.ears = ears;
        state.selected = selected; state.recommended = recommended; state.error = error;
        state.notice = reviewNotice; state.confirming = configurationConfirmed;
        state.connected = host.connected(); state.leftConnected = host.earConnected(0);
        state.rightConnected = host.earConnected(1);
        state.leftWorn = host.worn(1);
        state.rightWorn = host.worn(2);
        state.leftWear = host.earWearState(0);
        state.rightWear = host.earWearState(1);
        state.phase = phase();
        // lastPhase is not reset by fail(), so it shows the saving phase that was reached when the
        // failure happened.
        state.failedPhase = lastPhase;
        state.resumable = stage == ERROR && resumable();
        if (stage == CONFIGURE && selected >= 0) state.curve = host.curvePanel();
        // recommended 4 is the highest of the five levels, so the extra note appears only when the
        // strongest level was suggested.
        if (stage == CONFIGURE)
            state.plan = (recommended == 4
                    ? tr("测到的听力需要较大的声音，已建议最强的一档。") : "")
                    + host.planNote(record);
        return state;
    }

    private FirstUseFittingView.Actions viewActions() {
        return new FirstUseFittingView.Actions() {
            @Override public void start(int submittedAge) { submitProfile(submittedAge); }
            @Override public void age(int submittedAge) { age = submittedAge; }
            @Override public void sex(int submittedSex) {
                if (submittedSex >= 0 && submittedSex <= 2) sex = submittedSex;
            }
            @Override public void loss(int submittedLoss) {
                if (submittedLoss >= 0 && submittedLoss <= 4) loss = submittedLoss;
            }
            @Override public void method(int submittedMethod) {
                if (submittedMethod == 0 || submittedMethod == 1) method = submittedMethod;
            }
            @Override public void selectDevice() { host.selectDevice(); }
            @Override public void rewear() { host.rewear(); }
            @Override public void confirm() { confirmConfiguration(); }
            // The user can switch levels only before confirming, after a recommendation exists,
            // and only to an index 0..4 whose configuration has been read.
            @Override public void level(int submittedLevel) {
                if (stage != CONFIGURE || configurationConfirmed || selected < 0
                        || levels == null || submittedLevel < 0
                        || submittedLevel >= 5
                        || levels.configurations[submittedLevel] == null) return;
                selected = submittedLevel; host.redraw();
            }
            @Override public void later() { cancel(); }
            @Override public void retry() { retryFromFailure(); }
            @Override public void stop() {
                if (stage == TEST) host.pauseTest();
            }
        };
    }

    private void submitProfile(int submittedAge) {
        // Lets a submit made during CHECK advance directly when the device already meets the
        // PROFILE entry conditions.
        if (stage == CHECK && host.available() && host.connected() && !host.device().isEmpty()
                && !"--".equals(host.firmware()) && host.worn(ears)) {
            device = host.device(); firmware = host.firmware(); stage = PROFILE;
        }
        if (stage != PROFILE || !host.available() || submittedAge < FirstUseFittingView.AGE_MIN
                || submittedAge > FirstUseFittingView.AGE_MAX) return;
        age = submittedAge;
        // A changed device or removed ears returns to CHECK instead of starting the test. The
        // answers are committed before TEST begins.
        if (!same() || !host.worn(ears)) { stage = CHECK; host.redraw(); return; }
        if (!prefs.edit().putInt("first.use.age", age)
                .putInt("first.use.sex", sex)
                .putInt("first.use.loss", loss).commit()) {
            fail("人员资料保存失败，请重试"); return;
        }
        stage = TEST; host.start(age, sex, loss, ears);
    }

    /**
     * Builds text such as "0:output/mic/gain/tone/scene/noise;" for each of the five levels. It
     * returns empty when any level is unread, so confirmation is refused.
     */
    private String profilesSignature() {
        if (levels == null) return "";
        StringBuilder signature = new StringBuilder();
        for (int level = 0; level < 5; level++) {
            HearingLevelController.Config config = levels.configurations[level];
            if (config == null) return "";
            signature.append(level).append(':').append(config.output).append('/')
                    .append(config.mic).append('/').append(config.gainQ1).append('/')
                    .append(config.tone).append('/').append(config.noiseScene).append('/')
                    .append(config.noiseDb).append(';');
        }
        return signature.toString();
    }

    /**
     * Confirmation snapshots the current signature and journals it. Clearing reading and
     * disconnecting the controller make pump() read the levels again, so the comparison checks
     * fresh device values. The device then has 60 s.
     */
    private void confirmConfiguration() {
        if (stage != CONFIGURE || selected < 0 || configurationConfirmed) return;
        if (!host.connected()) { reviewNotice = "等待助听器连接"; host.redraw(); return; }
        if (!host.available() || !same()) return;
        confirmedProfiles = profilesSignature();
        if (confirmedProfiles.isEmpty()) return;
        if (!journal("confirmed")) { fail("首次设置记录保存失败，请重试"); return; }
        configurationConfirmed = true;
        reviewNotice = "";
        reading = false; levels.disconnect();
        deadline = SystemClock.elapsedRealtime() + 60000; host.redraw();
    }
}
