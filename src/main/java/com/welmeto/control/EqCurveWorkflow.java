/*
 * Runs one EQ-curve job against a connected earphone: reading the current curve, backing it up,
 * applying a new one, then restarting the device and checking the result. Every job starts with a
 * two-step read: prepare the connection, ask for the engineering-audio limits, then ask for the EQ
 * with a random token, with `receive` handling both replies. An apply then passes the target to a
 * `FittingDeviceController`, whose stage callbacks write to `EqCurveHistory`. After commit it
 * waits for a session-release answer, restart preparation and removal of both ears, sends the
 * restart, and re-reads after the reconnect. A 250 ms main-thread `tick` enforces the deadlines,
 * and `dismiss` ends the job by setting `closed`.
 */
package com.welmeto.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

// Coordinates reading, writing and post-restart verification of the EQ curve.
final class EqCurveWorkflow {
    /**
     * Transport that the workflow drives; `ready(device, firmware)` is checked before each step so
     * a changed device aborts the job. With the defaults, restart preparation succeeds at once and
     * `earsRemoved` is true, so the restart is sent without a removal wait; `earRemoved` falls
     * back to the both-ears answer.
     */
    interface Connection {
        boolean ready(String deviceId, String firmware);
        void prepare(Consumer<Boolean> completion);
        void send(int[] command);
        void silence();
        void restart();
        default void releaseForRestart() {}
        default void probeRestartRelease() {}
        default void beforeRestart(Consumer<Boolean> completion) { completion.accept(true); }
        default boolean earsRemoved() { return true; }
        default boolean earRemoved(int ear) { return earsRemoved(); }
        default void probeWear() {}
    }

    /**
     * The removal prompt shows its force-restart button only once this many milliseconds have
     * passed since `removalStartedAt`.
     */
    private static final long REMOVAL_OVERRIDE_MS = 10_000L;

    private final Activity activity;
    private final Connection connection;
    private final SharedPreferences preferences;
    private final EqCurveHistory history;
    private final int language;
    private final String device;
    private final String firmware;
    /**
     * Posts `tick` on the main looper, the thread that also creates and updates the dialogs here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Source for the read tokens and the controller nonces.
     */
    private final SecureRandom random = new SecureRandom();
    private FittingDeviceController controller;
    private AlertDialog dialog;
    private AlertDialog removalDialog;
    /**
     * Non-null while a read is pending. It is cleared before it is invoked, so one reply cannot
     * complete a read twice.
     */
    private Consumer<FittingDeviceSnapshot> readCompletion;
    /**
     * Set only by `applyRemote`; `verifyRead` or `remoteFailed` nulls it before calling it, so it
     * fires at most once.
     */
    private BiConsumer<Boolean, FittingDeviceSnapshot> remoteCompletion;
    /**
     * Non-null marks a quiet inspection: no dialog is shown, and `fail` hands the message to this
     * handler.
     */
    private Consumer<String> quietFailure;
    private EngineeringAudioProfile target;
    /**
     * Token put in the EQ request and matched against `FittingDeviceSnapshot.tokenOf` on the
     * reply; the deadline is 20 s after `read` starts.
     */
    private int readToken;
    private long readDeadline;
    /**
     * Upper EQ gain reported by the limits packet. It is reset to 12 before each limits request
     * and used by `eqFits` and the controller host.
     */
    private int eqMaxDb = 12;
    /**
     * True from a successful prepare until the 42-byte limits reply arrives.
     */
    private boolean readingLimits;
    /**
     * History entry written at the controller's "before" stage. It stays 0 until then, and the
     * journal is skipped while it is 0.
     */
    private long entryId;
    /**
     * Set when the link drops while waiting for reboot; `reconnected` verifies only after this.
     */
    private boolean sawDisconnect;
    private boolean waitingReboot;
    private boolean waitingRestartRelease;
    private boolean waitingRestartPreparation;
    private boolean waitingRemoval;
    /**
     * Deadlines below are `elapsedRealtime` milliseconds; `removedSince` is 0 while the ears are
     * not both reported removed.
     */
    private long restartReleaseDeadline;
    private long nextRestartReleaseProbe;
    private long verificationDeadline;
    private long removedSince;
    private long nextWearProbe;
    /**
     * While set, the TRIAL stage does not auto-commit, and reaching RESTORED or IDLE closes the
     * job.
     */
    private boolean cancelling;
    /**
     * Set by `dismiss` and checked by every entry point; `open`, a quiet inspection and
     * `resumeVerification` clear it again.
     */
    private boolean closed;
    private boolean remote;
    /**
     * Default to no-ops so these listeners can be called without null checks.
     */
    private Runnable currentChanged = () -> {};
    private Consumer<FittingDeviceSnapshot> currentRead = snapshot -> {};

    EqCurveWorkflow(Activity activity, Connection connection, SharedPreferences preferences,
            EqCurveHistory history, int language, String device, String firmware) {
        this.activity = activity;
        this.connection = connection;
        this.preferences = preferences;
        this.history = history;
        this.language = language;
        this.device = device;
        this.firmware = firmware;
    }

    /**
     * Passing null restores the no-op listener.
     */
    void onCurrentChanged(Runnable changed) {
        currentChanged = changed == null ? () -> {} : changed;
    }

    void onCurrentRead(Consumer<FittingDeviceSnapshot> read) {
        currentRead = read == null ? snapshot -> {} : read;
    }

    boolean showing() {
        return !closed && dialog != null && dialog.isShowing();
    }

    boolean inspectingQuietly() {
        return !closed && quietFailure != null;
    }

    /**
     * True during any of the four post-commit phases: release, preparation, removal or reboot.
     */
    boolean verifyingRestart() {
        return !closed && (waitingRestartRelease || waitingRestartPreparation
                || waitingRemoval || waitingReboot);
    }

    boolean waitingForRemoval() { return !closed && waitingRemoval; }

    /**
     * Also covers a pending read and an active controller transaction, not just the restart
     * phases.
     */
    boolean busy() {
        return !closed && (verifyingRestart() || readCompletion != null
                || (controller != null && controller.active()));
    }

    private String tr(String english) {
        return AppText.translate(english, language);
    }

    /**
     * Clears `closed` and `cancelling` so the same object can run another job. A remote apply
     * starts the watchdog without building a dialog.
     */
    private void open(String message) {
        closed = false;
        cancelling = false;
        if (remote) { handler.post(tick); return; } // remote applies show no local dialog
        dialog = new AppAlertDialogBuilder(activity)
                .setTitle(tr("频率曲线"))
                .setMessage(tr(message))
                .setCancelable(false)
                .setNegativeButton(tr("关闭"), null)
                .setNeutralButton(tr("重试回退原参数"), null)
                .create();
        dialog.show();
        // Listeners are attached through `getButton` after `show()`; this way a click does not
        // auto-dismiss the dialog, which a builder listener would do.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> cancel());
        // The retry button stays hidden until `changed` reports a FAILED stage that needs
        // recovery.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
            // Retries only on the same connection. It sets `cancelling` so the dialog closes once
            // the controller reaches RESTORED.
            if (controller != null && connection.ready(device, firmware)) {
                cancelling = true;
                controller.retryRecovery();
            }
        });
        handler.post(tick);
    }

    /**
     * Does nothing for remote or quiet jobs, which have no dialog.
     */
    private void message(String english) {
        if (dialog != null) dialog.setMessage(tr(english));
    }

    // Remote-triggered apply: no local dialog; on a failure-class end the completion
    // fires once with (false, null).
    void applyRemote(java.util.function.Function<EngineeringAudioProfile,
                    EngineeringAudioProfile> transform, long planId, String source,
            BiConsumer<Boolean, FittingDeviceSnapshot> completion) {
        // Must be set before `apply` so that `open` skips the dialog and `fail` takes the remote
        // branch.
        remote = true;
        remoteCompletion = completion;
        apply(transform, planId, source);
    }

    /**
     * Fails at once if the connection changed. Otherwise it arms a new token and a 20 s deadline
     * (enforced by `tick`), then sends `{0}` to ask for limits once `prepare` succeeds.
     */
    private void read(Consumer<FittingDeviceSnapshot> completion) {
        if (!connection.ready(device, firmware)) {
            fail("连接或设备已变化，请重新连接后重试");
            return;
        }
        readCompletion = completion;
        readingLimits = false;
        readToken = nonce();
        readDeadline = SystemClock.elapsedRealtime() + 20_000L;
        int expected = readToken;
        connection.prepare(opened -> {
            // Drops a prepare answer that belongs to an earlier read or a closed job by comparing
            // the captured token.
            if (closed || readCompletion == null || readToken != expected) return;
            if (!opened || !connection.ready(device, firmware)) {
                fail("验配带宽协商失败，未修改设备；请重新连接");
                return;
            }
            readingLimits = true;
            eqMaxDb = 12;
            connection.send(new int[]{0});
        });
    }

    /**
     * Reads the curve, makes sure a baseline entry exists, and records the snapshot as current
     * with keep id 0. It then closes and passes the baseline entry's profile to the caller.
     */
    void backup(Consumer<EngineeringAudioProfile> completion) {
        open("正在读取并备份初始频率曲线");
        read(snapshot -> {
            EqCurveHistory.Entry baseline;
            try {
                // A history exception here is reported as an unreadable record, not thrown back to
                // the caller.
                baseline = history.ensureBaseline(snapshot, System.currentTimeMillis());
            } catch (RuntimeException ignored) {
                fail("频率曲线记录无法读取，请检查后重试");
                return;
            }
            if (baseline == null) {
                fail("初始频率曲线备份失败，未修改设备");
                return;
            }
            if (!rememberCurrent(snapshot, 0)) { fail("验证记录保存失败，请重试"); return; }
            currentChanged.run();
            dismiss();
            completion.accept(baseline.profile);
        });
    }

    void inspectCurrent(Consumer<EqCurveHistory.Entry> completion) {
        inspectCurrent(completion, null);
    }

    // With a quiet failure handler no dialog is shown and failures go to that handler.
    void inspectCurrent(Consumer<EqCurveHistory.Entry> completion, Consumer<String> quietFailed) {
        quietFailure = quietFailed;
        if (quietFailed == null) open("正在确认当前使用的频率曲线");
        else { closed = false; handler.post(tick); } // timeout watchdog only
        read(snapshot -> {
            EqCurveHistory.Entry confirmed;
            try {
                EqCurveHistory.Entry baseline = history.ensureBaseline(snapshot, System.currentTimeMillis());
                if (baseline == null) {
                    fail("初始频率曲线备份失败，未修改设备");
                    return;
                }
                confirmed = history.confirmCurrent(snapshot.profile, 0, System.currentTimeMillis());
            } catch (RuntimeException ignored) {
                fail("频率曲线记录无法读取，请检查后重试");
                return;
            }
            if (confirmed == null) { fail("验证记录保存失败，请重试"); return; }
            currentRead.accept(snapshot);
            currentChanged.run();
            dismiss();
            completion.accept(confirmed);
        });
    }

    /**
     * Order matters: the baseline is secured before the transform runs, so nothing is written
     * without a backup. The target must then match the device and fit the `eqMaxDb` just read from
     * the limits packet.
     */
    void apply(java.util.function.Function<EngineeringAudioProfile, EngineeringAudioProfile> transform,
            long planId, String source) {
        open("正在备份并写入频率曲线");
        read(snapshot -> {
            try {
                if (history.ensureBaseline(snapshot, System.currentTimeMillis()) == null) {
                    fail("初始频率曲线备份失败，未修改设备");
                    return;
                }
                target = transform.apply(snapshot.profile);
                if (target == null || !target.matchesDevice(device)) { fail("频率曲线与当前设备不匹配"); return; }
                if (!target.eqFits(eqMaxDb)) { fail("曲线超过当前设备支持的 EQ 上限，请更新固件或重新生成曲线"); return; }
            } catch (RuntimeException ignored) {
                fail("频率曲线数据不完整，未修改设备");
                return;
            }
            int nonce = nonce();
            // The host links the controller to this workflow. It gets two fresh non-zero nonces,
            // and `sameConnection` turns false once the job is closed.
            controller = new FittingDeviceController(new FittingDeviceController.Host() {
                @Override public void send(int[] command) { connection.send(command); }
                @Override public void stopOutput() { connection.silence(); }
                @Override public boolean sameConnection() { return !closed && connection.ready(device, firmware); }
                @Override public int eqMaxDb() { return eqMaxDb; }
                @Override public long elapsedMs() { return SystemClock.elapsedRealtime(); }
                @Override public long wallMs() { return System.currentTimeMillis(); }
                // On "before", appends the target as a "writing" entry and keeps its id. Every
                // later stage is journalled against that id and mapped to an entry state, for
                // example "unconfirmed:x" becomes "unconfirmed". Any persistence failure returns
                // false.
                @Override public boolean save(String stage, EngineeringAudioProfile expected,
                        EngineeringAudioProfile confirmed, FittingDeviceSnapshot deviceSnapshot) {
                    if ("before".equals(stage)) {
                        EqCurveHistory.Entry entry = history.append(target, System.currentTimeMillis(),
                                planId, false, "writing", source);
                        if (entry == null) return false;
                        entryId = entry.id;
                    }
                    if (entryId > 0 && !history.journal(entryId, stage, expected, confirmed,
                            deviceSnapshot, System.currentTimeMillis())) {
                        return false;
                    }
                    if ("committed".equals(stage)) return history.state(entryId, "awaiting_reboot");
                    if ("restored".equals(stage)) return history.state(entryId, "rolled_back");
                    if (stage.startsWith("not_written:") && entryId > 0) return history.state(entryId, "not_written");
                    if (stage.startsWith("unconfirmed:") && entryId > 0) return history.state(entryId, "unconfirmed");
                    return true;
                }
                @Override public void startOutput() { }
                @Override public void changed(FittingTransaction.Stage stage, String text) {
                    message(text);
                    // The retry button shows only for a FAILED stage whose transaction has a
                    // before-snapshot and still needs recovery.
                    if (dialog != null) dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(
                            stage == FittingTransaction.Stage.FAILED && controller.transaction.before() != null
                                    && controller.transaction.recoveryRequired() ? View.VISIBLE : View.GONE);
                    // A trial is committed automatically unless the user is cancelling.
                    if (stage == FittingTransaction.Stage.TRIAL && !cancelling) controller.commitApprovedCurve();
                    // The guard keeps a repeated COMMITTED report from restarting the sequence.
                    // The release answer gets 8 s, probes repeat every 300 ms, and the whole
                    // restart check gets 90 s.
                    if (stage == FittingTransaction.Stage.COMMITTED && !waitingReboot
                            && !waitingRestartRelease) {
                        // The curve is saved: close the dialog, ask the user to take the
                        // earphones off and wait for the fitting session to be released.
                        waitingRestartRelease = true;
                        restartReleaseDeadline = SystemClock.elapsedRealtime() + 8_000L;
                        nextRestartReleaseProbe = SystemClock.elapsedRealtime() + 300L;
                        verificationDeadline = SystemClock.elapsedRealtime() + 90_000L;
                        hideDialog();
                        Toast.makeText(activity, tr("请取下耳机，待重启后，重新佩戴使用。"),
                                Toast.LENGTH_LONG).show();
                        connection.releaseForRestart();
                        connection.probeRestartRelease();
                    }
                    // For a remote job, FAILED and RESTORED are failure-class ends; `remoteFailed`
                    // reports `(false, null)` once and closes the job.
                    if (remote && (stage == FittingTransaction.Stage.FAILED
                            || stage == FittingTransaction.Stage.RESTORED)) {
                        remoteFailed(); // report the failed end to the remote caller
                    }
                    if (cancelling && (stage == FittingTransaction.Stage.RESTORED
                            || stage == FittingTransaction.Stage.IDLE)) dismiss();
                }
            }, device, firmware, nonce, nonce());
            // Passes the read snapshot's profile as the curve the controller starts from.
            controller.beginEq(target, snapshot.profile);
        });
    }

    // Returns true when the packet was consumed by the pending read or the controller.
    boolean receive(byte[] data) {
        if (closed) return false;
        if (readingLimits && readCompletion != null && data != null && data.length == 42
                && (data[0] == 1 || data[0] == 2)) {
            if (!connection.ready(device, firmware)) {
                fail("连接或设备已变化，请重新连接后重试");
                return true;
            }
            EarphoneState state = new EarphoneState();
            EarphoneProtocol.applyEngineeringAudio(state, data);
            // The limit parsed from the packet overrides the default 12 before the EQ request goes
            // out with the same token.
            eqMaxDb = state.engineeringEqMaxDb;
            readingLimits = false;
            connection.send(FittingDeviceSnapshot.requestEq(readToken));
            return true;
        }
        if (readCompletion != null && FittingDeviceSnapshot.tokenOf(data) == readToken
                && data.length > 2 && (data[2] & 0xff) == FittingDeviceSnapshot.OP_READ_EQ) {
            FittingDeviceSnapshot snapshot = FittingDeviceSnapshot.decode(data, readToken,
                    device, firmware, System.currentTimeMillis(), eqMaxDb);
            // An undecodable reply is consumed, but the read stays pending until the reply arrives
            // or the deadline passes.
            if (snapshot == null) return true;
            if (!connection.ready(device, firmware)) {
                readCompletion = null;
                fail("连接或设备已变化，请重新连接后重试");
                return true;
            }
            // The pending read is cleared before the callback runs, so the callback can start
            // another read.
            Consumer<FittingDeviceSnapshot> completion = readCompletion;
            readCompletion = null;
            completion.accept(snapshot);
            return true;
        }
        return !waitingReboot && controller != null && controller.receive(data);
    }

    // Only a successful release answer continues to user removal/restart.
    boolean receiveRestartRelease(int type, byte[] payload) {
        // Returns false when no release is awaited or the connection changed, so the caller can
        // route the packet elsewhere.
        if (closed || !waitingRestartRelease) return false;
        if (!connection.ready(device, firmware)) return false;
        // Success means type 0 with a 2-byte payload whose first byte is 0. Any other answer is
        // consumed while `tick` keeps probing until the 8 s deadline.
        if (type != 0 || payload == null || payload.length != 2 || payload[0] != 0) {
            return true;
        }
        waitingRestartRelease = false;
        waitingRestartPreparation = true;
        connection.beforeRestart(prepared -> {
            // The callback is ignored if a disconnect, a timeout or `dismiss` has already ended
            // the preparation phase.
            if (closed || !waitingRestartPreparation) return;
            waitingRestartPreparation = false;
            if (!prepared || !connection.ready(device, firmware)) {
                // A failed preparation records its own state before `fail`, and no restart is
                // sent.
                history.state(entryId, "restart_prepare_unconfirmed");
                fail("重启前等级保存未确认，未发送重启");
                return;
            }
            if (connection.earsRemoved()) {
                waitingReboot = true;
                connection.restart();
            } else {
                beginRemovalWait();
            }
        });
        return true;
    }

    /**
     * With `nextWearProbe` at 0 the first removal step probes at once; `removalStartedAt` starts
     * the 10 s clock for the fallback button.
     */
    private void beginRemovalWait() {
        waitingRemoval = true;
        removalStartedAt = SystemClock.elapsedRealtime();
        removedSince = 0;
        nextWearProbe = 0;
        history.state(entryId, "restart_wait_removal");
        showRemovalPrompt();
    }

    private long removalStartedAt;

    // Restarts once both ears have stayed removed for a second; probes wear every 500 ms.
    private void removalStep(long now) {
        if (!connection.ready(device, firmware)) {
            waitingRemoval = false;
            hideRemovalPrompt();
            history.state(entryId, "restart_prepare_unconfirmed");
            fail("频率曲线已保存，重启前连接已断开，未发送重启；请重新连接后重试");
            return;
        }
        if (now >= nextWearProbe) {
            nextWearProbe = now + 500;
            connection.probeWear();
        }
        if (!connection.earsRemoved()) {
            removedSince = 0;
            updateRemovalPrompt(now);
            return;
        }
        // Example: both ears reported off at 5000 ms sets `removedSince` to 5000, and the step at
        // 6000 restarts. Any on-ear report in between resets it to 0.
        if (removedSince == 0) removedSince = now;
        if (now - removedSince < 1000) {
            updateRemovalPrompt(now);
            return;
        }
        restartAfterRemoval();
    }

    // Sends the restart, either after stable removal or from the fallback button.
    private void restartAfterRemoval() {
        // The step and the fallback button can both call this; the flag check makes sure the
        // restart is sent once.
        if (closed || !waitingRemoval) return;
        waitingRemoval = false;
        // Restarts the 90 s verification window from the moment the restart is sent.
        verificationDeadline = SystemClock.elapsedRealtime() + 90_000;
        // Called after the flag is cleared, so the prompt shows both ears removed, a restarting
        // status, and the fallback button hidden.
        updateRemovalPrompt(SystemClock.elapsedRealtime());
        waitingReboot = true;
        connection.restart();
    }

    private static final int CIRCLE_BLUE = 0xFF226FC1;
    private static final int CIRCLE_ORANGE = 0xFFA84252;
    // Size and tint of the leading circle or icon in each prompt row.
    private static final int INDICATOR_DP = 32;
    private static final int ICON_GRAY = 0xFF2A4F7C;
    /**
     * Index 0 is the left row and index 1 the right, matching the `side` passed to `earRemoved`.
     */
    private TextView[] earStatus = new TextView[2];
    private TextView restartStatus;

    /**
     * Builds the prompt in code, sizing dp values as `round(dp × density)`; for example, 20 dp at
     * density 2.75 gives 55 px. The fallback button starts hidden.
     */
    private void showRemovalPrompt() {
        float d = activity.getResources().getDisplayMetrics().density;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int side = Math.round(20 * d);
        content.setPadding(side, Math.round(8 * d), side, Math.round(4 * d));
        earStatus[0] = promptRow(content, 0, "L", CIRCLE_BLUE, "左耳", d);
        earStatus[1] = promptRow(content, 0, "R", CIRCLE_ORANGE, "右耳", d);
        restartStatus = promptRow(content, R.drawable.app2_power, null, 0, "助听器自动重启", d);
        TextView hint = new TextView(activity);
        hint.setTextSize(14);
        hint.setTextColor(0xFF5F6B7A);
        hint.setText(tr("戴着重启，助听器会误认为还戴着。请先取下，重启完成后再戴上。"));
        hint.setPadding(0, Math.round(12 * d), 0, 0);
        content.addView(hint);
        removalDialog = new AppAlertDialogBuilder(activity)
                .setTitle(tr("请先取下耳机"))
                .setView(content)
                .setCancelable(false)
                .setPositiveButton(tr("检测不到取下，仍然重启"), null)
                .create();
        removalDialog.show();
        Button fallback = removalDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (fallback != null) {
            fallback.setVisibility(View.GONE);
            fallback.setOnClickListener(view -> restartAfterRemoval()); // commit, on a deliberate click
        }
        updateRemovalPrompt(SystemClock.elapsedRealtime());
    }

    // One row of the removal prompt: a leading circle or icon, then a title over a
    // status line; returns the status line.
    private TextView promptRow(LinearLayout parent, int drawable, String glyph, int circleColor,
            String line, float density) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int gap = Math.round(8 * density);
        row.setPadding(0, gap, 0, gap);
        if (glyph != null) {
            TextView circle = new TextView(activity);
            circle.setText(glyph);
            circle.setTextSize(16);
            circle.setTextColor(0xFFFFFFFF);
            circle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            circle.setGravity(Gravity.CENTER);
            circle.setIncludeFontPadding(false);
            GradientDrawable face = new GradientDrawable();
            face.setShape(GradientDrawable.OVAL);
            face.setColor(circleColor);
            circle.setBackground(face);
            circle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(circle, new LinearLayout.LayoutParams(
                    Math.round(INDICATOR_DP * density), Math.round(INDICATOR_DP * density)));
        } else {
            ImageView icon = new ImageView(activity);
            icon.setImageResource(drawable);
            icon.setColorFilter(ICON_GRAY);
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(icon, new LinearLayout.LayoutParams(
                    Math.round(INDICATOR_DP * density), Math.round(INDICATOR_DP * density)));
        }
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(activity);
        title.setText(tr(line));
        title.setTextSize(17);
        title.setTextColor(0xFF1F2933);
        TextView action = new TextView(activity);
        action.setTextSize(14);
        text.addView(title);
        text.addView(action);
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        copyParams.leftMargin = Math.round(14 * density);
        row.addView(text, copyParams);
        parent.addView(row);
        return action;
    }

    /**
     * Does nothing unless the prompt and all three status lines exist. Outside the removal wait
     * every ear shows as removed. The fallback button appears after 10 s; for example, started at
     * 2000 ms it shows from 12000 ms.
     */
    private void updateRemovalPrompt(long now) {
        if (removalDialog == null || earStatus[0] == null || earStatus[1] == null
                || restartStatus == null) return;
        for (int side = 0; side < 2; side++) {
            boolean removed = !waitingRemoval || connection.earRemoved(side);
            earStatus[side].setText(tr(removed ? "已取下" : "等待取下…"));
            earStatus[side].setTextColor(removed ? 0xFF2E7D4F : 0xFFB25E00);
        }
        restartStatus.setText(tr(waitingRemoval ? "取下后自动开始" : "正在重启…"));
        restartStatus.setTextColor(waitingRemoval ? 0xFF5F6B7A : 0xFF2E7D4F);
        Button fallback = removalDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (fallback != null) fallback.setVisibility(waitingRemoval
                && now - removalStartedAt >= REMOVAL_OVERRIDE_MS ? View.VISIBLE : View.GONE);
    }

    /**
     * Clearing the references makes later `updateRemovalPrompt` calls no-ops.
     */
    private void hideRemovalPrompt() {
        if (removalDialog != null) {
            removalDialog.dismiss();
            removalDialog = null;
        }
        earStatus[0] = earStatus[1] = null;
        restartStatus = null;
    }

    void rejected() { if (!closed) fail("耳机未接受频率曲线命令，请确认固件版本后重试"); }

    /**
     * Each pre-restart phase fails with its own history state. A quiet inspection fails to its
     * handler. During reboot a drop is expected and sets `sawDisconnect`. Otherwise the controller
     * is told, a remote job is reported failed, and the dialog stays open with a message.
     */
    void disconnected() {
        if (closed) return;
        if (waitingRestartPreparation) {
            waitingRestartPreparation = false;
            history.state(entryId, "restart_prepare_unconfirmed");
            fail("重启前等级保存未确认，未发送重启");
            return;
        }
        if (waitingRestartRelease) {
            waitingRestartRelease = false;
            history.state(entryId, "restart_exit_unconfirmed");
            fail("频率曲线已保存，验配退出尚未确认，未发送重启；请重新连接后重试");
            return;
        }
        if (waitingRemoval) {
            waitingRemoval = false;
            hideRemovalPrompt();
            history.state(entryId, "restart_prepare_unconfirmed");
            fail("频率曲线已保存，重启前连接已断开，未发送重启；请重新连接后重试");
            return;
        }
        if (quietFailure != null) { fail("连接已中断，频率曲线状态尚未确认"); return; }
        if (waitingReboot) {
            sawDisconnect = true;
            hideRemovalPrompt();
            history.state(entryId, "reboot_disconnected");
            return;
        }
        if (controller != null) controller.disconnected();
        if (remote) remoteFailed();
        readCompletion = null;
        message("连接已中断，频率曲线状态尚未确认");
    }

    /**
     * Verifies only after the reboot disconnect has been seen and when no read is pending, so a
     * curve read before the restart is never taken as the result.
     */
    void reconnected() {
        if (closed || !waitingReboot || !sawDisconnect || readCompletion != null) return;
        if (!connection.ready(device, firmware)) return;
        verifyRead();
    }

    /**
     * Rebuilds the reboot-wait state from a stored entry. It starts the watchdog with a fresh 90 s
     * window and reads at once, without waiting for a reconnect.
     */
    void resumeVerification(EqCurveHistory.Entry entry) {
        entryId = entry.id;
        target = entry.profile;
        waitingReboot = true;
        sawDisconnect = true;
        closed = false;
        verificationDeadline = SystemClock.elapsedRealtime() + 90_000;
        handler.post(tick);
        verifyRead();
    }

    /**
     * Marks the entry "verified" or "reboot_mismatch", then stores the snapshot as current while
     * keeping `entryId`. A remote caller receives the verified flag and the snapshot.
     */
    private void verifyRead() {
        read(snapshot -> {
            boolean verified = sameEq(target, snapshot.profile);
            if (!history.state(entryId, verified ? "verified" : "reboot_mismatch")) {
                fail("验证记录保存失败，请重试");
                return;
            }
            if (!rememberCurrent(snapshot, entryId)) {
                fail("验证记录保存失败，请重试");
                return;
            }
            currentChanged.run();
            waitingReboot = false;
            controller = null;
            if (!verified) {
                Toast.makeText(activity, tr("重启后频率曲线不一致，请重新选择曲线恢复"),
                        Toast.LENGTH_LONG).show();
            }
            BiConsumer<Boolean, FittingDeviceSnapshot> remote = remoteCompletion;
            if (remote != null) {
                remoteCompletion = null;
                remote.accept(verified, snapshot);
            }
            dismiss();
        });
    }

    /**
     * Null-safe comparison: device match, both enable flags, and both EQ arrays compared element
     * by element.
     */
    static boolean sameEq(EngineeringAudioProfile expected, EngineeringAudioProfile confirmed) {
        return expected != null && confirmed != null && expected.matchesDevice(confirmed.deviceId)
                && expected.eqEnabledLeft == confirmed.eqEnabledLeft
                && expected.eqEnabledRight == confirmed.eqEnabledRight
                && Arrays.equals(expected.eqLeft, confirmed.eqLeft)
                && Arrays.equals(expected.eqRight, confirmed.eqRight);
    }

    /**
     * Turns a null entry or a history exception into false, so callers take one failure path.
     */
    private boolean rememberCurrent(FittingDeviceSnapshot snapshot, long keepEntryId) {
        try {
            return history.confirmCurrent(snapshot.profile, keepEntryId,
                    System.currentTimeMillis()) != null;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    // Remote applies and restart verification keep running when the app is backgrounded.
    void backgrounded() { if (!remote && !verifyingRestart()) cancel(); }
    /**
     * Runs the disconnect handling first so any in-flight phase records its history state, then
     * closes.
     */
    void destroyed() { disconnected(); dismiss(); }

    private void cancel() {
        // Closing this waiting surface must not suppress restart instructions. The
        // non-cancelable modal is closed and the verification watchdog keeps watching.
        if (verifyingRestart()) {
            hideDialog();
            return;
        }
        // Outside the restart phases, cancelling drops any pending read and stops an active
        // controller. The dialog stays open with a message while a rollback runs.
        cancelling = true;
        readCompletion = null;
        if (controller != null && !waitingReboot
                && controller.active()) {
            controller.cancel();
            FittingTransaction.Stage next = controller.transaction.stage();
            // A transaction that ends FAILED with no recovery needed has nothing to roll back, so
            // the job closes at once.
            if (next == FittingTransaction.Stage.FAILED && !controller.transaction.recoveryRequired()) {
                dismiss(); return;
            }
            message("正在停止并回退频率曲线");
            return;
        }
        dismiss();
    }

    /**
     * A failure during the reboot wait records "reboot_unconfirmed" and drops the controller
     * first, so the branches below treat it as finished.
     */
    private void fail(String message) {
        if (waitingReboot) {
            history.state(entryId, "reboot_unconfirmed");
            waitingReboot = false;
            controller = null;
        }
        readCompletion = null;
        message(message);
        if (remote) {
            // A remote failure is reported now only if the controller is idle. Otherwise its later
            // FAILED or RESTORED stage reports it through `changed`.
            if (controller != null && controller.active()) controller.cancel();
            if (controller == null || !controller.active()) remoteFailed();
            return;
        }
        if (quietFailure != null) {
            // Quiet inspections hand the failure to their handler instead of the dialog.
            Consumer<String> catcher = quietFailure;
            quietFailure = null;
            dismiss();
            catcher.accept(message);
            return;
        }
        if (controller != null && controller.active()) controller.cancel();
        // With no visible dialog, for example after commit hid it, the message is shown as a toast
        // instead.
        if (dialog == null || !dialog.isShowing()) {
            Toast.makeText(activity, tr(message), Toast.LENGTH_LONG).show();
            // Stay open while the controller is still rolling back.
            if (controller == null || !controller.active()) dismiss();
        }
    }

    /**
     * Reports `(false, null)` at most once and then closes the job.
     */
    private void remoteFailed() {
        BiConsumer<Boolean, FittingDeviceSnapshot> completion = remoteCompletion;
        if (completion != null) {
            remoteCompletion = null;
            completion.accept(false, null);
        }
        dismiss();
    }

    // Close only this non-cancelable prompt, never the watchdog or earphone restart path.
    private void hideDialog() {
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Leaves `waitingReboot` and `controller` as they are; `closed` alone stops `tick`, `receive`
     * and `reconnected` from acting on them.
     */
    private void dismiss() {
        closed = true;
        waitingRestartPreparation = false;
        waitingRestartRelease = false;
        waitingRemoval = false;
        hideRemovalPrompt();
        readCompletion = null;
        handler.removeCallbacks(tick);
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Watchdog every 250 ms while not closed. It checks, in order: the preparation and reboot
     * deadlines, release probing, the removal step, the 20 s read timeout, and the controller's
     * own tick.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed) return;
            if (waitingRestartPreparation
                    && SystemClock.elapsedRealtime() >= verificationDeadline) {
                waitingRestartPreparation = false;
                history.state(entryId, "restart_prepare_unconfirmed");
                fail("重启前等级保存未确认，未发送重启");
                return;
            }
            if (waitingReboot && SystemClock.elapsedRealtime() >= verificationDeadline) {
                history.state(entryId, "reboot_unconfirmed");
                fail("保存确认超时，请重新读取终端配置");
                return;
            }
            if (waitingRestartRelease) {
                if (!connection.ready(device, firmware)
                        || SystemClock.elapsedRealtime() >= restartReleaseDeadline) {
                    waitingRestartRelease = false;
                    history.state(entryId, "restart_exit_unconfirmed");
                    fail("频率曲线已保存，验配退出尚未确认，未发送重启；请重新连接后重试");
                } else if (SystemClock.elapsedRealtime() >= nextRestartReleaseProbe) {
                    nextRestartReleaseProbe = SystemClock.elapsedRealtime() + 300;
                    connection.probeRestartRelease();
                }
            }
            if (waitingRemoval) removalStep(SystemClock.elapsedRealtime());
            if (readCompletion != null && SystemClock.elapsedRealtime() >= readDeadline) {
                fail("频率曲线读取超时，请确认耳机固件支持后重试");
            }
            // The controller ticks only before the restart sequence takes over.
            if (controller != null && !waitingReboot && !waitingRestartRelease) controller.tick();
            if (!closed) handler.postDelayed(this, 250);
        }
    };

    /**
     * Draws until the value is non-zero, so a token or nonce is never 0.
     */
    private int nonce() {
        int value;
        do { value = random.nextInt(); } while (value == 0);
        return value;
    }
}
