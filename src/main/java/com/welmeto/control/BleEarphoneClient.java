package com.welmeto.control;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Queue;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class BleEarphoneClient {
    /**
     * Lets callers name the OTA listener through this class; it adds no methods.
     */
    public interface OtaListener extends BesOtaSession.Listener {}

    private static final String TAG = "BTBahaGatt";
    private static final long CLASSIC_WAKE_SETTLE_DELAY_MS = 600L;
    private static final long PASSIVE_WAKE_ARM_DELAY_MS = 2_500L;
    private static final long SYSTEM_WAKE_CHECK_MS = 5_000L;

    static final String TARGET_LOST = "设备已失联，请重新选择助听器";
    /**
     * HCI reason 0x16 marks a disconnect started by the local host rather than by the remote side
     * or a timeout.
     */
    private static final int GATT_STATUS_LOCAL_HOST_TERMINATED = 0x16;
    private static final long CCC_SETTLE_DELAY_MS = 350L;

    private static final long CONTROL_WRITE_TIMEOUT_MS = 3_000L;

    private static final long OTA_WRITE_TIMEOUT_MS = 8_000L;

    /**
     * At the 8 ms pace at most 125 writes go out per second, about 30.5 kB/s with 244-byte chunks.
     * The 12 ms retry pace and the 18 ms safe pace allow about 83 and 55 writes per second.
     */
    private static final long OTA_INITIAL_DATA_PACE_MS = 8L;
    private static final long ACTIVE_CONTROL_WRITE_RECOVERY_MS = 12_000;

    private static final long CONNECTED_SERVICE_SETTLE_DELAY_MS = 180L;
    private static final long CONTROL_CCC_CALLBACK_TIMEOUT_MS = 4_000L;
    private static final long CONTROL_PRIORITY_RETRY_MS = 160L;
    private static final long CONTROL_WRITE_GAP_MS = 60L;
    private static final int MAX_CONNECTION_ATTEMPTS = 5;
    private static final long OTA_BACKPRESSURE_RECOVERY_MS = 2_000L;
    private static final long OTA_BACKPRESSURE_SAFE_MS = 256L;
    private static final long OTA_BACKPRESSURE_SLOW_MS = 64L;
    private static final int OTA_FALLBACK_MTU = 185;
    /**
     * The message quotes the 10-second window of OTA_INACTIVITY_TIMEOUT_MS, so change both
     * together.
     */
    static final String OTA_INACTIVITY_FAILURE = "升级失败：连续10秒无升级数据，请重试";
    static final long OTA_INACTIVITY_TIMEOUT_MS = 10_000L;
    /**
     * An ATT write carries MTU minus 3 bytes, so 247 gives 244-byte OTA chunks and the 185
     * fallback gives 182.
     */
    private static final int OTA_PREFERRED_MTU = 247;
    private static final long OTA_RESULT_TIMEOUT_MS = 30_000L;
    private static final long OTA_RETRY_DATA_PACE_MS = 12L;
    private static final long OTA_SAFE_DATA_PACE_MS = 18L;
    private static final long OTA_WRITE_RETRY_MS = 2L;
    /**
     * At 189 each write carries 186 bytes.
     */
    private static final int OWN_VOICE_MIN_MTU = 189;
    private static final long SERVICE_DISCOVERY_TIMEOUT_MS = 8_000L;
    private static final long SETTINGS_SNAPSHOT_QUEUE_MS = 8_000L;
    private static final long SETTINGS_SNAPSHOT_REPLY_MS = 2_500L;
    private static final long USER_DISCONNECT_TIMEOUT_MS = 3_000L;
    /**
     * This is the standard Client Characteristic Configuration descriptor, which is written to
     * turn notifications on.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID GAIA_SERVICE = UUID.fromString("00001100-d102-11e1-9b23-00025b00a5a5");
    private static final UUID GAIA_COMMAND = UUID.fromString("00001101-d102-11e1-9b23-00025b00a5a5");
    private static final UUID GAIA_RESPONSE = UUID.fromString("00001102-d102-11e1-9b23-00025b00a5a5");
    private static final UUID DATAPATH_SERVICE = UUID.fromString("01000100-0000-1000-8000-009078563412");
    private static final UUID DATAPATH_TX = UUID.fromString("02000200-0000-1000-8000-009178563412");
    private static final UUID DATAPATH_RX = UUID.fromString("03000300-0000-1000-8000-009278563412");
    private static final UUID FEF8 = UUID.fromString("0000fef8-0000-1000-8000-00805f9b34fb");
    private static final UUID OTA_SERVICE = UUID.fromString("66666666-6666-6666-6666-666666666666");
    private static final UUID OTA_CHARACTERISTIC = UUID.fromString("77777777-7777-7777-7777-777777777777");

    private volatile BooleanSupplier controlAccess = () -> true;
    /**
     * These tasks are kept as fields so the same Runnable instance reaches both postDelayed and
     * removeCallbacks. Handler matches callbacks by identity, so a fresh method reference would
     * never be removed.
     */
    private final Runnable otaStartWhenControlIdle = this::startFirmwareUpdateWhenControlIdle;
    private final Runnable ltPrescriptionLinkTask = this::prepareLtPrescriptionWhenIdle;
    private final Runnable ownVoiceLinkTask = this::prepareOwnVoiceLinkWhenIdle;
    private final Runnable fittingLinkTask = this::prepareFittingLinkWhenIdle;
    private volatile boolean initialTimeSyncSent;
    private boolean userDisconnectPending;
    private int otaWriteInFlightType = -1;

    private long connectionAttemptStartedMs;
    private static final long CONNECTION_READY_TIMEOUT_MS = 30_000L;
    private long connectionEstablishedMs = -1L;

    private volatile int displayLanguage = 2;

    private volatile int remotePowerState = 0;

    private final Runnable initialStateSyncTask = this::synchronizeTimeAndRequestState;

    private volatile boolean adapterSuspended;
    private long appCallRingingAckMs;
    private boolean appCallRingingAcknowledged;
    private boolean appCallRingtoneSupported;
    private boolean appCallStateSupported;
    private boolean backgroundReconnectEnabled;
    private boolean classicReceiverRegistered;
    private int connectionEpoch;
    private BluetoothGattDescriptor controlDescriptor;
    private Runnable controlDescriptorRetryTask;
    private Runnable controlDescriptorSettleTask;
    private ControlOwnership controlOwner;
    private boolean controlPriorityUpdatePending;
    private boolean controlSessionActive;
    private byte[] controlWriteInFlight;
    private boolean controlWriteTimeoutExtended;
    private int descriptorWriteAttempts;
    private long expectedRestartUntilMs;
    private long fittingLinkDeadlineMs;
    private Consumer<Boolean> fittingLinkReady;
    private volatile boolean fittingMtuPending;
    private volatile BluetoothGatt gatt;
    private byte[] hearingLevelAckFrame;
    private volatile boolean ltPrescriptionExclusive;
    private long ltPrescriptionLinkDeadlineMs;
    private Consumer<Boolean> ltPrescriptionLinkReady;
    private boolean notificationsReady;
    private long otaBackpressureSinceMs;
    private volatile BluetoothGattCharacteristic otaCharacteristic;
    private boolean otaCompatibilityMode;
    private long otaDataWritesStarted;
    private BluetoothGattDescriptor otaDescriptor;
    private int otaDescriptorWriteAttempts;
    private boolean otaDescriptorWriteStarted;
    private boolean otaFastDataWritesEnabled;
    private boolean otaInactivityExpired;
    private boolean otaMtuFallbackRequested;
    private long otaNextDataDeadlineNs;
    private long otaNoResponseDeadlineNs;
    private long otaNoResponseDrainUntilMs;
    private boolean otaNoResponseWriteInFlight;
    private volatile boolean otaNotificationsReady;
    private long otaPendingSinceMs;
    private byte[] otaPendingWrite;
    private int otaRecoveryAttempts;
    private byte[] otaRecoveryImage;
    private OtaListener otaRecoveryListener;
    private boolean otaRecoveryPending;
    private volatile BesOtaSession otaSession;
    private volatile int otaSessionGeneration;
    private int otaStartConnectionEpoch;
    private volatile boolean otaStartWaitingForControl;
    private volatile boolean otaStarting;
    private int otaWriteAttempts;
    private boolean otaWriteInFlight;
    private volatile boolean ownVoiceExclusive;
    private long ownVoiceLinkDeadlineMs;
    private Consumer<Boolean> ownVoiceLinkReady;
    private volatile boolean ownVoiceMtuPending;
    private boolean ownerCancelPending;
    private boolean ownerInitialProbe;
    private long ownerNoticeDeadline;
    private boolean ownerReadPending;
    private int ownerReadStartAttempts;
    private long ownerSwitchDeadline;
    private int ownerWriteOp;
    private boolean ownershipPaused;
    private boolean ownershipReleasing;
    private boolean passiveWakeConnectEnabled;
    private int[] pendingManualTimeSync;
    private int reconnectAttempt;
    private boolean reconnectEnabled;
    private BluetoothGattCharacteristic rx;
    private boolean selectedSystemBond;
    private boolean serviceDiscoveryStarted;
    private boolean settingsSnapshotAgain;
    private byte[] settingsSnapshotFrame;
    private long settingsSnapshotSeen;
    private boolean settingsSnapshotSent;
    private int settingsSnapshotSupport;
    private long startupProbeStartedMs;
    private String startupReplyLogKey;
    private long startupReplyLogMs;
    private long systemWakeNotBeforeMs;
    private BluetoothDevice targetDevice;
    private boolean thresholdExitHold;
    private int thresholdExitLateAcks;
    private byte[] thresholdExitPriorTone;
    private boolean thresholdExitStopRetried;
    private boolean timeSyncAwaitingLanguage;
    private Consumer<Boolean> toneAckCompletion;
    private byte[] toneAckFrame;
    private BluetoothGattCharacteristic tx;
    private volatile boolean writing;
    private boolean waitingForClassicRecovery;
    private volatile long otaResultDeadlineMs = -1L;
    /**
     * Every Runnable here is posted to this main-thread handler, so timeouts and retries run one
     * at a time on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HandlerThread otaIoThread = new HandlerThread("BTBahaOtaIo");
    /**
     * ArrayDeque is not synchronized and rejects null, so only non-null frames may be queued, from
     * one thread.
     */
    private final Queue<byte[]> writes = new ArrayDeque<>();
    /**
     * Keyed by array identity, so a completion is found only with the same byte[] instance that
     * was queued. Two frames with equal bytes stay separate entries.
     */
    private final IdentityHashMap<byte[], Consumer<Boolean>> toneCompletions = new IdentityHashMap<>();

    // Releases a hearing-level frame whose execution ACK never arrived so the queue can continue.
    private final Runnable hearingLevelAckTimeout = () -> {
        // A null frame means the ACK already arrived or was cleared, so a late timeout does
        // nothing.
        byte[] frame = this.hearingLevelAckFrame;
        if (frame == null) {
            return;
        }
        Log.w(TAG, "Hearing settings execution timeout token=" + HearingLevelPacketPolicy.token(frame)
                + "; release for readback");
        // The pending frame is cleared before the failure is reported, so anything the callback
        // does sees no ACK still outstanding. The next write then keeps the usual 60 ms gap.
        clearHearingLevelAck();
        notifyCommandWriteComplete(frame, false);
        handler.postDelayed(this::writeNext, CONTROL_WRITE_GAP_MS);
    };
    private final Runnable toneAckTimeout = () -> {
        // A tone ACK that already arrived makes this timeout a no-op, as with hearing levels.
        if (toneAckFrame == null) {
            return;
        }
        // When releaseThresholdExitToneAck takes the frame, the link is kept. Only other missed
        // tone ACKs tear down and reconnect the GATT.
        if (releaseThresholdExitToneAck()) {
            return;
        }
        Log.w(TAG, "Audiometry execution ACK timed out; recycling the command channel");
        recycleGattAndReconnect("测试音未获设备确认，正在重连", false);
    };
    /**
     * Restart reads are denied until a supplier is set, while controlAccess starts out allowing
     * access.
     */
    private volatile BooleanSupplier firmwareRestartReadAccess = () -> false;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final BesOtaSession.ResumeState otaResumeState = new BesOtaSession.ResumeState();
    /**
     * 23 is the default ATT MTU before any exchange, leaving 20 bytes per write.
     */
    private int negotiatedMtu = 23;
    private final Runnable relaxControlPriorityTask = this::applyControlPriorityWhenIdle;
    private long otaFastDataPaceMs = OTA_INITIAL_DATA_PACE_MS;
    private volatile long otaLastActivityMs = -1L;
    private int pendingDeviceLanguage = -1;
    private final Runnable deviceLanguageChangeTimeout = this::expireDeviceLanguageChange;
    private int ownerCccFailureStatus = -1;
    private final Runnable ownerPollTask = this::readControlOwnership;
    private final Runnable ownerOperationTimeout = this::ownershipOperationTimedOut;
    private final Runnable ownerYieldTask = this::respondToControlHandoff;
    private int lastCallActionSequence = -1;
    private final PhoneAudioWear phoneAudioWear = new PhoneAudioWear();
    private final TerminalStartupGate startupGate = new TerminalStartupGate();
    private final Runnable startupProbeTask = this::pollTerminalStartup;
    private volatile String classicPairingAddress = "";
    private final ClassicLinkRecovery classicLinkRecovery = new ClassicLinkRecovery();
    private final Runnable classicWakeRecoveryTask = this::recoverControlAfterClassicWake;
    private final Runnable systemWakeCheckTask = this::checkSystemWakeLinks;
    private final BleBondRecovery bondRecovery = new BleBondRecovery();

    // Tracks adapter power, ACL links and audio profile links of the target device.
    private final BroadcastReceiver classicLinkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
                int adapterState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
                // These are BluetoothAdapter states: 10 (off) and 13 (turning off) suspend the
                // client, 12 (on) resumes it, and 11 (turning on) is ignored.
                if (adapterState != 13 && adapterState != 10) {
                    if (adapterState == 12) {
                        BleEarphoneClient.this.resumeAfterAdapterOn();
                    }
                } else {
                    BleEarphoneClient.this.suspendForAdapterOff();
                }
                return;
            }
            // ACL connect and disconnect fall through to the system wake check below. Every other
            // action is mapped to a profile bit or dropped.
            if (!"android.bluetooth.device.action.ACL_CONNECTED".equals(action)
                    && !"android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
                // Profile bit: 1 = A2DP, 2 = headset, 4 = LE audio, 8 = hearing aid.
                int profile;
                if ("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
                    profile = 1;
                } else if ("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
                    profile = 2;
                } else if ("android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED".equals(action)) {
                    profile = 4;
                } else {
                    if (!"android.bluetooth.hearingaid.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
                        return;
                    }
                    profile = 8;
                }
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                if (device != null && BleEarphoneClient.this.classicLinkRecovery.isTarget(device.getAddress())) {
                    int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
                    // Only settled profile states count, 2 for connected and 0 for disconnected;
                    // connecting and disconnecting events are dropped.
                    if (state != 2 && state != 0) {
                        return;
                    }
                    BleEarphoneClient.this.classicLinkRecovery.onProfileState(device.getAddress(), profile, state == 2);
                    Log.i(TAG, "classic wake event address=" + device.getAddress() + " profile=" + profile
                            + " state=" + state);
                    // Each event replaces any pending recovery, so only the latest profile state
                    // leads to one recovery run.
                    BleEarphoneClient.this.handler.removeCallbacks(BleEarphoneClient.this.classicWakeRecoveryTask);
                    long delayUntilRecovery = BleEarphoneClient.this.classicLinkRecovery
                            .delayUntilRecovery(SystemClock.elapsedRealtime());
                    // A negative delay means no recovery is due, so nothing is scheduled.
                    if (delayUntilRecovery >= 0L) {
                        // Recovery waits at least 600 ms even when it is already due.
                        BleEarphoneClient.this.handler.postDelayed(BleEarphoneClient.this.classicWakeRecoveryTask,
                                Math.max(delayUntilRecovery, CLASSIC_WAKE_SETTLE_DELAY_MS));
                    }
                }
                return;
            }
            BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            // ACL changes of other devices are ignored.
            if (device != null && BleEarphoneClient.this.classicLinkRecovery.isTarget(device.getAddress())) {
                BleEarphoneClient.this.scheduleSystemWakeCheck();
            }
        }
    };
    private int settingsSnapshotStart = -1;
    private final Runnable settingsSnapshotTimeout = this::settingsSnapshotTimedOut;
}
