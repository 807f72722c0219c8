package com.welmeto.control;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Control client for the earphone: every GATT write goes through the single writes queue, and link
 * preparation, retries and timeouts run as tasks on the main-looper handler.
 */
public final class BleEarphoneClient {
    private boolean controlPriorityUpdatePending;
    private boolean controlSessionActive;
    private byte[] controlWriteInFlight;
    private long fittingLinkDeadlineMs;
    private Consumer<Boolean> fittingLinkReady;
    private volatile boolean fittingMtuPending;
    private volatile BluetoothGatt gatt;
    private volatile boolean initialTimeSyncSent;
    private volatile boolean ltPrescriptionExclusive;
    private Consumer<Boolean> ltPrescriptionLinkReady;
    private boolean notificationsReady;
    private volatile boolean ownVoiceExclusive;
    private long ownVoiceLinkDeadlineMs;
    private Consumer<Boolean> ownVoiceLinkReady;
    private volatile boolean ownVoiceMtuPending;
    private int[] pendingManualTimeSync;
    private boolean settingsSnapshotAgain;
    private byte[] settingsSnapshotFrame;
    private long settingsSnapshotSeen;
    private boolean settingsSnapshotSent;
    private int settingsSnapshotSupport;
    private boolean thresholdExitHold;
    private int thresholdExitLateAcks;
    private byte[] thresholdExitPriorTone;
    private boolean thresholdExitStopRetried;
    private boolean timeSyncAwaitingLanguage;
    private Consumer<Boolean> toneAckCompletion;
    private byte[] toneAckFrame;
    private volatile boolean writing;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Queue<byte[]> writes = new ArrayDeque<>();
    /**
     * Keyed by array identity, so two queued frames with equal bytes keep separate completions.
     */
    private final IdentityHashMap<byte[], Consumer<Boolean>> toneCompletions = new IdentityHashMap<>();
    private volatile BooleanSupplier controlAccess = () -> true;
    private final Runnable ltPrescriptionLinkTask = this::prepareLtPrescriptionWhenIdle;
    /**
     * 23 is the default BLE ATT MTU, in effect until a larger one is negotiated.
     */
    private int negotiatedMtu = 23;
    private final Runnable ownVoiceLinkTask = this::prepareOwnVoiceLinkWhenIdle;
    private final Runnable fittingLinkTask = this::prepareFittingLinkWhenIdle;
    private final Runnable relaxControlPriorityTask = this::applyControlPriorityWhenIdle;
    private int pendingDeviceLanguage = -1;
    private final Runnable deviceLanguageChangeTimeout = this::expireDeviceLanguageChange;
    private final TerminalStartupGate startupGate = new TerminalStartupGate();
    private int settingsSnapshotStart = -1;
    private final Runnable settingsSnapshotTimeout = this::settingsSnapshotTimedOut;

    /**
     * The exclusive flag is cleared only after transfer commands are purged, so writeNext resumes
     * with ordinary controls.
     */
    public void endLtPrescriptionWrite() {
        if (!ltPrescriptionExclusive) return;
        handler.removeCallbacks(ltPrescriptionLinkTask);
        ltPrescriptionLinkReady = null;
        cancelFittingControlLink();
        synchronized (writes) {
            Iterator<byte[]> iterator = writes.iterator();
            while (iterator.hasNext()) {
                if (LtFittingPayload.isTransferCommand(
                        commandFromFrame(iterator.next()))) {
                    iterator.remove();
                }
            }
        }
        ltPrescriptionExclusive = false;
        writeNext();
    }

    /**
     * Refused while an own-voice link is exclusive, pending or negotiating, or while another
     * fitting link is pending; the preparation gets 8 seconds.
     */
    private boolean prepareFittingControlLinkInternal(Consumer<Boolean> ready) {
        if (ready == null || !isReady() || isOtaActive() || ownVoiceExclusive
                || ownVoiceLinkReady != null || ownVoiceMtuPending
                || fittingLinkReady != null || fittingMtuPending) return false;
        fittingLinkReady = ready;
        fittingLinkDeadlineMs = SystemClock.uptimeMillis() + 8_000;
        handler.post(fittingLinkTask);
        return true;
    }

    private void prepareFittingLinkWhenIdle() {
        // The task can still fire after cancel or completion; it stops only when no callback and
        // no MTU request remain.
        if (fittingLinkReady == null && !fittingMtuPending) return;
        if (SystemClock.uptimeMillis() >= fittingLinkDeadlineMs) {
            if (fittingMtuPending) {
                // A negotiation that never answered recycles GATT; without a pending request the
                // caller is only told it failed.
                recycleGattAndReconnect("验配带宽协商超时，请重新连接", false);
            } else {
                completeFittingLink(false);
            }
            return;
        }
        // No MTU request is issued while a write is in flight; this polls every 100 ms until the
        // link is idle and the result is in.
        if (writing || fittingMtuPending) {
            handler.postDelayed(fittingLinkTask, 100);
            return;
        }
        if (!isReady() || isOtaActive()) {
            completeFittingLink(false);
            return;
        }
        if (negotiatedMtu >= 185) {
            completeFittingLink(true);
            return;
        }
        fittingMtuPending = true;
        boolean requested = false;
        try {
            requested = gatt.requestMtu(185);
        } catch (SecurityException ignored) {
        }
        // A refused request clears the flag here, so the deadline check does not recycle GATT over
        // it.
        if (!requested) {
            fittingMtuPending = false;
            completeFittingLink(false);
        } else {
            handler.postDelayed(fittingLinkTask, 100);
        }
    }

    private void completeFittingLink(boolean ready) {
        handler.removeCallbacks(fittingLinkTask);
        // Cleared before the callback runs, so the callback may start a new preparation.
        Consumer<Boolean> callback = fittingLinkReady;
        fittingLinkReady = null;
        if (callback != null) {
            callback.accept(ready);
        }
        handler.post(this::writeNext);
        if (controlPriorityUpdatePending) {
            handler.post(relaxControlPriorityTask);
        }
    }

    public void cancelFittingControlLink() {
        fittingLinkReady = null;
        // While an MTU request is outstanding the task keeps polling, so the result or the
        // deadline is still handled.
        if (!fittingMtuPending) {
            handler.removeCallbacks(fittingLinkTask);
            handler.post(this::writeNext);
        }
    }

    private void prepareOwnVoiceLinkWhenIdle() {
        if (ownVoiceLinkReady == null && !ownVoiceMtuPending) return;
        if (SystemClock.uptimeMillis() >= ownVoiceLinkDeadlineMs) {
            Log.w("BTBahaGatt", "OwnVoice link preparation timed out mtuPending="
                    + ownVoiceMtuPending + " writing=" + writing);
            if (ownVoiceMtuPending) {
                recycleGattAndReconnect("采集带宽协商超时，请重新连接后重试", false);
            } else {
                completeOwnVoiceLink(false);
            }
            return;
        }
        if (writing || ownVoiceMtuPending) {
            handler.postDelayed(ownVoiceLinkTask, 100);
            return;
        }
        if (gatt == null || !notificationsReady || isOtaActive()) {
            completeOwnVoiceLink(false);
            return;
        }
        // 189 is enough here, but 247 is asked for.
        if (negotiatedMtu >= 189) {
            completeOwnVoiceLink(true);
            return;
        }
        ownVoiceMtuPending = true;
        Log.i("BTBahaGatt", "OwnVoice requesting MTU after control queue drained");
        if (!gatt.requestMtu(247)) {
            ownVoiceMtuPending = false;
            completeOwnVoiceLink(false);
        } else {
            handler.postDelayed(ownVoiceLinkTask, 100);
        }
    }

    private void completeOwnVoiceLink(boolean ready) {
        handler.removeCallbacks(ownVoiceLinkTask);
        Consumer<Boolean> callback = ownVoiceLinkReady;
        ownVoiceLinkReady = null;
        Log.i("BTBahaGatt", "OwnVoice link ready=" + ready + " mtu=" + negotiatedMtu);
        if (callback != null) callback.accept(ready);
        handler.post(this::writeNext);
        // Priority relaxation waits 160 ms and is skipped while own voice stays exclusive.
        if (controlPriorityUpdatePending && !ownVoiceExclusive) {
            handler.postDelayed(relaxControlPriorityTask, 160);
        }
    }

    public void setOwnVoiceExclusive(boolean exclusive) {
        ownVoiceExclusive = exclusive;
        if (exclusive) {
            synchronized (writes) {
                clearQueuedControls();
            }
        } else {
            ownVoiceLinkReady = null;
            if (!ownVoiceMtuPending) handler.removeCallbacks(ownVoiceLinkTask);
            synchronized (writes) {
                // Drops queued 562 frames whose byte at index 8 is 1.
                writes.removeIf(frame ->
                        commandFromFrame(frame) == 562
                                && frame.length > 8 && (frame[8] & 0xFF) == 1);
            }
            if (controlPriorityUpdatePending) handler.post(relaxControlPriorityTask);
            handler.post(this::writeNext);
        }
    }

    /**
     * Acts only when the combined state of session and threshold hold changes; the priority update
     * runs at once on enable and 800 ms later on disable.
     */
    public void setControlSessionActive(boolean active) {
        boolean wasActive = controlLinkActive();
        controlSessionActive = active;
        if (wasActive == controlLinkActive()) return;
        handler.removeCallbacks(relaxControlPriorityTask);
        if (gatt == null || !notificationsReady) return;
        controlPriorityUpdatePending = true;
        handler.postDelayed(relaxControlPriorityTask, active ? 0 : 800);
    }

    private boolean controlLinkActive() {
        return controlSessionActive || thresholdExitHold;
    }

    public void setThresholdExitHold(boolean active) {
        boolean wasActive = controlLinkActive();
        thresholdExitHold = active;
        if (active) {
            thresholdExitStopRetried = false;
            // Remembers the tone awaiting an ACK at hold start so its timeout is not mistaken for
            // a new STOP.
            thresholdExitPriorTone = toneAckFrame;
        } else {
            thresholdExitPriorTone = null;
            thresholdExitLateAcks = 0;
        }
        Log.i("BTBahaGatt", "Threshold exit link hold=" + active
                + " sessionActive=" + controlSessionActive
                + " lateAcks=" + thresholdExitLateAcks);
        if (wasActive == controlLinkActive()) return;
        handler.removeCallbacks(relaxControlPriorityTask);
        if (gatt == null || !notificationsReady) return;
        controlPriorityUpdatePending = true;
        handler.postDelayed(relaxControlPriorityTask, active ? 0 : 800);
    }

    // While the threshold exit hold is on, a missing tone ACK does not recycle GATT:
    // a new STOP is resent once, any other tone is failed and its late ACK dropped.
    private boolean releaseThresholdExitToneAck() {
        if (!thresholdExitHold) return false;
        byte[] frame = toneAckFrame;
        if (frame == null) return false;
        Consumer<Boolean> completion = toneAckCompletion;
        toneAckFrame = null;
        toneAckCompletion = null;
        handler.removeCallbacks(toneAckTimeout);
        boolean stop = frame.length > 8 && frame[8] == 0;
        // The tone already in flight when the hold began is never retried, so its timeout only
        // adds an owed late ACK.
        boolean priorTone = frame == thresholdExitPriorTone;
        if (priorTone) thresholdExitPriorTone = null;
        if (stop && !priorTone && !thresholdExitStopRetried) {
            thresholdExitStopRetried = true;
            Log.w("BTBahaGatt", "Threshold exit STOP ACK timed out; resending STOP once without recycling GATT");
            synchronized (writes) {
                ((Deque<byte[]>) writes).addFirst(frame);
                if (completion != null) toneCompletions.put(frame, completion);
            }
        } else {
            thresholdExitLateAcks++;
            Log.w("BTBahaGatt", "Threshold exit tone ACK timed out; continuing without recycling GATT stop=" + stop
                    + " priorTone=" + priorTone + " lateAcks=" + thresholdExitLateAcks);
            // Posted rather than called inline, so the callback runs after this method has cleared
            // the ACK state.
            if (completion != null) handler.post(() -> completion.accept(false));
        }
        handler.postDelayed(this::writeNext, 60);
        return true;
    }

    private void audiometryAckReceived(boolean success) {
        // Each tone failed during the hold owes one late ACK; while any are owed, an arriving ACK
        // is dropped so it is not credited to the tone now in flight.
        if (thresholdExitHold && thresholdExitLateAcks > 0) {
            thresholdExitLateAcks--;
            Log.w("BTBahaGatt", "Threshold exit dropped a late tone ACK success=" + success
                    + " inFlight=" + (toneAckFrame != null)
                    + " stillOwed=" + thresholdExitLateAcks);
            return;
        }
        completeAudiometryAck(success);
    }

    /**
     * Ignored while the startup gate waits. With clearControls the queue is emptied first;
     * otherwise an identical frame is not queued twice and a queued 555 with another state is
     * replaced.
     */
    public void sendAppSession(int state, boolean clearControls) {
        if (startupGate.waiting()) return;
        byte[] frame = EarphoneProtocol.command(555, state);
        synchronized (writes) {
            boolean alreadyQueued = false;
            if (!clearControls) {
                for (byte[] queued : writes) {
                    if (Arrays.equals(queued, frame)) {
                        alreadyQueued = true;
                        break;
                    }
                }
            }
            if (!alreadyQueued) {
                if (clearControls) {
                    clearQueuedControls();
                } else {
                    removeQueuedCommand(555);
                }
                writes.add(frame);
            }
        }
        writeNext();
    }

    public void cancelQueuedThresholdControls() {
        synchronized (writes) {
            for (int command : new int[] {554, 548, 514, 524, 530, 566}) {
                removeQueuedCommand(command);
            }
        }
    }

    public void requestWearState() {
        if (isReady()) sendCommand(543);
    }

    public void requestState() {
        if (!isReady()) return;
        // Support 0 is unknown, 1 supported, -1 fall back to individual requests. A request during
        // a running snapshot is deferred until it finishes rather than starting a second one.
        if (settingsSnapshotSupport >= 0) {
            if (settingsSnapshotFrame != null) {
                settingsSnapshotAgain = true;
            } else {
                settingsSnapshotSeen = 0L;
                requestSettingsSnapshotPage(0);
            }
            sendCommand(538);
            for (int i = 0; i < 3; i++) {
                sendCommand(565, 0, i);
            }
            sendCommand(552);
            return;
        }
        requestStateIndividually();
    }

    private void requestStateIndividually() {
        sendCommand(524, 0);
        sendCommand(554);
        sendCommand(571);
        sendCommand(553);
        sendCommand(569);
        sendCommand(532);
        sendCommand(537);
        sendCommand(545);
        sendCommand(548);
        sendCommand(536);
        sendCommand(538);
        sendCommand(539);
        sendCommand(541);
        sendCommand(543);
        sendCommand(550);
        sendCommand(558);
        sendCommand(564);
        sendCommand(567);
        for (int i = 0; i < 3; i++) {
            sendCommand(565, 0, i);
        }
        sendCommand(559);
        sendCommand(551);
        sendCommand(552);
        sendCommand(562, 0);
    }

    private void requestSettingsSnapshotPage(int start) {
        // The frame is kept to find it by content in the queue or in flight; it gets 8 s before
        // being written and 2.5 s for a reply after.
        settingsSnapshotStart = start;
        settingsSnapshotSent = false;
        settingsSnapshotFrame = EarphoneProtocol.command(582, SettingsSnapshot.request(start));
        handler.removeCallbacks(settingsSnapshotTimeout);
        handler.postDelayed(settingsSnapshotTimeout, 8000);
        sendCommand(582, SettingsSnapshot.request(start));
    }

    private void settingsSnapshotWritten(boolean success) {
        handler.removeCallbacks(settingsSnapshotTimeout);
        if (success) {
            settingsSnapshotSent = true;
            handler.postDelayed(settingsSnapshotTimeout, 2500);
        } else {
            settingsSnapshotFallback(false, "write failed");
        }
    }

    private void settingsSnapshotTimedOut() {
        byte[] frame = settingsSnapshotFrame;
        if (frame == null) return;
        boolean queued = false;
        synchronized (writes) {
            for (byte[] pending : writes) {
                if (Arrays.equals(pending, frame)) queued = true;
            }
        }
        // Still waiting in the queue or on the wire: keep waiting.
        if (queued || Arrays.equals(controlWriteInFlight, frame)) {
            handler.postDelayed(settingsSnapshotTimeout, 8000);
            return;
        }
        // A frame written but never answered marks snapshots unsupported; one never sent only
        // falls back.
        boolean sent = settingsSnapshotSent;
        settingsSnapshotFallback(sent, sent ? "no reply" : "not sent");
    }

    private void acceptSettingsSnapshot(EarphoneProtocol.Packet packet) {
        if (settingsSnapshotFrame == null) return;
        handler.removeCallbacks(settingsSnapshotTimeout);
        if (packet.status != 0) {
            // Status 1 marks snapshots unsupported; any other nonzero status falls back without
            // changing support.
            settingsSnapshotFallback(packet.status == 1, "status=" + packet.status);
            return;
        }
        SettingsSnapshot.Page page = SettingsSnapshot.parse(settingsSnapshotStart, packet.payload);
        if (page == null) {
            settingsSnapshotFallback(true, "bad page start=" + settingsSnapshotStart);
            return;
        }
        settingsSnapshotSupport = 1;
        // Bit i marks item i as received; bits build up across pages.
        settingsSnapshotSeen |= page.seen;
        Log.i("BTBahaGatt", "[SETTINGS_SNAPSHOT] start=" + page.start + " next=" + page.next
                + " records=" + page.frames.size());
        for (byte[] frame : page.frames) {
            handleFrame(frame);
        }
        if (!page.last()) {
            requestSettingsSnapshotPage(page.next);
            return;
        }
        settingsSnapshotFrame = null;
        settingsSnapshotStart = -1;
        sendMissingSettingsSnapshotItems();
        if (settingsSnapshotAgain) {
            settingsSnapshotAgain = false;
            settingsSnapshotSeen = 0L;
            requestSettingsSnapshotPage(0);
        }
    }

    private void settingsSnapshotFallback(boolean unsupported, String reason) {
        handler.removeCallbacks(settingsSnapshotTimeout);
        if (unsupported) settingsSnapshotSupport = -1;
        Log.i("BTBahaGatt", "[SETTINGS_SNAPSHOT] fallback unsupported=" + unsupported + " " + reason);
        settingsSnapshotFrame = null;
        settingsSnapshotStart = -1;
        // When a rerun was requested, every item is then requested individually.
        if (settingsSnapshotAgain) settingsSnapshotSeen = 0L;
        settingsSnapshotAgain = false;
        if (isReady()) sendMissingSettingsSnapshotItems();
    }

    // Requests each snapshot item individually that no snapshot page reported.
    private void sendMissingSettingsSnapshotItems() {
        for (int i = 0; i < SettingsSnapshot.ITEMS.length; i++) {
            // Shift binds before &, so this tests bit i; ITEMS must not exceed 64 entries.
            if ((settingsSnapshotSeen & 1L << i) == 0L) {
                sendCommand(SettingsSnapshot.command(i), SettingsSnapshot.payload(i));
            }
        }
        // Marks everything seen so a later fallback does not request the items again.
        settingsSnapshotSeen = SettingsSnapshot.ALL;
    }

    private void resetSettingsSnapshot() {
        handler.removeCallbacks(settingsSnapshotTimeout);
        settingsSnapshotSupport = 0;
        settingsSnapshotFrame = null;
        settingsSnapshotStart = -1;
        settingsSnapshotSeen = 0L;
        settingsSnapshotAgain = false;
        settingsSnapshotSent = false;
    }

    public void requestEngineeringState() {
        if (!isReady()) return;
        sendCommand(544);
        sendCommand(561);
        sendCommand(561, 6, 0);
        sendCommand(561, 6, 1);
        sendCommand(561, 13);
    }

    public void requestEngineeringSummary() {
        if (!isReady()) return;
        sendCommand(561);
    }

    public void requestEngineeringNoiseState() {
        if (!isReady()) return;
        sendCommand(544);
        sendCommand(524);
        sendCommand(531);
        sendCommand(528);
    }

    public void requestEngineeringMusicState() {
        if (!isReady()) return;
        sendCommand(561, 13);
    }

    public void requestEngineeringEqState(int index) {
        if (!isReady()) return;
        sendCommand(561, 6, index);
    }

    public void requestEngineeringWdrcState(int index) {
        if (!isReady()) return;
        sendCommand(561, 10, index);
    }

    public void synchronizeTime() {
        requestTimeSynchronization(null);
    }

    public void synchronizeTime(int hour, int minute, int second) {
        // Out-of-range values are dropped silently.
        if (hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59 && second >= 0 && second <= 59) {
            requestTimeSynchronization(new int[] {hour, minute, second});
        }
    }

    public synchronized boolean setDeviceLanguage(int language) {
        if (language < 0 || language > 3 || !isReady() || !controlAccess.getAsBoolean()
                || isOtaActive() || ownVoiceExclusive) return false;
        // A repeat of the pending language returns true without sending again or restarting the 15
        // s timeout.
        if (pendingDeviceLanguage == language) return true;
        pendingDeviceLanguage = language;
        timeSyncAwaitingLanguage = false;
        pendingManualTimeSync = null;
        // Cancels any pending time sync and marks the initial one as sent, so no time sync follows
        // the language change.
        initialTimeSyncSent = true;
        handler.removeCallbacks(deviceLanguageChangeTimeout);
        handler.postDelayed(deviceLanguageChangeTimeout, 15000);
        setDisplayLanguage(language);
        sendCommand(538, EarphoneProtocol.displayLanguageToCommandId(language));
        return true;
    }

    private synchronized void expireDeviceLanguageChange() {
        if (pendingDeviceLanguage < 0) return;
        pendingDeviceLanguage = -1;
        timeSyncAwaitingLanguage = false;
        pendingManualTimeSync = null;
        // Marked as sent so the expired change does not set off a time sync.
        initialTimeSyncSent = true;
        handler.removeCallbacks(deviceLanguageChangeTimeout);
        Log.w("BTBahaGatt", "[TIME_SYNC] language change unconfirmed; device time preserved");
    }
}
