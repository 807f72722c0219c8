/*
 * Drives a FittingTransaction over one device link, acting as its Transport so the transaction's
 * read, apply, restore, commit, finalize and stop-output requests become frames sent through the
 * Host. Apply and restore frames are queued, not sent; tick issues a standby read, and receive
 * sends the queued frame only when that readback shows hearing off, audio mode 0 and hearing mode
 * 1. Commit and finalize go out at once. receive sorts snapshot frames by token into standby,
 * listening-poll or transaction readbacks, and matches acks to the pending token and operation.
 * tick must be called periodically, and report tells the host only when the stage changes.
 */
package com.welmeto.control;

/**
 * Owns protocol ordering for one device connection.  It queues one mutation at a time,
 * sends it once a standby readback allows it and polls readbacks while the user listens.
 */
final class FittingDeviceController implements FittingTransaction.Transport {
    /**
     * Host calls are assumed to refer to the current link: sameConnection is checked before
     * ticking or handling frames. elapsedMs drives every timer here, while wallMs only stamps
     * decoded snapshots. eqMaxDb is passed to snapshot decoding, which accepts only 12 or 20.
     */
    interface Host {
        long elapsedMs();
        long wallMs();
        boolean sameConnection();
        void send(int[] command);
        void startOutput();
        void stopOutput();
        boolean save(String phase, EngineeringAudioProfile before,
                     EngineeringAudioProfile intended,
                     FittingDeviceSnapshot snapshot);
        void changed(FittingTransaction.Stage stage, String detail);
        default int eqMaxDb() { return 12; }
    }

    final int id;
    final FittingTransaction transaction;
    private final Host host;
    private final String device;
    private final String firmware;
    /**
     * Snapshot accepted while the transaction is READING_BEFORE; every apply frame is built
     * against it.
     */
    private FittingDeviceSnapshot original;
    /**
     * Latest readback for the transaction's own token; the save lambda reads it at call time.
     */
    private FittingDeviceSnapshot observed;
    private EngineeringAudioProfile expectedBefore;
    /**
     * Apply or restore frame waiting for a standby readback; null when nothing is queued.
     */
    private int[] mutation;
    /**
     * Copy of the queued apply frame, taken when its standby read is issued and resent after a
     * BUSY ack.
     */
    private int[] lastApply;
    /**
     * For the tokens below, zero means no read or mutation is outstanding.
     */
    private int mutationToken;
    private int standbyToken;
    private int listeningToken;
    /**
     * Elapsed time when continuous matching listening readbacks began, or -1 when not running.
     */
    private long listeningSince = -1L;
    private long listeningObservedAt = -1L;
    private boolean listeningRequested;
    private boolean eqOnly;
    /**
     * Counter for controller-owned read tokens. It starts at the complement of originRevision, so
     * origin 5 gives -6 and the first internal read uses -5.
     */
    private int internalToken;
    private long nextStandbyRead;
    private long nextListeningRead;
    private FittingTransaction.Stage reported;
    /**
     * Operation of the last queued or sent mutation; an ack is ignored unless its operation equals
     * this.
     */
    private int mutationOperation;

    FittingDeviceController(Host host, String device, String firmware,
                            int id, int originRevision) {
        if (id == 0) throw new IllegalArgumentException("transaction id");
        this.host = host;
        this.device = device;
        this.firmware = firmware;
        this.id = id;
        internalToken = ~originRevision;
        transaction = new FittingTransaction(this,
                (phase, before, intended) -> host.save(
                        phase, before, intended, observed), device, firmware,
                originRevision);
    }

    boolean begin(EngineeringAudioProfile target,
                  EngineeringAudioProfile expectedBefore) {
        this.expectedBefore = expectedBefore;
        boolean started = host.sameConnection()
                && transaction.begin(target, host.elapsedMs());
        report();
        return started;
    }

    /**
     * Starts a transaction that only applies the EQ curve.
     */
    boolean beginEq(EngineeringAudioProfile target,
                    EngineeringAudioProfile expectedBefore) {
        // Nothing in this class clears the flag, so the controller stays EQ-only for all later
        // reads and applies.
        eqOnly = true;
        return begin(target, expectedBefore);
    }

    /**
     * In EQ-only mode, approves the curve so the transaction can move on.
     */
    void commitApprovedCurve() {
        if (eqOnly) transaction.approveCurve(host.elapsedMs());
        report();
    }

    private int[] readRequest(int token) {
        // The opcode must match the expectedRead check in receive, or replies to these reads are
        // rejected.
        return eqOnly ? FittingDeviceSnapshot.requestEq(token)
                : FittingDeviceSnapshot.request(token);
    }

    @Override public void read(int token) {
        host.send(readRequest(token));
    }

    @Override public void stopOutput() {
        listeningRequested = false;
        listeningToken = 0;
        listeningSince = -1L;
        host.stopOutput();
    }

    @Override public void apply(EngineeringAudioProfile target, int token) {
        // APPLY_EQ is the EQ-only apply and APPLY the full apply. Both are built on original, the
        // baseline captured while reading before.
        boolean eqOnly = this.eqOnly;
        queue(eqOnly ? FittingWire.APPLY_EQ : FittingWire.APPLY, token,
                FittingWire.apply(token, id, original, target, eqOnly));
    }

    @Override public void restore(EngineeringAudioProfile target, boolean holdOutput,
                                  int token) {
        queue(FittingWire.RESTORE, token,
                FittingWire.command(FittingWire.RESTORE, token, id));
    }

    @Override public void commit(int token) {
        sendMutation(FittingWire.COMMIT, token,
                FittingWire.command(FittingWire.COMMIT, token, id));
    }

    @Override public void finalizeCommit(int token) {
        sendMutation(FittingWire.FINALIZE, token,
                FittingWire.command(FittingWire.FINALIZE, token, id));
    }

    /**
     * Only records the frame. Setting nextStandbyRead to now makes the next tick issue a standby
     * read at once, and zeroing standbyToken makes any standby reply already in flight look
     * unexpected.
     */
    private void queue(int operation, int token, int[] frame) {
        mutation = frame;
        mutationOperation = operation;
        mutationToken = token;
        standbyToken = 0;
        nextStandbyRead = host.elapsedMs();
    }

    private void sendMutation(int operation, int token, int[] frame) {
        // Clearing mutation stops tick from issuing further standby reads for this frame.
        mutation = null;
        standbyToken = 0;
        mutationOperation = operation;
        mutationToken = token;
        if (operation == FittingWire.APPLY || operation == FittingWire.APPLY_EQ)
            transaction.markApplyDispatched(token);
        host.send(frame);
    }

    /**
     * Returns false for frames this controller does not recognise, and true once a frame is
     * consumed, even when it is ignored as stale or undecodable.
     */
    boolean receive(byte[] frame) {
        if (frame == null || frame.length == 0) return false;
        if (!host.sameConnection()) { disconnected(); return false; }
        // Transaction timeouts are settled before the frame is applied.
        transaction.tick(host.elapsedMs());
        if (FittingDeviceSnapshot.isSnapshot(frame)) {
            int expectedRead = eqOnly
                    ? FittingDeviceSnapshot.OP_READ_EQ
                    : FittingDeviceSnapshot.OP_READ;
            if (frame.length < 3
                    || (frame[2] & 0xff) != expectedRead) return false;
            int token = FittingDeviceSnapshot.tokenOf(frame);
            boolean expectedStandby = standbyToken != 0 && token == standbyToken;
            boolean expectedListening = listeningToken != 0 && token == listeningToken;
            // A snapshot is accepted only for the outstanding standby token, the listening token
            // or the transaction's pending token.
            if (!expectedStandby && !expectedListening
                    && token != transaction.pendingToken()) return false;
            FittingDeviceSnapshot snapshot = FittingDeviceSnapshot.decode(frame, token,
                    device, firmware, host.wallMs(), host.eqMaxDb());
            // A frame that fails decoding is consumed with no state change.
            if (snapshot == null) return true;
            if (expectedListening) {
                listeningToken = 0;
                // Listening is compared with the baseline while PREPARED and with the verified
                // profile otherwise.
                EngineeringAudioProfile expected = transaction.stage()
                        == FittingTransaction.Stage.PREPARED
                        ? transaction.before() : transaction.verified();
                // Any mismatch or unready state restarts the continuous-listening clock.
                if (!listeningRequested || !snapshot.dspReady || snapshot.audioMode != 0
                        || !snapshot.hearingOn || snapshot.hearingMode != 0
                        || !FittingTransaction.sameParameters(
                                expected, snapshot.profile)) {
                    listeningSince = -1L;
                } else {
                    listeningObservedAt = host.elapsedMs();
                    // The first matching readback starts the clock and is saved; if saving fails,
                    // the trial is cancelled and output stopped.
                    if (listeningSince < 0L) {
                        listeningSince = host.elapsedMs();
                        if (!host.save("listening_running", transaction.before(),
                                snapshot.profile, snapshot)) {
                            listeningSince = -1L;
                            cancel();
                            stopOutput();
                        }
                    }
                }
            } else if (expectedStandby) {
                standbyToken = 0;
                // The queued frame is sent only if it still belongs to the pending token and the
                // device reports standby; otherwise another standby read is due 400 ms later.
                if (mutation != null && mutationToken == transaction.pendingToken()
                        && !snapshot.hearingOn && snapshot.audioMode == 0
                        && snapshot.hearingMode == 1) {
                    sendMutation(mutationOperation, mutationToken, mutation);
                } else {
                    nextStandbyRead = host.elapsedMs() + 400L;
                }
            } else {
                observed = snapshot;
                if (transaction.stage() == FittingTransaction.Stage.READING_BEFORE) {
                    // A baseline that differs from what the caller expected rejects the
                    // transaction before original is set.
                    if (expectedBefore != null
                            && !FittingTransaction.sameParameters(
                                    expectedBefore, snapshot.profile)) {
                        transaction.rejectChangedBaseline();
                        report();
                        return true;
                    }
                    original = snapshot;
                }
                transaction.readback(token, snapshot.profile, host.elapsedMs());
            }
            report();
            return true;
        }
        if ((frame[0] & 0xff) != FittingWire.MARKER) return false;
        FittingWire.Ack ack = FittingWire.decode(frame);
        // Acks for another transaction, token or operation are swallowed.
        if (ack == null || ack.transaction != id
                || ack.token != transaction.pendingToken()
                || ack.operation != mutationOperation
                || ack.token != mutationToken) return true;
        // A busy result for apply or restore re-queues the same frame behind a standby read.
        if (ack.result == FittingWire.BUSY
                && (ack.operation == FittingWire.APPLY
                || ack.operation == FittingWire.APPLY_EQ
                || ack.operation == FittingWire.RESTORE)) {
            // Restore is rebuilt from the token; apply resends lastApply. The 400 ms delay
            // replaces queue's immediate standby read.
            int[] retry = ack.operation == FittingWire.RESTORE
                    ? FittingWire.command(FittingWire.RESTORE, ack.token, id)
                    : lastApply;
            queue(ack.operation, ack.token, retry);
            nextStandbyRead = host.elapsedMs() + 400L;
        } else {
            transaction.acknowledgement(ack.token, ack.accepted(), host.elapsedMs());
        }
        report();
        return true;
    }

    /**
     * Must be called periodically; it issues both the standby reads and the listening polls.
     */
    void tick() {
        if (!host.sameConnection()) { disconnected(); return; }
        transaction.tick(host.elapsedMs());
        if (mutation != null && mutationToken == transaction.pendingToken()
                && host.elapsedMs() >= nextStandbyRead) {
            if (mutationOperation == FittingWire.APPLY
                    || mutationOperation == FittingWire.APPLY_EQ)
                lastApply = mutation.clone();
            // Internal tokens skip 0 and the pending token so replies cannot be mistaken; -1 steps
            // to 0 and then on to 1.
            internalToken += 1;
            if (internalToken == 0) internalToken += 1;
            if (internalToken == transaction.pendingToken()) internalToken += 1;
            standbyToken = internalToken;
            nextStandbyRead = host.elapsedMs() + 2_000L;
            host.send(readRequest(standbyToken));
        }
        // Listening polls repeat every 2 s, the first one 700 ms after startListening.
        if (listeningRequested && host.elapsedMs() >= nextListeningRead) {
            internalToken += 1;
            if (internalToken == 0) internalToken += 1;
            if (internalToken == transaction.pendingToken()) internalToken += 1;
            listeningToken = internalToken;
            nextListeningRead = host.elapsedMs() + 2_000L;
            host.send(readRequest(listeningToken));
        }
        report();
    }

    void startListening() {
        // Listening can only start in TRIAL or PREPARED.
        if (transaction.stage() != FittingTransaction.Stage.TRIAL
                && transaction.stage() != FittingTransaction.Stage.PREPARED) return;
        listeningRequested = true;
        listeningSince = -1L;
        nextListeningRead = host.elapsedMs() + 700L;
        host.startOutput();
    }

    boolean listeningReady() {
        // True after at least 10 s of continuous matching readbacks with the latest under 4 s old.
        // For example, since 1000, last seen 11500 and now 12000 give 11000 and 500, so true.
        return listeningRequested && listeningSince >= 0L
                && host.elapsedMs() - listeningSince
                >= 10_000L
                && host.elapsedMs() - listeningObservedAt
                < 4_000L;
    }

    void confirm(boolean good, boolean rolledBack, boolean resultRecorded) {
        // Trial confirmation is ignored until listening is ready.
        if (!listeningReady()) return;
        transaction.confirmTrial(good, rolledBack, resultRecorded, host.elapsedMs());
        report();
    }

    void cancel() {
        stopOutput();
        transaction.cancel(host.elapsedMs());
        report();
    }

    void retryRecovery() {
        if (host.sameConnection()) transaction.retryRecovery(host.elapsedMs());
        report();
    }

    void disconnected() {
        // Drops the queued mutation and listening polls, but does not call host.stopOutput.
        mutation = null;
        standbyToken = 0;
        listeningRequested = false;
        transaction.disconnected();
        report();
    }

    boolean active() {
        FittingTransaction.Stage stage = transaction.stage();
        // False in IDLE, PREPARED, COMMITTED, RESTORED and FAILED, and true in every other stage.
        return stage != FittingTransaction.Stage.IDLE
                && stage != FittingTransaction.Stage.PREPARED
                && stage != FittingTransaction.Stage.COMMITTED
                && stage != FittingTransaction.Stage.RESTORED
                && stage != FittingTransaction.Stage.FAILED;
    }

    private void report() {
        if (reported != transaction.stage()) {
            reported = transaction.stage();
            host.changed(reported, transaction.detail());
        }
    }
}
