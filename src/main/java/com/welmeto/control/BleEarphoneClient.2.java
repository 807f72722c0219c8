package com.welmeto.control;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import java.util.Arrays;
import java.util.UUID;

public final class BleEarphoneClient {
    private static final UUID OTA_CHARACTERISTIC = UUID.fromString("77777777-7777-7777-7777-777777777777");
    private boolean backgroundReconnectEnabled;
    private long connectionAttemptStartedMs;
    private BluetoothGattDescriptor controlDescriptor;
    private ControlOwnership controlOwner;
    private boolean controlPriorityUpdatePending;
    private byte[] controlWriteInFlight;
    private boolean controlWriteTimeoutExtended;
    private long expectedRestartUntilMs;
    private volatile boolean fittingMtuPending;
    private volatile BluetoothGatt gatt;
    private boolean notificationsReady;
    private boolean otaDescriptorWriteStarted;
    private boolean otaMtuFallbackRequested;
    private volatile boolean otaNotificationsReady;
    private boolean otaRecoveryPending;
    private volatile BesOtaSession otaSession;
    private volatile int otaSessionGeneration;
    private volatile boolean otaStartWaitingForControl;
    private volatile boolean otaStarting;
    private volatile boolean ownVoiceMtuPending;
    private int ownerWriteOp;
    private boolean passiveWakeConnectEnabled;
    private int reconnectAttempt;
    private boolean reconnectEnabled;
    private BluetoothGattCharacteristic rx;
    private boolean serviceDiscoveryStarted;
    private BluetoothDevice targetDevice;
    private BluetoothGattCharacteristic tx;
    private boolean userDisconnectPending;
    private boolean waitingForClassicRecovery;
    private volatile boolean writing;
    /**
     * -1 means no OTA result deadline is armed.
     */
    private volatile long otaResultDeadlineMs = -1L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable otaStartWhenControlIdle = this::startFirmwareUpdateWhenControlIdle;
    private int negotiatedMtu = 23;
    private final Runnable relaxControlPriorityTask = this::applyControlPriorityWhenIdle;
    /**
     * -1 means no control CCC failure is recorded.
     */
    private int ownerCccFailureStatus = -1;
    private volatile int remotePowerState = 0;
    private final TerminalStartupGate startupGate = new TerminalStartupGate();
    /**
     * -1 means no connection has been established yet.
     */
    private long connectionEstablishedMs = -1L;
    private final BleBondRecovery bondRecovery = new BleBondRecovery();
    private final Listener listener;
    private final Handler otaHandler;
    private final Runnable reconnectTask;
    private final Runnable passiveWakeConnectTask;
    private final Runnable serviceDiscoveryTask;
    private final Runnable serviceDiscoveryTimeout;
    private final Runnable connectionReadyTimeout;
    private final Runnable controlDescriptorTimeout;
    private final Runnable controlWriteTimeout;
    private final Runnable otaRecoveryTask;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt changed,
                                            int status,
                                            int newState) {
            // GATT callbacks arrive on a binder thread; posting to the main-looper handler keeps
            // every state field below on one thread.
            handler.post(() -> handleConnectionStateChange(
                    changed, status, newState));
        }

        private void handleConnectionStateChange(BluetoothGatt changed,
                                                 int status,
                                                 int newState) {
            // Callbacks from a GATT that was already closed or replaced are dropped, so a late
            // event cannot tear down the current link.
            if (changed != gatt) return;
            if (targetDevice != null && !ensureAdapterOn()) return;
            Log.i("BTBahaGatt", "connection state status=" + status
                    + " newState=" + newState
                    + " address=" + changed.getDevice().getAddress());
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                connectionEstablishedMs = SystemClock.elapsedRealtime();
                // A nonzero remote power state means the device was asleep or off, so this connect
                // is a wake-up.
                boolean wakeTransition = remotePowerState != 0;
                boolean vendorWake = wakeTransition
                        || backgroundReconnectEnabled;
                // A wake or background reconnect returns to normal reconnect mode and restarts the
                // 30 s ready timeout from now.
                if (vendorWake) {
                    remotePowerState = 0;
                    passiveWakeConnectEnabled = false;
                    backgroundReconnectEnabled = false;
                    waitingForClassicRecovery = false;
                    reconnectEnabled = true;
                    reconnectAttempt = 1;
                    connectionAttemptStartedMs = SystemClock.elapsedRealtime();
                    handler.removeCallbacks(connectionReadyTimeout);
                    handler.postDelayed(connectionReadyTimeout, 30_000L);
                }
                handler.removeCallbacks(reconnectTask);
                handler.removeCallbacks(passiveWakeConnectTask);
                listener.onConnectionChanged(false, wakeTransition ? "设备已唤醒，正在恢复控制连接"
                        : vendorWake ? "设备已靠近，正在自动恢复控制连接"
                        : "已连接，正在发现控制服务" + attemptSuffix());
                serviceDiscoveryStarted = false;
                handler.removeCallbacks(serviceDiscoveryTask);
                // serviceDiscoveryStarted is reset so the delayed task can start discovery again
                // for this link.
                handler.postDelayed(serviceDiscoveryTask, 180);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Captured before any reset below, since the ready flag describes the link that
                // just dropped.
                boolean wasReady = notificationsReady;
                // A disconnect during OTA, OTA recovery, startup or an expected
                // restart window is not treated as the earphones moving away.
                boolean expectedRestart =
                        isOtaActive()
                        || otaRecoveryPending
                        || startupGate.waiting()
                        || SystemClock.elapsedRealtime()
                                < expectedRestartUntilMs;
                otaResultDeadlineMs = -1L;
                handler.removeCallbacks(connectionReadyTimeout);
                handler.removeCallbacks(serviceDiscoveryTask);
                handler.removeCallbacks(serviceDiscoveryTimeout);
                BesOtaSession completedSession = otaSession;
                if (completedSession != null) {
                    completedSession.onDisconnected();
                }
                // A user-requested disconnect takes precedence over sleep, power-off and reconnect
                // handling.
                if (userDisconnectPending) {
                    finishUserDisconnect(changed);
                    return;
                }
                // The remote reported sleep or power-off, so no reconnect is scheduled; 2 is shown
                // as shut down and any other nonzero value as asleep.
                if (remotePowerState != 0) {
                    resetTransportState();
                    listener.onConnectionChanged(false,
                            remotePowerState == 2 ? "设备已关机" : "设备已休眠");
                    return;
                }
                // A fully ready link lost outside an expected restart window is treated as the
                // earphones leaving. The target is forgotten and no reconnect is scheduled.
                if (wasReady && !expectedRestart) {
                    gatt = null;
                    changed.close();
                    resetTransportState();
                    forgetLostTarget();
                    return;
                }
                if (backgroundReconnectEnabled) {
                    resetTransportState();
                    listener.onConnectionChanged(false, "设备暂时离开范围，靠近后将自动连接");
                    return;
                }
                // Status 22 (0x16): the local host terminated the GATT link.
                if (status == 22) {
                    Log.w("BTBahaGatt", "local-host GATT termination; preserving audio bond"
                            + " and retry budget");
                }
                boolean bonded = false;
                try {
                    bonded = changed.getDevice().getBondState()
                            == BluetoothDevice.BOND_BONDED;
                } catch (SecurityException error) {
                    Log.w("BTBahaGatt", "Bluetooth bond state unavailable", error);
                }
                // This is -1 if the link never reached STATE_CONNECTED. For example, a link
                // connected at 10_000 ms and dropped at 13_500 ms gives 3_500, which falls inside
                // the 5_000 ms fast-disconnect window.
                long stableMs = connectionEstablishedMs < 0L ? -1L
                        : SystemClock.elapsedRealtime() - connectionEstablishedMs;
                bondRecovery.recordDisconnect(status == 22, bonded,
                        notificationsReady, stableMs);
                // This only logs. The bond is left as is and the normal reconnect below still
                // runs.
                if (status == 22 && bonded
                        && !notificationsReady
                        && stableMs >= 0L
                        && stableMs <= 5_000L) {
                    Log.w("BTBahaGatt", "fast local-host disconnect count="
                            + bondRecovery.failureCount()
                            + " connectedMs=" + stableMs
                            + "; continue normal reconnect without bond repair");
                }
                // Cleared before close so any further callbacks from this GATT fail the changed !=
                // gatt checks.
                gatt = null;
                // Status 133: refresh the GATT service cache before closing.
                if (status == 133) refreshGattCache(changed);
                changed.close();
                resetTransportState();
                scheduleReconnect();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt changed, int mtu, int status) {
            // Checked once here on the callback thread and again inside the posted task, because
            // gatt may be replaced between the two.
            if (changed != gatt) return;
            Log.i("BTBahaGatt", "MTU changed mtu=" + mtu + " status=" + status);
            handler.post(() -> {
                if (changed != gatt) return;
                // A failed MTU exchange keeps the previous value, which starts at the default 23.
                if (status == BluetoothGatt.GATT_SUCCESS) negotiatedMtu = mtu;
                // Fitting needs an MTU of at least 185; own voice needs at least 189.
                if (fittingMtuPending) {
                    fittingMtuPending = false;
                    completeFittingLink(
                            status == BluetoothGatt.GATT_SUCCESS
                                    && mtu >= 185);
                }
                if (ownVoiceMtuPending) {
                    ownVoiceMtuPending = false;
                    completeOwnVoiceLink(
                            status == BluetoothGatt.GATT_SUCCESS
                                    && mtu >= 189);
                }
            });
            // The OTA branch runs directly on the callback thread, not on the handler. Only one
            // fallback request for 185 is made; a second failure or a result below 185 cancels the
            // session.
            if (otaStarting) {
                if (status == BluetoothGatt.GATT_SUCCESS
                        && mtu >= 185) {
                    enableOtaNotifications();
                } else if (!otaMtuFallbackRequested && gatt != null) {
                    otaMtuFallbackRequested = true;
                    Log.w("BTBahaGatt", "Preferred OTA MTU unavailable; requesting 185");
                    boolean requested = false;
                    try {
                        requested = gatt.requestMtu(185);
                    } catch (SecurityException error) {
                        Log.w("BTBahaGatt", "Bluetooth permission unavailable"
                                + " for fallback MTU", error);
                    }
                    if (!requested && otaSession != null) {
                        otaStarting = false;
                        otaSession.cancel();
                    }
                } else if (otaSession != null) {
                    otaStarting = false;
                    otaSession.cancel();
                }
            } else if (!notificationsReady) {
                discoverServicesOnce();
            }
        }

        @Override
        public void onPhyUpdate(BluetoothGatt changed,
                                int txPhy, int rxPhy, int status) {
            if (changed != gatt) return;
            Log.i("BTBahaGatt", "PHY updated tx=" + txPhy
                    + " rx=" + rxPhy + " status=" + status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt changed, int status) {
            handler.post(() -> handleServicesDiscovered(changed, status));
        }

        private void handleServicesDiscovered(BluetoothGatt changed,
                                              int status) {
            if (changed != gatt) return;
            handler.removeCallbacks(serviceDiscoveryTimeout);
            // configureOtaRecoveryPath runs only after successful discovery with recovery pending;
            // otherwise the normal control path is configured.
            boolean otaRecoveryPath = status == BluetoothGatt.GATT_SUCCESS
                    && otaRecoveryPending && configureOtaRecoveryPath();
            if (otaRecoveryPath) {
                reconnectEnabled = true;
                // Reconnect attempts restart from zero once the OTA channel is recovered.
                reconnectAttempt = 0;
                handler.removeCallbacks(connectionReadyTimeout);
                Log.i("BTBahaGatt", "services discovered status=" + status + " otaRecoveryPath=true");
                listener.onConnectionChanged(false, "已恢复升级通道，正在从断点继续");
                handler.removeCallbacks(otaRecoveryTask);
                handler.postDelayed(otaRecoveryTask, 180);
                return;
            }
            boolean ready = status == BluetoothGatt.GATT_SUCCESS && configureDataPath();
            Log.i("BTBahaGatt", "services discovered status=" + status + " controlPath=" + ready);
            if (ready) {
                listener.onConnectionChanged(false, "已找到控制服务，正在启用通知" + attemptSuffix());
            } else {
                recycleGattAndReconnect("未找到兼容控制服务，正在重试", false);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt changed,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            handler.post(() -> handleDescriptorWrite(changed, descriptor, status));
        }

        private void handleDescriptorWrite(BluetoothGatt changed,
                                           BluetoothGattDescriptor descriptor,
                                           int status) {
            if (changed != gatt) return;
            // The OTA descriptor is identified by its characteristic's UUID. Success and failure
            // both clear otaStarting.
            if (descriptor.getCharacteristic() != null
                    && OTA_CHARACTERISTIC.equals(descriptor.getCharacteristic().getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS
                        && otaSession != null) {
                    // The session is re-read on otaHandler because it may have been cleared before
                    // this runs.
                    otaHandler.post(() -> {
                        otaNotificationsReady = true;
                        BesOtaSession session = otaSession;
                        if (session != null) session.begin();
                    });
                } else if (otaSession != null) {
                    otaSession.cancel();
                }
                otaStarting = false;
                return;
            }
            // Only the first result for the control descriptor is handled; repeats after the link
            // is ready are ignored.
            if (descriptor == controlDescriptor && !notificationsReady) {
                handler.removeCallbacks(controlDescriptorTimeout);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    markControlReady();
                } else {
                    Log.w("BTBahaGatt", "control CCC failed status=" + status);
                    // When ownership information exists, the failure status is kept and ownership
                    // is read before deciding what to do.
                    if (controlOwner != null) {
                        ownerCccFailureStatus = status;
                        readControlOwnership();
                    } else handleControlDescriptorFailure(status);
                }
            }
        }

        @Override
        public void onCharacteristicRead(
                BluetoothGatt changed,
                BluetoothGattCharacteristic characteristic,
                int status) {
            byte[] value = characteristic.getValue();
            // The bytes are copied at callback time so the posted task sees this read's value even
            // if the characteristic is reused before it runs.
            final byte[] copiedValue = value == null ? null : Arrays.copyOf(value, value.length);
            handler.post(() -> {
                // Reads of any characteristic other than tx are ignored.
                if (characteristic == tx) {
                    handleOwnershipRead(changed, copiedValue, status);
                }
            });
        }

        // This is the overload that passes the value directly, used on newer platforms. Both
        // overloads are routed to the same handler.
        @Override
        public void onCharacteristicRead(
                BluetoothGatt changed,
                BluetoothGattCharacteristic characteristic,
                byte[] value, int status) {
            final byte[] copiedValue = value == null ? null : Arrays.copyOf(value, value.length);
            handler.post(() -> {
                if (characteristic == tx) {
                    handleOwnershipRead(changed, copiedValue, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(
                BluetoothGatt changed,
                BluetoothGattCharacteristic characteristic, int status) {
            if (changed != gatt) return;
            if (OTA_CHARACTERISTIC.equals(characteristic.getUuid())) {
                // The generation is captured now. The posted task is dropped if a new OTA session
                // has started or the GATT changed in the meantime.
                int generation = otaSessionGeneration;
                BesOtaSession session = otaSession;
                if (status == BluetoothGatt.GATT_SUCCESS && session != null
                        && session.isActive()) {
                    // Activity is noted immediately on the callback thread, before the queued OTA
                    // handling runs.
                    noteOtaActivity(generation);
                }
                otaHandler.post(() -> {
                    if (changed != gatt || generation != otaSessionGeneration) return;
                    handleOtaCharacteristicWrite(status);
                });
                return;
            }
            // Ownership writes also use rx and are told apart only by a nonzero ownerWriteOp.
            if (characteristic == rx
                    && ownerWriteOp != 0) {
                handleOwnershipWrite(status);
                return;
            }
            // In-flight state is cleared before notifying, so a listener may queue the next write.
            // A failed write recycles the link instead of continuing the queue.
            byte[] completed = controlWriteInFlight;
            controlWriteInFlight = null;
            writing = false;
            controlWriteTimeoutExtended = false;
            handler.removeCallbacks(controlWriteTimeout);
            notifyCommandWriteComplete(completed,
                    status == BluetoothGatt.GATT_SUCCESS);
            Log.d("BTBahaGatt", "control write complete status=" + status + " uuid=" + characteristic.getUuid());
            if (status != BluetoothGatt.GATT_SUCCESS) {
                recycleGattAndReconnect("控制通道无响应，正在重连", false);
                return;
            }
            // A pending OTA start takes precedence over the OTA descriptor write, which takes
            // precedence over the normal control queue.
            if (otaStartWaitingForControl) {
                handler.removeCallbacks(otaStartWhenControlIdle);
                handler.post(otaStartWhenControlIdle);
            } else if (otaStarting && !otaDescriptorWriteStarted) {
                handler.post(() -> startOtaDescriptorWrite());
            } else {
                // Re-apply the control link priority once the pending write has drained.
                if (controlPriorityUpdatePending) {
                    handler.removeCallbacks(relaxControlPriorityTask);
                    handler.post(relaxControlPriorityTask);
                }
                // Short gap before the next queued control write.
                handler.postDelayed(() -> writeNext(), 60);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt changed,
                                            BluetoothGattCharacteristic characteristic) {
            if (changed != gatt) return;
            if (OTA_CHARACTERISTIC.equals(characteristic.getUuid())) {
                byte[] value = characteristic.getValue();
                Log.d("BTBahaGatt", "OTA notification type=" + (value == null || value.length == 0
                        ? "empty" : "0x" + Integer.toHexString(value[0] & 0xff)));
                BesOtaSession session = otaSession;
                // The session gets its own copy, and a null value is not forwarded.
                if (session != null && value != null) session.onNotification(Arrays.copyOf(value, value.length));
                return;
            }
            acceptControlNotification(changed, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt changed,
                                            BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            if (changed != gatt) return;
            if (OTA_CHARACTERISTIC.equals(characteristic.getUuid())) {
                Log.d("BTBahaGatt", "OTA notification type=" + (value == null || value.length == 0
                        ? "empty" : "0x" + Integer.toHexString(value[0] & 0xff)));
                BesOtaSession session = otaSession;
                if (session != null && value != null) session.onNotification(Arrays.copyOf(value, value.length));
                return;
            }
            acceptControlNotification(changed, value);
        }
    };

}
