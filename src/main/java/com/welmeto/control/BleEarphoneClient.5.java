package com.welmeto.control;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import java.util.Arrays;
import java.util.function.Consumer;

public final class BleEarphoneClient {
    private static final String TAG = "BTBahaGatt";

    public interface Listener {
        void onConnectionChanged(boolean ready, String message);
        default void onControlYielded(String reason) {
        }
        void onPacket(EarphoneProtocol.Packet packet);
        /** Own-voice audio frames, delivered separately from protocol packets. */
        void onOwnVoiceAudio(byte[] audio);
        void onCommandWriteComplete(int command, byte[] payload, boolean success);
        default void onControlOccupied(String ownerPackage, boolean broadcast) {
        }
        /**
         * By default the client does not yield control.
         */
        default boolean canYieldControl() {
            return false;
        }
        default void onBondRepairRequired(String address, String deviceName) {
        }
        /** Defaults to {@link #onBondRepairRequired(String, String)}. */
        default void onControlAuthenticationFailure(String address, String deviceName) {
            onBondRepairRequired(address, deviceName);
        }
    }

    private final Context context;
    private final Handler otaHandler;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private volatile BluetoothGatt gatt;
    private BluetoothGattCharacteristic tx;
    private BluetoothGattCharacteristic rx;
    private boolean notificationsReady;
    private BluetoothDevice targetDevice;
    private boolean reconnectEnabled;
    private int reconnectAttempt;
    private int connectionEpoch;
    public interface OtaListener extends BesOtaSession.Listener {}
    private final Runnable reconnectTask;
    private boolean passiveWakeConnectEnabled;
    private final Runnable passiveWakeConnectTask;
    private final Runnable connectionReadyTimeout;
    private final Runnable serviceDiscoveryTask;
    private final Runnable serviceDiscoveryTimeout;
    private final Runnable classicWakeRecoveryTask = this::recoverControlAfterClassicWake;
    private final TerminalStartupGate startupGate = new TerminalStartupGate();
    private final BleBondRecovery bondRecovery = new BleBondRecovery();
    private Consumer<Boolean> fittingLinkReady;
    private Consumer<Boolean> ownVoiceLinkReady;
    private volatile boolean fittingMtuPending;
    private volatile boolean ownVoiceMtuPending;
    private volatile boolean ownVoiceExclusive;
    private volatile boolean ltPrescriptionExclusive;
    private boolean ownershipReleasing;
    private volatile boolean writing;

    private static final int OTA_IDLE_TIMEOUT_MS = 10_000;
    private static final long OTA_FAILURE_RETRY_HOLDOFF_MS = 150L;
    private static final long DEFAULT_OTA_PACKET_GAP_MS = 8L;
    private static final long COMPATIBILITY_OTA_PACKET_GAP_MS = 12L;
    private final Runnable otaInactivityTimeout;
    private final Runnable otaRecoveryTask;
    private byte[] otaPendingWrite;
    private boolean otaWriteInFlight;
    private int otaWriteInFlightType = -1;
    private int otaWriteAttempts;
    /**
     * -1 means no OTA activity has been recorded.
     */
    private volatile long otaLastActivityMs = -1L;
    private volatile long otaResultDeadlineMs = -1L;
    private boolean otaNoResponseWriteInFlight;
    private boolean otaFastDataWritesEnabled;
    private long otaFastDataPaceMs = DEFAULT_OTA_PACKET_GAP_MS;
    private long otaNoResponseDrainUntilMs;
    private long otaPendingSinceMs;
    private long otaBackpressureSinceMs;
    private long otaNoResponseDeadlineNs;
    private long otaNextDataDeadlineNs;
    private long otaDataWritesStarted;
    private boolean otaMtuFallbackRequested;
    private boolean otaDescriptorWriteStarted;
    private int otaDescriptorWriteAttempts;
    private volatile boolean otaNotificationsReady;
    private volatile BluetoothGattCharacteristic otaCharacteristic;
    private volatile BesOtaSession otaSession;
    private final BesOtaSession.ResumeState otaResumeState = new BesOtaSession.ResumeState();
    private volatile boolean otaStarting;
    private volatile boolean otaStartWaitingForControl;
    private int otaStartConnectionEpoch;
    private byte[] otaRecoveryImage;
    private OtaListener otaRecoveryListener;
    private boolean otaRecoveryPending;
    private int otaRecoveryAttempts;
    private final Runnable otaWriteTimeout;
    private boolean otaInactivityExpired;
    private boolean backgroundReconnectEnabled;
    private boolean waitingForClassicRecovery;
    private volatile boolean adapterSuspended;
    private boolean otaCompatibilityMode;
    private final Runnable otaStartWhenControlIdle = this::startFirmwareUpdateWhenControlIdle;
    private volatile int otaSessionGeneration;
    /**
     * Without an OTA, a recovery or a startup wait, the target is dropped. Otherwise it is kept
     * and the active client is replaced by a passive LE connection.
     */
    private void stopAfterReconnectLimit() {
        if (isClassicPairingSuspended()) return;
        if (!ensureAdapterOn()) return;
        if (!isOtaActive() && !otaRecoveryPending && !startupGate.waiting()) {
            forgetLostTarget();
            return;
        }
        reconnectEnabled = false;
        waitingForClassicRecovery = true;
        scheduleSystemWakeCheck();
        handler.removeCallbacks(reconnectTask);
        handler.removeCallbacks(connectionReadyTimeout);
        BluetoothGatt oldGatt = gatt;
        // The field is cleared before closing so callbacks from the old client no longer match the
        // current one.
        gatt = null;
        if (oldGatt != null) {
            oldGatt.close();
        }
        resetTransportState();
        BluetoothDevice device = targetDevice;
        backgroundReconnectEnabled = device != null;
        if (backgroundReconnectEnabled) {
            // Passive auto-connect over LE so the device reconnects once it is back in range.
            gatt = device.connectGatt(context, true, callback,
                    BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler);
            // connectGatt can return null, and then no passive reconnect is pending.
            backgroundReconnectEnabled = gatt != null;
        }
        Log.i(TAG, "BLE retry budget exhausted; passive range reconnect=" + backgroundReconnectEnabled
                + " classicWake=" + waitingForClassicRecovery);
        listener.onConnectionChanged(false, backgroundReconnectEnabled
                ? "设备暂时离开范围，靠近后将自动连接"
                : "连接失败，请唤醒设备后重试");
    }
    private void forgetLostTarget() {
        close();
        listener.onConnectionChanged(false, "设备已失联，请重新选择助听器");
    }
    /**
     * The failed client may no longer be the current one. Only a matching field is cleared, and
     * every scheduled reconnect or discovery task is cancelled so nothing retries the connection.
     */
    private void stopForControlAuthenticationFailure(BluetoothGatt failedGatt, int status) {
        BluetoothDevice device = failedGatt == null ? targetDevice : failedGatt.getDevice();
        // An empty address is passed on when no device is known.
        String address = device == null ? "" : device.getAddress();
        String deviceName = device == null ? "助听器" : safeName(device);
        reconnectEnabled = false;
        passiveWakeConnectEnabled = false;
        backgroundReconnectEnabled = false;
        waitingForClassicRecovery = false;
        handler.removeCallbacks(reconnectTask);
        handler.removeCallbacks(passiveWakeConnectTask);
        handler.removeCallbacks(connectionReadyTimeout);
        handler.removeCallbacks(serviceDiscoveryTask);
        handler.removeCallbacks(serviceDiscoveryTimeout);
        handler.removeCallbacks(classicWakeRecoveryTask);
        if (gatt == failedGatt) {
            gatt = null;
        }
        if (failedGatt != null) {
            failedGatt.close();
        }
        resetTransportState();
        Log.w(TAG, "control CCC authentication failed after fresh-client retry status=" + status
                + " address=" + address);
        listener.onConnectionChanged(false, "控制连接认证失败，需要检查配对");
        listener.onControlAuthenticationFailure(address, deviceName);
    }
    public int getLastControlAuthenticationStatus() {
        return bondRecovery.lastAuthenticationStatus();
    }
    private String attemptSuffix() {
        // The limit shown here is fixed at 5, independent of the retry logic.
        return "（第 " + reconnectAttempt + "/5 次）";
    }
    public boolean isReady() {
        // The client is never ready while ownership is being released, even if the transport is
        // fully set up.
        if (ownershipReleasing) {
            return false;
        }
        return !isClassicPairingSuspended()
                && !adapterSuspended
                && gatt != null
                && tx != null
                && rx != null
                && notificationsReady
                && !startupGate.waiting();
    }
    public boolean isOtaActive() {
        BesOtaSession session = otaSession;
        return otaStartWaitingForControl || otaRecoveryPending || otaStarting || (session != null && session.isActive());
    }
    /**
     * OTA needs sole use of the link: no exclusive mode, no MTU negotiation and no pending link
     * callback.
     */
    private boolean firmwareUpdateTransportReady() {
        return (isReady() || isOtaRecoveryTransportReady()) && gatt != null && otaCharacteristic != null
                && !ownVoiceExclusive
                && !ltPrescriptionExclusive && !ownVoiceMtuPending && !fittingMtuPending
                && fittingLinkReady == null && ownVoiceLinkReady == null;
    }
    private void logFirmwareStartRejected(String stage) {
        Log.w(TAG, "OTA start rejected stage=" + stage
                + " controlReady=" + isReady()
                + " gatt=" + (gatt != null)
                + " otaCharacteristic=" + (otaCharacteristic != null)
                + " writing=" + writing
                + " active=" + isOtaActive()
                + " exclusive=" + ownVoiceExclusive
                + " mtuPending=" + (ownVoiceMtuPending || fittingMtuPending)
                + " linkPending=" + (ownVoiceLinkReady != null || fittingLinkReady != null));
    }
    private void failPendingFirmwareStart() {
        OtaListener pendingListener = otaRecoveryListener;
        clearOtaRecovery();
        if (pendingListener != null) {
            pendingListener.onOtaFinished(false, "升级通道尚未就绪，请重新连接设备后重试");
        }
    }
    /** Ignored while a firmware update is in progress. */
    public void setFirmwareCompatibilityMode(boolean compatibilityMode) {
        if (!isOtaActive()) {
            otaCompatibilityMode = compatibilityMode;
        }
    }
    public boolean startFirmwareUpdate(
            byte[] image, OtaListener listener) {
        // A held otaRecoveryListener means a deferred start or a recovery already owns the update,
        // so a second request is rejected.
        if (image == null || listener == null || isOtaActive()
                || otaRecoveryListener != null || !firmwareUpdateTransportReady()) {
            logFirmwareStartRejected("request");
            return false;
        }
        clearOtaRecovery();
        boolean compatibilityMode = otaCompatibilityMode;
        otaFastDataWritesEnabled = true;
        // The gap between data packets is 12 ms in compatibility mode and 8 ms otherwise.
        otaFastDataPaceMs = compatibilityMode
                ? COMPATIBILITY_OTA_PACKET_GAP_MS : DEFAULT_OTA_PACKET_GAP_MS;
        Log.i(TAG, "OTA pacing compatibility=" + compatibilityMode + " packetGapMs=" + otaFastDataPaceMs);
        otaNextDataDeadlineNs = 0L;
        // The image is copied so recovery restarts use the bytes as they were at the start, even
        // if the caller later reuses its array.
        otaRecoveryImage = Arrays.copyOf(image, image.length);
        otaRecoveryListener = listener;
        otaLastActivityMs = SystemClock.elapsedRealtime();
        // The idle timer is armed before any deferral, so a start that waits too long for a
        // control write still fails after the timeout.
        handler.postDelayed(otaInactivityTimeout, OTA_IDLE_TIMEOUT_MS);
        // A control write is in flight. The start is deferred and tied to the current connection
        // epoch, so a reconnect in between cancels it rather than starting on a new link.
        if (writing) {
            otaStartWaitingForControl = true;
            otaStartConnectionEpoch = connectionEpoch;
            // Queued control commands are dropped so only the write already in flight has to
            // finish.
            clearQueuedControls();
            Log.i(TAG, "OTA start waiting for control write completion epoch=" + connectionEpoch);
            handler.post(otaStartWhenControlIdle);
            return true;
        }
        boolean started = startFirmwareUpdateInternal(otaRecoveryImage, listener);
        // Clearing the recovery state releases otaRecoveryListener. Otherwise every later start
        // would be rejected.
        if (!started) clearOtaRecovery();
        return started;
    }
    private boolean startFirmwareUpdateInternal(
            byte[] image, OtaListener listener) {
        if (!firmwareUpdateTransportReady() || isOtaActive() || writing) {
            logFirmwareStartRejected("transport");
            return false;
        }
        final int sessionGeneration;
        // Each session gets a new generation number. Its callbacks capture that number and drop
        // anything from a session that has since been replaced, so a late callback cannot drive
        // the current session.
        synchronized (this) {
            sessionGeneration = ++otaSessionGeneration;
        }
        try {
            otaSession = new BesOtaSession(image, otaResumeState, otaHandler,
                    packet -> sessionGeneration == otaSessionGeneration && writeOtaPacket(packet),
                    segment -> {
                        if (sessionGeneration == otaSessionGeneration)
                            handleOtaSegmentRetry(segment);
                    },
                    new BesOtaSession.Listener() {
                        @Override public void onOtaActivity() { noteOtaActivity(sessionGeneration); }

                        @Override public void onOtaProgress(int percent, String message) {
                            if (sessionGeneration != otaSessionGeneration) return;
                            // Session callbacks can arrive on the OTA handler thread. They are
                            // re-posted to the main looper so that OTA state and the listener are
                            // only touched there.
                            if (Looper.myLooper() != Looper.getMainLooper()) {
                                handler.post(() -> onOtaProgress(percent, message));
                                return;
                            }
                            listener.onOtaProgress(percent, message);
                        }

                        @Override public void onOtaFinished(boolean success, String message) {
                            if (sessionGeneration != otaSessionGeneration) return;
                            if (Looper.myLooper() != Looper.getMainLooper()) {
                                handler.post(() -> onOtaFinished(success, message));
                                return;
                            }
                            // This must be read before otaSession is set to null below, or every
                            // failure would look non-retryable.
                            final boolean retryableTransportFailure =
                                    otaSession != null && otaSession.isRetryableFailure();
                            if (success) beginTerminalRestart();
                            boolean inactivityExpired = otaInactivityExpired;
                            otaHandler.removeCallbacks(otaWriteTimeout);
                            otaStarting = false;
                            otaNotificationsReady = false;
                            otaDescriptorWriteStarted = false;
                            otaSession = null;
                            if (!success && retryableTransportFailure
                                    && otaRecoveryImage != null && otaRecoveryListener != null
                                    && beginOtaRecovery()) {
                                otaRecoveryAttempts++;
                                otaRecoveryPending = true;
                                // The percentage is computed in long arithmetic so a large offset
                                // times 100 cannot overflow int. The divisor of at least 1 guards
                                // an empty image, and the cap keeps a resumed transfer below 100.
                                // Example: offset 600000 of a 1000000-byte image gives 60.
                                int recoveryPercent = Math.min(99,
                                        (int) ((long) otaResumeState.verifiedOffset() * 100L
                                                / Math.max(1, otaRecoveryImage.length)));
                                otaRecoveryListener.onOtaProgress(recoveryPercent,
                                        "蓝牙短暂中断，正在自动重连并从断点继续");
                                // By the time the holdoff expires, a newer session or a cleared
                                // recovery may have replaced this one. In that case the GATT
                                // client is left alone.
                                handler.postDelayed(() -> {
                                    if (sessionGeneration == otaSessionGeneration && otaRecoveryPending) {
                                        if (gatt != null) {
                                            recycleGattAndReconnect("升级会话正在自动恢复", false);
                                        }
                                    }
                                }, OTA_FAILURE_RETRY_HOLDOFF_MS);
                                return;
                            }
                            // This is read again because beginOtaRecovery can set the inactivity
                            // flag during the check above.
                            inactivityExpired = otaInactivityExpired;
                            // The 10 seconds in this message mirror OTA_IDLE_TIMEOUT_MS.
                            String reportedMessage = !success && inactivityExpired
                                    ? "升级失败：连续10秒无升级数据，请重试"
                                    : message;
                            clearOtaRecovery();
                            listener.onOtaFinished(success, reportedMessage);
                            // A failure from inactivity is reported without recycling the link.
                            // Other failures recycle the GATT client after the holdoff, but only
                            // if no new session has started meanwhile.
                            if (!success && !inactivityExpired) {
                                int failedGeneration = otaSessionGeneration;
                                // Recycle the GATT client so a later attempt starts with a fresh one.
                                handler.postDelayed(() -> {
                                    if (failedGeneration == otaSessionGeneration && gatt != null) {
                                        recycleGattAndReconnect("升级会话已复位，正在重新连接", false);
                                    }
                                }, OTA_FAILURE_RETRY_HOLDOFF_MS);
                            }
                        }

                        @Override public void onOtaAwaitingRestart(String message) {
                            if (sessionGeneration != otaSessionGeneration) return;
                            if (Looper.myLooper() != Looper.getMainLooper()) {
                                handler.post(() -> onOtaAwaitingRestart(message));
                                return;
                            }
                            otaHandler.removeCallbacks(otaWriteTimeout);
                            otaStarting = false;
                            otaNotificationsReady = false;
                            otaDescriptorWriteStarted = false;
                            otaSession = null;
                            beginTerminalRestart();
                            clearOtaRecovery();
                            listener.onOtaAwaitingRestart(message);
                        }
                    }, otaCompatibilityMode);
        } catch (IllegalArgumentException e) {
            clearOtaRecovery();
            listener.onOtaFinished(false, e.getMessage());
            return false;
        }
        // Transfer bookkeeping is reset per session so nothing carries over from an earlier or
        // interrupted transfer.
        clearQueuedControls();
        otaStarting = true;
        otaNotificationsReady = false;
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
        // Ask for MTU 247 first; fall back to 185 if that request cannot be started.
        if (!gatt.requestMtu(247)) {
            otaMtuFallbackRequested = true;
            Log.w(TAG, "MTU 247 request did not start; falling back to 185");
            if (!gatt.requestMtu(185)) {
                otaStarting = false;
                otaSession = null;
                return false;
            }
        }
        return true;
    }
    private void startFirmwareUpdateWhenControlIdle() {
        if (!otaStartWaitingForControl) return;
        if (isOtaInactivityExpired(otaLastActivityMs, SystemClock.elapsedRealtime())) {
            failOtaAfterInactivity();
            return;
        }
        // A changed epoch means the link the start was queued on is gone.
        if (connectionEpoch != otaStartConnectionEpoch || !firmwareUpdateTransportReady()) {
            logFirmwareStartRejected("waiting-control");
            failPendingFirmwareStart();
            return;
        }
        if (writing) {
            // The check runs every 50 ms until the control write finishes.
            handler.postDelayed(otaStartWhenControlIdle, 50L);
            return;
        }
        otaStartWaitingForControl = false;
        Log.i(TAG, "OTA control write completed; entering upgrade transport");
        if (!startFirmwareUpdateInternal(
                otaRecoveryImage, otaRecoveryListener)) {
            failPendingFirmwareStart();
        }
    }
    /**
     * Recovery is refused when no activity was ever recorded (-1) or when the idle window has
     * already passed. The flag is set so the final report names the inactivity.
     */
    private boolean beginOtaRecovery() {
        boolean expired = isOtaInactivityExpired(otaLastActivityMs, SystemClock.elapsedRealtime());
        if (expired) otaInactivityExpired = true;
        return otaLastActivityMs >= 0L && !expired;
    }
    private void resumePendingFirmwareUpdate() {
        if (!otaRecoveryPending || otaRecoveryImage == null || otaRecoveryListener == null) return;
        // The resume is retried every 250 ms until the link is ready and no write or session is
        // busy.
        if (!(isReady() || isOtaRecoveryTransportReady()) || writing || otaStarting
                || (otaSession != null && otaSession.isActive())) {
            handler.postDelayed(otaRecoveryTask, 250L); return;
        }
        otaRecoveryPending = false;
        // The retry is re-armed only while recovery data remains. A start that reported failure
        // may already have cleared it.
        if (!startFirmwareUpdateInternal(otaRecoveryImage, otaRecoveryListener)
                && otaRecoveryImage != null && otaRecoveryListener != null) {
            otaRecoveryPending = true;
            handler.postDelayed(otaRecoveryTask, 250L);
        }
    }
    /**
     * Activity only extends the idle window while it is still open, unless a result deadline lies
     * in the future. Once both have lapsed, later activity cannot revive the session.
     */
    private synchronized void noteOtaActivity(int sessionGeneration) {
        if (sessionGeneration != otaSessionGeneration) return;
        long previous = otaLastActivityMs;
        long now = SystemClock.elapsedRealtime();
        // A negative timestamp means no transfer is being tracked.
        if (previous < 0L) return;
        if (isOtaInactivityExpired(previous, now) && otaResultDeadlineMs <= now) {
            return;
        }
        otaLastActivityMs = now;
    }
}
