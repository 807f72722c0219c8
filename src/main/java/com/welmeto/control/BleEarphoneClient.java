/*
 * Keeps one BLE GATT control link to a chosen earphone: it opens the link, finds a control
 * characteristic pair, checks which phone owns control, enables notifications, and runs a startup
 * probe before it reports ready. Command frames wait in the writes queue and go out one at a time
 * through writeNext. Some frames also hold the queue until the device sends an execution ACK.
 * Incoming notifications are joined and split into protocol frames, then passed to the listener.
 * Lost links fall back through a bounded reconnect budget, a passive auto-connect client, and
 * classic-profile or system-link wake checks. Firmware updates share the same GATT but do their
 * writes on a separate HandlerThread. Each OTA session carries a generation number, so callbacks
 * from an old session do nothing.
 */
package com.welmeto.control;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Queue;
import java.util.SimpleTimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Owns one BLE GATT control link to a single target device. All timers and GATT callbacks run on
 * the main-looper handler. Every teardown path clears the gatt field before closing it, then calls
 * resetTransportState, so per-connection state never outlives the link it belonged to.
 *
 * Control client for the earphone: every GATT write goes through the single writes queue, and link
 * preparation, retries and timeouts run as tasks on the main-looper handler.
 */
public final class BleEarphoneClient {
    /**
     * Adds no members to BesOtaSession.Listener, so an OTA caller implements the session callbacks
     * for progress, finish and awaiting restart directly; startFirmwareUpdate takes it and drives
     * these callbacks back on the main looper.
     */
    public interface OtaListener extends BesOtaSession.Listener {}

    private static final String TAG = "BTBahaGatt";
    /**
     * Minimum delay before BLE recovery after a classic profile event; the receiver posts the
     * recovery task after whichever is larger, this or the delay that classicLinkRecovery reports.
     */
    private static final long CLASSIC_WAKE_SETTLE_DELAY_MS = 600L;
    /**
     * Delay before the passive auto-connect client is installed after a stop state is entered,
     * after the adapter comes back on, or when scheduleReconnect re-arms the wait.
     */
    private static final long PASSIVE_WAKE_ARM_DELAY_MS = 2_500L;
    private static final long SYSTEM_WAKE_CHECK_MS = 5_000L;

    /**
     * Lost-target message text shared with the package; forgetLostTarget reports the same literal.
     */
    static final String TARGET_LOST = "设备已失联，请重新选择助听器";
    /**
     * Disconnect status meaning the local host ended the link; handleConnectionStateChange passes
     * it to bondRecovery and logs it, but it does not change the reconnect path.
     */
    private static final int GATT_STATUS_LOCAL_HOST_TERMINATED = 0x16;
    /**
     * Pause after notifications are enabled on tx and before the settle task probes ownership or
     * writes the CCC descriptor.
     */
    private static final long CCC_SETTLE_DELAY_MS = 350L;

    /**
     * Time an ordinary control write may wait for onCharacteristicWrite. During an active control
     * session or threshold-exit hold it is extended once by CONTROL_WRITE_ACTIVE_TIMEOUT_MS,
     * giving 15 s in all before the link is recycled.
     */
    private static final long CONTROL_WRITE_TIMEOUT_MS = 3_000L;

    /**
     * Callback timeout for acknowledged OTA writes other than 0x88; a 0x88 write uses
     * OTA_RESULT_TIMEOUT_MS instead.
     */
    private static final long OTA_WRITE_TIMEOUT_MS = 8_000L;

    /**
     * Only the starting value of otaFastDataPaceMs; startFirmwareUpdate overwrites it with
     * DEFAULT_OTA_PACKET_GAP_MS or COMPATIBILITY_OTA_PACKET_GAP_MS before any data is written.
     */
    private static final long OTA_INITIAL_DATA_PACE_MS = 8L;
    private static final long ACTIVE_CONTROL_WRITE_RECOVERY_MS = 12_000;

    /**
     * Gap between STATE_CONNECTED and the first discoverServices call, posted as
     * serviceDiscoveryTask.
     */
    private static final long CONNECTED_SERVICE_SETTLE_DELAY_MS = 180L;
    /**
     * How long writeNotificationDescriptor waits for the control CCC write callback before
     * handleControlDescriptorTimeout recycles the GATT.
     */
    private static final long CONTROL_CCC_CALLBACK_TIMEOUT_MS = 4_000L;
    /**
     * Re-poll interval for applyControlPriorityWhenIdle while a control write is in flight, and
     * the delay completeOwnVoiceLink uses before re-applying priority.
     */
    private static final long CONTROL_PRIORITY_RETRY_MS = 160L;
    /**
     * Gap before the next queued control write after a completion, an ACK, or a released ACK wait.
     */
    private static final long CONTROL_WRITE_GAP_MS = 60L;
    /**
     * Active reconnect budget. openGatt increments reconnectAttempt before each connectGatt, and
     * both openGatt and scheduleReconnect hand over to stopAfterReconnectLimit once five attempts
     * have been used.
     */
    private static final int MAX_CONNECTION_ATTEMPTS = 5;
    /**
     * Backpressure ladder for refused OTA data writes, timed from the first refusal. At 64 ms the
     * pace rises to 12 ms, at 256 ms it rises to 18 ms, and at 2000 ms the pending write is
     * dropped and the session gets onTransportFailure.
     */
    private static final long OTA_BACKPRESSURE_RECOVERY_MS = 2_000L;
    private static final long OTA_BACKPRESSURE_SAFE_MS = 256L;
    private static final long OTA_BACKPRESSURE_SLOW_MS = 64L;
    /**
     * Lowest MTU at which OTA goes ahead; it is also the single fallback request made when the 247
     * request fails or returns less.
     */
    private static final int OTA_FALLBACK_MTU = 185;
    static final String OTA_INACTIVITY_FAILURE = "升级失败：连续10秒无升级数据，请重试";
    /**
     * Window used by isOtaInactivityExpired and failOtaAfterInactivity; an OTA with no recorded
     * activity for this long is aborted unless a result deadline is still running.
     */
    static final long OTA_INACTIVITY_TIMEOUT_MS = 10_000L;
    private static final int OTA_PREFERRED_MTU = 247;
    /**
     * After an accepted 0x88 write, both the result deadline and that write's callback timeout are
     * set to 30 s.
     */
    private static final long OTA_RESULT_TIMEOUT_MS = 30_000L;
    private static final long OTA_RETRY_DATA_PACE_MS = 12L;
    private static final long OTA_SAFE_DATA_PACE_MS = 18L;
    private static final long OTA_WRITE_RETRY_MS = 2L;
    /**
     * MTU own-voice streaming needs; prepareOwnVoiceLinkWhenIdle asks for 247 and accepts any
     * result of at least 189.
     */
    private static final int OWN_VOICE_MIN_MTU = 189;
    /**
     * Deadline for onServicesDiscovered after discoverServices starts; serviceDiscoveryTimeout
     * recycles the link if control is still not ready.
     */
    private static final long SERVICE_DISCOVERY_TIMEOUT_MS = 8_000L;
    /**
     * Snapshot timers. The 8 s one re-checks while the snapshot request still sits in the queue or
     * in flight. The 2.5 s one waits for the reply after the write has completed.
     */
    private static final long SETTINGS_SNAPSHOT_QUEUE_MS = 8_000L;
    private static final long SETTINGS_SNAPSHOT_REPLY_MS = 2_500L;
    private static final long USER_DISCONNECT_TIMEOUT_MS = 3_000L;
    /**
     * Standard Client Characteristic Configuration descriptor, written to enable notifications on
     * the control and OTA characteristics.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * GAIA pair, tried second. configureDataPath maps GAIA_COMMAND to rx (the write side) and
     * GAIA_RESPONSE to tx (the notify side).
     */
    private static final UUID GAIA_SERVICE = UUID.fromString("00001100-d102-11e1-9b23-00025b00a5a5");
    private static final UUID GAIA_COMMAND = UUID.fromString("00001101-d102-11e1-9b23-00025b00a5a5");
    private static final UUID GAIA_RESPONSE = UUID.fromString("00001102-d102-11e1-9b23-00025b00a5a5");
    /**
     * Preferred data-path pair, tried first. Only when tx is DATAPATH_TX does the settle task read
     * ownership before enabling notifications.
     */
    private static final UUID DATAPATH_SERVICE = UUID.fromString("01000100-0000-1000-8000-009078563412");
    private static final UUID DATAPATH_TX = UUID.fromString("02000200-0000-1000-8000-009178563412");
    private static final UUID DATAPATH_RX = UUID.fromString("03000300-0000-1000-8000-009278563412");
    /**
     * Service searched third; its characteristics are picked by properties through
     * chooseByProperties, not by UUID.
     */
    private static final UUID FEF8 = UUID.fromString("0000fef8-0000-1000-8000-00805f9b34fb");
    /**
     * OTA service and characteristic. Writes and notifications on OTA_CHARACTERISTIC are routed to
     * the OTA session, never to the control parser.
     */
    private static final UUID OTA_SERVICE = UUID.fromString("66666666-6666-6666-6666-666666666666");
    private static final UUID OTA_CHARACTERISTIC = UUID.fromString("77777777-7777-7777-7777-777777777777");
    /**
     * Gate checked before queueing commands, time sync, language change, call actions and ringtone
     * routing; when it returns false, only the firmware restart read can still pass.
     */
    private volatile BooleanSupplier controlAccess = () -> true;
    /**
     * Task fields are kept as fixed instances so removeCallbacks can cancel exactly the copy that
     * was posted.
     */
    private final Runnable otaStartWhenControlIdle = this::startFirmwareUpdateWhenControlIdle;
    private final Runnable ltPrescriptionLinkTask = this::prepareLtPrescriptionWhenIdle;
    private final Runnable ownVoiceLinkTask = this::prepareOwnVoiceLinkWhenIdle;
    private final Runnable fittingLinkTask = this::prepareFittingLinkWhenIdle;
    /**
     * Set once a time sync has been started on this link, so the startup sync task does not repeat
     * it; resetTimeSynchronization clears it on every transport reset.
     */
    private volatile boolean initialTimeSyncSent;
    /**
     * Set by disconnect() while a live GATT is told to disconnect; the next STATE_DISCONNECTED
     * then finishes the disconnect instead of reconnecting, and userDisconnectTimeout forces it
     * after 3 s.
     */
    private boolean userDisconnectPending;
    /**
     * First byte of the OTA write now in flight, or -1 when none is; it is passed back to the
     * session on completion.
     */
    private int otaWriteInFlightType = -1;

    /**
     * Time the current attempt began; BleConnectionTiming uses it with the attempt count to pick
     * the retry delay, and it is logged as elapsed time.
     */
    private long connectionAttemptStartedMs;
    private static final long CONNECTION_READY_TIMEOUT_MS = 30_000L;
    /**
     * Time STATE_CONNECTED arrived, or -1. On disconnect it gives stableMs, the time the link
     * stayed up, for bondRecovery.
     */
    private long connectionEstablishedMs = -1L;

    private volatile int displayLanguage = AppLanguage.DEFAULT;
    /**
     * 0 while the terminal is awake; 1 and 2 are the two stop states taken from 0x221 or 0x21C
     * packets or from waitForRemoteWake, and either one arms the passive wake wait instead of
     * active reconnects.
     */
    private volatile int remotePowerState = 0;

    /**
     * Posted by finishTerminalStartup once the startup gate opens; removed on transport reset and
     * terminal restart so it never runs against a link that is not ready.
     */
    private final Runnable initialStateSyncTask = this::synchronizeTimeAndRequestState;

    /**
     * True while the system adapter is off or became unusable; isReady reports false, and
     * resumeAfterAdapterOn clears it.
     */
    private volatile boolean adapterSuspended;
    /**
     * App call flags, all learned from 0x22F replies. The ringing ACK time is on the uptime clock,
     * and callRingtoneTargetAddress accepts it for 15 s.
     */
    private long appCallRingingAckMs;
    private boolean appCallRingingAcknowledged;
    private boolean appCallRingtoneSupported;
    private boolean appCallStateSupported;
    /**
     * True while stopAfterReconnectLimit has installed an auto-connect GATT for when the device
     * comes back into range; a connect on that client starts a fresh bounded budget.
     */
    private boolean backgroundReconnectEnabled;
    private boolean classicReceiverRegistered;
    /**
     * Incremented by every resetTransportState. Descriptor tasks, notifications and a waiting OTA
     * start capture it and drop their work if the link has changed since.
     */
    private int connectionEpoch;
    private BluetoothGattDescriptor controlDescriptor;
    private Runnable controlDescriptorRetryTask;
    private Runnable controlDescriptorSettleTask;
    /**
     * Ownership record last read from or sent by the device; non-null means ownership was probed
     * on this link, which changes how a CCC failure is handled.
     */
    private ControlOwnership controlOwner;
    private boolean controlPriorityUpdatePending;
    private boolean controlSessionActive;
    /**
     * Copy of the control frame awaiting onCharacteristicWrite; null when none is. Timeouts and
     * completions report its command to the listener.
     */
    private byte[] controlWriteInFlight;
    private boolean controlWriteTimeoutExtended;
    private int descriptorWriteAttempts;
    /**
     * Elapsed-realtime end of a window in which a disconnect counts as an expected restart, not
     * loss of the target; set to 60 s after a restart command.
     */
    private long expectedRestartUntilMs;
    private long fittingLinkDeadlineMs;
    private Consumer<Boolean> fittingLinkReady;
    private volatile boolean fittingMtuPending;
    /**
     * Current client. GATT callbacks compare against it to ignore events from closed clients, so
     * every teardown nulls it before closing.
     */
    private volatile BluetoothGatt gatt;
    /**
     * Hearing-level request still waiting for its execution ACK; while set, writeNext sends
     * nothing, and hearingLevelAckTimeout releases it after 8 s.
     */
    private byte[] hearingLevelAckFrame;
    private volatile boolean ltPrescriptionExclusive;
    private long ltPrescriptionLinkDeadlineMs;
    private Consumer<Boolean> ltPrescriptionLinkReady;
    /**
     * True from markControlReady until the next transport reset. Queue writes, priority changes
     * and ownership decisions depend on it.
     */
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
    /**
     * True when the in-flight OTA write used no-response; completion then comes from
     * completeOtaNoResponseWrite, and a GATT callback only matters if it reports failure.
     */
    private boolean otaNoResponseWriteInFlight;
    private volatile boolean otaNotificationsReady;
    private long otaPendingSinceMs;
    private byte[] otaPendingWrite;
    private int otaRecoveryAttempts;
    private byte[] otaRecoveryImage;
    private OtaListener otaRecoveryListener;
    private boolean otaRecoveryPending;
    private volatile BesOtaSession otaSession;
    /**
     * Bumped for each new session and by clearOtaRecovery. Session callbacks and the write lambda
     * compare their captured value to it, so work from an abandoned session does nothing.
     */
    private volatile int otaSessionGeneration;
    /**
     * Connection epoch at the moment an OTA start began waiting for the control write; a different
     * epoch later means the link was replaced and the start fails.
     */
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

    /**
     * Elapsed-realtime deadline for the OTA result after 0x88 or 0x92 is written, or -1. It
     * stretches the inactivity check so a device busy verifying the image is not aborted.
     */
    private volatile long otaResultDeadlineMs = -1;
    /**
     * Main-looper handler. Connection state, the queue, ownership and most timers are used only
     * from tasks on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Thread for OTA write attempts, pacing and completion; the constructor starts it, and the
     * busy wait in completeOtaNoResponseWrite blocks only this thread.
     */
    private final HandlerThread otaIoThread = new HandlerThread("BTBahaOtaIo");
    /**
     * Pending control frames in send order, guarded by synchronizing on the queue itself. It is an
     * ArrayDeque, so releaseThresholdExitToneAck can push a frame back to the front.
     */
    private final Queue<byte[]> writes = new ArrayDeque<>();
    /**
     * Completions keyed by frame identity, not content, so two equal frames from different callers
     * keep separate callbacks; writeNext polls that same array instance, so remove(frame) finds
     * the right one.
     */
    private final IdentityHashMap<byte[], Consumer<Boolean>> toneCompletions = new IdentityHashMap<>();

    // Releases a hearing-level frame whose execution ACK never arrived so the queue can continue.
    private final Runnable hearingLevelAckTimeout = () -> {
        // Read once so a second timeout after the ACK cleared the field does nothing.
        byte[] frame = this.hearingLevelAckFrame;
        if (frame == null) {
            return;
        }
        Log.w(TAG, "Hearing settings execution timeout token=" + HearingLevelPacketPolicy.token(frame)
                + "; release for readback");
        // The ACK slot is cleared before reporting so that writeNext, posted next, is no longer
        // blocked by it.
        clearHearingLevelAck();
        notifyCommandWriteComplete(frame, false);
        handler.postDelayed(this::writeNext, CONTROL_WRITE_GAP_MS);
    };
    /**
     * Runs 4 s after an audiometry frame is written if no ACK has arrived. Under a threshold-exit
     * hold it releases the wait; otherwise the whole GATT client is recycled.
     */
    private final Runnable toneAckTimeout = () -> {
        if (toneAckFrame == null) {
            return;
        }
        if (releaseThresholdExitToneAck()) {
            return;
        }
        Log.w(TAG, "Audiometry execution ACK timed out; recycling the command channel");
        recycleGattAndReconnect("测试音未获设备确认，正在重连", false);
    };
    /**
     * Lets the bare 0x228 read through queueControlCommand while controlAccess denies all else;
     * defaults to false.
     */
    private volatile BooleanSupplier firmwareRestartReadAccess = () -> false;
    /**
     * Bytes of notifications not yet split into frames; accept() appends to it and keeps any
     * partial frame for the next notification.
     */
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    /**
     * Resume data shared by all sessions in one update, so a recovered session can continue from
     * verifiedOffset instead of restarting.
     */
    private final BesOtaSession.ResumeState otaResumeState = new BesOtaSession.ResumeState();
    /**
     * Last successful MTU; 23 is the BLE default, restored on each transport reset. The fitting
     * and own-voice link checks compare against it.
     */
    private int negotiatedMtu = 23;
    private final Runnable relaxControlPriorityTask = this::applyControlPriorityWhenIdle;
    private long otaFastDataPaceMs = OTA_INITIAL_DATA_PACE_MS;
    /**
     * Elapsed-realtime time of the last OTA activity, or -1 when no update is tracked; a negative
     * value turns off both the inactivity check and noteOtaActivity.
     */
    private volatile long otaLastActivityMs = -1L;
    /**
     * Language sent by setDeviceLanguage and not yet confirmed, or -1. While set, time sync
     * requests are ignored.
     */
    private int pendingDeviceLanguage = -1;
    private final Runnable deviceLanguageChangeTimeout = this::expireDeviceLanguageChange;
    /**
     * Status of a control CCC write that failed after ownership was probed, or -1. The next
     * ownership read decides whether to retry it or treat the device as owned by another phone.
     */
    private int ownerCccFailureStatus = -1;
    private final Runnable ownerPollTask = this::readControlOwnership;
    private final Runnable ownerOperationTimeout = this::ownershipOperationTimedOut;
    private final Runnable ownerYieldTask = this::respondToControlHandoff;
    /**
     * Sequence byte of the last call action handled; a repeated notification with the same
     * sequence does not fire a second action.
     */
    private int lastCallActionSequence = -1;
    private final PhoneAudioWear phoneAudioWear = new PhoneAudioWear();
    private final TerminalStartupGate startupGate = new TerminalStartupGate();
    private final Runnable startupProbeTask = this::pollTerminalStartup;
    /**
     * Address whose BLE control is paused for classic pairing; the empty string means no pause, as
     * isClassicPairingSuspended checks.
     */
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
            // ON resumes and TURNING_OFF or OFF suspends; TURNING_ON and unknown states are
            // ignored.
            if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
                int adapterState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
                if (adapterState != BluetoothAdapter.STATE_TURNING_OFF && adapterState != BluetoothAdapter.STATE_OFF) {
                    if (adapterState == BluetoothAdapter.STATE_ON) {
                        BleEarphoneClient.this.resumeAfterAdapterOn();
                    }
                } else {
                    BleEarphoneClient.this.suspendForAdapterOff();
                }
                return;
            }
            // Plain ACL events only trigger a system-link check; profile events below also update
            // classicLinkRecovery.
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
                // Events for other devices are ignored, since classicLinkRecovery knows only the
                // selected target.
                BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                if (device != null && BleEarphoneClient.this.classicLinkRecovery.isTarget(device.getAddress())) {
                    int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
                    // Intermediate connecting and disconnecting states carry no wake signal, so
                    // only final states are recorded.
                    if (state != BluetoothProfile.STATE_CONNECTED && state != BluetoothProfile.STATE_DISCONNECTED) {
                        return;
                    }
                    BleEarphoneClient.this.classicLinkRecovery.onProfileState(device.getAddress(), profile, state == BluetoothProfile.STATE_CONNECTED);
                    Log.i(TAG, "classic wake event address=" + device.getAddress() + " profile=" + profile
                            + " state=" + state);
                    // Any pending recovery is replaced, so a burst of profile events leads to one
                    // attempt, at least CLASSIC_WAKE_SETTLE_DELAY_MS after the last event; a
                    // negative delay means no recovery is due.
                    BleEarphoneClient.this.handler.removeCallbacks(BleEarphoneClient.this.classicWakeRecoveryTask);
                    long delayUntilRecovery = BleEarphoneClient.this.classicLinkRecovery
                            .delayUntilRecovery(SystemClock.elapsedRealtime());
                    if (delayUntilRecovery >= 0L) {
                        BleEarphoneClient.this.handler.postDelayed(BleEarphoneClient.this.classicWakeRecoveryTask,
                                Math.max(delayUntilRecovery, CLASSIC_WAKE_SETTLE_DELAY_MS));
                    }
                }
                return;
            }
            BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            if (device != null && BleEarphoneClient.this.classicLinkRecovery.isTarget(device.getAddress())) {
                BleEarphoneClient.this.scheduleSystemWakeCheck();
            }
        }
    };
    private int settingsSnapshotStart = -1;
    private final Runnable settingsSnapshotTimeout = this::settingsSnapshotTimedOut;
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
            // The callback is re-posted so state handling runs as its own task on the main-looper
            // handler, after work already queued there.
            handler.post(() -> handleConnectionStateChange(
                    changed, status, newState));
        }

        private void handleConnectionStateChange(BluetoothGatt changed,
                                                 int status,
                                                 int newState) {
            // Events from a client already replaced or closed are dropped; this guard is what
            // makes nulling gatt before close enough to ignore late callbacks.
            if (changed != gatt) return;
            // If the adapter turned off, ensureAdapterOn suspends the link instead, and the event
            // is ignored.
            if (targetDevice != null && !ensureAdapterOn()) return;
            Log.i("BTBahaGatt", "connection state status=" + status
                    + " newState=" + newState
                    + " address=" + changed.getDevice().getAddress());
            // A connection only counts if status is success; a STATE_CONNECTED with an error
            // status falls through and is ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                connectionEstablishedMs = SystemClock.elapsedRealtime();
                // A non-zero power state means this connection came through the passive wake
                // client; a set background flag means it came through the range auto-connect
                // client.
                boolean wakeTransition = remotePowerState != 0;
                boolean vendorWake = wakeTransition
                        || backgroundReconnectEnabled;
                if (vendorWake) {
                    remotePowerState = 0;
                    passiveWakeConnectEnabled = false;
                    backgroundReconnectEnabled = false;
                    waitingForClassicRecovery = false;
                    // A wake connection starts a fresh bounded budget with this connect counted as
                    // attempt 1, and gets the 30 s ready timer that passive clients never armed.
                    reconnectEnabled = true;
                    reconnectAttempt = 1;
                    connectionAttemptStartedMs = SystemClock.elapsedRealtime();
                    handler.removeCallbacks(connectionReadyTimeout);
                    handler.postDelayed(connectionReadyTimeout, CONNECTION_READY_TIMEOUT_MS);
                }
                handler.removeCallbacks(reconnectTask);
                handler.removeCallbacks(passiveWakeConnectTask);
                listener.onConnectionChanged(false, wakeTransition ? "设备已唤醒，正在恢复控制连接"
                        : vendorWake ? "设备已靠近，正在自动恢复控制连接"
                        : "已连接，正在发现控制服务" + attemptSuffix());
                // Cleared so discoverServicesOnce can start discovery again on this link after the
                // settle delay.
                serviceDiscoveryStarted = false;
                handler.removeCallbacks(serviceDiscoveryTask);
                handler.postDelayed(serviceDiscoveryTask, CONNECTED_SERVICE_SETTLE_DELAY_MS);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Read before any reset. Only a link that finished CCC setup can be treated as
                // lost.
                boolean wasReady = notificationsReady;
                // A disconnect during OTA, OTA recovery, startup or an expected
                // restart window is not treated as the earphones moving away.
                boolean expectedRestart =
                        isOtaActive()
                        || otaRecoveryPending
                        || startupGate.waiting()
                        || SystemClock.elapsedRealtime()
                                < expectedRestartUntilMs;
                // A result deadline from the old link must not keep extending the inactivity check
                // across a reconnect.
                otaResultDeadlineMs = -1L;
                handler.removeCallbacks(connectionReadyTimeout);
                handler.removeCallbacks(serviceDiscoveryTask);
                handler.removeCallbacks(serviceDiscoveryTimeout);
                // The session is told of the drop before any transport state is reset.
                BesOtaSession completedSession = otaSession;
                if (completedSession != null) {
                    completedSession.onDisconnected();
                }
                if (userDisconnectPending) {
                    finishUserDisconnect(changed);
                    return;
                }
                // The client is left assigned and open here, so an auto-connect client installed
                // by openPassiveWakeGatt keeps waiting for the terminal.
                if (remotePowerState != 0) {
                    resetTransportState();
                    listener.onConnectionChanged(false,
                            remotePowerState == 2 ? "设备已关机" : "设备已休眠");
                    return;
                }
                // A fully working link that dropped outside any expected window means the device
                // was lost; the target is forgotten instead of retried.
                if (wasReady && !expectedRestart) {
                    gatt = null;
                    changed.close();
                    resetTransportState();
                    forgetLostTarget();
                    return;
                }
                // The auto-connect client from stopAfterReconnectLimit stays installed, so only
                // transport state is reset.
                if (backgroundReconnectEnabled) {
                    resetTransportState();
                    listener.onConnectionChanged(false, "设备暂时离开范围，靠近后将自动连接");
                    return;
                }
                // Status 22 (0x16): the local host terminated the GATT link.
                if (status == GATT_STATUS_LOCAL_HOST_TERMINATED) {
                    Log.w("BTBahaGatt", "local-host GATT termination; preserving audio bond"
                            + " and retry budget");
                }
                // If the permission is gone, bonded stays false and the repair heuristics treat
                // the device as not bonded.
                boolean bonded = false;
                try {
                    bonded = changed.getDevice().getBondState()
                            == BluetoothDevice.BOND_BONDED;
                } catch (SecurityException error) {
                    Log.w("BTBahaGatt", "Bluetooth bond state unavailable", error);
                }
                // For example, connected at 1000 ms and dropped at 3500 ms gives 2500; -1 means
                // STATE_CONNECTED never arrived for this client.
                long stableMs = connectionEstablishedMs < 0L ? -1L
                        : SystemClock.elapsedRealtime() - connectionEstablishedMs;
                bondRecovery.recordDisconnect(status == GATT_STATUS_LOCAL_HOST_TERMINATED, bonded,
                        notificationsReady, stableMs);
                // This case only gets a log line with the failure count; the reconnect below runs
                // the same as any other drop.
                if (status == GATT_STATUS_LOCAL_HOST_TERMINATED && bonded
                        && !notificationsReady
                        && stableMs >= 0L
                        && stableMs <= 5_000L) {
                    Log.w("BTBahaGatt", "fast local-host disconnect count="
                            + bondRecovery.failureCount()
                            + " connectedMs=" + stableMs
                            + "; continue normal reconnect without bond repair");
                }
                // Cleared before close so late callbacks from this client fail the gatt check.
                gatt = null;
                // Status 133: refresh the GATT service cache before closing.
                if (status == 133) refreshGattCache(changed);
                changed.close();
                resetTransportState();
                // Counts against the five-attempt budget; stopAfterReconnectLimit takes over once
                // it is spent.
                scheduleReconnect();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt changed, int mtu, int status) {
            // Checked on the callback thread too, since the OTA branch below runs here directly
            // without re-posting.
            if (changed != gatt) return;
            Log.i("BTBahaGatt", "MTU changed mtu=" + mtu + " status=" + status);
            handler.post(() -> {
                if (changed != gatt) return;
                // A failed negotiation keeps the previous MTU; the pending checks below still run
                // with the reported value.
                if (status == BluetoothGatt.GATT_SUCCESS) negotiatedMtu = mtu;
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
                                    && mtu >= OWN_VOICE_MIN_MTU);
                }
            });
            // OTA MTU runs straight from the callback. For example, if 247 gives 185,
            // notifications are enabled. If 247 gives 160, one 185 request follows. If that also
            // gives 160, the session is cancelled.
            if (otaStarting) {
                if (status == BluetoothGatt.GATT_SUCCESS
                        && mtu >= OTA_FALLBACK_MTU) {
                    enableOtaNotifications();
                } else if (!otaMtuFallbackRequested && gatt != null) {
                    otaMtuFallbackRequested = true;
                    Log.w("BTBahaGatt", "Preferred OTA MTU unavailable; requesting 185");
                    boolean requested = false;
                    try {
                        requested = gatt.requestMtu(OTA_FALLBACK_MTU);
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
            // Only logged; PHY choice does not change any state.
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
            // Any discovery result ends the discovery timeout, even a failed one.
            handler.removeCallbacks(serviceDiscoveryTimeout);
            // During OTA recovery, control setup is skipped if the OTA characteristic exists.
            // notificationsReady stays false, and the resume relies on
            // isOtaRecoveryTransportReady.
            boolean otaRecoveryPath = status == BluetoothGatt.GATT_SUCCESS
                    && otaRecoveryPending && configureOtaRecoveryPath();
            if (otaRecoveryPath) {
                reconnectEnabled = true;
                reconnectAttempt = 0;
                // The control path will never become ready on this link, so the 30 s ready timer
                // must not recycle it.
                handler.removeCallbacks(connectionReadyTimeout);
                Log.i("BTBahaGatt", "services discovered status=" + status + " otaRecoveryPath=true");
                listener.onConnectionChanged(false, "已恢复升级通道，正在从断点继续");
                handler.removeCallbacks(otaRecoveryTask);
                handler.postDelayed(otaRecoveryTask, 180);
                return;
            }
            // A failed discovery and a missing control pair both recycle the client and count an
            // attempt.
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
            // OTA CCC result. otaNotificationsReady is set on the OTA thread so it is ordered
            // before session.begin() and any write that follows.
            if (descriptor.getCharacteristic() != null
                    && OTA_CHARACTERISTIC.equals(descriptor.getCharacteristic().getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS
                        && otaSession != null) {
                    otaHandler.post(() -> {
                        otaNotificationsReady = true;
                        BesOtaSession session = otaSession;
                        if (session != null) session.begin();
                    });
                } else if (otaSession != null) {
                    otaSession.cancel();
                }
                // Cleared on success and failure alike; after this the session, not this flag,
                // shows whether OTA is running.
                otaStarting = false;
                return;
            }
            // Only the first control CCC completion counts; a late duplicate after the link became
            // ready is ignored.
            if (descriptor == controlDescriptor && !notificationsReady) {
                handler.removeCallbacks(controlDescriptorTimeout);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    markControlReady();
                } else {
                    Log.w("BTBahaGatt", "control CCC failed status=" + status);
                    // If ownership was probed, the failure may mean another phone now owns
                    // control, so ownership is read again before deciding to retry or stop.
                    if (controlOwner != null) {
                        ownerCccFailureStatus = status;
                        readControlOwnership();
                    } else handleControlDescriptorFailure(status);
                }
            }
        }

        // Older platforms' read callback. The value is copied at once, before re-posting, because
        // the characteristic's stored value can change before the task runs.
        @Override
        public void onCharacteristicRead(
                BluetoothGatt changed,
                BluetoothGattCharacteristic characteristic,
                int status) {
            byte[] value = characteristic.getValue();
            final byte[] copiedValue = value == null ? null : Arrays.copyOf(value, value.length);
            handler.post(() -> {
                // Only tx reads are ever issued, and they are ownership reads; handleOwnershipRead
                // itself checks that the client is still current.
                if (characteristic == tx) {
                    handleOwnershipRead(changed, copiedValue, status);
                }
            });
        }

        // Read callback used on newer platforms; it gets the value as a separate array but copies
        // it the same way.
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
            // Runs on the callback thread, not re-posted, so OTA completion can go to the OTA
            // thread without first waiting in the main queue.
            if (changed != gatt) return;
            if (OTA_CHARACTERISTIC.equals(characteristic.getUuid())) {
                int generation = otaSessionGeneration;
                BesOtaSession session = otaSession;
                // Activity is noted here, on the callback thread, so the inactivity check sees
                // progress even while the OTA thread is busy.
                if (status == BluetoothGatt.GATT_SUCCESS && session != null
                        && session.isActive()) {
                    noteOtaActivity(generation);
                }
                otaHandler.post(() -> {
                    // The session generation is captured before the hop, so a completion from an
                    // abandoned session is dropped.
                    if (changed != gatt || generation != otaSessionGeneration) return;
                    handleOtaCharacteristicWrite(status);
                });
                return;
            }
            // A non-zero ownerWriteOp means an ownership command, not a queued frame, is in flight
            // on rx.
            if (characteristic == rx
                    && ownerWriteOp != 0) {
                handleOwnershipWrite(status);
                return;
            }
            // In-flight state is cleared before the listener is notified, so a command it queues
            // in response can be written.
            byte[] completed = controlWriteInFlight;
            controlWriteInFlight = null;
            writing = false;
            controlWriteTimeoutExtended = false;
            handler.removeCallbacks(controlWriteTimeout);
            notifyCommandWriteComplete(completed,
                    status == BluetoothGatt.GATT_SUCCESS);
            Log.d("BTBahaGatt", "control write complete status=" + status + " uuid=" + characteristic.getUuid());
            // Any failed control write recycles the whole client, and that reset also drops the
            // rest of the queue.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                recycleGattAndReconnect("控制通道无响应，正在重连", false);
                return;
            }
            // A write that finished while an OTA start was waiting lets the start go ahead now,
            // without queueing further control traffic.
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
                handler.postDelayed(() -> writeNext(), CONTROL_WRITE_GAP_MS);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt changed,
                                            BluetoothGattCharacteristic characteristic) {
            if (changed != gatt) return;
            if (OTA_CHARACTERISTIC.equals(characteristic.getUuid())) {
                // Older platforms deliver the value through the characteristic; it is copied
                // before the session gets it, since the stored value can be overwritten.
                byte[] value = characteristic.getValue();
                Log.d("BTBahaGatt", "OTA notification type=" + (value == null || value.length == 0
                        ? "empty" : "0x" + Integer.toHexString(value[0] & 0xff)));
                BesOtaSession session = otaSession;
                if (session != null && value != null) session.onNotification(Arrays.copyOf(value, value.length));
                return;
            }
            // Control data is copied, then parsed on the handler, in acceptControlNotification.
            acceptControlNotification(changed, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt changed,
                                            BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            // Newer platforms' notification callback with its own value array; it follows the same
            // routing as the older callback above.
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

    public interface Listener {
        /**
         * ready is true only when finishTerminalStartup reports that the startup gate opened;
         * every other call passes false with a status message.
         */
        void onConnectionChanged(boolean ready, String message);
        /**
         * Called with the target address after the device confirms this phone yielded control.
         */
        default void onControlYielded(String reason) {
        }
        void onPacket(EarphoneProtocol.Packet packet);
        /** Own-voice audio frames, delivered separately from protocol packets. */
        void onOwnVoiceAudio(byte[] audio);
        /**
         * command is the 16-bit ID from frame bytes 6..7 and payload is the argument bytes;
         * success is false when the write did not start, failed, timed out, or was released
         * without an ACK.
         */
        void onCommandWriteComplete(int command, byte[] payload, boolean success);
        default void onControlOccupied(String ownerPackage, boolean broadcast) {
        }
        /**
         * Default false makes this phone decline every control handoff request.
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

    /**
     * Application context, kept so the receiver, preferences and GATT clients do not hold an
     * Activity.
     */
    private final Context context;
    /**
     * Its change callback only schedules a system-link check; the main handler is passed in so
     * that callback runs there.
     */
    private final SystemBluetoothLinks systemWakeLinks;
    private final Runnable otaWriteTimeout;
    private final Runnable otaNoResponseCompletion;
    private final Runnable otaInactivityTimeout;
    private final Runnable userDisconnectTimeout;

    /**
     * Preferences file with one boolean per upper-cased device address, marking that control was
     * handed to another phone and that automatic reconnects must pause.
     */
    private static final String CONTROL_PREFS = "ble_control_owner";
    /**
     * Extension given once to a control write that is slow during an active session, on top of the
     * first 3 s.
     */
    private static final long CONTROL_WRITE_ACTIVE_TIMEOUT_MS = 12_000L;
    /**
     * Repeat interval of checkSystemWakeLinks while a passive wake or classic recovery wait is
     * armed.
     */
    private static final long SYSTEM_WAKE_POLL_MS = 5_000L;
    /**
     * Grace period after a stop state is entered; scheduleSystemWakeCheck does not run before it
     * ends.
     */
    private static final long SYSTEM_WAKE_GRACE_MS = 2_500L;

    /**
     * Attaches to VoipCallBridge, starts the OTA thread, and binds the timeout and retry tasks
     * that need fields set in this constructor.
     */
    public BleEarphoneClient(Context context, Listener listener) {
        VoipCallBridge.attach(this);
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.systemWakeLinks = new SystemBluetoothLinks(
                this.context,
                handler,
                this::scheduleSystemWakeCheck
        );
        otaIoThread.start();
        // getLooper waits until the started thread has a looper, so otaHandler is ready to take
        // posts at once.
        otaHandler = new Handler(otaIoThread.getLooper());
        reconnectTask = () -> {
            // Checked again when it runs, since disconnects or suspensions between posting and
            // running can leave it with nothing to do.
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

    /**
     * Runs CONTROL_WRITE_TIMEOUT_MS after a control write starts. During an active session it
     * waits once more; otherwise it reports the write as failed and recycles the link.
     */
    @SuppressLint("MissingPermission")
    private void handleControlWriteTimeout() {
        // Guards against a timer that outlived the write it was armed for, for example one left
        // over across a reset.
        if (!writing || gatt == null || controlWriteInFlight == null) return;
        // The extension is given once per write; controlWriteTimeoutExtended is cleared on
        // completion and on the next write.
        if (controlLinkActive() && !controlWriteTimeoutExtended) {
            controlWriteTimeoutExtended = true;
            Log.w("BTBahaGatt", "control write delayed during active session; holding GATT command=0x"
                    + Integer.toHexString(commandFromFrame(controlWriteInFlight))
                    + " queued=" + queuedWriteCount());
            handler.postDelayed(controlWriteTimeout, CONTROL_WRITE_ACTIVE_TIMEOUT_MS);
            return;
        }
        // The frame is taken and the slot cleared before notifying, so the listener never sees the
        // old frame still in flight.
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

    /**
     * Clears the hearing-level ACK wait and its timer together, so the timer cannot fire for a
     * slot that was already released.
     */
    private void clearHearingLevelAck() {
        hearingLevelAckFrame = null;
        handler.removeCallbacks(hearingLevelAckTimeout);
    }

    /** True when reconnecting to this address was paused because control was yielded. */
    public boolean isControlReconnectPaused(String address) {
        return address != null
                && context.getSharedPreferences(CONTROL_PREFS, 0)
                .getBoolean(address.toUpperCase(Locale.ROOT), false);
    }

    /**
     * commit() runs at once and returns whether it was written; connect refuses to go ahead when
     * clearing the flag fails.
     */
    private boolean persistControlYield(String address, boolean yielded) {
        return address != null && context.getSharedPreferences(CONTROL_PREFS, 0).edit()
                .putBoolean(address.toUpperCase(Locale.ROOT), yielded).commit();
    }

    /**
     * Synchronized with the other time-sync and language methods, which share these fields.
     */
    private synchronized void resetTimeSynchronization() {
        initialTimeSyncSent = false;
        timeSyncAwaitingLanguage = false;
        pendingManualTimeSync = null;
        pendingDeviceLanguage = -1;
        handler.removeCallbacks(deviceLanguageChangeTimeout);
    }

    /**
     * Chooses HIGH priority while a control session or threshold hold is active, BALANCED
     * otherwise. It waits while a write is in flight, skips own-voice, fitting and OTA work, and
     * retries after 500 ms if the request is refused.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint({"MissingPermission", "WrongConstant"})
    private void applyControlPriorityWhenIdle() {
        BluetoothGatt activeGatt = gatt;
        if (activeGatt == null || !notificationsReady || ownVoiceExclusive
                || ownVoiceMtuPending || fittingMtuPending || fittingLinkReady != null
                || isOtaActive()) return;
        // A priority change while a write is in flight is deferred; the write completion also
        // re-posts this task while an update is pending.
        if (writing) {
            handler.removeCallbacks(relaxControlPriorityTask);
            handler.postDelayed(relaxControlPriorityTask, CONTROL_PRIORITY_RETRY_MS);
            return;
        }
        int priority = controlLinkActive()
                ? BluetoothGatt.CONNECTION_PRIORITY_HIGH
                : BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
        boolean requested = activeGatt.requestConnectionPriority(priority);
        // The pending flag stays set only when the stack refused, so other idle points can try
        // again.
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

    /**
     * A timeout for a CCC write from an older link, or one finished after the link became ready,
     * does nothing.
     */
    private void handleControlDescriptorTimeout() {
        if (gatt == null || notificationsReady || controlDescriptor == null) return;
        Log.w("BTBahaGatt", "control CCC callback timed out attempt="
                + descriptorWriteAttempts);
        recycleGattAndReconnect("控制通知回调超时，正在恢复连接", false);
    }

    /**
     * A connect the user asked for clears any stored yield for the device first, and refuses to
     * connect if that cannot be saved.
     */
    @SuppressLint("MissingPermission")
    public void connect(BluetoothDevice device) {
        if (device != null && persistControlYield(device.getAddress(), false)) {
            connectInternal(device);
            return;
        }
        listener.onConnectionChanged(false, "连接偏好保存失败，请重试");
    }

    /**
     * Automatic connects respect a stored yield, so a device handed to another phone is not taken
     * back silently.
     */
    @SuppressLint("MissingPermission")
    public void connectAutomatically(BluetoothDevice device) {
        if (device != null && !isControlReconnectPaused(device.getAddress())) {
            connectInternal(device);
            return;
        }
        listener.onConnectionChanged(false, "控制已让给另一部手机，请手动连接");
    }

    /**
     * Normalized through AppLanguage before being stored.
     */
    public void setDisplayLanguage(int language) {
        displayLanguage = AppLanguage.normalize(language);
    }

    /**
     * Drops any current client and OTA recovery, selects the new device, and opens a fresh bounded
     * connection. closeGatt runs before targetDevice changes, so its reset applies to the old
     * link.
     */
    @SuppressLint("MissingPermission")
    private void connectInternal(BluetoothDevice device) {
        VoipCallBridge.attach(this);
        classicPairingAddress = "";
        reconnectEnabled = false;
        userDisconnectPending = false;
        bondRecovery.reset();
        handler.removeCallbacks(userDisconnectTimeout);
        handler.removeCallbacks(reconnectTask);
        handler.removeCallbacks(passiveWakeConnectTask);
        clearOtaRecovery();
        closeGatt();
        targetDevice = device;
        // Remembers that the device was bonded when chosen; openGatt forgets the target if that
        // bond later goes away.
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

    /**
     * Restores a stored stop state (1 or 2) without active reconnects: it closes any client, arms
     * the passive wait, and posts the passive client at once.
     */
    @SuppressLint("MissingPermission")
    public void waitForRemoteWake(BluetoothDevice device, int powerState) {
        if (device != null && isControlReconnectPaused(device.getAddress())) return;
        if (device == null || (powerState != 1 && powerState != 2)) {
            return;
        }
        // Same device already waiting in the same state: only the system-link check is refreshed,
        // and the passive client is not rebuilt.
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
        // For example, at elapsed 10,000 ms wake checks are not scheduled before 12,500 ms.
        systemWakeNotBeforeMs = SystemClock.elapsedRealtime() + SYSTEM_WAKE_GRACE_MS;
        classicLinkRecovery.onRemoteSleep(systemWakeNotBeforeMs);
        scheduleSystemWakeCheck();
        Log.i("BTBahaGatt", "restored terminal power state=" + powerState
                + " active reconnect suppressed; arming passive wake wait address="
                + device.getAddress());
        handler.post(passiveWakeConnectTask);
    }

    /**
     * Stops every recovery path and forgets the target; later reconnect or wake tasks find
     * targetDevice null and do nothing.
     */
    @SuppressLint("MissingPermission")
    public void close() {
        // The VoIP bridge attached in the constructor or on connect is detached here, and the
        // broadcast receiver is unregistered.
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

    /**
     * Forgets the target and asks the live client to disconnect. With no client it finishes at
     * once; otherwise the callback or the 3 s timeout finishes it.
     */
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
        if (activeGatt == null) {
            resetTransportState();
            listener.onConnectionChanged(false, "已断开");
            return;
        }
        // The timeout completes the disconnect if no final callback arrives.
        userDisconnectPending = true;
        handler.removeCallbacks(userDisconnectTimeout);
        handler.postDelayed(userDisconnectTimeout, USER_DISCONNECT_TIMEOUT_MS);
        Log.i("BTBahaGatt", "user disconnect requested address="
                + activeGatt.getDevice().getAddress());
        activeGatt.disconnect();
    }

    /**
     * Pauses BLE control while the same device pairs over classic. It refuses while busy. A repeat
     * call returns true only for the address already paused.
     */
    @SuppressLint("MissingPermission")
    boolean suspendForClassicPairing(String address) {
        if (targetDevice == null || address == null
                || !address.equalsIgnoreCase(targetDevice.getAddress())
                || userDisconnectPending || isOtaActive() || otaRecoveryPending
                || controlLinkActive() || remotePowerState != 0) {
            return false;
        }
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

    /**
     * Compares addresses ignoring case; false when no device is selected.
     */
    boolean isSelectedDevice(String address) {
        return address != null && targetDevice != null
                && address.equalsIgnoreCase(targetDevice.getAddress());
    }

    boolean isClassicPairingSuspended() { return !classicPairingAddress.isEmpty(); }

    /**
     * Ends a pairing pause for the matching address. The BLE reconnect is rescheduled only when
     * pairing changed the runtime and the target is still selected and awake; otherwise the pause
     * just clears.
     */
    @SuppressLint("MissingPermission")
    void resumeAfterClassicPairing(String address, boolean runtimeChanged) {
        if (!isClassicPairingSuspended() || address == null
                || !classicPairingAddress.equalsIgnoreCase(address)) return;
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
        // With the adapter off, the reconnect is left to resumeAfterAdapterOn, which sees
        // reconnectEnabled set here.
        if (!adapterIsEnabled()) {
            adapterSuspended = true;
            return;
        }
        adapterSuspended = false;
        Log.i("BTBahaGatt", "BLE control resumed after classic pairing address=" + address);
        handler.removeCallbacks(reconnectTask);
        handler.postDelayed(reconnectTask, 500L);
    }

    /**
     * Selects the device in classicLinkRecovery and starts system-link polling. The broadcast
     * receiver is registered once and kept until stopClassicWakeRecovery.
     */
    @SuppressLint("MissingPermission")
    private void prepareClassicWakeRecovery(BluetoothDevice device) {
        handler.removeCallbacks(classicWakeRecoveryTask);
        handler.removeCallbacks(systemWakeCheckTask);
        systemWakeLinks.start();
        adapterSuspended = false;
        waitingForClassicRecovery = false;
        classicLinkRecovery.select(device == null ? null : device.getAddress());
        if (classicReceiverRegistered) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction("android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED");
        filter.addAction("android.bluetooth.hearingaid.profile.action.CONNECTION_STATE_CHANGED");
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Exported because the actions are system Bluetooth broadcasts sent from outside this app.
        ContextCompat.registerReceiver(context, classicLinkReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
        classicReceiverRegistered = true;
    }

    /**
     * Undoes prepareClassicWakeRecovery: it cancels pending checks, stops polling, clears the
     * selection and unregisters the receiver if it was registered.
     */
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

    /**
     * Only while a passive or classic wait is armed. The check runs after the grace period or
     * after 600 ms, whichever is later: grace ending in 2000 ms gives 2000, grace already over
     * gives 600.
     */
    private void scheduleSystemWakeCheck() {
        if (targetDevice == null || userDisconnectPending
                || (!passiveWakeConnectEnabled && !waitingForClassicRecovery)) return;
        handler.removeCallbacks(systemWakeCheckTask);
        long delay = systemWakeNotBeforeMs - SystemClock.elapsedRealtime();
        handler.postDelayed(systemWakeCheckTask, Math.max(600L, delay));
    }

    /**
     * Feeds the system's view of the target's links into classicLinkRecovery, lets
     * recoverControlAfterClassicWake decide whether to act, and repeats every 5 s while a wait is
     * armed.
     */
    @SuppressLint("MissingPermission")
    private void checkSystemWakeLinks() {
        if (targetDevice == null || userDisconnectPending || isReady()
                || (!passiveWakeConnectEnabled && !waitingForClassicRecovery)) return;
        // Skipped during pairing pauses, with the adapter off, or during OTA; the repeat below
        // still keeps polling.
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
            if (waitMs == 0L) {
                Log.i("BTBahaGatt", "system wake snapshot address="
                        + address + " known=" + snapshot.known
                        + " connected=" + snapshot.connected);
            }
            recoverControlAfterClassicWake();
        }
        if (passiveWakeConnectEnabled || waitingForClassicRecovery) {
            handler.removeCallbacks(systemWakeCheckTask);
            handler.postDelayed(systemWakeCheckTask, SYSTEM_WAKE_POLL_MS);
        }
    }

    /**
     * A SecurityException from a revoked permission counts as disabled, so the link is suspended
     * instead of failing.
     */
    @SuppressWarnings({"deprecation", "removal"})
    private boolean adapterIsEnabled() {
        BluetoothManager manager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        try {
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /**
     * Treats a stored suspension as off even if the adapter reports enabled again; only
     * resumeAfterAdapterOn clears it.
     */
    private boolean ensureAdapterOn() {
        if (!adapterSuspended && adapterIsEnabled()) {
            return true;
        }
        suspendForAdapterOff();
        return false;
    }

    /**
     * Runs when the adapter goes off, or again later if a client exists during a suspension. It
     * closes the client, stops wake polling, and keeps targetDevice and the recovery flags so
     * resumeAfterAdapterOn can decide what to restart.
     */
    private void suspendForAdapterOff() {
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

    /**
     * A stopped terminal gets its passive wait back after the arm delay. An awake one restarts a
     * fresh bounded budget, but only if some recovery mode was active when the adapter went off.
     */
    private void resumeAfterAdapterOn() {
        if (isClassicPairingSuspended()) {
            return;
        }
        if (adapterSuspended && adapterIsEnabled()) {
            adapterSuspended = false;
            if (targetDevice != null && !userDisconnectPending) {
                systemWakeLinks.start();
                scheduleSystemWakeCheck();
                // A sleeping or powered-off terminal only gets a passive wake wait.
                if (remotePowerState != 0) {
                    if (passiveWakeConnectEnabled) {
                        listener.onConnectionChanged(false,
                                remotePowerState == 2 ? "\u8bbe\u5907\u5df2\u5173\u673a"
                                        : "\u8bbe\u5907\u5df2\u4f11\u7720");
                        handler.postDelayed(passiveWakeConnectTask, PASSIVE_WAKE_ARM_DELAY_MS);
                    }
                    return;
                }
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

    /**
     * Restarts bounded BLE recovery after classicLinkRecovery reports a wake. The target must be
     * selected, not ready, and not updating, and some wait must be armed.
     */
    private void recoverControlAfterClassicWake() {
        if (isClassicPairingSuspended()) {
            return;
        }
        if (!ensureAdapterOn()) {
            return;
        }
        if (!classicLinkRecovery.takeRecovery(SystemClock.elapsedRealtime())) {
            return;
        }
        if (targetDevice != null && !userDisconnectPending && !isReady() && !isOtaActive() && !otaRecoveryPending) {
            if (!waitingForClassicRecovery && !passiveWakeConnectEnabled) {
                return;
            }
            // A normal attempt already in progress is left alone; only passive and range
            // auto-connect clients are replaced by a direct attempt.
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

    /**
     * Makes the next direct connection attempt. It respects yield and pairing pauses and the
     * adapter state, and spends one unit of the five-attempt budget per call.
     */
    private void openGatt() {
        BluetoothDevice device = this.targetDevice;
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
            // A device chosen while bonded that has since lost its bond is forgotten, not retried.
            if (selectedSystemBond && targetDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                forgetLostTarget();
                return;
            }
            // Active reconnect is bounded to five attempts.
            if (reconnectAttempt >= MAX_CONNECTION_ATTEMPTS) {
                stopAfterReconnectLimit();
                return;
            }
            // Incremented before connecting, so the status message shows this attempt, for example
            // 3/5 for the third.
            reconnectAttempt++;
            connectionAttemptStartedMs = SystemClock.elapsedRealtime();
            Log.i("BTBahaGatt",
                    "connectGatt LE name=" + safeName(targetDevice) + " address=" + targetDevice.getAddress()
                            + " attempt=" + reconnectAttempt);
            listener.onConnectionChanged(false,
                    "\u6b63\u5728\u8fde\u63a5 " + safeName(targetDevice) + attemptSuffix());
            // Direct connect on LE with 1M PHY and callbacks on the main handler; a null client
            // counts as a failed attempt right away.
            gatt = targetDevice.connectGatt(context, false, callback,
                    BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler);
            if (gatt == null) {
                scheduleReconnect();
            } else {
                handler.removeCallbacks(connectionReadyTimeout);
                handler.postDelayed(connectionReadyTimeout, CONNECTION_READY_TIMEOUT_MS);
            }
        }
    }

    /**
     * Disconnects and closes the client and resets transport state; it also cancels any pending
     * user disconnect, since this client is no longer awaited.
     */
    private void closeGatt() {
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

    /**
     * Closes the client the callback named, but clears gatt only if it is still current, so a
     * newer client is kept.
     */
    private void finishUserDisconnect(BluetoothGatt disconnected) {
        userDisconnectPending = false;
        handler.removeCallbacks(userDisconnectTimeout);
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
     * Runs 3 s after disconnect() if the final callback has not arrived; it closes the client
     * itself and reports disconnected.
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

    /**
     * Enters a sleep or power-off state from the terminal: it drops the link and active
     * reconnects, arms classic and system wake checks, and installs the passive client after
     * PASSIVE_WAKE_ARM_DELAY_MS.
     */
    private void enterRemotePowerStop(int powerState) {
        if (powerState != 1 && powerState != 2) {
            return;
        }
        // Repeated reports of the same state do nothing once the passive wait is armed.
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
        long notBefore = systemWakeNotBeforeMs = SystemClock.elapsedRealtime() + SYSTEM_WAKE_GRACE_MS;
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
        handler.postDelayed(passiveWakeConnectTask, PASSIVE_WAKE_ARM_DELAY_MS);
    }

    /**
     * Installs the auto-connect client used while the terminal is stopped. A failed registration
     * is only logged, and the system-link polling stays as the way back.
     */
    private void openPassiveWakeGatt() {
        BluetoothDevice device = this.targetDevice;
        if (device != null && isControlReconnectPaused(device.getAddress())) {
            return;
        }
        if (isClassicPairingSuspended()) {
            return;
        }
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
     * Clears everything tied to one client: ownership, startup gate, ACK waits, queue,
     * characteristics, readiness, exclusive modes and OTA write state. Waiters get false, and
     * connectionEpoch is bumped. The OTA session and recovery image are left for callers to
     * handle.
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
        // An OTA start waiting for this link can no longer run on it, so its listener is told now.
        if (otaStartWaitingForControl) {
            failPendingFirmwareStart();
        }
        clearHearingLevelAck();
        completeAudiometryAck(false);
        // Deferred tasks and notifications captured the old epoch, and this makes them stale.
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
            // Waiters are posted, not called, so they run after the reset is complete and see a
            // consistent state.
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
        incoming.reset();
    }

    /**
     * Plans the next direct attempt once a link fails. Ownership pauses, yields, pairing pauses
     * and an off adapter stop it. Stop states re-arm the passive client. A spent budget hands over
     * to stopAfterReconnectLimit.
     */
    private void scheduleReconnect() {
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
                if (remotePowerState != 0) {
                    if (passiveWakeConnectEnabled && gatt == null) {
                        handler.removeCallbacks(passiveWakeConnectTask);
                        handler.postDelayed(passiveWakeConnectTask, PASSIVE_WAKE_ARM_DELAY_MS);
                    }
                    return;
                }
                if (!reconnectEnabled) {
                    return;
                }
                if (reconnectAttempt >= MAX_CONNECTION_ATTEMPTS) {
                    stopAfterReconnectLimit();
                    return;
                }
                // The delay comes from how long the last attempt took and how many have been made;
                // the elapsed time is logged alongside it.
                long retryDelayMs = BleConnectionTiming.retryDelayMs(connectionAttemptStartedMs,
                        SystemClock.elapsedRealtime(), reconnectAttempt);
                Log.i("BTBahaGatt",
                        "BLE attempt ended attempt=" + reconnectAttempt + " elapsedMs="
                                + (SystemClock.elapsedRealtime() - connectionAttemptStartedMs)
                                + " retryInMs=" + retryDelayMs);
                listener.onConnectionChanged(false,
                        reconnectAttempt > 0 ? "\u6b63\u5728\u7b49\u5f85\u91cd\u8fde" + attemptSuffix()
                                : "\u6b63\u5728\u7b49\u5f85\u91cd\u8fde");
                handler.removeCallbacks(reconnectTask);
                handler.postDelayed(reconnectTask, retryDelayMs);
            }
        }
    }

    /**
     * Delay of the first inactivity check after an OTA start; failOtaAfterInactivity then re-arms
     * itself for the time still left.
     */
    private static final int OTA_IDLE_TIMEOUT_MS = 10_000;
    /**
     * Pause after a failed session before the link is recycled, so the session's own teardown
     * finishes first.
     */
    private static final long OTA_FAILURE_RETRY_HOLDOFF_MS = 150L;
    private static final long DEFAULT_OTA_PACKET_GAP_MS = 8L;
    private static final long COMPATIBILITY_OTA_PACKET_GAP_MS = 12L;
    /**
     * Called when the five attempts are spent. Outside OTA, OTA recovery and startup, the target
     * is forgotten. Otherwise it waits for a classic wake and installs a range auto-connect
     * client.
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
            // If the auto-connect client cannot be created, only the classic wake wait is left,
            // and a different message is reported.
            backgroundReconnectEnabled = gatt != null;
        }
        Log.i(TAG, "BLE retry budget exhausted; passive range reconnect=" + backgroundReconnectEnabled
                + " classicWake=" + waitingForClassicRecovery);
        listener.onConnectionChanged(false, backgroundReconnectEnabled
                ? "设备暂时离开范围，靠近后将自动连接"
                : "连接失败，请唤醒设备后重试");
    }
    /**
     * close() clears the target and all recovery before the lost-device message is reported.
     */
    private void forgetLostTarget() {
        close();
        listener.onConnectionChanged(false, "设备已失联，请重新选择助听器");
    }
    /**
     * Final stop after repeated CCC authentication failures: every reconnect mode is turned off,
     * the client is closed, and the listener gets the address and name so it can offer bond
     * repair.
     */
    private void stopForControlAuthenticationFailure(BluetoothGatt failedGatt, int status) {
        // Prefers the failed client's device; falls back to the target, and then to empty values,
        // when neither is known.
        BluetoothDevice device = failedGatt == null ? targetDevice : failedGatt.getDevice();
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
    /**
     * Uses the current attempt count over a fixed five; attempt 2 shows 2/5.
     */
    private String attemptSuffix() {
        return "（第 " + reconnectAttempt + "/5 次）";
    }
    /**
     * Ready means a current client with both characteristics, control notifications on, and the
     * startup gate open. Pairing pauses, adapter suspensions and an ownership release all make it
     * false.
     */
    public boolean isReady() {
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
    /**
     * Counts a start waiting for control, a start in MTU or CCC setup, a pending recovery, and a
     * live session, so control traffic stays blocked through each phase.
     */
    public boolean isOtaActive() {
        BesOtaSession session = otaSession;
        return otaStartWaitingForControl || otaRecoveryPending || otaStarting || (session != null && session.isActive());
    }
    /**
     * The OTA characteristic must exist and no own-voice, LT or fitting preparation may hold the
     * link. A link used only for recovery also passes once an earlier session failed over.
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
    /**
     * The listener is read before clearOtaRecovery clears it, so the caller still learns that the
     * start failed.
     */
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
    /**
     * Copies the image and keeps it as the recovery copy, arms the inactivity timer, then starts
     * at once or, if a control write is in flight, drops queued controls and waits for that write
     * to finish.
     */
    public boolean startFirmwareUpdate(
            byte[] image, OtaListener listener) {
        if (image == null || listener == null || isOtaActive()
                || otaRecoveryListener != null || !firmwareUpdateTransportReady()) {
            logFirmwareStartRejected("request");
            return false;
        }
        clearOtaRecovery();
        boolean compatibilityMode = otaCompatibilityMode;
        otaFastDataWritesEnabled = true;
        // For example, compatibility mode gives 12 ms between fast data packets and normal mode 8
        // ms; the rate may fall further under backpressure or CRC retries.
        otaFastDataPaceMs = compatibilityMode
                ? COMPATIBILITY_OTA_PACKET_GAP_MS : DEFAULT_OTA_PACKET_GAP_MS;
        Log.i(TAG, "OTA pacing compatibility=" + compatibilityMode + " packetGapMs=" + otaFastDataPaceMs);
        otaNextDataDeadlineNs = 0L;
        otaRecoveryImage = Arrays.copyOf(image, image.length);
        otaRecoveryListener = listener;
        otaLastActivityMs = SystemClock.elapsedRealtime();
        handler.postDelayed(otaInactivityTimeout, OTA_IDLE_TIMEOUT_MS);
        if (writing) {
            otaStartWaitingForControl = true;
            otaStartConnectionEpoch = connectionEpoch;
            clearQueuedControls();
            Log.i(TAG, "OTA start waiting for control write completion epoch=" + connectionEpoch);
            handler.post(otaStartWhenControlIdle);
            return true;
        }
        boolean started = startFirmwareUpdateInternal(otaRecoveryImage, listener);
        if (!started) clearOtaRecovery();
        return started;
    }
    /**
     * Builds a session for the next generation and starts MTU negotiation; from there
     * onMtuChanged, enableOtaNotifications and the CCC callback lead to session.begin().
     */
    private boolean startFirmwareUpdateInternal(
            byte[] image, OtaListener listener) {
        if (!firmwareUpdateTransportReady() || isOtaActive() || writing) {
            logFirmwareStartRejected("transport");
            return false;
        }
        final int sessionGeneration;
        // Synchronized because noteOtaActivity and clearOtaRecovery update the generation under
        // the same lock from other threads.
        synchronized (this) {
            sessionGeneration = ++otaSessionGeneration;
        }
        try {
            otaSession = new BesOtaSession(image, otaResumeState, otaHandler,
                    packet -> sessionGeneration == otaSessionGeneration && writeOtaPacket(packet),
                    retries -> {
                        if (sessionGeneration == otaSessionGeneration)
                            handleOtaSegmentRetry(retries);
                    },
                    new BesOtaSession.Listener() {
                        @Override public void onOtaActivity() { noteOtaActivity(sessionGeneration); }

                        @Override public void onOtaProgress(int percent, String message) {
                            if (sessionGeneration != otaSessionGeneration) return;
                            // Session callbacks may come from the OTA thread; they are re-posted
                            // so listeners and transport state are touched only on the main
                            // looper.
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
                            // Read before otaSession is cleared below, since the session is the
                            // only source of this answer.
                            final boolean retryableTransportFailure =
                                    otaSession != null && otaSession.isRetryableFailure();
                            if (success) beginTerminalRestart();
                            boolean inactivityExpired = otaInactivityExpired;
                            otaHandler.removeCallbacks(otaWriteTimeout);
                            otaStarting = false;
                            otaNotificationsReady = false;
                            otaDescriptorWriteStarted = false;
                            otaSession = null;
                            // A retryable failure with the image kept and recent activity becomes
                            // a recovery: progress is kept, the link is recycled, and
                            // resumePendingFirmwareUpdate continues after reconnect.
                            if (!success && retryableTransportFailure
                                    && otaRecoveryImage != null && otaRecoveryListener != null
                                    && beginOtaRecovery()) {
                                otaRecoveryAttempts++;
                                otaRecoveryPending = true;
                                // For example, 51,200 verified bytes of a 204,800-byte image gives
                                // 25; the value is capped at 99 so recovery never shows as
                                // complete.
                                int recoveryPercent = Math.min(99,
                                        (int) ((long) otaResumeState.verifiedOffset() * 100L
                                                / Math.max(1, otaRecoveryImage.length)));
                                otaRecoveryListener.onOtaProgress(recoveryPercent,
                                        "蓝牙短暂中断，正在自动重连并从断点继续");
                                handler.postDelayed(() -> {
                                    if (sessionGeneration == otaSessionGeneration && otaRecoveryPending) {
                                        if (gatt != null) {
                                            recycleGattAndReconnect("升级会话正在自动恢复", false);
                                        }
                                    }
                                }, OTA_FAILURE_RETRY_HOLDOFF_MS);
                                return;
                            }
                            inactivityExpired = otaInactivityExpired;
                            String reportedMessage = !success && inactivityExpired
                                    ? "升级失败：连续10秒无升级数据，请重试"
                                    : message;
                            clearOtaRecovery();
                            listener.onOtaFinished(success, reportedMessage);
                            // An inactivity failure comes from failOtaAfterInactivity, which
                            // already recycled the link, so only other failures recycle here.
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

                        // The device accepted the image and will restart. The session ends, the
                        // startup gate enters restart mode, and the listener is told without any
                        // failure.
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
        // Control frames queued before the start are dropped, since writeNext will not send them
        // while OTA is active.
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
        if (!gatt.requestMtu(OTA_PREFERRED_MTU)) {
            otaMtuFallbackRequested = true;
            Log.w(TAG, "MTU 247 request did not start; falling back to 185");
            // A second refusal ends the start here; the public caller then clears recovery or
            // fails the pending start.
            if (!gatt.requestMtu(OTA_FALLBACK_MTU)) {
                otaStarting = false;
                otaSession = null;
                return false;
            }
        }
        return true;
    }
    /**
     * Waits for the control write that was in flight when startFirmwareUpdate ran. It re-polls
     * every 50 ms and fails if the link changed or the OTA transport stopped being ready.
     */
    private void startFirmwareUpdateWhenControlIdle() {
        if (!otaStartWaitingForControl) return;
        if (isOtaInactivityExpired(otaLastActivityMs, SystemClock.elapsedRealtime())) {
            failOtaAfterInactivity();
            return;
        }
        if (connectionEpoch != otaStartConnectionEpoch || !firmwareUpdateTransportReady()) {
            logFirmwareStartRejected("waiting-control");
            failPendingFirmwareStart();
            return;
        }
        if (writing) {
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
     * Recovery is allowed only while an update is tracked and activity was seen in the last 10 s;
     * an expired check marks the failure as inactivity for the final message.
     */
    private boolean beginOtaRecovery() {
        boolean expired = isOtaInactivityExpired(otaLastActivityMs, SystemClock.elapsedRealtime());
        if (expired) otaInactivityExpired = true;
        return otaLastActivityMs >= 0L && !expired;
    }
    /**
     * Re-polls every 250 ms until a ready or recovery-only link is idle, then starts a new session
     * from otaResumeState; a start that fails puts recovery back and keeps polling.
     */
    private void resumePendingFirmwareUpdate() {
        if (!otaRecoveryPending || otaRecoveryImage == null || otaRecoveryListener == null) return;
        if (!(isReady() || isOtaRecoveryTransportReady()) || writing || otaStarting
                || (otaSession != null && otaSession.isActive())) {
            handler.postDelayed(otaRecoveryTask, 250L); return;
        }
        otaRecoveryPending = false;
        if (!startFirmwareUpdateInternal(otaRecoveryImage, otaRecoveryListener)
                && otaRecoveryImage != null && otaRecoveryListener != null) {
            otaRecoveryPending = true;
            handler.postDelayed(otaRecoveryTask, 250L);
        }
    }
    /**
     * Refreshes the last-activity time. After 10 s without activity it only refreshes while a
     * result deadline is running: last 1000, now 12000, deadline 20000 still updates; with no
     * deadline it does not.
     */
    private synchronized void noteOtaActivity(int sessionGeneration) {
        if (sessionGeneration != otaSessionGeneration) return;
        long previous = otaLastActivityMs;
        long now = SystemClock.elapsedRealtime();
        if (previous < 0L) return;
        if (isOtaInactivityExpired(previous, now) && otaResultDeadlineMs <= now) {
            return;
        }
        otaLastActivityMs = now;
    }

    /**
     * Runs from the inactivity timer and re-arms for whichever wait is longer. Idle 4 s with no
     * deadline re-arms for 6 s; a deadline 25 s away re-arms for 25 s.
     */
    private void failOtaAfterInactivity() {
        if (otaLastActivityMs < 0L || otaRecoveryListener == null) {
            return;
        }
        long idle = SystemClock.elapsedRealtime()
                - otaLastActivityMs;
        long timeout = Math.max(OTA_INACTIVITY_TIMEOUT_MS - idle,
                otaResultDeadlineMs - SystemClock.elapsedRealtime());
        if (timeout > 0L) {
            handler.postDelayed(otaInactivityTimeout, timeout);
            return;
        }
        BesOtaSession session = otaSession;
        // A session that already sent its final submission may switch to waiting for the restart
        // instead of failing.
        if (session != null && session.awaitRestartIfSubmitted()) {
            return;
        }
        Log.w(TAG, "OTA inactive for 10 seconds; abort upgrade and restore normal connection");
        // The listener is read before clearOtaRecovery clears it.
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
     * Bumping the generation makes every callback and write from the current session do nothing;
     * the pending start, recovery, inactivity tasks and timestamps are cleared with it.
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
     * A link reconnected only for OTA recovery has no control path, so it counts as usable once a
     * recovery attempt is under way and the OTA characteristic was found.
     */
    private boolean isOtaRecoveryTransportReady() {
        return otaRecoveryAttempts > 0 && gatt != null && otaCharacteristic != null;
    }

    /**
     * After the OTA MTU is set, it turns on local notifications and finds the OTA CCC; a missing
     * descriptor or a refused call cancels the session.
     */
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
        if (writing) {
            handler.postDelayed(this::startOtaDescriptorWrite, 120);
            return;
        }
        startOtaDescriptorWrite();
    }

    /**
     * Writes the OTA CCC once, waiting 120 ms at a time for a control write to finish; a refused
     * start is retried 250 ms apart up to five attempts, and then the session is cancelled.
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

    /**
     * Path for older platforms, where the descriptor value has to be set before the write.
     */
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
     * True only for the bare 0x228 (552) read, when the redirect flag is set; any arguments make
     * it false.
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

    /**
     * Sends states 0..2 as 0x22F once the device has shown it supports call state; any state other
     * than ringing (1) drops the stored ringing ACK.
     */
    void sendAppCallState(int state) {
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
        try {
            return device.getAddress();
        } catch (SecurityException exception) {
            return "";
        }
    }

    /**
     * Queues with no completion, so a repeat read that is already queued may be merged.
     */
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
                // A 565 page read has a two-byte payload of 0 and a page index below 3, for 10
                // bytes in all.
                return frame.length == 10 && frame[3] == 2 && frame[8] == 0
                        && (frame[9] & 0xff) < 3;
            case 582:
                return frame.length == 11 && frame[3] == 3 && frame[8] == 1;
            default:
                return false;
        }
    }

    /**
     * A five-argument 0x23A call whose first argument is 5 is a read, and it goes through the read
     * queue.
     */
    private static boolean isToneRead(int command, int[] args) {
        return command == ToneSettings.COMMAND
                && args != null && args.length == 5 && args[0] == 5;
    }

    /** Removes queued 0x243 requests tagged with the given token. */
    public void cancelQueuedEnvironmentRulesCommands(int token) {
        if (token <= 0) {
            return;
        }
        synchronized (writes) {
            writes.removeIf(frame -> {
                EarphoneProtocol.Packet packet =
                        EarphoneProtocol.parse(frame);
                if (packet == null || !packet.request
                        || packet.command != EnvironmentRulesController.COMMAND
                        || packet.payload.length < 4) {
                    return false;
                }
                // The token is a big-endian 16-bit value in payload bytes 2..3; for example 0x01,
                // 0x2C gives 300. Tokens of 0 or below are ignored by the caller check above.
                int queuedToken =
                        ((packet.payload[2] & 0xff) << 8)
                                | (packet.payload[3] & 0xff);
                return queuedToken == token;
            });
        }
    }

    /**
     * Same layout as the environment-rules check: the big-endian token is in payload bytes 2..3 of
     * a request frame of the AutoLevel command.
     */
    public void cancelQueuedAutoLevelCommands(int token) {
        if (token <= 0) {
            return;
        }
        synchronized (writes) {
            writes.removeIf(frame -> {
                EarphoneProtocol.Packet packet =
                        EarphoneProtocol.parse(frame);
                if (packet == null || !packet.request
                        || packet.command != AutoLevelController.COMMAND
                        || packet.payload.length < 4) {
                    return false;
                }
                int queuedToken =
                        ((packet.payload[2] & 0xff) << 8)
                                | (packet.payload[3] & 0xff);
                return queuedToken == token;
            });
        }
    }

    /**
     * Besides dropping queued frames, it releases an ACK still awaited for the same token, so the
     * queue does not stall on a reply no longer wanted.
     */
    public void cancelQueuedHearingLevelCommands(int token) {
        if (token <= 0) {
            return;
        }
        // An ack still pending for the cancelled token is released so the queue can move on.
        if (HearingLevelPacketPolicy.matches(hearingLevelAckFrame, token)) {
            clearHearingLevelAck();
            handler.postDelayed(this::writeNext, CONTROL_WRITE_GAP_MS);
        }
        synchronized (writes) {
            Iterator<byte[]> frames = writes.iterator();
            while (frames.hasNext()) {
                if (HearingLevelPacketPolicy.matches(frames.next(), token)) {
                    frames.remove();
                }
            }
        }
    }

    /**
     * Matches 0x23A frames with tone index 0..9 in byte 8 and the token in bytes 9..10. There is
     * no token guard here, so token 0 removes frames tagged 0.
     */
    public void cancelQueuedToneCommands(int token) {
        synchronized (writes) {
            Iterator<byte[]> frames = writes.iterator();
            while (frames.hasNext()) {
                byte[] f = frames.next();
                if (commandFromFrame(f) != ToneSettings.COMMAND
                        || f.length < 11 || (f[8] & 0xff) > 9) {
                    continue;
                }
                int queuedToken = ((f[9] & 0xff) << 8)
                        | (f[10] & 0xff);
                if (queuedToken == token) {
                    frames.remove();
                }
            }
        }
    }

    /** Removes queued phone low-EQ tone frames (index 10..14) tagged with the given token. */
    public void cancelQueuedPhoneLowEqCommands(int token) {
        synchronized (writes) {
            Iterator<byte[]> frames = writes.iterator();
            while (frames.hasNext()) {
                byte[] f = frames.next();
                if (commandFromFrame(f) != PhoneLowEqSettings.COMMAND
                        || f.length < 11 || (f[8] & 0xff) < 10
                        || (f[8] & 0xff) > 14) {
                    continue;
                }
                int queuedToken = ((f[9] & 0xff) << 8)
                        | (f[10] & 0xff);
                if (queuedToken == token) {
                    frames.remove();
                }
            }
        }
    }

    /**
     * 0x23D frames with byte 8 (payload[0]) equal to 2 are fitting audibility writes; the
     * input-trial variant below uses 1. In both, the token sits in bytes 10..11 (payload[2..3]).
     */
    public void cancelQueuedFittingAudibilityCommands(int token) {
        synchronized (writes) {
            Iterator<byte[]> frames = writes.iterator();
            while (frames.hasNext()) {
                byte[] f = frames.next();
                if (commandFromFrame(f) != 573
                        || f.length < 12 || f[8] != 2) {
                    continue;
                }
                int queuedToken = ((f[10] & 0xff) << 8)
                        | (f[11] & 0xff);
                if (queuedToken == token) frames.remove();
            }
        }
    }

    /**
     * Same layout as the fitting audibility check but with byte 8 equal to 1, and it has no token
     * guard either.
     */
    public void cancelQueuedInputTrialCommands(int token) {
        synchronized (writes) {
            Iterator<byte[]> frames = writes.iterator();
            while (frames.hasNext()) {
                byte[] f = frames.next();
                if (commandFromFrame(f) != 573
                        || f.length < 12 || f[8] != 1) {
                    continue;
                }
                int queuedToken = ((f[10] & 0xff) << 8)
                        | (f[11] & 0xff);
                if (queuedToken == token) frames.remove();
            }
        }
    }

    /** Removes queued 0x23B media writes tagged with the given token. */
    public void cancelQueuedHearingMediaWrite(int token) {
        if (token <= 0) return;
        synchronized (writes) {
            Iterator<byte[]> frames = writes.iterator();
            while (frames.hasNext()) {
                byte[] f = frames.next();
                if (commandFromFrame(f) != 571
                        || f.length != 12 || f[8] != 1) continue;
                int queuedToken = ((f[9] & 0xff) << 8)
                        | (f[10] & 0xff);
                if (queuedToken == token) frames.remove();
            }
        }
    }

    /** Removes queued mode-gain writes tagged with the given token. */
    public void cancelQueuedModeGainWrite(int token) {
        if (token <= 0) return;
        synchronized (writes) {
            Iterator<byte[]> frames = writes.iterator();
            while (frames.hasNext()) {
                byte[] f = frames.next();
                // Mode-gain frames are 14 bytes with byte 3 equal to 6, and the token sits in
                // bytes 12..13.
                if (commandFromFrame(f) != 569
                        || f.length != 14 || (f[3] & 0xff) != 6) continue;
                int queuedToken = ((f[12] & 0xff) << 8) | (f[13] & 0xff);
                if (queuedToken == token) frames.remove();
            }
        }
    }

    /**
     * Queues an audiometry frame (530). accepted is called with the execution ACK result, or with
     * false when the frame is refused, replaced or dropped.
     */
    public void sendAudiometryCommand(int[] args, Consumer<Boolean> accepted) {
        queueControlCommand(530, args, accepted);
    }

    /**
     * Checks run in this order: ownership release, LT exclusivity, startup gate, control access,
     * OTA, own-voice. A refusal fails the completion by posting it, never calling it inline.
     * Accepted frames are then merged, replaced or sent to the matching queue.
     */
    private void queueControlCommand(int command, int[] args,
                                     Consumer<Boolean> accepted) {
        if (ownershipReleasing) {
            if (accepted != null) {
                handler.post(() -> accepted.accept(false));
            }
            return;
        }

        boolean ltTransfer = LtFittingPayload.isTransferCommand(command);
        // While an LT prescription write holds the link, only LT transfer commands and 0x22F call
        // state may pass; transfer commands are refused outside that mode.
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
        // A restart command (540 with 5) needs a ready link and moves the gate into restart mode,
        // which also clears the queue, before the frame is queued.
        if (command == 540 && args != null
                && args.length == 1 && args[0] == 5) {
            if (!isReady()) {
                return;
            }
            beginTerminalRestart();
        }
        // New call state, 554 or single-argument 540 frames release any hearing-level ACK wait, so
        // they are not held behind it.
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
            // Only callers without a completion may be merged into a queued read; a caller with a
            // completion always gets its own frame.
            if (accepted == null && hasQueuedRead(frame)) {
                return;
            }
            // Newer frames replace older ones: tagged volume per side, the single-argument 554,
            // 566 or call-state frames, and audiometry, of which only the newest stays queued.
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
            // A raw value that converts to a valid dB is queued through the noise-reduction
            // policy, which keeps only the latest.
            if (command == 528
                    && args != null && args.length == 1
                    && EarphoneProtocol.noiseReductionDbFromRaw(args[0]) >= 0) {
                NoiseReductionControlPolicy.enqueueLatest(writes, frame);
            } else if (command == HearingLevelController.COMMAND
                    && HearingLevelPacketPolicy.read(args)
                    || isToneRead(command, args)) {
                // Reads go through the read queue together with the ordinary-poll check.
                HearingLevelReadQueue.offer(writes, frame, this::isOrdinaryHearingLevelPoll);
            } else if (command == EnvironmentRulesController.COMMAND
                    && args != null && args.length == 4
                    && (args[1] == 2 || args[1] == 4 || args[1] == 5)) {
                // Page reads 2, 4 and 5 use the same read queue.
                HearingLevelReadQueue.offer(writes, frame, this::isOrdinaryHearingLevelPoll);
            } else {
                writes.add(frame);
            }
            if (accepted != null) {
                toneCompletions.put(frame, accepted);
            }
        }
        writeNext();
    }

    /**
     * Turns on own-voice exclusivity at once, which clears the queue, then polls until idle to
     * secure an MTU of 189 or more. ready gets the result within 8 s.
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

    /**
     * Refused while an LT write holds the link; otherwise the same preparation as the internal
     * version.
     */
    public boolean prepareFittingControlLink(Consumer<Boolean> ready) {
        if (ltPrescriptionExclusive) return false;
        return prepareFittingControlLinkInternal(ready);
    }

    /**
     * Starts an exclusive LT prescription write. The link must be ready and idle, with no
     * own-voice, fitting or tone ACK work; then it waits for the queue to drain and runs fitting
     * link preparation.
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
     * Polls every 100 ms and calls writeNext to drain the queue. It fails on losing readiness or
     * access, or after 8 s. Once idle it hands ready to the fitting preparation.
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
            Consumer<Boolean> ready = ltPrescriptionLinkReady;
            ltPrescriptionLinkReady = null;
            if (!prepareFittingControlLinkInternal(ready)) ready.accept(false);
            return;
        }
        writeNext();
        handler.postDelayed(ltPrescriptionLinkTask, 100L);
    }

    /**
     * Ends LT exclusivity: it cancels the fitting wait, drops queued LT transfer frames, and lets
     * other commands flow again.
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
     * Records the fitting waiter with an 8 s deadline and posts the poll; refused while another
     * link preparation or exclusive mode is active.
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

    /**
     * Polls every 100 ms while writes or an MTU request are pending. Past the deadline with an MTU
     * still pending the link is recycled, since no callback is coming. An MTU of 185 or more is
     * enough; otherwise 185 is requested.
     */
    private void prepareFittingLinkWhenIdle() {
        if (fittingLinkReady == null && !fittingMtuPending) return;
        if (SystemClock.uptimeMillis() >= fittingLinkDeadlineMs) {
            if (fittingMtuPending) {
                recycleGattAndReconnect("验配带宽协商超时，请重新连接", false);
            } else {
                completeFittingLink(false);
            }
            return;
        }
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
        if (!requested) {
            fittingMtuPending = false;
            completeFittingLink(false);
        } else {
            handler.postDelayed(fittingLinkTask, 100);
        }
    }

    /**
     * Clears the waiter before calling it, so a new preparation can begin from inside the
     * callback; it then restarts the queue and any deferred priority change.
     */
    private void completeFittingLink(boolean ready) {
        handler.removeCallbacks(fittingLinkTask);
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

    /**
     * With an MTU request pending, the poll keeps running until onMtuChanged clears it;
     * completeFittingLink then finds no waiter.
     */
    public void cancelFittingControlLink() {
        fittingLinkReady = null;
        if (!fittingMtuPending) {
            handler.removeCallbacks(fittingLinkTask);
            handler.post(this::writeNext);
        }
    }

    /**
     * Same approach as the fitting preparation, but it asks for 247 and accepts 189 or more; past
     * the deadline with an MTU still pending, the link is recycled.
     */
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
        if (negotiatedMtu >= OWN_VOICE_MIN_MTU) {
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

    /**
     * Clears the waiter before calling it and restarts the queue; a deferred priority change waits
     * until own-voice exclusivity has ended.
     */
    private void completeOwnVoiceLink(boolean ready) {
        handler.removeCallbacks(ownVoiceLinkTask);
        Consumer<Boolean> callback = ownVoiceLinkReady;
        ownVoiceLinkReady = null;
        Log.i("BTBahaGatt", "OwnVoice link ready=" + ready + " mtu=" + negotiatedMtu);
        if (callback != null) callback.accept(ready);
        handler.post(this::writeNext);
        if (controlPriorityUpdatePending && !ownVoiceExclusive) {
            handler.postDelayed(relaxControlPriorityTask, CONTROL_PRIORITY_RETRY_MS);
        }
    }

    /**
     * Turning it on drops every queued frame. Turning it off drops the waiter and any queued 562
     * frames whose first argument is 1, then restarts the queue and any deferred priority change.
     */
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
                writes.removeIf(frame ->
                        commandFromFrame(frame) == 562
                                && frame.length > 8 && (frame[8] & 0xFF) == 1);
            }
            if (controlPriorityUpdatePending) handler.post(relaxControlPriorityTask);
            handler.post(this::writeNext);
        }
    }

    /**
     * Only a change in controlLinkActive moves the priority: HIGH is requested at once, BALANCED
     * after 800 ms.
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

    /**
     * Either a control session or a threshold-exit hold keeps the link in high priority and allows
     * the longer control write timeout.
     */
    private boolean controlLinkActive() {
        return controlSessionActive || thresholdExitHold;
    }

    /**
     * Turning the hold on records the tone in flight as the prior tone, so its missed ACK is not
     * resent as a new STOP; turning it off forgets the late ACKs still owed.
     */
    public void setThresholdExitHold(boolean active) {
        boolean wasActive = controlLinkActive();
        thresholdExitHold = active;
        if (active) {
            thresholdExitStopRetried = false;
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
        // A STOP is a tone frame whose first argument, byte 8, is 0.
        boolean stop = frame.length > 8 && frame[8] == 0;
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
            if (completion != null) handler.post(() -> completion.accept(false));
        }
        handler.postDelayed(this::writeNext, CONTROL_WRITE_GAP_MS);
        return true;
    }

    /**
     * While the hold is on, each ACK owed by a released tone is absorbed and counted down, so it
     * is not matched to the tone now in flight.
     */
    private void audiometryAckReceived(boolean success) {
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
     * Queues 0x22B. With clearControls, the queue is emptied first. Without it, an identical
     * queued frame is kept and any other queued 0x22B is replaced.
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

    /**
     * Drops queued tone, threshold and related frames, failing any completions.
     */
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

    /**
     * Uses the paged settings snapshot unless the device showed it is unsupported, plus a few
     * direct reads; if a snapshot is already running, one more round is marked to follow.
     */
    public void requestState() {
        if (!isReady()) return;
        // settingsSnapshotSupport is 0 while unknown, 1 after a good page, and -1 after the device
        // refused; only -1 selects the one-by-one path.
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

    /**
     * Fallback that reads each setting with its own frame; repeats already queued are merged.
     */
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

    /**
     * Starts one page. The 8 s timer covers the time queued before the write, and
     * settingsSnapshotWritten switches to the 2.5 s reply timer.
     */
    private void requestSettingsSnapshotPage(int start) {
        settingsSnapshotStart = start;
        settingsSnapshotSent = false;
        settingsSnapshotFrame = EarphoneProtocol.command(582, SettingsSnapshot.request(start));
        handler.removeCallbacks(settingsSnapshotTimeout);
        handler.postDelayed(settingsSnapshotTimeout, SETTINGS_SNAPSHOT_QUEUE_MS);
        sendCommand(582, SettingsSnapshot.request(start));
    }

    /**
     * Called from notifyCommandWriteComplete when the queued snapshot frame completes or fails.
     */
    private void settingsSnapshotWritten(boolean success) {
        handler.removeCallbacks(settingsSnapshotTimeout);
        if (success) {
            settingsSnapshotSent = true;
            handler.postDelayed(settingsSnapshotTimeout, SETTINGS_SNAPSHOT_REPLY_MS);
        } else {
            settingsSnapshotFallback(false, "write failed");
        }
    }

    /**
     * Expires the snapshot unless its frame is still queued or in flight; an unanswered request is
     * not taken as proof the device lacks support.
     */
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
            handler.postDelayed(settingsSnapshotTimeout, SETTINGS_SNAPSHOT_QUEUE_MS);
            return;
        }
        boolean sent = settingsSnapshotSent;
        settingsSnapshotFallback(sent, sent ? "no reply" : "not sent");
    }

    /**
     * Checks the snapshot reply. A non-zero status falls back, and marks the device unsupported
     * only for STATUS_NOT_SUPPORTED. Records returned are replayed through handleFrame like
     * ordinary replies, and later pages are requested in turn.
     */
    private void acceptSettingsSnapshot(EarphoneProtocol.Packet packet) {
        if (settingsSnapshotFrame == null) return;
        handler.removeCallbacks(settingsSnapshotTimeout);
        if (packet.status != 0) {
            settingsSnapshotFallback(packet.status == SettingsSnapshot.STATUS_NOT_SUPPORTED, "status=" + packet.status);
            return;
        }
        SettingsSnapshot.Page page = SettingsSnapshot.parse(settingsSnapshotStart, packet.payload);
        if (page == null) {
            settingsSnapshotFallback(true, "bad page start=" + settingsSnapshotStart);
            return;
        }
        settingsSnapshotSupport = 1;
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

    /**
     * Stops the snapshot and asks individually for every item no page covered, if the link is
     * still ready.
     */
    private void settingsSnapshotFallback(boolean unsupported, String reason) {
        handler.removeCallbacks(settingsSnapshotTimeout);
        if (unsupported) settingsSnapshotSupport = -1;
        Log.i("BTBahaGatt", "[SETTINGS_SNAPSHOT] fallback unsupported=" + unsupported + " " + reason);
        settingsSnapshotFrame = null;
        settingsSnapshotStart = -1;
        if (settingsSnapshotAgain) settingsSnapshotSeen = 0L;
        settingsSnapshotAgain = false;
        if (isReady()) sendMissingSettingsSnapshotItems();
    }

    // Requests each snapshot item individually that no snapshot page reported.
    private void sendMissingSettingsSnapshotItems() {
        for (int i = 0; i < SettingsSnapshot.ITEMS.length; i++) {
            // For example, with three items and seen equal to 0b101, only item 1 is requested;
            // afterwards all bits are set so none are requested twice.
            if ((settingsSnapshotSeen & 1L << i) == 0L) {
                sendCommand(SettingsSnapshot.command(i), SettingsSnapshot.payload(i));
            }
        }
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

    /**
     * Engineering reads queued back to back; the 561 variants differ only in their arguments.
     */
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

    /**
     * Automatic sync: reads the device language first, then sends the time for that language's
     * time zone.
     */
    public void synchronizeTime() {
        requestTimeSynchronization(null);
    }

    /**
     * Out-of-range values are ignored without any report.
     */
    public void synchronizeTime(int hour, int minute, int second) {
        if (hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59 && second >= 0 && second <= 59) {
            requestTimeSynchronization(new int[] {hour, minute, second});
        }
    }

    /**
     * Sends a language change as 538 with the command ID and waits up to 15 s for confirmation. A
     * repeat of the pending language returns true without resending. Confirmation reads the device
     * time back.
     */
    public synchronized boolean setDeviceLanguage(int language) {
        if (language < AppLanguage.CHINESE || language > AppLanguage.TRADITIONAL || !isReady() || !controlAccess.getAsBoolean()
                || isOtaActive() || ownVoiceExclusive) return false;
        if (pendingDeviceLanguage == language) return true;
        pendingDeviceLanguage = language;
        timeSyncAwaitingLanguage = false;
        pendingManualTimeSync = null;
        // Marked as sent so the startup sync does not send a time while the language is changing.
        initialTimeSyncSent = true;
        handler.removeCallbacks(deviceLanguageChangeTimeout);
        handler.postDelayed(deviceLanguageChangeTimeout, 15000);
        setDisplayLanguage(language);
        sendCommand(538, EarphoneProtocol.displayLanguageToCommandId(language));
        return true;
    }

    /**
     * Gives up on the pending change without setting any time; also called when the 538 write
     * fails.
     */
    private synchronized void expireDeviceLanguageChange() {
        if (pendingDeviceLanguage < 0) return;
        pendingDeviceLanguage = -1;
        timeSyncAwaitingLanguage = false;
        pendingManualTimeSync = null;
        initialTimeSyncSent = true;
        handler.removeCallbacks(deviceLanguageChangeTimeout);
        Log.w("BTBahaGatt", "[TIME_SYNC] language change unconfirmed; device time preserved");
    }
  /**
   * Tagged volume frames carry 165 (0xA5) in the first argument and the side, 0 or 1, in the
   * second.
   */
  private static boolean isTaggedVolumeCommand(int commandId, int[] args) {
    return (commandId == 531 || commandId == 553) && args != null && args.length >= 3 && args[0] == 165 && args[1] >= 0 && args[1] <= 1;
  }
  /**
   * Plain reads that may be merged with an equal queued frame: eight-byte bare commands, 524 or
   * 562 with a single 0, and 565 page reads.
   */
  private static boolean isCoalescibleRead(byte[] frame) {
    if (frame == null || frame.length < 8) return false;
    int command = commandFromFrame(frame);
    if (frame.length == 9 && frame[3] == 1 && frame[8] == 0) return command == 524 || command == 562;
    if (frame.length == 10 && frame[3] == 2 && frame[8] == 0 && (frame[9] & 255) < 3) return command == 565;
    if (frame.length != 8) return false;
    return command == 532 || command == 541 || command == 543 || command == 545 || command == 548 || command == 564 || command == 567 || command == 569 || command == 571 || command == 558 || command == 559
      || command == 536 || command == 537 || command == 538 || command == 539 || command == 550 || command == 551 || command == 552 || command == 553 || command == 554;
  }
  /**
   * Big-endian ID from bytes 6..7; for example 0x02, 0x12 gives 530. Null or short frames give -1.
   */
  private static int commandFromFrame(byte[] frame) {
    return frame == null || frame.length < 8 ? -1 : ((frame[6] & 255) << 8) | (frame[7] & 255);
  }

  /**
   * Sends the head of the queue if nothing blocks. Ownership operations, an in-flight write, an
   * ACK wait, link preparation, or missing readiness all block. One frame is in flight at a time.
   * Hearing-level and tone frames also hold the queue until their ACK or timeout.
   */
  private void writeNext() {
    if (ownershipReleasing) return;
    if (ownerWriteOp != 0) return;
    if (ownerReadPending) return;
    if (writing) return;
    if (hearingLevelAckFrame != null || toneAckFrame != null) return;
    if (ownVoiceLinkReady != null || ownVoiceMtuPending || fittingLinkReady != null || fittingMtuPending) return;
    if (!notificationsReady || gatt == null || rx == null) return;
    final byte[] frame;
    synchronized (writes) {
      byte[] next = writes.peek();
      boolean probe = isStartupProbe(next);
      // While OTA is active only a startup probe during OTA recovery may pass.
      if (isOtaActive() && (!otaRecoveryPending || !probe)) return;
      // While the startup gate waits only probe and restart frames may pass.
      if (startupGate.waiting() && !probe && !isRestartFrame(next)) return;
      frame = writes.poll();
    }
    if (frame == null) return;
    writing = true;
    // A separate copy is kept for reporting, while the polled instance itself stays the key for
    // toneCompletions.
    controlWriteInFlight = Arrays.copyOf(frame, frame.length);
    controlWriteTimeoutExtended = false;
    // A hearing-level request waits up to 8 s for its execution ACK; handleFrame or the timeout
    // releases it.
    if (HearingLevelPacketPolicy.request(frame)) {
      hearingLevelAckFrame = Arrays.copyOf(frame, frame.length);
      handler.postDelayed(hearingLevelAckTimeout, 8_000L);
    }
    if (commandFromFrame(frame) == 530) {
      // The identity of the polled frame is kept so the completion lookup and the threshold
      // prior-tone check compare the same array.
      toneAckFrame = frame;
      toneAckCompletion = toneCompletions.remove(frame);
      Log.i("BTBahaGatt", "Audiometry TX payload=" + Arrays.toString(java.util.Arrays.copyOfRange(frame, 8, frame.length)));
      handler.postDelayed(toneAckTimeout, 4_000L);
    }
    // Acknowledged writes are used when rx supports them; otherwise no-response is used.
    int writeType = (rx.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
      ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (gatt.writeCharacteristic(rx, frame, writeType) != BluetoothStatusCodes.SUCCESS) writing = false;
    } else {
      rx.setWriteType(writeType);
      rx.setValue(frame);
      if (!gatt.writeCharacteristic(rx)) writing = false;
    }
    // A refused start counts as a failed write and recycles the client, the same as a failed
    // callback.
    if (!writing) {
      byte[] failed = controlWriteInFlight;
      controlWriteInFlight = null;
      notifyCommandWriteComplete(failed, false);
      Log.w("BTBahaGatt", "control write start failed");
      recycleGattAndReconnect("控制通道无响应，正在重连", false);
    } else {
      handler.removeCallbacks(controlWriteTimeout);
      handler.postDelayed(controlWriteTimeout, CONTROL_WRITE_TIMEOUT_MS);
    }
  }

  /**
   * Reports a finished frame to the listener, with a few special cases. 582 only moves the
   * snapshot on. An accepted restart opens the 60 s window. Startup probes are hidden. A failed
   * language write expires the change.
   */
  private void notifyCommandWriteComplete(byte[] frame, boolean started) {
    if (frame == null || frame.length < 8) return;
    int commandId = ((frame[6] & 255) << 8) | (frame[7] & 255);
    if (commandId == 582) {
      byte[] snapshot = settingsSnapshotFrame;
      if (snapshot != null && Arrays.equals(frame, snapshot)) settingsSnapshotWritten(started);
      return;
    }
    // For example, byte 3 equal to 3 in a 10-byte frame gives 2 argument bytes, the lesser of the
    // declared and actual lengths.
    int payloadLength = Math.min(frame[3] & 255, frame.length - 8);
    byte[] args = Arrays.copyOfRange(frame, 8, 8 + payloadLength);
    if (started && commandId == 540 && args.length > 0 && (args[0] & 255) == 5) {
      expectedRestartUntilMs = SystemClock.elapsedRealtime() + 60_000L;
    }
    if (args.length > 0 && commandId == 540
        && (args[0] & 255) == 128) return;
    if (!started && commandId == 538 && args.length == 1) expireDeviceLanguageChange();
    listener.onCommandWriteComplete(commandId, args, started);
  }

  /**
   * Matches a 538 reply to a pending language change. Status 7 keeps waiting; any other error or
   * unknown ID expires the change; the matching language reads back the device time.
   */
  private synchronized void completeDeviceLanguageChange(EarphoneProtocol.Packet packet) {
    if (pendingDeviceLanguage < 0 || packet.request
      || (packet.command & 0x7fff) != 538) return;
    if (packet.status == 7) return;
    int language = packet.payload.length == 1
      ? EarphoneProtocol.displayLanguageFromCommandId(packet.payload[0] & 255) : -1;
    if (packet.status != 0 || language < 0) {
      expireDeviceLanguageChange();
      return;
    }
    if (language != pendingDeviceLanguage) return;
    pendingDeviceLanguage = -1;
    handler.removeCallbacks(deviceLanguageChangeTimeout);
    timeSyncAwaitingLanguage = false;
    pendingManualTimeSync = null;
    requestDeviceTime();
  }

  /**
   * Phase one of a time sync: records any manual time and reads the language with a bare 538.
   * completeTimeSynchronization sends the time once the reply arrives.
   */
  private synchronized void requestTimeSynchronization(int[] values) {
    if (pendingDeviceLanguage >= 0) return;
    if (!isReady() || !controlAccess.getAsBoolean() || isOtaActive() || ownVoiceExclusive) return;
    // A manual time replaces a pending one; an automatic request keeps a pending manual time.
    if (values != null || !timeSyncAwaitingLanguage) pendingManualTimeSync = values;
    timeSyncAwaitingLanguage = true;
    initialTimeSyncSent = true;
    sendCommand(538);
  }

  /**
   * Phase two: with the language confirmed, it sends 536 with hour, minute, second and the
   * time-zone quarter count. An error keeps the device time and allows another attempt.
   */
  private synchronized void completeTimeSynchronization(EarphoneProtocol.Packet packet) {
    if (!timeSyncAwaitingLanguage || packet.request
        || (packet.command & 0x7fff) != 538) return;
    int language = packet.payload.length == 1
        ? EarphoneProtocol.displayLanguageFromCommandId(packet.payload[0] & 255) : -1;
    if (packet.status != 0 || language < 0) {
      timeSyncAwaitingLanguage = false;
      pendingManualTimeSync = null;
      initialTimeSyncSent = false;
      Log.w("BTBahaGatt", "[TIME_SYNC] language unavailable; device time preserved");
      return;
    }
    int[] manualTime = pendingManualTimeSync;
    timeSyncAwaitingLanguage = false;
    pendingManualTimeSync = null;
    if (!isReady() || !controlAccess.getAsBoolean() || isOtaActive() || ownVoiceExclusive) {
      initialTimeSyncSent = false;
      return;
    }
    // For example, 32 quarters gives an offset of 28,800,000 ms, which is UTC+8. The last argument
    // sends the low byte, so -20 goes out as 236.
    int quarters = AppLanguage.defaultTimezoneQuarters(language);
    Calendar now = Calendar.getInstance(new SimpleTimeZone(quarters * 900_000, "WELMETO display time"));
    sendCommand(536,
        manualTime == null ? now.get(Calendar.HOUR_OF_DAY) : manualTime[0],
        manualTime == null ? now.get(Calendar.MINUTE) : manualTime[1],
        manualTime == null ? now.get(Calendar.SECOND) : manualTime[2],
        quarters & 255);
    Log.i("BTBahaGatt", "[TIME_SYNC] verified language=" + language
        + " timezone_quarters=" + quarters + " manual=" + (manualTime != null));
  }

  /**
   * Single reads guarded by readiness; they are sent through sendCommand, so repeats already
   * queued are merged.
   */
  public void requestDeviceTime() {
    if (isReady()) sendCommand(536);
  }

  public void requestTouchTimeout() {
    if (isReady()) sendCommand(537);
  }

  public void requestUiLanguage() {
    if (isReady()) sendCommand(538);
  }

  /**
   * Two reads used together; they are skipped whole when the link is not ready.
   */
  public void requestAutomationState() {
    if (!isReady()) return;
    sendCommand(541);
    sendCommand(543);
  }

  /**
   * Live-state reads; 524 takes argument 0 so it matches the form that can be merged.
   */
  public void requestLiveState() {
    if (!isReady()) return;
    sendCommand(524, 0);
    sendCommand(532);
    sendCommand(539);
    sendCommand(541);
    sendCommand(543);
    sendCommand(553);
    sendCommand(554);
  }

  public void requestInteractiveState() {
    if (!isReady()) return;
    sendCommand(524, 0);
    sendCommand(553);
    sendCommand(554);
    sendCommand(543);
  }

  public void requestHomeState() {
    if (!isReady()) return;
    sendCommand(524, 0);
    sendCommand(553);
  }

  public void requestEnvironmentState() {
    if (isReady()) sendCommand(539);
  }

  /**
   * Runs once after startup. It syncs time unless this link already did or a language change is
   * running, then refreshes all state.
   */
  private void synchronizeTimeAndRequestState() {
    if (!isReady()) return;
    if (!initialTimeSyncSent) synchronizeTime();
    requestState();
  }

  private void send(byte[] frame) {
    synchronized (writes) {
      writes.add(frame);
    }
    writeNext();
  }

  /**
   * The caller holds the writes lock. Byte 8 is the 0xA5 tag and byte 9 the side, so only the
   * older frame for the same side is dropped.
   */
  private void removeQueuedTaggedVolume(int commandId, int side) {
    Iterator<byte[]> iterator = writes.iterator();
    while (iterator.hasNext()) {
      byte[] frame = iterator.next();
      if (frame.length >= 11 && ((frame[6] & 255) << 8 | (frame[7] & 255)) == commandId
          && (frame[8] & 255) == 0xa5 && (frame[9] & 255) == side) iterator.remove();
    }
  }

  /**
   * The caller holds the lock. For example, queue [A, write W] and new A gives false, since W
   * resets the match, so A is queued again after W to keep the order.
   */
  private boolean hasQueuedRead(byte[] frame) {
    if (!isCoalescibleRead(frame)) return false;
    boolean queued = false;
    for (byte[] other : writes) {
      // Only a matching read after the last non-read frame counts as already queued.
      if (!isCoalescibleRead(other)) queued = false;
      else if (Arrays.equals(frame, other)) queued = true;
    }
    return queued;
  }

  /**
   * The caller holds the lock. For 559, only one-byte call-state frames of 0..2 match, so
   * capability and call-action frames stay. Completions of removed frames are failed.
   */
  private void removeQueuedCommand(int commandId) {
    Iterator<byte[]> iterator = writes.iterator();
    while (iterator.hasNext()) {
      byte[] frame = iterator.next();
      if (frame.length >= 8 && (commandId != 559 || frame.length == 9 && frame[3] == 1 && (frame[8] & 255) <= 2)
          && (((frame[6] & 255) << 8) | (frame[7] & 255)) == commandId) {
        iterator.remove();
        Consumer<Boolean> toneCompletion = toneCompletions.remove(frame);
        if (toneCompletion != null) handler.post(() -> toneCompletion.accept(false));
      }
    }
  }

  /**
   * Empties the queue and fails every recorded completion by posting, so callers learn their
   * frames will never be sent.
   */
  private void clearQueuedControls() {
    clearHearingLevelAck();
    synchronized (writes) {
      writes.clear();
      for (Consumer<Boolean> completion : toneCompletions.values()) {
        handler.post(() -> completion.accept(false));
      }
      toneCompletions.clear();
    }
  }

  private int queuedWriteCount() {
    synchronized (writes) {
      return writes.size();
    }
  }

  /**
   * Completes the tone wait: the completion is posted with the result and the queue restarts after
   * the usual gap.
   */
  private void completeAudiometryAck(boolean success) {
    if (toneAckFrame == null) return;
    Log.i("BTBahaGatt", "Audiometry execution ACK success=" + success + " payload="
        + Arrays.toString(java.util.Arrays.copyOfRange(toneAckFrame, 8, toneAckFrame.length)));
    Consumer<Boolean> completion = toneAckCompletion;
    toneAckFrame = null;
    toneAckCompletion = null;
    handler.removeCallbacks(toneAckTimeout);
    if (completion != null) handler.post(() -> completion.accept(success));
    handler.postDelayed(this::writeNext, CONTROL_WRITE_GAP_MS);
  }

  /**
   * Starts discovery once per link; if the stack refuses, the task retries every 400 ms until
   * discovery starts or the link is reset.
   */
  private void discoverServicesOnce() {
    if (gatt == null || serviceDiscoveryStarted) return;
    if (gatt.discoverServices()) {
      serviceDiscoveryStarted = true;
      handler.removeCallbacks(serviceDiscoveryTimeout);
      handler.postDelayed(serviceDiscoveryTimeout, SERVICE_DISCOVERY_TIMEOUT_MS);
    } else {
      // Retry shortly when the stack refuses to start discovery.
      handler.postDelayed(serviceDiscoveryTask, 400);
    }
  }

  /**
   * Finds the control pair in order: data path, GAIA, FEF8, then any service with a notify and a
   * write characteristic. It enables local notifications on tx and plans the CCC step; false means
   * no usable pair.
   */
  private boolean configureDataPath() {
    BluetoothGatt currentGatt = gatt;
    if (currentGatt == null) return false;
    BluetoothGattService ota = currentGatt.getService(OTA_SERVICE);
    otaCharacteristic = ota == null ? null : ota.getCharacteristic(OTA_CHARACTERISTIC);
    Log.i("BTBahaGatt", "OTA service discovery service=" + (ota != null) + " characteristic=" + (otaCharacteristic != null));
    BluetoothGattService data = currentGatt.getService(DATAPATH_SERVICE);
    if (data != null) {
      tx = data.getCharacteristic(DATAPATH_TX);
      rx = data.getCharacteristic(DATAPATH_RX);
    }
    if (tx == null || rx == null) {
      data = currentGatt.getService(GAIA_SERVICE);
      if (data != null) {
        rx = data.getCharacteristic(GAIA_COMMAND);
        tx = data.getCharacteristic(GAIA_RESPONSE);
      }
    }
    if (tx == null || rx == null) {
      data = currentGatt.getService(FEF8);
      if (data != null) chooseByProperties(data);
    }
    if (tx == null || rx == null) {
      for (BluetoothGattService service : currentGatt.getServices()) {
        chooseByProperties(service);
        if (tx != null && rx != null) break;
      }
    }
    if (tx == null || rx == null) return false;
    if (!currentGatt.setCharacteristicNotification(tx, true)) return false;
    BluetoothGattDescriptor descriptor = tx.getDescriptor(CCC);
    if (descriptor != null) {
      controlDescriptor = descriptor;
      // After a short settle delay, probe ownership on the data path or enroll directly otherwise,
      // unless the connection changed meanwhile.
      int epoch = connectionEpoch;
      BluetoothGatt expectedGatt = currentGatt;
      BluetoothGattCharacteristic expectedTx = tx;
      controlDescriptorSettleTask = () -> {
        if (epoch != connectionEpoch || expectedGatt != gatt || expectedTx != tx) return;
        if (DATAPATH_TX.equals(tx.getUuid())) {
          ownerInitialProbe = true;
          readControlOwnership();
        } else enrollControlOwner();
      };
      handler.postDelayed(controlDescriptorSettleTask, CCC_SETTLE_DELAY_MS);
    } else handler.postDelayed(this::markControlReady, 300);
    return true;
  }

  /**
   * Moves on to enabling notifications, which claims control; the probe, pause and switch state
   * end first.
   */
  private void enrollControlOwner() {
    ownerInitialProbe = false;
    ownershipPaused = false;
    ownerSwitchDeadline = 0;
    handler.removeCallbacks(ownerPollTask);
    if (controlDescriptor != null) writeNotificationDescriptor(connectionEpoch, gatt, tx, controlDescriptor);
  }

  /**
   * Reads the ownership record from tx. A refused read is retried twice 500 ms apart, then fails
   * the link; an accepted read must answer within 3 s.
   */
  public void readControlOwnership() {
    if (gatt == null || tx == null || ownerReadPending || ownerWriteOp != 0 || writing) return;
    if (!gatt.readCharacteristic(tx)) {
      if (++ownerReadStartAttempts < 3) handler.postDelayed(ownerPollTask, 500);
      else ownershipFailure("连接状态读取失败，请重新连接");
      return;
    }
    ownerReadStartAttempts = 0;
    ownerReadPending = true;
    handler.removeCallbacks(ownerOperationTimeout);
    handler.postDelayed(ownerOperationTimeout, 3_000);
  }

  /**
   * Asks the device to hand control to this phone. Allowed only before the link is ready, when the
   * owner record permits switching. WAITING replies are polled for up to 6 s.
   */
  public boolean requestControlSwitch() {
    if (gatt == null || controlOwner == null || !controlOwner.canSwitch() || ownerReadPending || ownerWriteOp != 0 || notificationsReady) return false;
    ownerSwitchDeadline = SystemClock.elapsedRealtime() + 6_000;
    ownershipPaused = true;
    listener.onConnectionChanged(false, "正在切换到本手机");
    return writeOwnership(ControlOwnership.REQUEST, controlOwner.revision);
  }

    /**
     * During a switch, cancelling reads ownership first so a waiting request can be withdrawn;
     * otherwise the client is just closed.
     */
    public void cancelControlConnection() {
        if (ownerSwitchDeadline != 0 && gatt != null) {
            ownerCancelPending = true;
            handler.removeCallbacks(ownerPollTask);
            if (ownerWriteOp == 0 && !ownerReadPending) readControlOwnership();
        } else {
            closeControlClient();
        }
    }

    /**
     * Writes one ownership command as an acknowledged write. A refused start closes the client; an
     * accepted one must get its callback within 3 s.
     */
    private boolean writeOwnership(int opcode, long revision) {
        if (gatt == null || rx == null || writing || ownerWriteOp != 0 || ownerReadPending) return false;
        byte[] command = ControlOwnership.command(opcode, revision);
        boolean accepted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            accepted = gatt.writeCharacteristic(rx, command, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                == BluetoothStatusCodes.SUCCESS;
        } else {
            rx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            rx.setValue(command);
            accepted = gatt.writeCharacteristic(rx);
        }
        if (!accepted) { ownershipFailure("控制切换未确认，请手动连接"); return false; }
        ownerWriteOp = opcode; handler.removeCallbacks(ownerOperationTimeout); handler.postDelayed(ownerOperationTimeout, 3000L); return true;
    }

    /**
     * Answers a release notice. While busy it retries every 100 ms until the 1.8 s deadline, then
     * drops the notice. It yields only when the listener agrees, no OTA, exclusive, link or tone
     * work is running, the queue is empty, and the yield flag is saved; otherwise it declines.
     */
    private void respondToControlHandoff() { if (controlOwner == null || controlOwner.state != ControlOwnership.RELEASE_NOTICE || gatt == null) return; if (writing || ownerWriteOp != 0 || ownerReadPending) { if (SystemClock.elapsedRealtime() >= ownerNoticeDeadline) { ownerNoticeDeadline = 0; controlOwner = null; } else handler.postDelayed(ownerYieldTask, 100L); return; } boolean canYield = listener.canYieldControl() && !isOtaActive() && !otaStarting && !otaStartWaitingForControl && !ownVoiceExclusive && !ltPrescriptionExclusive && !ownVoiceMtuPending && !fittingMtuPending && fittingLinkReady == null && ownVoiceLinkReady == null && toneAckFrame == null && queuedWriteCount() == 0 && !startupGate.waiting() && !isClassicPairingSuspended(); if (!canYield || targetDevice == null || !persistControlYield(targetDevice.getAddress(), true)) { writeOwnership(ControlOwnership.DECLINE, controlOwner.revision); return; } ownershipReleasing = true; writeOwnership(ControlOwnership.RELEASE, controlOwner.revision); }

    /**
     * A failed RELEASE restores the yield flag and keeps control. CANCEL closes the client.
     * DECLINE ends the handoff. Any other write is followed by a new ownership read.
     */
    private void handleOwnershipWrite(int status) {
        int opcode = ownerWriteOp; ownerWriteOp = 0; handler.removeCallbacks(ownerOperationTimeout);
        if (opcode == ControlOwnership.RELEASE && status != BluetoothGatt.GATT_SUCCESS) { if (targetDevice != null) persistControlYield(targetDevice.getAddress(), false); ownershipReleasing = false; ownerNoticeDeadline = 0; controlOwner = null; handler.post(this::writeNext); return; }
        if (opcode == ControlOwnership.CANCEL) { closeControlClient(); listener.onConnectionChanged(false, "已取消连接"); return; }
        if (opcode == ControlOwnership.DECLINE) { ownerNoticeDeadline = 0; controlOwner = null; handler.post(this::writeNext); return; }
        readControlOwnership();
    }

    /**
     * Decides from the record: a delayed CCC failure retries or fails; a pending cancel withdraws;
     * a release must end YIELDED; FREE or SELF enrolls; anything else pauses reconnects and
     * reports the device as occupied.
     */
    private void handleOwnershipRead(BluetoothGatt eventGatt, byte[] bytes, int status) {
        if (eventGatt != gatt || !ownerReadPending) return; ownerReadPending = false; handler.removeCallbacks(ownerOperationTimeout);
        ControlOwnership ownership = status == BluetoothGatt.GATT_SUCCESS ? ControlOwnership.parse(bytes) : null;
        // An unreadable record during the first probe just moves on to enrollment, since not every
        // device supports ownership.
        if (ownership == null) {
            if (ownerCccFailureStatus >= 0) {
                int failure = ownerCccFailureStatus;
                ownerCccFailureStatus = -1;
                controlOwner = null;
                handleControlDescriptorFailure(failure);
                return;
            }
            if (ownerInitialProbe) enrollControlOwner(); else ownershipFailure("控制切换未确认，请手动连接");
            return;
        }
        ownerInitialProbe = false;
        controlOwner = ownership;
        if (ownerCancelPending) {
            if (ownership.state == ControlOwnership.WAITING || ownership.state == ControlOwnership.SELF) {
                writeOwnership(ControlOwnership.CANCEL, ownership.revision);
            } else {
                closeControlClient();
                listener.onConnectionChanged(false, "已取消连接");
            }
            return;
        }
        if (ownershipReleasing) {
            if (ownership.state != ControlOwnership.YIELDED) {
                ownershipFailure("控制切换未确认，请手动连接");
            } else {
                String address = targetDevice == null ? "" : targetDevice.getAddress();
                closeControlClient();
                listener.onConnectionChanged(false, "控制已让给另一部手机，请手动连接");
                listener.onControlYielded(address);
            }
            return;
        }
        if (ownership.state != ControlOwnership.FREE && ownership.state != ControlOwnership.SELF) {
            ownerCccFailureStatus = -1;
            // While a switch request is still inside its 6 s window, WAITING is polled every 250
            // ms.
            if (ownership.state == ControlOwnership.WAITING
                    && ownerSwitchDeadline > SystemClock.elapsedRealtime()) {
                handler.postDelayed(ownerPollTask, 250L);
                return;
            }
            boolean switchingState = ownerSwitchDeadline != 0;
            ownerSwitchDeadline = 0;
            ownershipPaused = true; reconnectEnabled = backgroundReconnectEnabled = passiveWakeConnectEnabled = false;
            handler.removeCallbacks(connectionReadyTimeout); handler.removeCallbacks(reconnectTask); handler.removeCallbacks(passiveWakeConnectTask);
            // LOCKED, or any lock bits set, counts as busy and chooses the busy message; the
            // broadcast flag passed to the listener follows from it.
            boolean busy = ownership.state == ControlOwnership.LOCKED || ownership.locks != 0;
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

    /**
     * A read or write with no callback within 3 s ends the client.
     */
    private void ownershipOperationTimedOut() {
        ownershipFailure("控制切换未确认，请手动连接");
    }

    private void ownershipFailure(String detail) {
        closeControlClient(); listener.onConnectionChanged(false, detail);
    }

    /**
     * gatt is cleared before close(), so closeGatt inside it does not disconnect the client a
     * second time. close() then forgets the target and all recovery.
     */
    private void closeControlClient() {
        BluetoothGatt closing = gatt; gatt = null;
        if (closing != null) closing.close(); close();
    }

    /**
     * Authentication failures count in bondRecovery and recycle the link until it returns true,
     * then stop for bond repair. Other failures retry the CCC write.
     */
    private void handleControlDescriptorFailure(int status) {
        if (gatt == null || controlDescriptor == null) return;
        if (BleBondRecovery.isAuthenticationFailure(status)) {
            if (bondRecovery.recordAuthenticationFailure(status)) stopForControlAuthenticationFailure(gatt, status);
            else recycleGattAndReconnect("控制认证未完成，正在恢复连接", false);
        } else {
            retryNotificationDescriptor(connectionEpoch, gatt, tx, controlDescriptor);
        }
    }

    /**
     * Only the OTA characteristic is looked up here; the control pair is left unset on this link.
     */
    private boolean configureOtaRecoveryPath() {
        if (gatt == null) return false;
        BluetoothGattService service = gatt.getService(OTA_SERVICE);
        otaCharacteristic = service == null ? null : service.getCharacteristic(OTA_CHARACTERISTIC);
        return otaCharacteristic != null;
    }

    /**
     * Writes the control CCC after checking that the epoch, client, tx and descriptor still match
     * and control is not yet ready. Indication is chosen when tx supports it.
     */
    private void writeNotificationDescriptor(int epoch, BluetoothGatt expectedGatt, BluetoothGattCharacteristic characteristic,
                                             BluetoothGattDescriptor descriptor) {
        if (epoch != connectionEpoch || expectedGatt == null || expectedGatt != gatt || characteristic == null || characteristic != tx
            || descriptor == null || descriptor.getCharacteristic() != characteristic || notificationsReady) {
            Log.i("BTBahaGatt", "skip stale control CCC task epoch=" + epoch + " current=" + connectionEpoch);
            return;
        }
        controlDescriptorSettleTask = null;
        controlDescriptorRetryTask = null;
        controlDescriptor = descriptor;
        handler.removeCallbacks(controlDescriptorTimeout);
        descriptorWriteAttempts++;
        byte[] value = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
            ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        boolean started;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            started = expectedGatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS;
        } else {
            descriptor.setValue(value);
            started = expectedGatt.writeDescriptor(descriptor);
        }
        Log.i("BTBahaGatt", "control CCC attempt=" + descriptorWriteAttempts + " started=" + started);
        if (started) handler.postDelayed(controlDescriptorTimeout, CONTROL_CCC_CALLBACK_TIMEOUT_MS);
        else retryNotificationDescriptor(epoch, expectedGatt, characteristic, descriptor);
    }

    /**
     * Schedules another CCC write after 500 ms; the third failed attempt recycles the client.
     */
    private void retryNotificationDescriptor(int epoch, BluetoothGatt expectedGatt,
                                             BluetoothGattCharacteristic characteristic,
                                             BluetoothGattDescriptor descriptor) {
        handler.removeCallbacks(controlDescriptorTimeout);
        if (descriptorWriteAttempts >= 3) {
            recycleGattAndReconnect("控制通知启用失败，正在重试", false); return;
        }
        listener.onConnectionChanged(false, "正在重试控制通知");
        controlDescriptorRetryTask = () -> writeNotificationDescriptor(epoch, expectedGatt, characteristic, descriptor);
        handler.postDelayed(controlDescriptorRetryTask, 500L);
    }

    /**
     * Runs once the control CCC succeeds. It opens the startup probe, clears any early queue,
     * resets repair and recovery state, starts a fresh budget, tunes the link, and sends the first
     * probe.
     */
    private void markControlReady() {
        if (gatt == null || tx == null || rx == null || notificationsReady) return;
        if (!ensureAdapterOn()) return;
        startupGate.probe(); startupProbeStartedMs = SystemClock.elapsedRealtime(); startupReplyLogKey = null;
        clearQueuedControls(); notificationsReady = true; bondRecovery.reset();
        waitingForClassicRecovery = false; classicLinkRecovery.cancelPending(); handler.removeCallbacks(classicWakeRecoveryTask); handler.removeCallbacks(controlDescriptorTimeout);
        controlDescriptor = null;
        remotePowerState = 0;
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

    /**
     * Opens the gate. It drops leftover probes, closes the restart window and reports ready, then
     * either resumes OTA recovery or starts the time and state sync and relaxes priority after 3
     * s.
     */
    private void finishTerminalStartup() {
        handler.removeCallbacks(startupProbeTask);
        synchronized (writes) { writes.removeIf(BleEarphoneClient::isStartupProbe); }
        expectedRestartUntilMs = 0; listener.onConnectionChanged(true, "蓝牙与控制通道已连接");
        if (otaRecoveryPending) {
            handler.removeCallbacks(otaRecoveryTask);
            handler.postDelayed(otaRecoveryTask, 400L);
        } else {
            handler.removeCallbacks(initialStateSyncTask);
            handler.post(initialStateSyncTask);
            handler.removeCallbacks(relaxControlPriorityTask);
            controlPriorityUpdatePending = true;
            handler.postDelayed(relaxControlPriorityTask, 3000L);
        }
    }

    /**
     * Drops the current client and schedules a bounded reconnect; refreshCache clears its service
     * cache before closing.
     */
    private void recycleGattAndReconnect(String detail, boolean refreshCache) {
        BluetoothGatt stale = gatt; gatt = null; handler.removeCallbacks(connectionReadyTimeout); handler.removeCallbacks(serviceDiscoveryTask); handler.removeCallbacks(serviceDiscoveryTimeout);
        if (stale != null) { if (refreshCache) refreshGattCache(stale); stale.close(); } resetTransportState(); listener.onConnectionChanged(false, detail); scheduleReconnect();
    }

    /**
     * refresh() is looked up by reflection because it is not public BluetoothGatt API; any failure
     * is only logged.
     */
    private void refreshGattCache(BluetoothGatt targetGatt) {
        try {
            Method refresh = targetGatt.getClass().getMethod("refresh");
            Log.i("BTBahaGatt", "GATT cache refresh=" + Boolean.TRUE.equals(refresh.invoke(targetGatt)));
        } catch (Exception e) { Log.d("BTBahaGatt", "GATT cache refresh unavailable", e); }
    }

    /**
     * Takes the first notify or indicate characteristic as tx and the first writable one as rx;
     * both are set only when both are found, and they may be the same characteristic.
     */
    private void chooseByProperties(BluetoothGattService service) {
        BluetoothGattCharacteristic txCandidate = null;
        BluetoothGattCharacteristic rxCandidate = null;
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            int properties = characteristic.getProperties();
            boolean notifies = (properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0;
            boolean writes = (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
            if (txCandidate == null && notifies) txCandidate = characteristic;
            if (rxCandidate == null && writes) rxCandidate = characteristic;
        }
        if (txCandidate != null && rxCandidate != null) { tx = txCandidate; rx = rxCandidate; }
    }

    public boolean isWaitingForStartup() {
        return startupGate.waiting();
    }

    /**
     * Changes on every transport reset, so callers can tell that a reply belongs to an earlier
     * link.
     */
    public int transportGeneration() {
        return connectionEpoch;
    }

    /**
     * True only when the link is ready and the gate saw the device's ready confirmation.
     */
    public boolean isStartupConfirmed() {
        return isReady() && startupGate.readyConfirmed();
    }

    public String startupConnectionDetail() {
        if (startupGate.awaitingConfirmation()) return "主机已连接，等待启动确认";
        return startupGate.restarting() ? "设备正在重启" : "主机正在启动";
    }

    /**
     * Logs a startup reply unless the same reply key was logged within the last 10 s, which keeps
     * repeated probe replies out of the log.
     */
    private void logTerminalStartupReply(EarphoneProtocol.Packet packet) {
        int protocol = packet.payload.length > 1 ? packet.payload[1] & 0xff : -1;
        int ready = packet.payload.length > 2 ? packet.payload[2] & 0xff : -1;
        String key = startupGate.lastReply() + ":" + packet.status + ":" + packet.payload.length + ":"
            + protocol + ":" + ready;
        long now = SystemClock.elapsedRealtime();
        if (key.equals(startupReplyLogKey) && now - startupReplyLogMs < 10000L) return;
        startupReplyLogKey = key; startupReplyLogMs = now;
        Log.i("BTBahaGatt", "[STARTUP_GATE] reply=" + startupGate.lastReply() + " status=" + packet.status
            + " protocol=" + protocol + " ready=" + ready + " bytes=" + packet.payload.length
            + " waiting=" + startupGate.waiting() + " elapsedMs=" + (now - startupProbeStartedMs));
    }

    /**
     * A startup probe is 540 with 0x80 as its first argument and a 13-byte frame, that is five
     * payload bytes.
     */
    private static boolean isStartupProbe(byte[] frame) {
        return commandFromFrame(frame) == 540 && frame.length == 13
            && (frame[8] & 0xff) == 128;
    }

    /**
     * A restart command is 540 with the single argument 5.
     */
    private static boolean isRestartFrame(byte[] frame) {
        return commandFromFrame(frame) == 540 && frame.length == 9
            && (frame[8] & 0xff) == 5;
    }

    /**
     * Puts the gate into restart mode and opens a 60 s restart window. It cancels startup tasks,
     * clears time sync and the queue, and reports the restart state.
     */
    private void beginTerminalRestart() {
        startupGate.restart();
        expectedRestartUntilMs = SystemClock.elapsedRealtime() + 60_000;
        handler.removeCallbacks(startupProbeTask);
        handler.removeCallbacks(initialStateSyncTask);
        resetTimeSynchronization();
        clearQueuedControls();
        listener.onConnectionChanged(false, startupConnectionDetail());
    }

    /**
     * Replaces any queued probe with a new one and re-arms: every 500 ms for the first 2 minutes,
     * then every 2 s.
     */
    private void pollTerminalStartup() {
        handler.removeCallbacks(startupProbeTask);
        if (startupGate.probing() && notificationsReady
                && gatt != null && rx != null) {
            synchronized (writes) {
                writes.removeIf(BleEarphoneClient::isStartupProbe);
                writes.add(EarphoneProtocol.command(
                        540, startupGate.request()));
            }
            writeNext();
            long elapsed = SystemClock.elapsedRealtime()
                    - startupProbeStartedMs;
            handler.postDelayed(startupProbeTask, elapsed < 120_000 ? 500 : 2_000);
        }
    }

    /**
     * Filters packets while the gate waits. Probe replies go to the gate and are not passed on. A
     * rejected restart starts probing again. A restart acknowledgement passes. Otherwise only
     * 0x221 (545) gets through until ready.
     */
    private boolean allowPacketDuringStartup(EarphoneProtocol.Packet packet) {
        int command = packet.command & 0x7fff;
        if (!packet.request && command == 540) {
            if (startupGate.restarting() && !startupGate.probing()
                    && packet.status != 0) {
                expectedRestartUntilMs = 0;
                startupGate.rejectedRestart();
                startupProbeStartedMs = SystemClock.elapsedRealtime();
                startupReplyLogKey = null;
                pollTerminalStartup();
                return true;
            }
            // A reply counts as a probe reply when its first byte is 0x80, or when it is empty
            // while probing.
            if (packet.payload.length > 0
                    && (packet.payload[0] & 0xff) == 0x80
                    || startupGate.probing()
                    && packet.payload.length == 0) {
                boolean firstReadyFrame = startupGate.awaitingConfirmation();
                boolean ready = startupGate.accept(
                        packet.status, packet.payload);
                logTerminalStartupReply(packet);
                if (ready) finishTerminalStartup();
                else if (!firstReadyFrame && startupGate.awaitingConfirmation()) {
                    listener.onConnectionChanged(false, startupConnectionDetail());
                }
                return false;
            }
            if (packet.payload.length == 1
                    && (packet.payload[0] & 0xff) == 0x05) {
                return true;
            }
        }
        return !startupGate.waiting()
                || command == 545;
    }

    /**
     * Copies the value and captures the epoch, then parses on the handler; data from a replaced
     * client or an older link is dropped.
     */
    private void acceptControlNotification(BluetoothGatt source,
            byte[] value) {
        if (value == null) return;
        int epoch = connectionEpoch;
        byte[] copy = Arrays.copyOf(value, value.length);
        handler.post(() -> {
            if (source == gatt && epoch == connectionEpoch) accept(copy);
        });
    }

    /**
     * Release notices for ownership are handled at once, outside framing. Other bytes join the
     * buffer and are split into frames that start at 0xff, with length 8 plus byte 3.
     */
    private void accept(byte[] value) {
        ControlOwnership occupied = ControlOwnership.parse(value);
        if (occupied != null
                && occupied.state == ControlOwnership.RELEASE_NOTICE
                && notificationsReady) {
            // A notice that comes while another is still being handled is ignored; the first one's
            // deadline stays.
            if (ownerNoticeDeadline == 0) {
                controlOwner = occupied;
                ownerNoticeDeadline = SystemClock.elapsedRealtime() + 1_800;
                handler.post(ownerYieldTask);
            }
            return;
        }
        incoming.write(value, 0, value.length);
        byte[] bytes = incoming.toByteArray();
        int offset = 0;
        while (offset < bytes.length && (bytes[offset] & 0xff) != 0xff) offset++;
        while (bytes.length - offset >= 4) {
            // For example, 0xff, x, x, 0x03, x, x, 0x02, 0x12 and three bytes is 11 bytes long;
            // with fewer than 11 buffered, the rest waits for the next notification.
            int total = 8 + (bytes[offset + 3] & 0xff);
            if (bytes.length - offset < total) break;
            handleFrame(Arrays.copyOfRange(bytes, offset, offset + total));
            offset += total;
            while (offset < bytes.length && (bytes[offset] & 0xff) != 0xff) offset++;
        }
        incoming.reset();
        if (offset < bytes.length) incoming.write(bytes, offset, bytes.length - offset);
    }

    /**
     * Sends one parsed frame on in order: the startup filter, snapshot pages, own-voice audio, ACK
     * releases, call features, language and time sync, the listener, and finally power states.
     */
    private void handleFrame(byte[] frame) {
        EarphoneProtocol.Packet packet = EarphoneProtocol.parse(frame);
        if (packet == null || !allowPacketDuringStartup(packet)) return;
        if (!packet.request
                && (packet.command & 0x7fff) == 582) {
            acceptSettingsSnapshot(packet);
            return;
        }
        if (!packet.request && packet.status == 0
                && (packet.command & 0x7fff) == 562
                && packet.payload.length > 0
                && ((packet.payload[0] & 0xff) == 0xa1
                || (packet.payload[0] & 0xff) == 0xa2)) {
            listener.onOwnVoiceAudio(packet.payload);
            return;
        }
        if (!packet.request && HearingLevelPacketPolicy.ack(
                hearingLevelAckFrame, packet.command, packet.status, packet.payload)) {
            clearHearingLevelAck();
            handler.postDelayed(this::writeNext, CONTROL_WRITE_GAP_MS);
        }
        if (!packet.request && (packet.command & 0x7fff) == 530)
            audiometryAckReceived(packet.status == 0);
        // A two-byte ringing report refreshes the ringing ACK; the first one marks call state as
        // supported, asks for capabilities with 0x80, and syncs the VoIP bridge.
        if (!packet.request && packet.status == 0
                && (packet.command & 0x7fff) == 559
                && packet.payload.length == 2 && packet.payload[1] == 1
                && (packet.payload[0] & 0xff) <= 2) {
            appCallRingingAcknowledged = packet.payload[0] == 1;
            appCallRingingAckMs = SystemClock.uptimeMillis();
            if (!appCallStateSupported) {
                appCallStateSupported = true;
                sendCommand(559, 0x80);
                handler.post(VoipCallBridge::sync);
            }
        }
        if (!packet.request && packet.status == 0
                && (packet.command & 0x7fff) == 559
                && packet.payload.length == 3 && (packet.payload[0] & 0xff) <= 2
                && packet.payload[1] == 1) {
            // Bit 0 of the capability byte allows the call ringtone route; bit 1 asks for the next
            // step with 0x81.
            appCallRingtoneSupported = (packet.payload[2] & 1) != 0;
            if ((packet.payload[2] & 2) != 0)
                sendCommand(559, 0x81);
        }
        // A call action from the device, 0xA1 with 1 or 2, runs once per sequence byte; 1 passes
        // true to the bridge.
        if (!packet.request && packet.status == 0
                && appCallStateSupported && controlAccess.getAsBoolean()
                && !isOtaActive()
                && (packet.command & 0x7fff) == 559
                && packet.payload.length == 3
                && (packet.payload[0] & 0xff) == 0xa1
                && (packet.payload[1] == 1 || packet.payload[1] == 2)
                && lastCallActionSequence != (packet.payload[2] & 0xff)) {
            lastCallActionSequence = packet.payload[2] & 0xff;
            VoipCallBridge.requestAction(packet.payload[1] == 1);
        }
        // Ring events come as exact 559 reports or older 543 reports; either one refreshes the
        // ringtone route.
        if (!packet.request && packet.status == 0) {
            int command = packet.command & 0x7fff;
            boolean phoneRingEvent = command == 559
                    ? phoneAudioWear.acceptExact(packet.payload)
                    : command == 543
                    && phoneAudioWear.acceptLegacy(packet.payload);
            if (phoneRingEvent) VoipCallBridge.refreshRingtoneRoute();
        }
        completeDeviceLanguageChange(packet);
        completeTimeSynchronization(packet);
        listener.onPacket(packet);
        if (!packet.request && packet.status == 0
                && (packet.command & 0x7fff) == 545
                && packet.payload.length >= 5) {
            // Byte 4 of the 0x221 reply is the power state. 1 or 2 enters the stop state on the
            // handler if the device is still selected; 0 brings back normal reconnects.
            int state = packet.payload[4] & 0xff;
            if (state == 1 || state == 2) {
                remotePowerState = state;
                BluetoothDevice device = targetDevice;
                handler.post(() -> { if (device != null && device == targetDevice) enterRemotePowerStop(state); });
            }
            else if (state == 0) {
                remotePowerState = 0;
                passiveWakeConnectEnabled = false;
                reconnectEnabled = true;
                handler.removeCallbacks(passiveWakeConnectTask);
            }
        } else if (!packet.request && packet.status == 0
                && (packet.command & 0x7fff) == 540
                && packet.payload.length >= 1
                && (packet.payload[0] & 0xff) == 0x04) {
            // A 540 reply whose first byte is 0x04 is treated as power state 2.
            remotePowerState = 2;
            BluetoothDevice device = targetDevice;
            handler.post(() -> { if (device != null && device == targetDevice) enterRemotePowerStop(2); });
        }
    }

    /**
     * Holds one OTA packet for writing. It returns false while another is pending, so the session
     * waits for completion before offering the next.
     */
    private boolean writeOtaPacket(byte[] payload) {
        if (gatt == null || otaCharacteristic == null || !otaNotificationsReady
                || payload == null || payload.length == 0) return false;
        if (otaPendingWrite != null) return false;
        otaPendingWrite = Arrays.copyOf(payload, payload.length);
        otaWriteAttempts = 0;
        otaPendingSinceMs = SystemClock.uptimeMillis();
        otaHandler.post(this::tryWriteOtaPending);
        return true;
    }

    /**
     * Runs on the OTA thread. It writes the pending packet, with data packets sent fast as
     * no-response when allowed and every other packet acknowledged. A lost transport cancels the
     * session; refusals go into the backpressure ladder.
     */
    private void tryWriteOtaPending() {
        if (otaPendingWrite == null || otaWriteInFlight) return;
        if (gatt == null || otaCharacteristic == null || !otaNotificationsReady
                || otaSession == null || !otaSession.isActive()) {
            otaPendingWrite = null;
            if (otaSession != null && otaSession.isActive()) otaSession.cancel();
            return;
        }
        byte[] payload = otaPendingWrite;
        otaWriteAttempts++;
        int opcode = payload[0] & 0xff;
        boolean dataPacket = opcode == 0x85;
        boolean fastOtaData = dataPacket && otaFastDataWritesEnabled;
        int writeType = fastOtaData
                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        // An acknowledged write waits until 30 ms after the last no-response write, so the two
        // kinds do not overlap.
        if (!fastOtaData) {
            long wait = otaNoResponseDrainUntilMs - SystemClock.uptimeMillis();
            if (wait > 0) {
                otaHandler.postDelayed(this::tryWriteOtaPending, wait);
                return;
            }
            otaNoResponseDrainUntilMs = 0;
        }
        boolean accepted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            accepted = gatt.writeCharacteristic(otaCharacteristic, payload, writeType)
                    == BluetoothStatusCodes.SUCCESS;
        } else {
            otaCharacteristic.setWriteType(writeType);
            otaCharacteristic.setValue(payload);
            accepted = gatt.writeCharacteristic(otaCharacteristic);
        }
        // The packet counter is logged when its low byte is zero, for example at 0, 256 and 512.
        // Refused data packets are logged on the first attempt and every 64th.
        boolean firstData = dataPacket && accepted
                && (otaDataWritesStarted & 0xffL) == 0;
        boolean attemptLog = dataPacket && !accepted
                && (otaWriteAttempts == 1 || (otaWriteAttempts & 0x3f) == 0);
        if (!dataPacket || firstData || attemptLog) {
            Log.d("BTBahaGatt", "OTA write type=0x"
                    + Integer.toHexString(payload[0] & 0xff)
                    + " bytes=" + payload.length
                    + " attempt=" + otaWriteAttempts
                    + " gattWriteType=" + writeType
                    + " started=" + accepted
                    + " dataPackets=" + otaDataWritesStarted);
        }
        if (accepted) {
            otaBackpressureSinceMs = 0;
            // 0x88 opens a 30 s result deadline and 0x92 a 15 s one; both keep inactivity from
            // ending the update while the device is working.
            if ((payload[0] & 0xff) == 0x88)
                otaResultDeadlineMs = SystemClock.elapsedRealtime() + OTA_RESULT_TIMEOUT_MS;
            else if ((payload[0] & 0xff) == 0x92)
                otaResultDeadlineMs = SystemClock.elapsedRealtime() + 15_000;
            if (otaSession != null) otaSession.onWriteStarted(opcode);
            if (dataPacket) otaDataWritesStarted++;
            otaWriteInFlight = true;
            otaNoResponseWriteInFlight = fastOtaData;
            otaWriteInFlightType = payload[0] & 0xff;
            otaPendingWrite = null;
            otaHandler.removeCallbacks(otaWriteTimeout);
            otaHandler.removeCallbacks(otaNoResponseCompletion);
            if (fastOtaData) {
                long paceNs = otaFastDataPaceMs * 1_000_000L;
                long now = SystemClock.elapsedRealtimeNanos();
                // Restart the cadence when the schedule is unset or more than
                // four intervals behind.
                if (otaNextDataDeadlineNs == 0
                        || otaNextDataDeadlineNs
                                < now - otaFastDataPaceMs * 4_000_000L)
                    otaNextDataDeadlineNs = now + paceNs;
                otaNoResponseDeadlineNs = otaNextDataDeadlineNs;
                otaNextDataDeadlineNs += paceNs;
                otaNoResponseDrainUntilMs = SystemClock.uptimeMillis() + 30L;
                // In compatibility mode, completion is posted after one pace interval; otherwise
                // it is posted at once and waits for the deadline inside
                // completeOtaNoResponseWrite.
                if (otaCompatibilityMode)
                    otaHandler.postDelayed(otaNoResponseCompletion, otaFastDataPaceMs);
                else otaHandler.post(otaNoResponseCompletion);
            } else {
                otaHandler.postDelayed(otaWriteTimeout, (payload[0] & 0xff) == 0x88
                        ? OTA_RESULT_TIMEOUT_MS : OTA_WRITE_TIMEOUT_MS);
            }
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (otaBackpressureSinceMs == 0) otaBackpressureSinceMs = now;
        long blockedMs = now - otaBackpressureSinceMs;
        // Slow the data pace while the controller keeps refusing writes.
        if (dataPacket && blockedMs >= OTA_BACKPRESSURE_SAFE_MS && otaFastDataPaceMs < OTA_SAFE_DATA_PACE_MS) {
            otaFastDataPaceMs = OTA_SAFE_DATA_PACE_MS;
            otaNextDataDeadlineNs = 0;
            Log.w("BTBahaGatt", "OTA controller congested " + blockedMs
                    + " ms; reducing pace to " + otaFastDataPaceMs + " ms");
        } else if (dataPacket && blockedMs >= OTA_BACKPRESSURE_SLOW_MS
                && otaFastDataPaceMs < OTA_RETRY_DATA_PACE_MS) {
            otaFastDataPaceMs = OTA_RETRY_DATA_PACE_MS;
            otaNextDataDeadlineNs = 0;
            Log.w("BTBahaGatt", "OTA controller backpressure " + blockedMs
                    + " ms; reducing pace to " + otaFastDataPaceMs + " ms");
        }
        // Refused writes are retried every 2 ms for up to 2 s; after that the packet is dropped
        // and the session told of a transport failure.
        if (blockedMs < OTA_BACKPRESSURE_RECOVERY_MS) {
            otaHandler.postDelayed(this::tryWriteOtaPending, OTA_WRITE_RETRY_MS);
        } else {
            otaPendingWrite = null;
            otaBackpressureSinceMs = 0;
            BesOtaSession session = otaSession;
            if (session != null && session.isActive()) {
                Log.w("BTBahaGatt", "OTA controller remained congested; recovering link");
                session.onTransportFailure();
            }
        }
    }

    /**
     * Ends the in-flight OTA write as failed, whether from a missed callback or a no-response
     * write the stack rejected, and tells the active session of a transport failure.
     */
    private void handleOtaWriteTimeout() {
        if (!otaWriteInFlight) return;
        int type = otaWriteInFlightType;
        otaHandler.removeCallbacks(otaNoResponseCompletion);
        otaWriteInFlight = false;
        otaNoResponseWriteInFlight = false;
        otaNoResponseDeadlineNs = 0;
        otaWriteInFlightType = -1;
        otaPendingWrite = null;
        Log.w("BTBahaGatt", "OTA write callback timeout type=0x"
                + Integer.toHexString(type));
        if (otaSession != null && otaSession.isActive()) otaSession.onTransportFailure();
    }

    /**
     * Runs on the OTA thread for acknowledged writes. A no-response write only takes the failure
     * path here, since its success is reported by completeOtaNoResponseWrite.
     */
    private void handleOtaCharacteristicWrite(int gattStatus) {
        if (!otaWriteInFlight) return;
        if (otaNoResponseWriteInFlight) {
            if (gattStatus != BluetoothGatt.GATT_SUCCESS) {
                otaHandler.removeCallbacks(otaNoResponseCompletion);
                handleOtaWriteTimeout();
            }
            return;
        }
        otaHandler.removeCallbacks(otaWriteTimeout);
        int type = otaWriteInFlightType;
        otaWriteInFlight = false;
        otaNoResponseWriteInFlight = false;
        otaWriteInFlightType = -1;
        BesOtaSession session = otaSession;
        if (session != null) session.onWriteComplete(
                type, gattStatus == BluetoothGatt.GATT_SUCCESS);
        otaHandler.post(this::tryWriteOtaPending);
    }

    /**
     * Reports a no-response data write as done once its pace deadline passes, then tries the next
     * pending packet.
     */
    private void completeOtaNoResponseWrite() {
        if (!otaWriteInFlight || !otaNoResponseWriteInFlight) return;
        // Busy-wait until the scheduled deadline of this write.
        while (otaNoResponseDeadlineNs - SystemClock.elapsedRealtimeNanos() > 0) {
        }
        int type = otaWriteInFlightType;
        otaWriteInFlight = false;
        otaNoResponseWriteInFlight = false;
        otaNoResponseDeadlineNs = 0;
        otaWriteInFlightType = -1;
        BesOtaSession session = otaSession;
        if (session != null && session.isActive()) session.onWriteComplete(type, true);
        otaHandler.post(this::tryWriteOtaPending);
    }

    /**
     * A first CRC retry only restarts the pace schedule. Further retries move 8 to 12 to 18 ms,
     * then switch data packets to acknowledged writes.
     */
    private void handleOtaSegmentRetry(int consecutiveRetries) {
        if (!otaFastDataWritesEnabled) return;
        if (consecutiveRetries <= 1) {
            otaNextDataDeadlineNs = 0;
            Log.w("BTBahaGatt", "OTA segment CRC failed once; retrying at "
                    + otaFastDataPaceMs + " ms");
            return;
        }
        if (otaFastDataPaceMs < OTA_RETRY_DATA_PACE_MS) {
            otaFastDataPaceMs = OTA_RETRY_DATA_PACE_MS;
            otaNextDataDeadlineNs = 0;
            Log.w("BTBahaGatt", "OTA segment CRC failed; reducing fast pace to "
                    + otaFastDataPaceMs + " ms");
        } else if (otaFastDataPaceMs < OTA_SAFE_DATA_PACE_MS) {
            otaFastDataPaceMs = OTA_SAFE_DATA_PACE_MS;
            otaNextDataDeadlineNs = 0;
            Log.w("BTBahaGatt", "OTA segment CRC failed; reducing fast pace to "
                    + otaFastDataPaceMs + " ms");
        } else {
            otaFastDataWritesEnabled = false;
            otaNextDataDeadlineNs = 0;
            Log.w("BTBahaGatt", "OTA segment CRC failed; switching to acknowledged writes");
        }
    }

    /**
     * Falls back to the address when the name is unknown, and to a fixed label when reading the
     * name is not permitted.
     */
    private String safeName(BluetoothDevice device) {
        try { return device.getName() == null ? device.getAddress() : device.getName(); }
        catch (SecurityException ignored) { return "助听器"; }
    }

    /**
     * The check expires OTA_INACTIVITY_TIMEOUT_MS (10 s) after the last activity; a negative
     * lastActivityMs never expires. For example, a lastActivityMs of 1000 and a now of 11000
     * gives true.
     */
    static boolean isOtaInactivityExpired(long lastActivityMs, long now) {
        return lastActivityMs >= 0 && now - lastActivityMs >= OTA_INACTIVITY_TIMEOUT_MS;
    }
}
