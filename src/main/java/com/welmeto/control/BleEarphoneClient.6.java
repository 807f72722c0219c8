package com.welmeto.control;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class BleEarphoneClient {
    private static final String TAG = "BTBahaGatt";
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Queue<byte[]> writes = new ArrayDeque<>();
    private final IdentityHashMap<byte[], Consumer<Boolean>> toneCompletions =
            new IdentityHashMap<>();
    private final PhoneAudioWear phoneAudioWear = new PhoneAudioWear();
    private final TerminalStartupGate startupGate = new TerminalStartupGate();
    private volatile BluetoothGatt gatt;
    private BluetoothDevice targetDevice;
    private volatile BluetoothGattCharacteristic otaCharacteristic;
    private BluetoothGattDescriptor otaDescriptor;
    private volatile BesOtaSession otaSession;
    private byte[] otaRecoveryImage;
    private OtaListener otaRecoveryListener;
    private Consumer<Boolean> fittingLinkReady;
    private Consumer<Boolean> ltPrescriptionLinkReady;
    /**
     * By default control is allowed and the firmware restart read exemption is off until a
     * supplier is set.
     */
    private volatile BooleanSupplier controlAccess = () -> true;
    private volatile BooleanSupplier firmwareRestartReadAccess = () -> false;

    private volatile boolean writing;
    private volatile int otaSessionGeneration;
    private volatile boolean otaStarting;
    private boolean otaDescriptorWriteStarted;
    private boolean otaRecoveryPending;
    private int otaRecoveryAttempts;
    private int otaDescriptorWriteAttempts;
    private final Runnable otaStartWhenControlIdle = this::startFirmwareUpdateWhenControlIdle;
    private volatile boolean otaStartWaitingForControl;
    private volatile boolean fittingMtuPending;
    private volatile boolean ownVoiceExclusive;
    private volatile boolean ltPrescriptionExclusive;
    private volatile boolean ownVoiceMtuPending;
    private long ltPrescriptionLinkDeadlineMs;
    private final Runnable ltPrescriptionLinkTask = this::prepareLtPrescriptionWhenIdle;
    private Consumer<Boolean> ownVoiceLinkReady;
    private final Runnable ownVoiceLinkTask = this::prepareOwnVoiceLinkWhenIdle;
    private long ownVoiceLinkDeadlineMs;
    /**
     * A value of -1 means no OTA inactivity or result timing is active.
     */
    private volatile long otaLastActivityMs = -1L;
    private volatile long otaResultDeadlineMs = -1L;
    private boolean otaInactivityExpired;
    private final Handler otaHandler;
    private final Runnable otaWriteTimeout;
    private final Runnable otaNoResponseCompletion;
    private final Runnable otaRecoveryTask;
    private final Runnable otaInactivityTimeout;
    private byte[] toneAckFrame;
    private byte[] hearingLevelAckFrame;
    private boolean appCallStateSupported;
    private boolean appCallRingtoneSupported;
    private boolean appCallRingingAcknowledged;
    private long appCallRingingAckMs;
    private boolean ownershipReleasing;
    private boolean userDisconnectPending;

    public interface OtaListener extends BesOtaSession.Listener {}

    /**
     * Runs on the main handler. It returns early when no OTA timing is active (otaLastActivityMs
     * is -1) or no recovery listener is set.
     */
    private void failOtaAfterInactivity() {
        if (otaLastActivityMs < 0L || otaRecoveryListener == null) {
            return;
        }
        long idle = SystemClock.elapsedRealtime()
                - otaLastActivityMs;
        // Waits for whichever runs out later: the 10 s inactivity window or the result deadline.
        // If the deadline is -1 the second term is negative, so only the window counts. For
        // example, with 4 000 ms idle and no deadline, it reschedules in 6 000 ms.
        long timeout = Math.max(10_000L - idle,
                otaResultDeadlineMs - SystemClock.elapsedRealtime());
        if (timeout > 0L) {
            handler.postDelayed(otaInactivityTimeout, timeout);
            return;
        }
        BesOtaSession session = otaSession;
        // A session that has submitted the image and now awaits the device restart is not treated
        // as inactive.
        if (session != null && session.awaitRestartIfSubmitted()) {
            return;
        }
        Log.w(TAG, "OTA inactive for 10 seconds; abort upgrade and restore normal connection");
        // The listener must be captured before clearOtaRecovery, which nulls otaRecoveryListener;
        // the onOtaFinished call at the end depends on it.
        OtaListener listener = otaRecoveryListener;
        clearOtaRecovery();
        otaSession = null;
        otaStarting = false;
        otaHandler.removeCallbacks(otaWriteTimeout);
        otaHandler.removeCallbacks(otaNoResponseCompletion);
        if (session != null) {
            session.cancel();
        }
        recycleGattAndReconnect("升级失败，正在恢复正常连接", false);
        listener.onOtaFinished(false, "升级失败：连续10秒无升级数据，请重试");
    }

    /**
     * Resets every OTA timing field to -1, so a pending inactivity check returns early even if it
     * already fired.
     */
    private synchronized void clearOtaRecovery() {
        otaSessionGeneration++;
        otaStartWaitingForControl = false;
        handler.removeCallbacks(otaStartWhenControlIdle);
        handler.removeCallbacks(otaRecoveryTask);
        handler.removeCallbacks(otaInactivityTimeout);
        otaRecoveryImage = null;
        otaRecoveryListener = null;
        otaRecoveryPending = false;
        otaRecoveryAttempts = 0;
        otaLastActivityMs = -1L;
        otaResultDeadlineMs = -1L;
        otaInactivityExpired = false;
    }

    /**
     * Recovery counts as ready only after at least one recovery attempt and while both the GATT
     * and the OTA characteristic are present.
     */
    private boolean isOtaRecoveryTransportReady() {
        return otaRecoveryAttempts > 0 && gatt != null && otaCharacteristic != null;
    }

    private void enableOtaNotifications() {
        if (!otaStarting || gatt == null || otaCharacteristic == null || otaSession == null) {
            return;
        }
        if (!gatt.setCharacteristicNotification(otaCharacteristic, true)) {
            otaStarting = false;
            otaSession.cancel();
            return;
        }
        otaDescriptor = otaCharacteristic.getDescriptor(CCC);
        if (otaDescriptor == null) {
            otaStarting = false;
            otaSession.cancel();
            return;
        }
        // Android GATT allows only one outstanding operation. While a control write is in flight,
        // the CCC write is retried every 120 ms.
        if (writing) {
            handler.postDelayed(this::startOtaDescriptorWrite, 120);
            return;
        }
        startOtaDescriptorWrite();
    }

    /**
     * otaDescriptorWriteStarted stops duplicate posted retries once a write has begun. A write
     * that fails to start is retried at 250 ms intervals for 5 attempts in total, after which the
     * session is cancelled.
     */
    private void startOtaDescriptorWrite() {
        if (!otaStarting || otaDescriptorWriteStarted || gatt == null
                || otaDescriptor == null || otaSession == null) {
            return;
        }
        if (writing) {
            handler.postDelayed(this::startOtaDescriptorWrite, 120);
            return;
        }
        otaDescriptorWriteAttempts++;
        byte[] value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        // From API 33 writeDescriptor takes the value and returns a status code. Older releases
        // need setValue followed by the boolean writeDescriptor.
        boolean started = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? gatt.writeDescriptor(otaDescriptor, value) == BluetoothGatt.GATT_SUCCESS
                : deprecatedWriteDescriptor(gatt, otaDescriptor, value);
        otaDescriptorWriteStarted = started;
        Log.i(TAG, "OTA CCC attempt=" + otaDescriptorWriteAttempts
                + " started=" + started + " controlWriting=" + writing);
        if (!started) {
            if (otaDescriptorWriteAttempts < 5) {
                handler.postDelayed(this::startOtaDescriptorWrite, 250);
            } else {
                otaStarting = false;
                otaSession.cancel();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private boolean deprecatedWriteDescriptor(BluetoothGatt current,
                                              BluetoothGattDescriptor descriptor,
                                              byte[] value) {
        descriptor.setValue(value);
        return current.writeDescriptor(descriptor);
    }

    public void setControlAccess(BooleanSupplier controlAccess) {
        this.controlAccess = controlAccess;
    }

    /**
     * Lets the parameterless READ 0x228 through while control access is denied,
     * as long as the supplier reports true.
     */
    public void setFirmwareRestartReadAccess(BooleanSupplier access) {
        this.firmwareRestartReadAccess = access;
    }

    /**
     * True only when redirecting is reported, the command is 0x228 (552) and there are no
     * arguments, whether args is null or empty.
     */
    static boolean isFirmwareRestartRead(int command,
                                         int[] args,
                                         boolean transparentSessionRedirecting) {
        return transparentSessionRedirecting
                && command == 552
                && (args == null || args.length == 0);
    }

    /** Clears the queued control writes. */
    public void discardPendingControls() {
        clearQueuedControls();
    }

    void sendAppCallState(int state) {
        // Any state other than ringing (1) drops the ringing acknowledgement. Only states 0..2 are
        // sent, and only when the device supports call state.
        if (state != 1) {
            appCallRingingAcknowledged = false;
        }
        if (appCallStateSupported && isReady() && state >= 0 && state <= 2) {
            sendCommand(559, state);
        }
    }

    /**
     * Gives the local call-ringtone engine a target only while a recent ringing
     * acknowledgement exists and no OTA, own-voice mode, pending user disconnect
     * or missing control access blocks it; otherwise returns an empty string.
     */
    String callRingtoneTargetAddress() {
        if (!phoneAudioWear.permitsAudio() || !appCallRingtoneSupported || !appCallRingingAcknowledged
                || SystemClock.uptimeMillis() - appCallRingingAckMs >= 15000L
                || !isReady() || isOtaActive() || ownVoiceExclusive || userDisconnectPending
                || !controlAccess.getAsBoolean()) {
            return "";
        }
        BluetoothDevice device = targetDevice;
        if (device == null) {
            return "";
        }
        // getAddress throws SecurityException when the Bluetooth connect permission is missing;
        // the engine then gets an empty string.
        try {
            return device.getAddress();
        } catch (SecurityException exception) {
            return "";
        }
    }

    public void sendCommand(int command, int... args) {
        queueControlCommand(command, args, null);
    }

    /** Whether the frame is one of the ordinary polls handed to the read queue as replaceable. */
    private boolean isOrdinaryHearingLevelPoll(byte[] frame) {
        int command = commandFromFrame(frame);
        switch (command) {
            case 524:
            case 532:
            case 536:
            case 537:
            case 538:
            case 539:
            case 541:
            case 543:
            case 545:
            case 548:
            case 550:
            case 551:
            case 552:
            case 553:
            case 554:
            case 558:
            case 559:
            case 564:
            case 567:
            case 569:
            case 571:
                return Arrays.equals(frame, EarphoneProtocol.command(command))
                        || command == 524
                        && Arrays.equals(frame, EarphoneProtocol.command(command, 0));
            case 562:
                return Arrays.equals(frame, EarphoneProtocol.command(command, 0));
            case 565:
                return frame.length == 10 && frame[3] == 2 && frame[8] == 0
                        && (frame[9] & 0xff) < 3;
            case 582:
                return frame.length == 11 && frame[3] == 3 && frame[8] == 1;
            default:
                return false;
        }
    }

    /**
     * A tone read is 0x23A with exactly five arguments, the first being 5.
     */
    private static boolean isToneRead(int command, int[] args) {
        return command == 570
                && args != null && args.length == 5 && args[0] == 5;
    }

    /** Removes queued 0x243 requests tagged with the given level. */
    public void cancelQueuedEnvironmentRulesCommands(int level) {
        if (level <= 0) {
            return;
        }
        synchronized (writes) {
            writes.removeIf(frame -> {
                EarphoneProtocol.Packet packet =
                        EarphoneProtocol.parse(frame);
                if (packet == null || !packet.request
                        || packet.command != 579
                        || packet.payload.length < 4) {
                    return false;
                }
                // The level is a big-endian 16-bit value in payload bytes 2..3; for example 0x01,
                // 0x2C gives 300. Levels of 0 or below are ignored by the caller check above.
                int frameLevel =
                        ((packet.payload[2] & 0xff) << 8)
                                | (packet.payload[3] & 0xff);
                return frameLevel == level;
            });
        }
    }

    public void cancelQueuedAutoLevelCommands(int level) {
        if (level <= 0) {
            return;
        }
        synchronized (writes) {
            writes.removeIf(frame -> {
                EarphoneProtocol.Packet packet =
                        EarphoneProtocol.parse(frame);
                if (packet == null || !packet.request
                        || packet.command != 577
                        || packet.payload.length < 4) {
                    return false;
                }
                int frameLevel =
                        ((packet.payload[2] & 0xff) << 8)
                                | (packet.payload[3] & 0xff);
                return frameLevel == level;
            });
        }
    }

    public void cancelQueuedHearingLevelCommands(int level) {
        if (level <= 0) {
            return;
        }
        // An ack still pending for the cancelled level is released so the queue can move on.
        if (HearingLevelPacketPolicy.matches(hearingLevelAckFrame, level)) {
            clearHearingLevelAck();
            handler.postDelayed(this::writeNext, 60);
        }
        synchronized (writes) {
            Iterator<byte[]> frames = writes.iterator();
            while (frames.hasNext()) {
                if (HearingLevelPacketPolicy.matches(frames.next(), level)) {
                    frames.remove();
                }
            }
        }
    }

    /**
     * Matches 0x23A frames with tone index 0..9 in byte 8 and the level in bytes 9..10. There is
     * no level guard here, so level 0 removes frames tagged 0.
     */
    public void cancelQueuedToneCommands(int level) {
        synchronized (writes) {
            Iterator<byte[]> frames = writes.iterator();
            while (frames.hasNext()) {
                byte[] f = frames.next();
                if (commandFromFrame(f) != 570
                        || f.length < 11 || (f[8] & 0xff) > 9) {
                    continue;
                }
                int queuedLevel = ((f[9] & 0xff) << 8)
                        | (f[10] & 0xff);
                if (queuedLevel == level) {
                    frames.remove();
                }
            }
        }
    }

    /** Removes queued phone low-EQ tone frames (index 10..14) tagged with the given level. */
    public void cancelQueuedPhoneLowEqCommands(int level) {
        synchronized (writes) {
            Iterator<byte[]> frames = writes.iterator();
            while (frames.hasNext()) {
                byte[] f = frames.next();
                if (commandFromFrame(f) != 570
                        || f.length < 11 || (f[8] & 0xff) < 10
                        || (f[8] & 0xff) > 14) {
                    continue;
                }
                int queuedLevel = ((f[9] & 0xff) << 8)
                        | (f[10] & 0xff);
                if (queuedLevel == level) {
                    frames.remove();
                }
            }
        }
    }

    /**
     * 0x23D frames with byte 7 equal to 2 are fitting audibility writes; the input-trial variant
     * below uses 1. In both, the level sits in bytes 9..10.
     */
    public void cancelQueuedFittingAudibilityCommands(int level) {
        synchronized (writes) {
            Iterator<byte[]> frames = writes.iterator();
            while (frames.hasNext()) {
                byte[] f = frames.next();
                if (commandFromFrame(f) != 573
                        || f.length < 12 || f[7] != 2) {
                    continue;
                }
                int queuedLevel = ((f[9] & 0xff) << 8)
                        | (f[10] & 0xff);
                if (queuedLevel == level) frames.remove();
            }
        }
    }

    public void cancelQueuedInputTrialCommands(int level) {
        synchronized (writes) {
            Iterator<byte[]> frames = writes.iterator();
            while (frames.hasNext()) {
                byte[] f = frames.next();
                if (commandFromFrame(f) != 573
                        || f.length < 12 || f[7] != 1) {
                    continue;
                }
                int queuedLevel = ((f[9] & 0xff) << 8)
                        | (f[10] & 0xff);
                if (queuedLevel == level) frames.remove();
            }
        }
    }

    /** Removes queued 0x23B media writes tagged with the given level. */
    public void cancelQueuedHearingMediaWrite(int level) {
        if (level <= 0) return;
        synchronized (writes) {
            Iterator<byte[]> frames = writes.iterator();
            while (frames.hasNext()) {
                byte[] f = frames.next();
                // Only 12-byte frames with byte 8 equal to 1 are media writes.
                if (commandFromFrame(f) != 571
                        || f.length != 12 || f[8] != 1) continue;
                int queuedLevel = ((f[9] & 0xff) << 8)
                        | (f[10] & 0xff);
                if (queuedLevel == level) frames.remove();
            }
        }
    }

    /** Removes queued mode-gain writes tagged with the given level. */
    public void cancelQueuedModeGainWrite(int level) {
        if (level <= 0) return;
        synchronized (writes) {
            Iterator<byte[]> frames = writes.iterator();
            while (frames.hasNext()) {
                byte[] f = frames.next();
                // Mode-gain frames are 14 bytes with byte 3 equal to 6, and the level sits in
                // bytes 12..13.
                if (commandFromFrame(f) != 569
                        || f.length != 14 || (f[3] & 0xff) != 6) continue;
                int queuedLevel = ((f[12] & 0xff) << 8) | (f[13] & 0xff);
                if (queuedLevel == level) frames.remove();
            }
        }
    }

    public void sendAudiometryCommand(int[] args, Consumer<Boolean> accepted) {
        queueControlCommand(530, args, accepted);
    }

    /**
     * Rejection checks run in a fixed order: ownership release, LT exclusivity, startup gate,
     * control access (the restart read is exempt), OTA, then own-voice exclusivity. A command
     * passing all of them is queued and writeNext runs outside the lock.
     */
    private void queueControlCommand(int command, int[] args,
                                     Consumer<Boolean> accepted) {
        if (ownershipReleasing) {
            if (accepted != null) {
                // Rejections post the callback to the main handler instead of calling it inline,
                // so the caller never sees it before queueControlCommand returns.
                handler.post(() -> accepted.accept(false));
            }
            return;
        }

        boolean ltTransfer = LtFittingPayload.isTransferCommand(command);
        // LT transfer commands pass only while LT exclusive mode is on. While it is on, only
        // transfers and 0x22F (559) pass.
        if ((ltTransfer && !ltPrescriptionExclusive)
                || (ltPrescriptionExclusive
                && !ltTransfer && command != 559)) {
            if (accepted != null) {
                handler.post(() -> accepted.accept(false));
            }
            return;
        }
        if (startupGate.waiting()) {
            if (accepted != null) handler.post(() -> accepted.accept(false));
            return;
        }

        if (!controlAccess.getAsBoolean()
                && !isFirmwareRestartRead(
                command, args,
                firmwareRestartReadAccess.getAsBoolean())) {
            if (accepted != null) {
                handler.post(() -> accepted.accept(false));
            }
            return;
        }
        if (isOtaActive()) {
            if (accepted != null) {
                handler.post(() -> accepted.accept(false));
            }
            Log.i(TAG, "control command ignored during OTA command=0x"
                    + Integer.toHexString(command));
            return;
        }
        // While own-voice mode is exclusive, only 0x232 is let through.
        if (ownVoiceExclusive
                && command != 562) {
            if (accepted != null) {
                handler.post(() -> accepted.accept(false));
            }
            Log.i(TAG, "non-learning command ignored during own-voice exclusive mode command=0x"
                    + Integer.toHexString(command));
            return;
        }
        if (command == 540 && args != null
                && args.length == 1 && args[0] == 5) {
            // The restart request is dropped when the link is not ready, and accepted is not
            // invoked in that case.
            if (!isReady()) {
                return;
            }
            beginTerminalRestart();
        }
        // A call-state (0..2), 0x22A or 0x21C single-argument command releases any pending
        // hearing-level ack before it is queued.
        if (args != null && ((command == 559
                && args.length == 1 && args[0] >= 0 && args[0] <= 2)
                || (command == 554
                && args.length == 1)
                || (command == 540
                && args.length == 1))) {
            clearHearingLevelAck();
        }
        synchronized (writes) {
            byte[] frame = EarphoneProtocol.command(command, args);
            // A duplicate read is dropped only when no callback is attached. A request with a
            // callback is always queued so that its completion has a frame to attach to.
            if (accepted == null && hasQueuedRead(frame)) {
                return;
            }
            // Newer settings replace queued ones of the same kind, so only the latest value
            // reaches the device.
            if (isTaggedVolumeCommand(command, args)) {
                removeQueuedTaggedVolume(command, args[1]);
            } else if ((command == 554 || command == 566
                    || command == 559 && args != null && args.length == 1
                    && args[0] >= 0 && args[0] <= 2)
                    && args != null && args.length == 1) {
                removeQueuedCommand(command);
            } else if (command == 530) {
                // Keep only the newest audiometry request.
                removeQueuedCommand(command);
            }
            if (command == 528
                    && args != null && args.length == 1
                    && EarphoneProtocol.noiseReductionDbFromRaw(args[0]) >= 0) {
                NoiseReductionControlPolicy.enqueueLatest(writes, frame);
            } else if (command == 572
                    && HearingLevelPacketPolicy.read(args)
                    || isToneRead(command, args)) {
                // Reads go through the read queue together with the ordinary-poll check.
                HearingLevelReadQueue.offer(writes, frame, this::isOrdinaryHearingLevelPoll);
            } else if (command == 579
                    && args != null && args.length == 4
                    && (args[1] == 2 || args[1] == 4 || args[1] == 5)) {
                // Page reads 2, 4 and 5 use the same read queue.
                HearingLevelReadQueue.offer(writes, frame, this::isOrdinaryHearingLevelPoll);
            } else {
                writes.add(frame);
            }
            if (accepted != null) {
                // toneCompletions is keyed by this exact array instance, so two frames with equal
                // bytes from separate calls keep separate completions.
                toneCompletions.put(frame, accepted);
            }
        }
        writeNext();
    }

    /**
     * Refused while any other exclusive mode or link preparation is pending. Exclusivity is set
     * before the task runs, so from here on only 0x232 commands are queued. The link has 8 s to
     * become ready.
     */
    public boolean prepareOwnVoiceStream(Consumer<Boolean> ready) {
        if (gatt == null || !isReady() || isOtaActive() || ltPrescriptionExclusive
                || ownVoiceLinkReady != null
                || ownVoiceMtuPending || fittingLinkReady != null || fittingMtuPending) {
            return false;
        }
        setOwnVoiceExclusive(true);
        ownVoiceLinkReady = ready;
        ownVoiceLinkDeadlineMs = SystemClock.uptimeMillis() + 8_000L;
        handler.post(ownVoiceLinkTask);
        return true;
    }

    public boolean prepareFittingControlLink(Consumer<Boolean> ready) {
        if (ltPrescriptionExclusive) return false;
        return prepareFittingControlLinkInternal(ready);
    }

    /**
     * Also refused while a tone acknowledgement is pending. Exclusivity is set at once, which
     * blocks every command except LT transfers and 0x22F.
     */
    public boolean beginLtPrescriptionWrite(Consumer<Boolean> ready) {
        if (ltPrescriptionExclusive || ready == null || !isReady()
                || isOtaActive() || ownVoiceExclusive || ownVoiceLinkReady != null
                || ownVoiceMtuPending || fittingLinkReady != null
                || fittingMtuPending || toneAckFrame != null) {
            return false;
        }
        ltPrescriptionExclusive = true;
        ltPrescriptionLinkReady = ready;
        ltPrescriptionLinkDeadlineMs = SystemClock.uptimeMillis() + 8_000L;
        handler.post(ltPrescriptionLinkTask);
        return true;
    }

    /**
     * Polls every 100 ms until no write is in flight, no tone ack is pending and the queue is
     * empty, then hands over to the fitting link setup. It reports false if the link drops, OTA
     * starts, control access is lost or the 8 s deadline passes.
     */
    private void prepareLtPrescriptionWhenIdle() {
        if (!ltPrescriptionExclusive || ltPrescriptionLinkReady == null) return;
        if (!isReady() || isOtaActive() || !controlAccess.getAsBoolean()
                || SystemClock.uptimeMillis() >= ltPrescriptionLinkDeadlineMs) {
            Consumer<Boolean> ready = ltPrescriptionLinkReady;
            ltPrescriptionLinkReady = null;
            ready.accept(false);
            return;
        }
        if (!writing && toneAckFrame == null && queuedWriteCount() == 0) {
            // The field is cleared before the handover so the callback is not run by a later tick
            // as well.
            Consumer<Boolean> ready = ltPrescriptionLinkReady;
            ltPrescriptionLinkReady = null;
            if (!prepareFittingControlLinkInternal(ready)) ready.accept(false);
            return;
        }
        // Keeps draining the queue so the idle condition can be reached.
        writeNext();
        handler.postDelayed(ltPrescriptionLinkTask, 100L);
    }

}
