package com.welmeto.control;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;
import java.util.Locale;
import java.util.function.Consumer;

public final class BleEarphoneClient {

    /**
     * Callbacks are posted from the main-looper handler. onControlAuthenticationFailure defaults
     * to onBondRepairRequired, so overriding only the repair hook covers both cases.
     */
    public interface Listener {
        default void onControlAuthenticationFailure(String address, String message) {
            onBondRepairRequired(address, message);
        }
        void onConnectionChanged(boolean ready, String message);
        void onPacket(EarphoneProtocol.Packet packet);
        default void onControlYielded(String address) {}
        default void onControlOccupied(String address, boolean activeCall) {}
        default void onBondRepairRequired(String address, String message) {}
        void onOwnVoiceAudio(byte[] audio);
        default boolean canYieldControl() { return false; }
        void onCommandWriteComplete(int command, byte[] frame, boolean success);
    }

    private final Context context;
    private final SystemBluetoothLinks systemWakeLinks;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HandlerThread otaIoThread = new HandlerThread("BTBahaOtaIo");
    private final Handler otaHandler;

    private final Runnable reconnectTask;
    private final Runnable passiveWakeConnectTask;
    private final Runnable serviceDiscoveryTask;
    private final Runnable serviceDiscoveryTimeout;
    private final Runnable connectionReadyTimeout;
    private final Runnable controlDescriptorTimeout;
    private final Runnable controlWriteTimeout;
    private final Runnable otaWriteTimeout;
    private final Runnable otaNoResponseCompletion;
    private final Runnable otaRecoveryTask;
    private final Runnable otaInactivityTimeout;
    private final Runnable userDisconnectTimeout;

    /**
     * Preference file mapping upper-cased addresses to true when control was yielded to another
     * phone.
     */
    private static final String CONTROL_PREFS = "ble_control_owner";
    /**
     * Used for the single extension granted to a write that stalls while the control link is
     * active.
     */
    private static final long CONTROL_WRITE_ACTIVE_TIMEOUT_MS = 12_000L;
    private static final long SYSTEM_WAKE_POLL_MS = 5_000L;
    private static final long SYSTEM_WAKE_GRACE_MS = 2_500L;
    private static final long USER_DISCONNECT_TIMEOUT_MS = 3_000L;

    private byte[] hearingLevelAckFrame;
    private boolean controlWriteTimeoutExtended;
    private boolean backgroundReconnectEnabled;
    private long expectedRestartUntilMs;
    private final TerminalStartupGate startupGate = new TerminalStartupGate();
    /**
     * Empty means no classic pairing suspension is active. See isClassicPairingSuspended.
     */
    private volatile String classicPairingAddress = "";
    private boolean selectedSystemBond;
    private boolean classicReceiverRegistered;
    private volatile boolean adapterSuspended;
    private boolean waitingForClassicRecovery;
    private final ClassicLinkRecovery classicLinkRecovery = new ClassicLinkRecovery();
    private final Runnable classicWakeRecoveryTask =
            this::recoverControlAfterClassicWake;
    private final Runnable systemWakeCheckTask =
            this::checkSystemWakeLinks;
    private long systemWakeNotBeforeMs;
    private final BleBondRecovery bondRecovery = new BleBondRecovery();

    private BluetoothDevice targetDevice;
    private volatile BluetoothGatt gatt;
    private BluetoothGattDescriptor controlDescriptor;
    private int descriptorWriteAttempts;
    private boolean controlPriorityUpdatePending;
    private final Runnable relaxControlPriorityTask = this::applyControlPriorityWhenIdle;
    private boolean reconnectEnabled;
    private int reconnectAttempt;
    private volatile int displayLanguage = 2;
    private boolean notificationsReady;
    private boolean serviceDiscoveryStarted;
    private boolean userDisconnectPending;
    private boolean timeSyncAwaitingLanguage;
    /**
     * -1 means no device language change is pending.
     */
    private int pendingDeviceLanguage = -1;
    private final Runnable deviceLanguageChangeTimeout = this::expireDeviceLanguageChange;
    private int[] pendingManualTimeSync;
    private volatile boolean ownVoiceExclusive;
    private volatile boolean ownVoiceMtuPending;
    private volatile boolean fittingMtuPending;
    private Consumer<Boolean> fittingLinkReady;
    /**
     * 0 means the remote is not in a sleep state. Passive wake waits use 1 or 2.
     */
    private volatile int remotePowerState = 0;
    private boolean passiveWakeConnectEnabled;
    private volatile boolean initialTimeSyncSent;
    private byte[] controlWriteInFlight;
    private volatile boolean writing;
    private boolean otaRecoveryPending;

    public BleEarphoneClient(Context context, Listener listener) {
        VoipCallBridge.attach(this);
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.systemWakeLinks = new SystemBluetoothLinks(
                this.context,
                handler,
                this::scheduleSystemWakeCheck
        );
        // The thread must be started before getLooper() is called, or no looper is available for
        // otaHandler.
        otaIoThread.start();
        otaHandler = new Handler(otaIoThread.getLooper());
        reconnectTask = () -> {
            if (reconnectEnabled && targetDevice != null && gatt == null) openGatt();
        };
        passiveWakeConnectTask = this::openPassiveWakeGatt;
        serviceDiscoveryTask = this::discoverServicesOnce;
        serviceDiscoveryTimeout = () -> {
            if (gatt != null && !notificationsReady && serviceDiscoveryStarted) {
                Log.w("BTBahaGatt", "service discovery callback timed out");
                recycleGattAndReconnect("控制服务无响应，正在等待重连", false);
            }
        };
        connectionReadyTimeout = () -> {
            if (gatt != null && !notificationsReady) {
                Log.w("BTBahaGatt", "GATT connection/service setup timed out");
                recycleGattAndReconnect("连接超时，正在重试", false);
            }
        };
        controlDescriptorTimeout = this::handleControlDescriptorTimeout;
        controlWriteTimeout = this::handleControlWriteTimeout;
        otaWriteTimeout = this::handleOtaWriteTimeout;
        otaNoResponseCompletion = this::completeOtaNoResponseWrite;
        otaRecoveryTask = this::resumePendingFirmwareUpdate;
        otaInactivityTimeout = this::failOtaAfterInactivity;
        userDisconnectTimeout = this::forceCompleteUserDisconnect;
    }

    @SuppressLint("MissingPermission")
    private void handleControlWriteTimeout() {
        // A write outlasting its first timeout while the control link is active gets one extra
        // CONTROL_WRITE_ACTIVE_TIMEOUT_MS wait. A second timeout, or any timeout while the link is
        // idle, fails the write and recycles GATT.
        if (!writing || gatt == null || controlWriteInFlight == null) return;
        if (controlLinkActive() && !controlWriteTimeoutExtended) {
            controlWriteTimeoutExtended = true;
            Log.w("BTBahaGatt", "control write delayed during active session; holding GATT command=0x"
                    + Integer.toHexString(commandFromFrame(controlWriteInFlight))
                    + " queued=" + queuedWriteCount());
            handler.postDelayed(controlWriteTimeout, CONTROL_WRITE_ACTIVE_TIMEOUT_MS);
            return;
        }
        // In-flight state is cleared before the listener runs and before the recycle, so neither
        // sees a write still pending.
        byte[] timedOutFrame = controlWriteInFlight;
        controlWriteInFlight = null;
        writing = false;
        controlWriteTimeoutExtended = false;
        notifyCommandWriteComplete(timedOutFrame, false);
        Log.w("BTBahaGatt", "control write timed out command=0x"
                + Integer.toHexString(commandFromFrame(timedOutFrame))
                + " queued=" + queuedWriteCount());
        recycleGattAndReconnect("控制通道无响应，正在重连", false);
    }

    private void clearHearingLevelAck() {
        hearingLevelAckFrame = null;
        handler.removeCallbacks(hearingLevelAckTimeout);
    }

    /** True when reconnecting to this address was paused because control was yielded. */
    public boolean isControlReconnectPaused(String address) {
        // A missing key reads as not paused.
        return address != null
                && context.getSharedPreferences(CONTROL_PREFS, 0)
                .getBoolean(address.toUpperCase(Locale.ROOT), false);
    }

    private boolean persistControlYield(String address, boolean yielded) {
        // commit() writes synchronously and returns whether the write succeeded, which callers use
        // as the result. Keys are upper-cased with Locale.ROOT, so address case never matters.
        return address != null && context.getSharedPreferences(CONTROL_PREFS, 0).edit()
                .putBoolean(address.toUpperCase(Locale.ROOT), yielded).commit();
    }

    /**
     * Clears every time-sync stage, so the next connection starts from the initial sync.
     */
    private synchronized void resetTimeSynchronization() {
        initialTimeSyncSent = false;
        timeSyncAwaitingLanguage = false;
        pendingManualTimeSync = null;
        pendingDeviceLanguage = -1;
        handler.removeCallbacks(deviceLanguageChangeTimeout);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"MissingPermission", "WrongConstant"})
    private void applyControlPriorityWhenIdle() {
        BluetoothGatt activeGatt = gatt;
        // The priority is left alone while own-voice audio, an MTU change, fitting setup or OTA
        // owns the link.
        if (activeGatt == null || !notificationsReady || ownVoiceExclusive
                || ownVoiceMtuPending || fittingMtuPending || fittingLinkReady != null
                || isOtaActive()) return;
        // A priority request is not issued while a control write is in flight. The method retries
        // every 160 ms until the write finishes.
        if (writing) {
            handler.removeCallbacks(relaxControlPriorityTask);
            handler.postDelayed(relaxControlPriorityTask, 160);
            return;
        }
        int priority = controlLinkActive()
                ? BluetoothGatt.CONNECTION_PRIORITY_HIGH
                : BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
        boolean requested = activeGatt.requestConnectionPriority(priority);
        // The flag stays set until a later attempt is accepted.
        controlPriorityUpdatePending = !requested;
        if (!requested) {
            // Retry when the stack rejects the priority request.
            handler.removeCallbacks(relaxControlPriorityTask);
            handler.postDelayed(relaxControlPriorityTask, 500);
        }
        Log.i("BTBahaGatt", "control priority "
                + (controlLinkActive() ? "high" : "balanced")
                + " requested=" + requested);
    }

    private void handleControlDescriptorTimeout() {
        // Acts only while the CCC write is still outstanding. Once notifications are ready, a
        // stale timeout does nothing.
        if (gatt == null || notificationsReady || controlDescriptor == null) return;
        Log.w("BTBahaGatt", "control CCC callback timed out attempt="
                + descriptorWriteAttempts);
        recycleGattAndReconnect("控制通知回调超时，正在恢复连接", false);
    }

    @SuppressLint("MissingPermission")
    public void connect(BluetoothDevice device) {
        // The yield flag must be cleared and committed before a manual connect goes ahead. If the
        // write fails, or device is null, the failure is reported and nothing connects.
        if (device != null && persistControlYield(device.getAddress(), false)) {
            connectInternal(device);
            return;
        }
        listener.onConnectionChanged(false, "连接偏好保存失败，请重试");
    }

    @SuppressLint("MissingPermission")
    public void connectAutomatically(BluetoothDevice device) {
        // Automatic connects honour a stored yield. Only connect() clears it.
        if (device != null && !isControlReconnectPaused(device.getAddress())) {
            connectInternal(device);
            return;
        }
        listener.onConnectionChanged(false, "控制已让给另一部手机，请手动连接");
    }

    public void setDisplayLanguage(int language) {
        displayLanguage = AppLanguage.normalize(language);
    }

    @SuppressLint("MissingPermission")
    private void connectInternal(BluetoothDevice device) {
        classicPairingAddress = "";
        // Reconnect stays off while the old GATT closes and state is reset. It is re-enabled just
        // before openGatt.
        reconnectEnabled = false;
        userDisconnectPending = false;
        bondRecovery.reset();
        handler.removeCallbacks(userDisconnectTimeout);
        handler.removeCallbacks(reconnectTask);
        handler.removeCallbacks(passiveWakeConnectTask);
        clearOtaRecovery();
        closeGatt();
        targetDevice = device;
        // Bond state is captured once, when the device is selected.
        selectedSystemBond = device != null && device.getBondState() == BluetoothDevice.BOND_BONDED;
        expectedRestartUntilMs = 0L;
        startupGate.clear();
        prepareClassicWakeRecovery(device);
        reconnectAttempt = 0;
        remotePowerState = 0;
        passiveWakeConnectEnabled = false;
        backgroundReconnectEnabled = false;
        reconnectEnabled = true;
        openGatt();
    }

    @SuppressLint("MissingPermission")
    public void waitForRemoteWake(BluetoothDevice device, int powerState) {
        if (device != null && isControlReconnectPaused(device.getAddress())) return;
        // Only power states 1 and 2 arm a passive wake wait. Other values and a null device are
        // ignored.
        if (device == null || (powerState != 1 && powerState != 2)) {
            return;
        }
        // The same device is already armed for the same power state, so only the system check is
        // rescheduled. The GATT is not torn down and reopened.
        if (passiveWakeConnectEnabled && remotePowerState == powerState
                && targetDevice != null
                && targetDevice.getAddress().equalsIgnoreCase(device.getAddress())) {
            scheduleSystemWakeCheck();
            return;
        }
        reconnectEnabled = false;
        userDisconnectPending = false;
        handler.removeCallbacks(userDisconnectTimeout);
        handler.removeCallbacks(reconnectTask);
        handler.removeCallbacks(passiveWakeConnectTask);
        handler.removeCallbacks(connectionReadyTimeout);
        handler.removeCallbacks(serviceDiscoveryTask);
        handler.removeCallbacks(serviceDiscoveryTimeout);
        clearOtaRecovery();
        closeGatt();
        targetDevice = device;
        prepareClassicWakeRecovery(device);
        reconnectAttempt = 0;
        remotePowerState = powerState;
        passiveWakeConnectEnabled = true;
        backgroundReconnectEnabled = false;
        // System link snapshots are not trusted until SYSTEM_WAKE_GRACE_MS after the remote
        // sleeps.
        systemWakeNotBeforeMs = SystemClock.elapsedRealtime() + SYSTEM_WAKE_GRACE_MS;
        classicLinkRecovery.onRemoteSleep(systemWakeNotBeforeMs);
        scheduleSystemWakeCheck();
        Log.i("BTBahaGatt", "restored terminal power state=" + powerState
                + " active reconnect suppressed; arming passive wake wait address="
                + device.getAddress());
        // Posted rather than called directly, so the passive open runs after the current call
        // returns.
        handler.post(passiveWakeConnectTask);
    }

    @SuppressLint("MissingPermission")
    public void close() {
        // The VoIP bridge attached in the constructor is detached here, and the broadcast receiver
        // is unregistered.
        expectedRestartUntilMs = 0L;
        startupGate.clear();
        classicPairingAddress = "";
        VoipCallBridge.detach(this);
        stopClassicWakeRecovery();
        reconnectEnabled = false;
        userDisconnectPending = false;
        bondRecovery.reset();
        handler.removeCallbacks(userDisconnectTimeout);
        remotePowerState = 0;
        passiveWakeConnectEnabled = false;
        backgroundReconnectEnabled = false;
        targetDevice = null;
        handler.removeCallbacks(reconnectTask);
        handler.removeCallbacks(passiveWakeConnectTask);
        clearOtaRecovery();
        closeGatt();
    }

    @SuppressLint("MissingPermission")
    public void disconnect() {
        classicPairingAddress = "";
        stopClassicWakeRecovery();
        reconnectEnabled = false;
        bondRecovery.reset();
        remotePowerState = 0;
        passiveWakeConnectEnabled = false;
        backgroundReconnectEnabled = false;
        targetDevice = null;
        handler.removeCallbacks(reconnectTask);
        handler.removeCallbacks(passiveWakeConnectTask);
        handler.removeCallbacks(connectionReadyTimeout);
        handler.removeCallbacks(serviceDiscoveryTask);
        handler.removeCallbacks(serviceDiscoveryTimeout);
        clearOtaRecovery();
        BluetoothGatt activeGatt = gatt;
        // With no GATT there is no disconnect callback to wait for, so teardown and the listener
        // notification happen at once.
        if (activeGatt == null) {
            resetTransportState();
            listener.onConnectionChanged(false, "已断开");
            return;
        }
        // The timeout completes the disconnect if no final callback arrives.
        userDisconnectPending = true;
        handler.removeCallbacks(userDisconnectTimeout);
        // If no callback arrives within USER_DISCONNECT_TIMEOUT_MS, forceCompleteUserDisconnect
        // finishes the job.
        handler.postDelayed(userDisconnectTimeout, USER_DISCONNECT_TIMEOUT_MS);
        Log.i("BTBahaGatt", "user disconnect requested address="
                + activeGatt.getDevice().getAddress());
        activeGatt.disconnect();
    }

    @SuppressLint("MissingPermission")
    boolean suspendForClassicPairing(String address) {
        // Suspension is refused for another device, during a user disconnect or OTA, while control
        // is active, or while the remote is sleeping.
        if (targetDevice == null || address == null
                || !address.equalsIgnoreCase(targetDevice.getAddress())
                || userDisconnectPending || isOtaActive() || otaRecoveryPending
                || controlLinkActive() || remotePowerState != 0) {
            return false;
        }
        // Repeated calls are idempotent for the address already suspended. A different address is
        // refused while a suspension is active.
        if (isClassicPairingSuspended()) return classicPairingAddress.equalsIgnoreCase(address);

        classicPairingAddress = address;
        reconnectEnabled = false;
        passiveWakeConnectEnabled = false;
        backgroundReconnectEnabled = false;
        waitingForClassicRecovery = false;
        handler.removeCallbacks(reconnectTask);
        handler.removeCallbacks(passiveWakeConnectTask);
        handler.removeCallbacks(classicWakeRecoveryTask);
        handler.removeCallbacks(connectionReadyTimeout);
        classicLinkRecovery.cancelPending();

        BluetoothGatt activeGatt = gatt;
        // Drop the reference before closing so later callbacks see no active GATT.
        gatt = null;
        if (activeGatt != null) activeGatt.close();
        resetTransportState();

        Log.i("BTBahaGatt", "BLE control suspended for classic pairing address=" + address);
        listener.onConnectionChanged(false, "正在完成蓝牙配对，请确认手机提示");
        return true;
    }

    boolean isSelectedDevice(String address) {
        return address != null && targetDevice != null
                && address.equalsIgnoreCase(targetDevice.getAddress());
    }

    boolean isClassicPairingSuspended() { return !classicPairingAddress.isEmpty(); }

    @SuppressLint("MissingPermission")
    void resumeAfterClassicPairing(String address, boolean runtimeChanged) {
        if (!isClassicPairingSuspended() || address == null
                || !classicPairingAddress.equalsIgnoreCase(address)) return;
        // The suspension is cleared even when no reconnect follows, for example when the runtime
        // did not change or the device was deselected.
        classicPairingAddress = "";
        if (!runtimeChanged
                || targetDevice == null
                || userDisconnectPending
                || !address.equalsIgnoreCase(targetDevice.getAddress())
                || remotePowerState != 0) {
            return;
        }
        reconnectEnabled = true;
        reconnectAttempt = 0;
        // With the adapter off, reconnect is only armed. adapterSuspended keeps ensureAdapterOn
        // returning false until it is cleared here or in prepareClassicWakeRecovery.
        if (!adapterIsEnabled()) {
            adapterSuspended = true;
            return;
        }
        adapterSuspended = false;
        Log.i("BTBahaGatt", "BLE control resumed after classic pairing address=" + address);
        handler.removeCallbacks(reconnectTask);
        handler.postDelayed(reconnectTask, 500L);
    }

    @SuppressLint("MissingPermission")
    private void prepareClassicWakeRecovery(BluetoothDevice device) {
        handler.removeCallbacks(classicWakeRecoveryTask);
        handler.removeCallbacks(systemWakeCheckTask);
        systemWakeLinks.start();
        adapterSuspended = false;
        waitingForClassicRecovery = false;
        classicLinkRecovery.select(device == null ? null : device.getAddress());
        // The receiver is registered only once. The selected address above is still updated on
        // every call.
        if (classicReceiverRegistered) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction("android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED");
        filter.addAction("android.bluetooth.hearingaid.profile.action.CONNECTION_STATE_CHANGED");
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Exported, because these adapter and profile broadcasts are sent by the system.
        ContextCompat.registerReceiver(context, classicLinkReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
        classicReceiverRegistered = true;
    }

    private void stopClassicWakeRecovery() {
        handler.removeCallbacks(classicWakeRecoveryTask);
        handler.removeCallbacks(systemWakeCheckTask);
        systemWakeLinks.stop();
        adapterSuspended = false;
        waitingForClassicRecovery = false;
        classicLinkRecovery.select(null);
        if (classicReceiverRegistered) {
            context.unregisterReceiver(classicLinkReceiver);
            classicReceiverRegistered = false;
        }
    }

    private void scheduleSystemWakeCheck() {
        if (targetDevice == null || userDisconnectPending
                || (!passiveWakeConnectEnabled && !waitingForClassicRecovery)) return;
        handler.removeCallbacks(systemWakeCheckTask);
        // The first check waits out the wake grace period, but never less than 600 ms. For
        // example, 2,500 ms of grace left gives a 2,500 ms delay, and a deadline already passed
        // gives 600 ms.
        long delay = systemWakeNotBeforeMs - SystemClock.elapsedRealtime();
        handler.postDelayed(systemWakeCheckTask, Math.max(600L, delay));
    }

    @SuppressLint("MissingPermission")
    private void checkSystemWakeLinks() {
        if (targetDevice == null || userDisconnectPending || isReady()
                || (!passiveWakeConnectEnabled && !waitingForClassicRecovery)) return;
        if (!isClassicPairingSuspended() && adapterIsEnabled() && !isOtaActive()) {
            final String address = targetDevice.getAddress();
            SystemBluetoothLinks.Snapshot snapshot = systemWakeLinks.read(address);
            classicLinkRecovery.onSystemSnapshot(
                    address,
                    snapshot.known,
                    snapshot.connected,
                    SystemClock.elapsedRealtime()
            );
            long waitMs = classicLinkRecovery.delayUntilRecovery(
                    SystemClock.elapsedRealtime()
            );
            // Logged only when recovery is due, to keep the 5 s poll from flooding the log.
            if (waitMs == 0L) {
                Log.i("BTBahaGatt", "system wake snapshot address="
                        + address + " known=" + snapshot.known
                        + " connected=" + snapshot.connected);
            }
            recoverControlAfterClassicWake();
        }
        // Polling repeats every SYSTEM_WAKE_POLL_MS for as long as a passive or classic wake wait
        // is armed.
        if (passiveWakeConnectEnabled || waitingForClassicRecovery) {
            handler.removeCallbacks(systemWakeCheckTask);
            handler.postDelayed(systemWakeCheckTask, SYSTEM_WAKE_POLL_MS);
        }
    }

    @SuppressWarnings({"deprecation", "removal"})
    private boolean adapterIsEnabled() {
        BluetoothManager manager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        try {
            // A missing manager or adapter, or a SecurityException from a revoked permission,
            // counts as disabled.
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException ignored) {
            return false;
        }
    }

    private boolean ensureAdapterOn() {
        // A suspended adapter counts as off even if the system reports it enabled.
        if (!adapterSuspended && adapterIsEnabled()) {
            return true;
        }
        suspendForAdapterOff();
        return false;
    }
}
