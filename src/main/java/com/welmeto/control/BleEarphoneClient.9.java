package com.welmeto.control;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;
import java.util.function.Consumer;

public final class BleEarphoneClient {
    private static final UUID OTA_SERVICE = UUID.fromString("66666666-6666-6666-6666-666666666666");
    private static final UUID OTA_CHARACTERISTIC = UUID.fromString("77777777-7777-7777-7777-777777777777");
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private final Queue<byte[]> writes = new ArrayDeque<>();
    private volatile BluetoothGatt gatt;
    private BluetoothDevice targetDevice;
    private BluetoothGattCharacteristic tx;
    private BluetoothGattCharacteristic rx;
    private volatile BluetoothGattCharacteristic otaCharacteristic;
    private Consumer<Boolean> fittingLinkReady;
    private Consumer<Boolean> ownVoiceLinkReady;
    private byte[] toneAckFrame;
    private boolean reconnectEnabled;
    private boolean backgroundReconnectEnabled;
    private boolean passiveWakeConnectEnabled;
    private boolean controlPriorityUpdatePending;
    private boolean notificationsReady;
    private volatile boolean writing;
    private volatile boolean fittingMtuPending;
    private volatile boolean ownVoiceExclusive;
    private volatile boolean ltPrescriptionExclusive;
    private volatile boolean ownVoiceMtuPending;
    private boolean otaRecoveryPending;
    private volatile boolean otaStarting;
    private volatile boolean otaStartWaitingForControl;
    private int connectionEpoch;
    private int reconnectAttempt;
    private int descriptorWriteAttempts;
    private long expectedRestartUntilMs;
    private final Runnable relaxControlPriorityTask = this::applyControlPriorityWhenIdle;
    private boolean ownershipPaused;
    private boolean ownerReadPending;
    private boolean ownerInitialProbe;
    private boolean ownershipReleasing;
    private boolean ownerCancelPending;
    private int ownerCccFailureStatus = -1;
    private int ownerWriteOp;
    private volatile int remotePowerState = 0;
    private long ownerSwitchDeadline;
    private long ownerNoticeDeadline;
    private ControlOwnership controlOwner;
    private final Runnable ownerPollTask = this::readControlOwnership;
    private final Runnable ownerOperationTimeout = this::ownershipOperationTimedOut;
    private final Runnable ownerYieldTask = this::respondToControlHandoff;
    private final TerminalStartupGate startupGate = new TerminalStartupGate();
    private final Runnable startupProbeTask = this::pollTerminalStartup;
    private long startupProbeStartedMs;
    private String startupReplyLogKey;
    private long startupReplyLogMs;
    private final ClassicLinkRecovery classicLinkRecovery = new ClassicLinkRecovery();
    private final Runnable classicWakeRecoveryTask = this::recoverControlAfterClassicWake;
    private boolean waitingForClassicRecovery;
    private final BleBondRecovery bondRecovery = new BleBondRecovery();
    private BluetoothGattDescriptor controlDescriptor;
    private Runnable controlDescriptorSettleTask;
    private Runnable controlDescriptorRetryTask;
    private final Runnable initialStateSyncTask = this::synchronizeTimeAndRequestState;
    private final Runnable reconnectTask;
    private final Runnable passiveWakeConnectTask;
    private final Runnable serviceDiscoveryTask;
    private final Runnable serviceDiscoveryTimeout;
    private final Runnable connectionReadyTimeout;
    private final Runnable controlDescriptorTimeout;
    private final Runnable otaRecoveryTask;

    public void cancelControlConnection() {
        // While an ownership switch is running, cancelling goes through the device: the next
        // ownership read sees ownerCancelPending. If a write or read is already in flight, its
        // completion triggers that read.
        if (ownerSwitchDeadline != 0 && gatt != null) {
            ownerCancelPending = true;
            handler.removeCallbacks(ownerPollTask);
            if (ownerWriteOp == 0 && !ownerReadPending) readControlOwnership();
        } else {
            closeControlClient();
        }
    }

    private boolean writeOwnership(int opcode, long revision) {
        // Only one ownership operation may be in flight, and none may overlap a queued write. A
        // false return means nothing was sent.
        if (gatt == null || rx == null || writing || ownerWriteOp != 0 || ownerReadPending) return false;
        byte[] command = ControlOwnership.command(opcode, revision);
        boolean accepted;
        if (Build.VERSION.SDK_INT >= 33) {
            accepted = gatt.writeCharacteristic(rx, command, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                == BluetoothStatusCodes.SUCCESS;
        } else {
            rx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            rx.setValue(command);
            accepted = gatt.writeCharacteristic(rx);
        }
        if (!accepted) { ownershipFailure("控制切换未确认，请手动连接"); return false; }
        // ownerWriteOp tells handleOwnershipWrite which opcode completed. If no completion arrives
        // within 3000 ms, the client closes.
        ownerWriteOp = opcode; handler.removeCallbacks(ownerOperationTimeout); handler.postDelayed(ownerOperationTimeout, 3000L); return true;
    }

    /**
     * A handoff notice (state 32) is answered only when nothing is in flight and no fitting,
     * own-voice, OTA, tone or queued work depends on this link; otherwise opcode 18 is written.
     * The yield is persisted before opcode 17 goes out so that a failed 17 write can undo it.
     * While another GATT operation is pending this retries every 100 ms, and once
     * ownerNoticeDeadline passes the notice is dropped unanswered.
     */
    private void respondToControlHandoff() { if (controlOwner == null || controlOwner.state != 32 || gatt == null) return; if (writing || ownerWriteOp != 0 || ownerReadPending) { if (SystemClock.elapsedRealtime() >= ownerNoticeDeadline) { ownerNoticeDeadline = 0; controlOwner = null; } else handler.postDelayed(ownerYieldTask, 100L); return; } boolean canYield = listener.canYieldControl() && !isOtaActive() && !otaStarting && !otaStartWaitingForControl && !ownVoiceExclusive && !ltPrescriptionExclusive && !ownVoiceMtuPending && !fittingMtuPending && fittingLinkReady == null && ownVoiceLinkReady == null && toneAckFrame == null && queuedWriteCount() == 0 && !startupGate.waiting() && !isClassicPairingSuspended(); if (!canYield || targetDevice == null || !persistControlYield(targetDevice.getAddress(), true)) { writeOwnership(18, controlOwner.revision); return; } ownershipReleasing = true; writeOwnership(17, controlOwner.revision); }

    private void handleOwnershipWrite(int status) {
        // The opcode is cleared before dispatch so that the handlers below can start a new
        // ownership operation.
        int opcode = ownerWriteOp; ownerWriteOp = 0; handler.removeCallbacks(ownerOperationTimeout);
        // A failed yield write restores the persisted flag and resumes the queued writes that were
        // held back while the operation was pending.
        if (opcode == 17 && status != BluetoothGatt.GATT_SUCCESS) { if (targetDevice != null) persistControlYield(targetDevice.getAddress(), false); ownershipReleasing = false; ownerNoticeDeadline = 0; controlOwner = null; handler.post(this::writeNext); return; }
        // Opcodes 19 and 18 finish whatever their status. Any other completion, including a
        // successful 17, is confirmed by reading ownership again.
        if (opcode == 19) { closeControlClient(); listener.onConnectionChanged(false, "已取消连接"); return; }
        if (opcode == 18) { ownerNoticeDeadline = 0; controlOwner = null; handler.post(this::writeNext); return; }
        readControlOwnership();
    }

    private void handleOwnershipRead(BluetoothGatt eventGatt, byte[] bytes, int status) {
        // The read is ignored if it comes from a gatt that has been closed or replaced, or if no
        // ownership read was requested.
        if (eventGatt != gatt || !ownerReadPending) return; ownerReadPending = false; handler.removeCallbacks(ownerOperationTimeout);
        ControlOwnership ownership = status == BluetoothGatt.GATT_SUCCESS ? ControlOwnership.parse(bytes) : null;
        if (ownership == null) {
            // A control CCC failure deferred until ownership was known is handled now, instead of
            // ending the connection as an ownership failure.
            if (ownerCccFailureStatus >= 0) {
                int failure = ownerCccFailureStatus;
                ownerCccFailureStatus = -1;
                controlOwner = null;
                handleControlDescriptorFailure(failure);
                return;
            }
            // Only the first probe falls back to enrolling when the read cannot be parsed. Later
            // unreadable reads close the client.
            if (ownerInitialProbe) enrollControlOwner(); else ownershipFailure("控制切换未确认，请手动连接");
            return;
        }
        ownerInitialProbe = false;
        controlOwner = ownership;
        if (ownerCancelPending) {
            // Cancelling is written to the device only in states 4 and 1. In every other state the
            // link is simply closed.
            if (ownership.state == 4 || ownership.state == 1) {
                writeOwnership(19, ownership.revision);
            } else {
                closeControlClient();
                listener.onConnectionChanged(false, "已取消连接");
            }
            return;
        }
        if (ownershipReleasing) {
            // State 5 is the only confirmation of a release. Any other state is treated as
            // failure.
            if (ownership.state != 5) {
                ownershipFailure("控制切换未确认，请手动连接");
            } else {
                String address = targetDevice == null ? "" : targetDevice.getAddress();
                closeControlClient();
                listener.onConnectionChanged(false, "控制已让给另一部手机，请手动连接");
                listener.onControlYielded(address);
            }
            return;
        }
        if (ownership.state != 0 && ownership.state != 1) {
            // A deferred CCC failure is discarded here because the connection is being given up.
            ownerCccFailureStatus = -1;
            // State 4 is polled every 250 ms until ownerSwitchDeadline passes.
            if (ownership.state == 4
                    && ownerSwitchDeadline > SystemClock.elapsedRealtime()) {
                handler.postDelayed(ownerPollTask, 250L);
                return;
            }
            boolean switchingState = ownerSwitchDeadline != 0;
            ownerSwitchDeadline = 0;
            // All reconnect paths are disabled so that the client does not keep reconnecting to a
            // device held by another owner.
            ownershipPaused = true; reconnectEnabled = backgroundReconnectEnabled = passiveWakeConnectEnabled = false;
            handler.removeCallbacks(connectionReadyTimeout); handler.removeCallbacks(reconnectTask); handler.removeCallbacks(passiveWakeConnectTask);
            boolean busy = ownership.state == 3 || ownership.locks != 0;
            String message = switchingState ? "切换未完成，请在原手机 APP 中断开后重试"
                : busy ? "设备忙，请完成当前操作后重试" : "设备正由另一部手机连接";
            listener.onConnectionChanged(false, message);
            if (targetDevice != null) listener.onControlOccupied(targetDevice.getAddress(), busy);
            return;
        }
        if (ownerCccFailureStatus >= 0) {
            int failure = ownerCccFailureStatus;
            ownerCccFailureStatus = -1;
            handleControlDescriptorFailure(failure);
            return;
        }
        enrollControlOwner();
    }

    private void ownershipOperationTimedOut() {
        ownershipFailure("控制切换未确认，请手动连接");
    }

    private void ownershipFailure(String detail) {
        closeControlClient(); listener.onConnectionChanged(false, detail);
    }

    private void closeControlClient() {
        // The field is cleared before close so that callbacks still arriving from the closing gatt
        // fail the eventGatt != gatt checks.
        BluetoothGatt closing = gatt; gatt = null;
        if (closing != null) closing.close(); close();
    }

    private void handleControlDescriptorFailure(int status) {
        if (gatt == null || controlDescriptor == null) return;
        // Authentication failures are counted by bondRecovery. It decides between stopping and
        // recycling the link, while other statuses retry the same descriptor.
        if (BleBondRecovery.isAuthenticationFailure(status)) {
            if (bondRecovery.recordAuthenticationFailure(status)) stopForControlAuthenticationFailure(gatt, status);
            else recycleGattAndReconnect("控制认证未完成，正在恢复连接", false);
        } else {
            retryNotificationDescriptor(connectionEpoch, gatt, tx, controlDescriptor);
        }
    }

    private boolean configureOtaRecoveryPath() {
        if (gatt == null) return false;
        BluetoothGattService service = gatt.getService(OTA_SERVICE);
        // otaCharacteristic becomes null when the service or the characteristic is missing, so an
        // earlier value never survives a failed lookup.
        otaCharacteristic = service == null ? null : service.getCharacteristic(OTA_CHARACTERISTIC);
        return otaCharacteristic != null;
    }

    /**
     * The guard turns retry and settle tasks from an earlier epoch, a replaced gatt or a different
     * tx into no-ops, and stops them once notifications are ready. Delayed runnables can therefore
     * stay queued without being cancelled.
     */
    private void writeNotificationDescriptor(int owner, BluetoothGatt task, BluetoothGattCharacteristic characteristic,
                                             BluetoothGattDescriptor descriptor) {
        if (owner != connectionEpoch || task == null || task != gatt || characteristic == null || characteristic != tx
            || descriptor == null || descriptor.getCharacteristic() != characteristic || notificationsReady) {
            Log.i("BTBahaGatt", "skip stale control CCC task epoch=" + owner + " current=" + connectionEpoch);
            return;
        }
        controlDescriptorSettleTask = null;
        controlDescriptorRetryTask = null;
        controlDescriptor = descriptor;
        handler.removeCallbacks(controlDescriptorTimeout);
        // The counter rises before each write, so the attempts are numbered 1, 2, 3. A third
        // failure reaches the limit check in retryNotificationDescriptor and recycles the
        // connection instead of retrying.
        descriptorWriteAttempts++;
        // When a characteristic supports both, indication is chosen over notification.
        byte[] value = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
            ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        boolean started;
        if (Build.VERSION.SDK_INT >= 33) {
            started = task.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS;
        } else {
            descriptor.setValue(value);
            started = task.writeDescriptor(descriptor);
        }
        Log.i("BTBahaGatt", "control CCC attempt=" + descriptorWriteAttempts + " started=" + started);
        if (started) handler.postDelayed(controlDescriptorTimeout, 4000L);
        else retryNotificationDescriptor(owner, task, characteristic, descriptor);
    }

    private void retryNotificationDescriptor(int owner, BluetoothGatt task,
                                             BluetoothGattCharacteristic characteristic,
                                             BluetoothGattDescriptor descriptor) {
        handler.removeCallbacks(controlDescriptorTimeout);
        // The limit is 3 writes. Earlier failures wait 500 ms and rewrite the same descriptor
        // through the guarded path.
        if (descriptorWriteAttempts >= 3) {
            recycleGattAndReconnect("控制通知启用失败，正在重试", false); return;
        }
        listener.onConnectionChanged(false, "正在重试控制通知");
        controlDescriptorRetryTask = () -> writeNotificationDescriptor(owner, task, characteristic, descriptor);
        handler.postDelayed(controlDescriptorRetryTask, 500L);
    }

    private void markControlReady() {
        if (gatt == null || tx == null || rx == null || notificationsReady) return;
        if (!ensureAdapterOn()) return;
        startupGate.probe(); startupProbeStartedMs = SystemClock.elapsedRealtime(); startupReplyLogKey = null;
        // Queued controls are cleared before notificationsReady is set, so frames left from before
        // the ready point are not sent.
        clearQueuedControls(); notificationsReady = true; bondRecovery.reset();
        waitingForClassicRecovery = false; classicLinkRecovery.cancelPending(); handler.removeCallbacks(classicWakeRecoveryTask); handler.removeCallbacks(controlDescriptorTimeout);
        controlDescriptor = null;
        remotePowerState = 0;
        // Reconnect attempts restart from zero for the next drop.
        passiveWakeConnectEnabled = false; reconnectEnabled = true; handler.removeCallbacks(passiveWakeConnectTask); reconnectAttempt = 0;
        handler.removeCallbacks(connectionReadyTimeout); handler.removeCallbacks(serviceDiscoveryTask); handler.removeCallbacks(serviceDiscoveryTimeout);
        // Both calls are optional link tuning; a rejected request leaves the default PHY and priority in place.
        boolean prioritized = false;
        try {
            gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK,
                BluetoothDevice.PHY_OPTION_NO_PREFERRED);
            prioritized = gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        } catch (SecurityException permissionChanged) {
            Log.w("BTBahaGatt", "Bluetooth permission unavailable for optional link tuning", permissionChanged);
        }
        Log.i("BTBahaGatt", "control channel ready tx=" + tx.getUuid() + " rx=" + rx.getUuid() + " highPriority=" + prioritized);
        listener.onConnectionChanged(false, startupConnectionDetail()); pollTerminalStartup();
    }

    private void finishTerminalStartup() {
        handler.removeCallbacks(startupProbeTask);
        // Startup probes still queued are removed once startup is confirmed. Without this they
        // would go out after the gate has closed.
        synchronized (writes) { writes.removeIf(BleEarphoneClient::isStartupProbe); }
        expectedRestartUntilMs = 0; listener.onConnectionChanged(true, "蓝牙与控制通道已连接");
        // A pending OTA recovery replaces the state sync and the priority relaxation, and runs
        // after 400 ms.
        if (otaRecoveryPending) {
            handler.removeCallbacks(otaRecoveryTask);
            handler.postDelayed(otaRecoveryTask, 400L);
        } else {
            handler.removeCallbacks(initialStateSyncTask);
            handler.post(initialStateSyncTask);
            handler.removeCallbacks(relaxControlPriorityTask);
            controlPriorityUpdatePending = true;
            // The high priority requested in markControlReady is kept for 3 s of initial traffic
            // before the relax task runs.
            handler.postDelayed(relaxControlPriorityTask, 3000L);
        }
    }

    private void recycleGattAndReconnect(String detail, boolean refreshCache) {
        BluetoothGatt stale = gatt; gatt = null; handler.removeCallbacks(connectionReadyTimeout); handler.removeCallbacks(serviceDiscoveryTask); handler.removeCallbacks(serviceDiscoveryTimeout);
        // The cache refresh has to run on the still-open gatt, before close.
        if (stale != null) { if (refreshCache) refreshGattCache(stale); stale.close(); } resetTransportState(); listener.onConnectionChanged(false, detail); scheduleReconnect();
    }

    private void refreshGattCache(BluetoothGatt targetGatt) {
        try {
            // The method is not public API, so it is looked up reflectively. If it is absent or
            // throws, the close goes ahead without a refresh.
            Method refresh = targetGatt.getClass().getMethod("refresh");
            Log.i("BTBahaGatt", "GATT cache refresh=" + Boolean.TRUE.equals(refresh.invoke(targetGatt)));
        } catch (Exception e) { Log.d("BTBahaGatt", "GATT cache refresh unavailable", e); }
    }

    private void chooseByProperties(BluetoothGattService service) {
        BluetoothGattCharacteristic txCandidate = null;
        BluetoothGattCharacteristic rxCandidate = null;
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            int properties = characteristic.getProperties();
            boolean notifies = (properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0;
            boolean writes = (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
            // The first notifying and the first writable characteristic are taken in service
            // order, and one characteristic may serve as both. The existing tx and rx are replaced
            // only when both are found.
            if (txCandidate == null && notifies) txCandidate = characteristic;
            if (rxCandidate == null && writes) rxCandidate = characteristic;
        }
        if (txCandidate != null && rxCandidate != null) { tx = txCandidate; rx = rxCandidate; }
    }

    public boolean isWaitingForStartup() {
        return startupGate.waiting();
    }

    public int transportGeneration() {
        return connectionEpoch;
    }

    public boolean isStartupConfirmed() {
        return isReady() && startupGate.readyConfirmed();
    }

    public String startupConnectionDetail() {
        if (startupGate.awaitingConfirmation()) return "主机已连接，等待启动确认";
        return startupGate.restarting() ? "设备正在重启" : "主机正在启动";
    }

    private void logTerminalStartupReply(EarphoneProtocol.Packet packet) {
        // Fields missing from a short payload are logged as -1.
        int protocol = packet.payload.length > 1 ? packet.payload[1] & 0xff : -1;
        int ready = packet.payload.length > 2 ? packet.payload[2] & 0xff : -1;
        String key = startupGate.lastReply() + ":" + packet.status + ":" + packet.payload.length + ":"
            + protocol + ":" + ready;
        long now = SystemClock.elapsedRealtime();
        // The same reply is logged at most once every 10 s.
        if (key.equals(startupReplyLogKey) && now - startupReplyLogMs < 10000L) return;
        startupReplyLogKey = key; startupReplyLogMs = now;
        Log.i("BTBahaGatt", "[STARTUP_GATE] reply=" + startupGate.lastReply() + " status=" + packet.status
            + " protocol=" + protocol + " ready=" + ready + " bytes=" + packet.payload.length
            + " waiting=" + startupGate.waiting() + " elapsedMs=" + (now - startupProbeStartedMs));
    }

    private static boolean isStartupProbe(byte[] frame) {
        // Probes and restart frames are recognised by command 540 together with the exact frame
        // length and byte 8.
        return commandFromFrame(frame) == 540 && frame.length == 13
            && (frame[8] & 0xff) == 128;
    }

    private static boolean isRestartFrame(byte[] frame) {
        return commandFromFrame(frame) == 540 && frame.length == 9
            && (frame[8] & 0xff) == 5;
    }

}
