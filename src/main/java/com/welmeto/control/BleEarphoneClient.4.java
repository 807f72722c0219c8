package com.welmeto.control;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.function.Consumer;

/**
 * Owns one BLE GATT control link to a single target device. All timers and GATT callbacks run on
 * the main-looper handler. Every teardown path clears the gatt field before closing it, then calls
 * resetTransportState, so per-connection state never outlives the link it belonged to.
 */
public final class BleEarphoneClient {
    private final Context context;
    private final Listener listener;
    private final SystemBluetoothLinks systemWakeLinks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();

    private volatile BluetoothGatt gatt;
    private BluetoothGattCharacteristic tx;
    private BluetoothGattCharacteristic rx;
    private BluetoothGattDescriptor controlDescriptor;
    private Runnable controlDescriptorSettleTask;
    private Runnable controlDescriptorRetryTask;
    private volatile boolean writing;
    private boolean serviceDiscoveryStarted;
    private volatile boolean ltPrescriptionExclusive;
    private Consumer<Boolean> ltPrescriptionLinkReady;
    private final Runnable ltPrescriptionLinkTask =
            this::prepareLtPrescriptionWhenIdle;
    private int negotiatedMtu = 23;
    private boolean selectedSystemBond;

    private volatile boolean ownVoiceExclusive;
    private Consumer<Boolean> ownVoiceLinkReady;
    private volatile boolean ownVoiceMtuPending;
    private final Runnable ownVoiceLinkTask = this::prepareOwnVoiceLinkWhenIdle;
    private volatile boolean fittingMtuPending;
    private Consumer<Boolean> fittingLinkReady;
    private final Runnable fittingLinkTask = this::prepareFittingLinkWhenIdle;

    private boolean reconnectEnabled;
    private boolean backgroundReconnectEnabled;
    private boolean waitingForClassicRecovery;

    private BluetoothDevice targetDevice;

    private long connectionAttemptStartedMs;
    private int connectionEpoch;
    private boolean notificationsReady;
    private volatile boolean otaNotificationsReady;
    private volatile boolean otaStarting;
    private boolean otaDescriptorWriteStarted;
    private int otaDescriptorWriteAttempts;
    private boolean ownershipReleasing;
    private boolean ownershipPaused;
    private boolean ownerInitialProbe;
    private boolean ownerReadPending;
    private int ownerReadStartAttempts;
    private int ownerWriteOp;
    private boolean controlPriorityUpdatePending;
    private final Runnable relaxControlPriorityTask =
            this::applyControlPriorityWhenIdle;
    private long ownerNoticeDeadline;
    private long ownerSwitchDeadline;
    private boolean ownerCancelPending;
    private int ownerCccFailureStatus = -1;
    private final Runnable ownerPollTask = this::readControlOwnership;
    private final Runnable ownerOperationTimeout =
            this::ownershipOperationTimedOut;
    private final Runnable ownerYieldTask = this::respondToControlHandoff;
    private byte[] otaPendingWrite;
    private boolean otaWriteInFlight;
    private boolean otaNoResponseWriteInFlight;
    private long otaNoResponseDrainUntilMs;
    private long otaNoResponseDeadlineNs;
    private int otaWriteInFlightType = -1;
    private int otaWriteAttempts;
    private long otaPendingSinceMs;
    private long otaBackpressureSinceMs;
    private long otaDataWritesStarted;
    private long otaNextDataDeadlineNs;
    private int reconnectAttempt;
    private int descriptorWriteAttempts;
    private volatile boolean adapterSuspended;
    private long systemWakeNotBeforeMs;
    private volatile int remotePowerState = 0;

    private final TerminalStartupGate startupGate =
            new TerminalStartupGate();
    private final Runnable startupProbeTask = this::pollTerminalStartup;
    private boolean passiveWakeConnectEnabled;
    private boolean userDisconnectPending;

    private final ClassicLinkRecovery classicLinkRecovery =
            new ClassicLinkRecovery();
    private final Runnable classicWakeRecoveryTask =
            this::recoverControlAfterClassicWake;
    private final Runnable systemWakeCheckTask = this::checkSystemWakeLinks;
    private byte[] controlWriteInFlight;
    private boolean controlWriteTimeoutExtended;

    private ControlOwnership controlOwner;
    private volatile BluetoothGattCharacteristic otaCharacteristic;
    private BluetoothGattDescriptor otaDescriptor;
    private boolean otaMtuFallbackRequested;
    private boolean otaRecoveryPending;
    private volatile BesOtaSession otaSession;
    private volatile boolean otaStartWaitingForControl;
    private boolean thresholdExitHold;
    private int thresholdExitLateAcks;
    private byte[] thresholdExitPriorTone;
    private boolean thresholdExitStopRetried;
    private boolean appCallStateSupported;
    private boolean appCallRingtoneSupported;
    private boolean appCallRingingAcknowledged;
    private long appCallRingingAckMs;
    private int lastCallActionSequence = -1;
    private final PhoneAudioWear phoneAudioWear = new PhoneAudioWear();
    private final Runnable reconnectTask;
    private final Runnable passiveWakeConnectTask;
    private final Runnable serviceDiscoveryTask;
    private final Runnable serviceDiscoveryTimeout;
    private final Runnable connectionReadyTimeout;
    private final Runnable userDisconnectTimeout;

    private void suspendForAdapterOff() {
        // This also runs when already suspended but a GATT is still open, so a second adapter-off
        // event still closes a link that appeared in the meantime. Otherwise it is a no-op while
        // suspended.
        if (targetDevice != null && (!adapterSuspended || this.gatt != null)) {
            adapterSuspended = true;
            systemWakeLinks.stop();
            handler.removeCallbacks(systemWakeCheckTask);
            handler.removeCallbacks(reconnectTask);
            handler.removeCallbacks(passiveWakeConnectTask);
            handler.removeCallbacks(classicWakeRecoveryTask);
            handler.removeCallbacks(connectionReadyTimeout);
            classicLinkRecovery.select(targetDevice.getAddress());
            BluetoothGatt current = this.gatt;
            // The field is cleared before close(), so nothing that reads gatt during teardown sees
            // the closing instance as live.
            this.gatt = null;
            if (current != null) {
                current.close();
            }
            if (otaSession != null) {
                otaSession.onDisconnected();
            }
            resetTransportState();
            Log.i("BTBahaGatt",
                    "system Bluetooth off; control recovery suspended address=" + targetDevice.getAddress()
                            + " powerState=" + remotePowerState);
            listener.onConnectionChanged(false, "\u624b\u673a\u84dd\u7259\u5df2\u5173\u95ed");
        }
    }

    private void resumeAfterAdapterOn() {
        if (isClassicPairingSuspended()) {
            return;
        }
        if (adapterSuspended && adapterIsEnabled()) {
            adapterSuspended = false;
            // A pending user disconnect blocks every kind of restart after the adapter comes back.
            if (targetDevice != null && !userDisconnectPending) {
                systemWakeLinks.start();
                scheduleSystemWakeCheck();
                // A sleeping or powered-off terminal only gets a passive wake wait.
                if (remotePowerState != 0) {
                    if (passiveWakeConnectEnabled) {
                        listener.onConnectionChanged(false,
                                remotePowerState == 2 ? "\u8bbe\u5907\u5df2\u5173\u673a"
                                        : "\u8bbe\u5907\u5df2\u4f11\u7720");
                        handler.postDelayed(passiveWakeConnectTask, 2500L);
                    }
                    return;
                }
                // Only restart if some recovery mode was active before the adapter went off. All
                // modes collapse into active reconnect with a fresh five-attempt budget.
                if (!reconnectEnabled && !backgroundReconnectEnabled && !waitingForClassicRecovery) {
                    return;
                }
                reconnectEnabled = true;
                backgroundReconnectEnabled = false;
                waitingForClassicRecovery = false;
                reconnectAttempt = 0;
                Log.i("BTBahaGatt", "system Bluetooth on; resuming bounded control recovery");
                openGatt();
            }
        }
    }

    private void recoverControlAfterClassicWake() {
        if (isClassicPairingSuspended()) {
            return;
        }
        if (!ensureAdapterOn()) {
            return;
        }
        // The recovery object decides, against the current elapsed time, whether this wake may
        // act. A refused wake does nothing further.
        if (!classicLinkRecovery.takeRecovery(SystemClock.elapsedRealtime())) {
            return;
        }
        if (targetDevice != null && !userDisconnectPending && !isReady() && !isOtaActive() && !otaRecoveryPending) {
            if (!waitingForClassicRecovery && !passiveWakeConnectEnabled) {
                return;
            }
            // An existing GATT from active reconnect is left alone. Only a passive-wake or
            // background GATT is replaced.
            if (this.gatt != null && !passiveWakeConnectEnabled && !backgroundReconnectEnabled) {
                return;
            }
            handler.removeCallbacks(passiveWakeConnectTask);
            handler.removeCallbacks(systemWakeCheckTask);
            handler.removeCallbacks(reconnectTask);
            handler.removeCallbacks(connectionReadyTimeout);
            BluetoothGatt current = this.gatt;
            this.gatt = null;
            if (current != null) {
                current.close();
            }
            resetTransportState();
            // Resetting the power state to 0 means scheduleReconnect retries actively, instead of
            // re-arming the passive wait, if this attempt fails.
            remotePowerState = 0;
            passiveWakeConnectEnabled = false;
            backgroundReconnectEnabled = false;
            waitingForClassicRecovery = false;
            reconnectEnabled = true;
            reconnectAttempt = 0;
            Log.i("BTBahaGatt",
                    "classic wake restarting bounded BLE control recovery address=" + targetDevice.getAddress());
            listener.onConnectionChanged(false,
                    "\u8bbe\u5907\u5df2\u5524\u9192\uff0c\u6b63\u5728\u6062\u590d\u63a7\u5236\u8fde\u63a5");
            openGatt();
        }
    }

    private void openGatt() {
        BluetoothDevice device = this.targetDevice;
        // Checked first, so a paused address never counts an attempt or changes the connection
        // label.
        if (device != null && isControlReconnectPaused(device.getAddress())) {
            return;
        }
        if (isClassicPairingSuspended()) {
            return;
        }
        if (reconnectEnabled && targetDevice != null && gatt == null) {
            if (!ensureAdapterOn()) {
                return;
            }
            // A bonded target that has lost its bond is dropped rather than retried.
            if (selectedSystemBond && targetDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                forgetLostTarget();
                return;
            }
            // Active reconnect is bounded to five attempts.
            if (reconnectAttempt >= 5) {
                stopAfterReconnectLimit();
                return;
            }
            // The counter is raised before connecting, so the first attempt reports 1 and the
            // limit check above allows attempts 1 through 5.
            reconnectAttempt++;
            connectionAttemptStartedMs = SystemClock.elapsedRealtime();
            Log.i("BTBahaGatt",
                    "connectGatt LE name=" + safeName(targetDevice) + " address=" + targetDevice.getAddress()
                            + " attempt=" + reconnectAttempt);
            listener.onConnectionChanged(false,
                    "\u6b63\u5728\u8fde\u63a5 " + safeName(targetDevice) + attemptSuffix());
            // Direct connect over LE 1M, with callbacks delivered on the main handler.
            gatt = targetDevice.connectGatt(context, false, callback,
                    BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler);
            // A null result goes through scheduleReconnect. It still counts toward the
            // five-attempt limit.
            if (gatt == null) {
                scheduleReconnect();
            } else {
                // Only one readiness timeout is pending. Each attempt gets a fresh 30 s window.
                handler.removeCallbacks(connectionReadyTimeout);
                handler.postDelayed(connectionReadyTimeout, 30000L);
            }
        }
    }

    private void closeGatt() {
        // Clearing this first means a later disconnect callback is not treated as confirming a
        // user disconnect.
        userDisconnectPending = false;
        handler.removeCallbacks(userDisconnectTimeout);
        handler.removeCallbacks(connectionReadyTimeout);
        handler.removeCallbacks(serviceDiscoveryTask);
        handler.removeCallbacks(serviceDiscoveryTimeout);
        BluetoothGatt current = this.gatt;
        this.gatt = null;
        if (current != null) {
            current.disconnect();
            current.close();
        }
        resetTransportState();
    }

    private void finishUserDisconnect(BluetoothGatt disconnected) {
        userDisconnectPending = false;
        handler.removeCallbacks(userDisconnectTimeout);
        // The field is only cleared if it still holds this instance, so a newer GATT opened in the
        // meantime survives. The confirmed instance is closed either way.
        if (this.gatt == disconnected) {
            this.gatt = null;
        }
        if (disconnected != null) {
            disconnected.close();
        }
        resetTransportState();
        Log.i("BTBahaGatt", "user disconnect confirmed by Android");
        listener.onConnectionChanged(false, "\u5df2\u65ad\u5f00");
    }

    /**
     * Fallback for when Android never confirms the user disconnect. It does nothing once the
     * confirmation has already arrived.
     */
    private void forceCompleteUserDisconnect() {
        if (!userDisconnectPending) {
            return;
        }
        BluetoothGatt current = this.gatt;
        this.gatt = null;
        userDisconnectPending = false;
        if (current != null) {
            current.disconnect();
            current.close();
        }
        resetTransportState();
        Log.w("BTBahaGatt", "user disconnect callback timed out; GATT forcibly closed");
        listener.onConnectionChanged(false, "\u5df2\u65ad\u5f00");
    }

    private void enterRemotePowerStop(int powerState) {
        // Only power states 1 and 2 stop the link. Any other value is ignored.
        if (powerState != 1 && powerState != 2) {
            return;
        }
        // Repeating the same state while the passive wait is armed would close the passive GATT
        // and restart the wait, so it is skipped.
        if (this.remotePowerState == powerState && passiveWakeConnectEnabled) {
            return;
        }
        startupGate.clear();
        handler.removeCallbacks(startupProbeTask);
        this.remotePowerState = powerState;
        reconnectEnabled = false;
        passiveWakeConnectEnabled = true;
        backgroundReconnectEnabled = false;
        waitingForClassicRecovery = false;
        // For example, at elapsed time 10,000 ms the system-wake check and classic recovery are
        // held off until 12,500 ms.
        long notBefore = systemWakeNotBeforeMs = SystemClock.elapsedRealtime() + 2500L;
        classicLinkRecovery.onRemoteSleep(notBefore);
        scheduleSystemWakeCheck();
        handler.removeCallbacks(classicWakeRecoveryTask);
        reconnectAttempt = 0;
        handler.removeCallbacks(reconnectTask);
        handler.removeCallbacks(passiveWakeConnectTask);
        handler.removeCallbacks(connectionReadyTimeout);
        handler.removeCallbacks(serviceDiscoveryTask);
        handler.removeCallbacks(serviceDiscoveryTimeout);
        handler.removeCallbacks(userDisconnectTimeout);
        String label = powerState == 2 ? "\u8bbe\u5907\u5df2\u5173\u673a" : "\u8bbe\u5907\u5df2\u4f11\u7720";
        listener.onConnectionChanged(false, label);
        BluetoothGatt current = this.gatt;
        this.gatt = null;
        if (current != null) {
            current.disconnect();
            current.close();
        }
        resetTransportState();
        Log.i("BTBahaGatt",
                "terminal power state=" + powerState + " active reconnect suppressed; arming passive wake wait");
        // Same 2.5 s delay as the wake hold-off, so the passive GATT is installed no earlier than
        // wake handling is allowed.
        handler.postDelayed(passiveWakeConnectTask, 2500L);
    }

    private void openPassiveWakeGatt() {
        BluetoothDevice device = this.targetDevice;
        if (device != null && isControlReconnectPaused(device.getAddress())) {
            return;
        }
        if (isClassicPairingSuspended()) {
            return;
        }
        // Only installed while the terminal is in a nonzero power state and no GATT exists. A
        // failure is only logged; scheduleReconnect re-arms this task while gatt stays null.
        if (passiveWakeConnectEnabled && targetDevice != null && remotePowerState != 0 && gatt == null) {
            if (!ensureAdapterOn()) {
                return;
            }
            Log.i("BTBahaGatt",
                    "install passive wake GATT address=" + targetDevice.getAddress() + " powerState="
                            + remotePowerState);
            // autoConnect lets Android complete the link once the terminal wakes.
            gatt = targetDevice.connectGatt(context, true, callback,
                    BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler);
            if (gatt == null) {
                Log.w("BTBahaGatt", "passive wake GATT registration failed");
            }
        }
    }

    /**
     * Returns every per-connection field to its initial value. Anything that waits on the link is
     * completed, failed or dropped here.
     */
    private void resetTransportState() {
        thresholdExitStopRetried = false;
        thresholdExitHold = false;
        thresholdExitPriorTone = null;
        thresholdExitLateAcks = 0;
        handler.removeCallbacks(ownerPollTask);
        handler.removeCallbacks(ownerOperationTimeout);
        handler.removeCallbacks(ownerYieldTask);
        controlOwner = null;
        ownershipReleasing = false;
        ownershipPaused = false;
        ownerInitialProbe = false;
        ownerReadPending = false;
        ownerReadStartAttempts = 0;
        ownerWriteOp = 0;
        ownerNoticeDeadline = 0L;
        ownerSwitchDeadline = 0L;
        ownerCancelPending = false;
        ownerCccFailureStatus = -1;
        handler.removeCallbacks(startupProbeTask);
        startupGate.resetTransport();
        // A firmware start waiting for control is failed now, before the OTA characteristic is
        // cleared below.
        if (otaStartWaitingForControl) {
            failPendingFirmwareStart();
        }
        clearHearingLevelAck();
        completeAudiometryAck(false);
        // Each teardown advances the epoch, so anything tagged with an earlier epoch belongs to a
        // closed link.
        connectionEpoch++;
        Runnable settleTask = this.controlDescriptorSettleTask;
        if (settleTask != null) {
            handler.removeCallbacks(settleTask);
            this.controlDescriptorSettleTask = null;
        }
        Runnable retryTask = this.controlDescriptorRetryTask;
        if (retryTask != null) {
            handler.removeCallbacks(retryTask);
            this.controlDescriptorRetryTask = null;
        }
        handler.removeCallbacks(initialStateSyncTask);
        handler.removeCallbacks(controlWriteTimeout);
        handler.removeCallbacks(controlDescriptorTimeout);
        handler.removeCallbacks(serviceDiscoveryTask);
        handler.removeCallbacks(serviceDiscoveryTimeout);
        handler.removeCallbacks(relaxControlPriorityTask);
        tx = null;
        rx = null;
        controlDescriptor = null;
        otaCharacteristic = null;
        otaDescriptor = null;
        clearQueuedControls();
        writing = false;
        controlWriteInFlight = null;
        controlWriteTimeoutExtended = false;
        controlPriorityUpdatePending = false;
        serviceDiscoveryStarted = false;
        resetTimeSynchronization();
        notificationsReady = false;
        appCallStateSupported = false;
        appCallRingtoneSupported = false;
        phoneAudioWear.reset();
        appCallRingingAcknowledged = false;
        appCallRingingAckMs = 0L;
        lastCallActionSequence = -1;
        ownVoiceExclusive = false;
        ltPrescriptionExclusive = false;
        handler.removeCallbacks(ltPrescriptionLinkTask);
        Consumer<Boolean> ltWaiter = this.ltPrescriptionLinkReady;
        this.ltPrescriptionLinkReady = null;
        if (ltWaiter != null) {
            // The waiter is posted rather than called, so it runs after the reset finishes and
            // sees the cleared state.
            handler.post(() -> ltWaiter.accept(false));
        }
        handler.removeCallbacks(ownVoiceLinkTask);
        ownVoiceLinkReady = null;
        ownVoiceMtuPending = false;
        handler.removeCallbacks(fittingLinkTask);
        Consumer<Boolean> fittingWaiter = this.fittingLinkReady;
        this.fittingLinkReady = null;
        fittingMtuPending = false;
        if (fittingWaiter != null) {
            handler.post(() -> fittingWaiter.accept(false));
        }
        resetSettingsSnapshot();
        // 23 is the default BLE ATT MTU. Any larger value must be negotiated again on the next
        // link.
        negotiatedMtu = 23;
        otaNotificationsReady = false;
        otaStarting = false;
        otaDescriptorWriteStarted = false;
        otaDescriptorWriteAttempts = 0;
        otaPendingWrite = null;
        otaWriteInFlight = false;
        otaNoResponseWriteInFlight = false;
        otaNoResponseDrainUntilMs = 0L;
        otaNoResponseDeadlineNs = 0L;
        otaWriteInFlightType = -1;
        otaWriteAttempts = 0;
        otaPendingSinceMs = 0L;
        otaBackpressureSinceMs = 0L;
        otaDataWritesStarted = 0L;
        otaNextDataDeadlineNs = 0L;
        otaMtuFallbackRequested = false;
        otaHandler.removeCallbacks(otaWriteTimeout);
        otaHandler.removeCallbacks(otaNoResponseCompletion);
        descriptorWriteAttempts = 0;
        connectionEstablishedMs = -1L;
        // Discards any partial frame bytes, so the next link starts parsing from an empty buffer.
        incoming.reset();
    }

    private void scheduleReconnect() {
        // No reconnect is scheduled while control ownership is paused or being released.
        if (!ownershipPaused && !ownershipReleasing) {
            BluetoothDevice device = this.targetDevice;
            if (device == null || !isControlReconnectPaused(device.getAddress())) {
                if (isClassicPairingSuspended()) {
                    return;
                }
                if (targetDevice == null) {
                    return;
                }
                if (!ensureAdapterOn()) {
                    return;
                }
                // A nonzero power state only re-arms the passive wait, and only when no GATT is
                // open. Active reconnect is never scheduled in that state.
                if (remotePowerState != 0) {
                    if (passiveWakeConnectEnabled && gatt == null) {
                        handler.removeCallbacks(passiveWakeConnectTask);
                        handler.postDelayed(passiveWakeConnectTask, 2500L);
                    }
                    return;
                }
                if (!reconnectEnabled) {
                    return;
                }
                // Enforced here as well as in openGatt, so a failed fifth attempt stops instead of
                // waiting for another retry.
                if (reconnectAttempt >= 5) {
                    stopAfterReconnectLimit();
                    return;
                }
                // The delay depends on when the last attempt started, the current time and the
                // attempt count.
                long retryDelayMs = BleConnectionTiming.retryDelayMs(connectionAttemptStartedMs,
                        SystemClock.elapsedRealtime(), reconnectAttempt);
                Log.i("BTBahaGatt",
                        "BLE attempt ended attempt=" + reconnectAttempt + " elapsedMs="
                                + (SystemClock.elapsedRealtime() - connectionAttemptStartedMs)
                                + " retryInMs=" + retryDelayMs);
                listener.onConnectionChanged(false,
                        reconnectAttempt > 0 ? "\u6b63\u5728\u7b49\u5f85\u91cd\u8fde" + attemptSuffix()
                                : "\u6b63\u5728\u7b49\u5f85\u91cd\u8fde");
                // Removing first keeps at most one reconnect pending.
                handler.removeCallbacks(reconnectTask);
                handler.postDelayed(reconnectTask, retryDelayMs);
            }
        }
    }
}
