/*
 * Runs one profile change on a device as a timed state machine. It reads and journals the original
 * parameters, writes the target, reads it back, holds a listening trial, then commits, reads back
 * again and finalizes. Outgoing requests go through Transport with the current token. Every reply
 * method ignores a token that no longer matches, since enter() and fail() advance it. Each stage
 * has a deadline, which tick() and late replies turn into a failure or a rollback. A rollback
 * restores the saved original and verifies it by read-back, and Journal records each milestone and
 * failure.
 */
package com.welmeto.control;

import java.util.Arrays;

/** Applies a profile to the device with read-back verification, a trial and rollback. */
final class FittingTransaction {
    /**
     * Reading stages wait for readback(). APPLYING, COMMITTING, FINALIZING and ROLLING_BACK wait
     * for acknowledgement(). PREPARED, TRIAL, COMMITTED, RESTORED and FAILED wait for the caller
     * to act.
     */
    enum Stage {IDLE, READING_BEFORE, PREPARED, APPLYING, VERIFYING_TRIAL, TRIAL,
        COMMITTING, VERIFYING_COMMIT, FINALIZING, COMMITTED, ROLLING_BACK,
        VERIFYING_ROLLBACK, RESTORED, FAILED}

    /**
     * I/O stages get 12 s and the trial gets 180 s, both counted from the nowMs passed to enter().
     */
    private static final long IO_TIMEOUT_MS = 12_000L;
    private static final long TRIAL_TIMEOUT_MS = 180_000L;

    private final Transport transport;
    private final Journal journal;
    private final String deviceId;
    private final String firmware;
    private Stage stage = Stage.IDLE;
    private EngineeringAudioProfile before;
    private EngineeringAudioProfile target;
    private EngineeringAudioProfile verified;
    private String detail = "";
    /**
     * Absolute time, on the caller's millisecond clock, at which the current stage expires.
     */
    private long deadline;
    /**
     * Matches each reply to its request. Only a reply carrying the value current at reply time is
     * accepted.
     */
    private int token;
    // Whether an apply or a commit may already have reached the device; decides
    // between rollback and a plain failure.
    private boolean applyMayHaveReachedDevice;
    /**
     * Set once a commit is sent, and passed to Transport.restore as deviceMayHaveCommitted.
     */
    private boolean commitMayHaveSucceeded;

    /**
     * Rejects a missing transport or journal, a device id that normalizes to empty, and a firmware
     * that is null, blank or "--". The normalized id is used for every later device match, and
     * token is the starting token.
     */
    FittingTransaction(
            Transport transport, Journal journal, String deviceId, String firmware, int token) {
        if (transport == null || journal == null) {
            throw new IllegalArgumentException("A known device/firmware is required");
        }
        if (deviceId == null || EngineeringAudioProfile.normalizeIdentity(deviceId).isEmpty()
                || firmware == null || firmware.trim().isEmpty() || "--".equals(firmware)) {
            throw new IllegalArgumentException("A known device/firmware is required");
        }
        this.transport = transport;
        this.journal = journal;
        this.deviceId = EngineeringAudioProfile.normalizeIdentity(deviceId);
        this.firmware = firmware;
        this.token = token;
    }

    Stage stage() { return stage; }
    String detail() { return detail; }
    EngineeringAudioProfile before() { return before; }
    EngineeringAudioProfile verified() { return verified; }
    /**
     * The token the next reply must carry. It changes on each stage entry and each failure.
     */
    int pendingToken() { return token; }

    /**
     * True when the apply may already have reached the device, so its state is
     * not confirmed and a rollback is needed.
     */
    boolean recoveryRequired() {
        return applyMayHaveReachedDevice;
    }

    /** Records that the apply for the current token was dispatched. */
    void markApplyDispatched(int dispatchedToken) {
        // Ignored in other stages or for a stale token. Once the flag is set, a later timeout or
        // rollback treats the device as possibly written.
        if (stage == Stage.APPLYING && dispatchedToken == token) applyMayHaveReachedDevice = true;
    }

    /** Fails while the original parameters are being read, before any write. */
    void rejectChangedBaseline() {
        // Has no effect once reading is over. The false argument means output is not stopped.
        if (stage == Stage.READING_BEFORE) {
            fail("读取参数已变化，请重新计算后再应用", false);
        }
    }

    /** Retries the rollback on user request after a failure with an unconfirmed device state. */
    boolean retryRecovery(long nowMs) {
        // A retry is allowed only after a failure that kept the saved original and may have
        // written the device. rollback() then restarts from FAILED.
        if (stage != Stage.FAILED || before == null || !recoveryRequired()) return false;
        rollback("用户请求重试回退", nowMs);
        return true;
    }

    boolean begin(EngineeringAudioProfile requested, long nowMs) {
        // Refused while a device request is outstanding, during a trial and after a failure.
        // FAILED is left only through retryRecovery. A new transaction can start from IDLE,
        // PREPARED, COMMITTED or RESTORED.
        if (busy() || stage == Stage.TRIAL || stage == Stage.FAILED) return false;
        // A null target only reads and saves the original parameters; a target
        // must belong to this device and firmware.
        if (requested != null && !sameDevice(requested)) return false;
        // Clears the previous run, so stale before and verified values cannot reach the journal or
        // a rollback.
        before = null;
        verified = null;
        target = requested;
        commitMayHaveSucceeded = false;
        applyMayHaveReachedDevice = false;
        detail = "正在读取设备原参数";
        enter(Stage.READING_BEFORE, nowMs, IO_TIMEOUT_MS);
        // The read carries the token just advanced by enter(), so replies to earlier requests are
        // dropped.
        transport.read(token);
        return true;
    }

    void readback(int readToken, EngineeringAudioProfile actual, long nowMs) {
        // A reply after the deadline is handled as a timeout.
        if (reading() && nowMs >= deadline) { tick(nowMs); return; }
        if (readToken != token || !reading()) return;
        // A mismatched device ends in failure. Output is stopped only if the original was already
        // read.
        if (!sameDevice(actual)) {
            fail("设备或固件与本次事务不一致", before != null); return;
        }
        if (stage == Stage.READING_BEFORE) {
            // The target must have the device's feature set (ignoring bit 0x20)
            // and fit its EQ range.
            if (target != null && (((target.featureMask & ~0x20) != (actual.featureMask & ~0x20))
                    || !target.eqFits(actual.eqMaxDb()))) {
                fail("参数能力不一致，未修改设备", false); return;
            }
            // The original is journaled before anything is written. If that save fails, the
            // transaction aborts with the device untouched.
            if (!save("before", actual, null)) { fail("原参数保存失败，未修改设备", false); return; }
            before = actual;
            // A null target stops here in PREPARED, with no new deadline and the token unchanged.
            if (target == null) { stage = Stage.PREPARED; detail = "原参数已真实读取并保存"; return; }
            transport.stopOutput();
            enter(Stage.APPLYING, nowMs, IO_TIMEOUT_MS);
            transport.apply(target, token);
            return;
        }
        // The rollback read-back must equal the saved original. A mismatch fails with output
        // stopped, and no further rollback is attempted.
        if (stage == Stage.VERIFYING_ROLLBACK) {
            if (!sameParameters(before, actual)) {
                fail("回退回读不一致，保持停止；需要重新连接检查", true); return;
            }
            verified = actual;
            if (!save("restored", before, actual)) {
                fail("设备已回退，但回退记录保存失败", true); return;
            }
            stage = Stage.RESTORED;
            detail = "已回退并逐项回读确认";
            return;
        }
        // The remaining reading stages, VERIFYING_TRIAL and VERIFYING_COMMIT, are both compared
        // against the target.
        if (!sameParameters(target, actual)) {
            rollback("目标与回读不一致", nowMs); return;
        }
        verified = actual;
        // One read-back path serves both trial and commit; only the journal kind and the next
        // stage differ.
        final boolean commitReadback = stage == Stage.VERIFYING_COMMIT;
        if (!save(commitReadback ? "commit_readback" : "trial", before, actual)) {
            rollback("验证记录保存失败", nowMs); return;
        }
        if (commitReadback) {
            enter(Stage.FINALIZING, nowMs, IO_TIMEOUT_MS);
            transport.finalizeCommit(token);
        } else {
            // The trial gets the longer 180 s deadline, in which to call confirmTrial or
            // approveCurve.
            enter(Stage.TRIAL, nowMs, TRIAL_TIMEOUT_MS);
            detail = "参数回读一致，等待正常助听试听确认";
        }
    }

    void acknowledgement(int ackToken, boolean ok, long nowMs) {
        // A reply that arrives after the deadline of any busy stage is handled as a timeout.
        if (busy() && nowMs >= deadline) { tick(nowMs); return; }
        // Stale tokens are dropped, and stages that expect no acknowledgement fall through all
        // branches.
        if (ackToken != token) return;
        if (stage == Stage.APPLYING) {
            if (!ok) { rollback("设备拒绝应用", nowMs); return; }
            enter(Stage.VERIFYING_TRIAL, nowMs, IO_TIMEOUT_MS);
            transport.read(token);
        } else if (stage == Stage.COMMITTING) {
            if (!ok) { rollback("设备未确认保存", nowMs); return; }
            enter(Stage.VERIFYING_COMMIT, nowMs, IO_TIMEOUT_MS);
            transport.read(token);
        } else if (stage == Stage.ROLLING_BACK) {
            // A refused restore ends in FAILED with recoveryRequired() still true, so
            // retryRecovery can try again.
            if (!ok) { fail("设备拒绝回退，保持停止", true); return; }
            enter(Stage.VERIFYING_ROLLBACK, nowMs, IO_TIMEOUT_MS);
            transport.read(token);
        } else if (stage == Stage.FINALIZING) {
            // The commit completes only if the device confirms it and the journal stores it.
            // Otherwise the profile is rolled back, with commitMayHaveSucceeded already set.
            if (ok && save("committed", before, verified)) {
                stage = Stage.COMMITTED;
                detail = "已确认保存并回读；声学效果仍以试听/测量结果为准";
            } else rollback("设备未确认保存", nowMs);
        }
    }

    /**
     * If any of the three checks fails, the change is rolled back. A pass is journaled before the
     * commit is sent.
     */
    boolean confirmTrial(boolean userAccepted, boolean renderAccepted,
            boolean engineReady, long nowMs) {
        if (stage != Stage.TRIAL) return false;
        if (nowMs >= deadline) { tick(nowMs); return false; }
        if (!userAccepted || !renderAccepted || !engineReady) {
            rollback("试听未通过", nowMs); return false;
        }
        if (!save("listening_passed", before, verified)) { rollback("试听结果保存失败", nowMs); return false; }
        enter(Stage.COMMITTING, nowMs, IO_TIMEOUT_MS);
        // Set before the request, so any later rollback passes true even if no acknowledgement
        // ever arrives.
        commitMayHaveSucceeded = true;
        transport.commit(token); return true;
    }

    /**
     * Stages after a possible write roll back, and stages that wrote nothing just reset. Other
     * stages, including ROLLING_BACK and FAILED, ignore cancel.
     */
    void cancel(long nowMs) {
        if (stage == Stage.TRIAL || stage == Stage.APPLYING
                || stage == Stage.VERIFYING_TRIAL || stage == Stage.COMMITTING
                || stage == Stage.VERIFYING_COMMIT || stage == Stage.FINALIZING) {
            rollback("用户取消", nowMs);
        } else if (stage == Stage.READING_BEFORE || stage == Stage.PREPARED) {
            // Nothing has been written yet: return to idle and advance the token
            // so late replies are ignored.
            stage = Stage.IDLE;
            nextToken();
        }
    }

    /** Commits the verified audio curve during the trial. */
    boolean approveCurve(long nowMs) {
        // Unlike confirmTrial, an expired trial here only returns false and leaves the timeout to
        // tick().
        if (stage != Stage.TRIAL || nowMs >= deadline) return false;
        if (!save("curve_approved", before, verified)) {
            rollback("试听结果保存失败", nowMs); return false;
        }
        enter(Stage.COMMITTING, nowMs, IO_TIMEOUT_MS);
        commitMayHaveSucceeded = true;
        transport.commit(token);
        return true;
    }

    void tick(long nowMs) {
        // Returns unless the stage is busy or TRIAL and its deadline has passed. For example, a
        // stage entered at 1,000 with 12,000 ms does nothing on tick(12,999) and acts on
        // tick(13,000).
        if (!busy() && stage != Stage.TRIAL || nowMs < deadline) return;
        // Timeouts before any possible write fail without a rollback. A rollback that times out
        // fails instead of rolling back again. Every other timeout rolls back.
        if (stage == Stage.READING_BEFORE) fail("读取超时，未修改设备", false);
        else if (stage == Stage.APPLYING && !applyMayHaveReachedDevice)
            fail("设备未进入可写待机状态，本次未写入设备", true);
        else if (stage == Stage.ROLLING_BACK || stage == Stage.VERIFYING_ROLLBACK)
            fail("回退超时，保持停止；设备状态未确认", true);
        else rollback("操作或试听超时", nowMs);
    }

    void disconnected() {
        // PREPARED counts here, so a disconnect after a read-only begin also ends in FAILED.
        if (!busy() && stage != Stage.TRIAL && stage != Stage.PREPARED) return;
        // Before the apply was dispatched the device keeps its original
        // parameters; afterwards its state must be read again after reconnecting.
        if (stage == Stage.APPLYING && !applyMayHaveReachedDevice) {
            fail("连接断开，本次未写入设备", false);
        } else {
            fail("连接断开；重新连接后必须读取确认，不能按已恢复显示", false);
        }
    }

    /**
     * Starts a restore of the saved original. It fails instead when there is no original or
     * nothing may have been written. The restore is acknowledged first, then verified by read-back
     * in VERIFYING_ROLLBACK.
     */
    private void rollback(String reason, long nowMs) {
        if (before == null) { fail(reason, true); return; }
        if (!applyMayHaveReachedDevice) {
            // Nothing was written, so there is nothing to roll back.
            fail(reason + "，本次未写入设备", true);
            return;
        }
        detail = reason + "；正在回退"; transport.stopOutput();
        enter(Stage.ROLLING_BACK, nowMs, IO_TIMEOUT_MS);
        transport.restore(before, commitMayHaveSucceeded, token);
    }

    /**
     * Ends in FAILED and advances the token, so pending replies are dropped. The journal result is
     * ignored here.
     */
    private void fail(String reason, boolean stopOutputAfterFailure) {
        stage = Stage.FAILED; detail = reason; nextToken();
        if (stopOutputAfterFailure) transport.stopOutput();
        // The journal entry records whether the device may have been written.
        save((applyMayHaveReachedDevice ? "unconfirmed:" : "not_written:") + reason, before, verified);
    }

    /** A journal exception is reported as an unsuccessful save. */
    private boolean save(String kind, EngineeringAudioProfile first,
            EngineeringAudioProfile second) {
        try {
            return journal.save(kind, first, second);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A profile matches when it is usable, carries this device id and has exactly this firmware
     * string.
     */
    private boolean sameDevice(EngineeringAudioProfile actual) {
        return actual != null && actual.isUsable()
            && actual.matchesDevice(deviceId) && firmware.equals(actual.firmwareVersion);
    }

    /**
     * Compares identity, protocol version and feature mask (ignoring bit 0x20). After that, only
     * the parameter groups whose feature bit is set in expected are compared, so groups for unset
     * bits may differ. Arrays are compared element by element with Arrays.equals.
     */
    static boolean sameParameters(EngineeringAudioProfile expected,
            EngineeringAudioProfile actual) {
        if (expected == null || actual == null || !expected.matchesDevice(actual.deviceId)
                || !expected.firmwareVersion.equals(actual.firmwareVersion)
                || expected.protocolVersion != actual.protocolVersion
                || (expected.featureMask & ~0x20)
                    != (actual.featureMask & ~0x20)) return false;
        if (expected.hasFeature(4)
                && (expected.eqEnabledLeft != actual.eqEnabledLeft
                || expected.eqEnabledRight != actual.eqEnabledRight
                || !Arrays.equals(expected.eqLeft, actual.eqLeft)
                || !Arrays.equals(expected.eqRight, actual.eqRight))) return false;
        if (expected.hasFeature(2)
                && (expected.dacLeftDb != actual.dacLeftDb
                || expected.dacRightDb != actual.dacRightDb)) return false;
        if (expected.hasFeature(1)
                && expected.gainCapDb != actual.gainCapDb) return false;
        if (expected.hasFeature(8)
                && (expected.musicLowProtection != actual.musicLowProtection
                || expected.musicGainDb != actual.musicGainDb)) return false;
        if (expected.hasFeature(16)
                && (expected.wdrcEnabledLeft != actual.wdrcEnabledLeft
                || expected.wdrcEnabledRight != actual.wdrcEnabledRight
                || expected.wdrcPointCountLeft != actual.wdrcPointCountLeft
                || expected.wdrcPointCountRight != actual.wdrcPointCountRight
                || expected.wdrcCalibrationLeft != actual.wdrcCalibrationLeft
                || expected.wdrcCalibrationRight != actual.wdrcCalibrationRight
                || expected.wdrcCeilingLeft != actual.wdrcCeilingLeft
                || expected.wdrcCeilingRight != actual.wdrcCeilingRight
                || !Arrays.equals(expected.wdrcInputLeft, actual.wdrcInputLeft)
                || !Arrays.equals(expected.wdrcInputRight, actual.wdrcInputRight)
                || !Arrays.equals(expected.wdrcGainLeft, actual.wdrcGainLeft)
                || !Arrays.equals(expected.wdrcGainRight, actual.wdrcGainRight))) return false;
        return true;
    }

    /**
     * Stages that wait for readback().
     */
    private boolean reading() {
        return stage == Stage.READING_BEFORE || stage == Stage.VERIFYING_TRIAL
            || stage == Stage.VERIFYING_COMMIT || stage == Stage.VERIFYING_ROLLBACK;
    }

    /**
     * Stages with a device request outstanding. TRIAL also has a deadline but is not counted as
     * busy.
     */
    private boolean busy() {
        return reading() || stage == Stage.APPLYING || stage == Stage.COMMITTING
            || stage == Stage.ROLLING_BACK || stage == Stage.FINALIZING;
    }

    /**
     * Each stage entered here gets a new token and deadline. Stages set directly (PREPARED,
     * RESTORED, COMMITTED, IDLE) are ignored by tick(), so any old deadline has no effect.
     */
    private void enter(Stage next, long nowMs, long timeoutMs) {
        stage = next; deadline = nowMs + timeoutMs; nextToken();
    }

    // Token 0 is skipped when the counter wraps.
    private void nextToken() {
        // For example, token -1 becomes 0 and is then set to 1. Integer.MAX_VALUE wraps to
        // Integer.MIN_VALUE, which is kept.
        if (++token == 0) token = 1;
    }

    /**
     * Requests carrying a token are answered through readback() or acknowledgement() with that
     * same token. stopOutput takes no token.
     */
    interface Transport {
        void read(int token);
        void apply(EngineeringAudioProfile profile, int token);
        void commit(int token);
        void finalizeCommit(int token);
        void restore(EngineeringAudioProfile before, boolean deviceMayHaveCommitted, int token);
        void stopOutput();
    }

    /**
     * Returning false or throwing both count as a failed save, because save() treats them alike.
     */
    interface Journal {
        boolean save(String kind, EngineeringAudioProfile before,
            EngineeringAudioProfile verified);
    }
}
