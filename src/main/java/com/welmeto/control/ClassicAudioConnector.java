/*
 * Runs a classic Bluetooth audio connection request for one target address and reports its
 * progress to a Listener as status text plus a connected flag. prepare registers a broadcast
 * receiver and asks for A2DP and headset profile proxies. After that, adapter, discovery, bond,
 * UUID and profile broadcasts, along with posted main-looper tasks, feed discoverOrConnect, which
 * checks the device's bond, UUIDs and profile state and picks one step at a time. A request is
 * live while requestDeadlineMs is a positive uptime in the future; finishRequest and
 * cancelPendingRequest zero it, stop owned discovery, release the held pairing transport and wipe
 * the per-request flags. close unregisters the receiver and closes both proxies.
 */
package com.welmeto.control;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Owns the receiver and both profile proxies from prepare until close. Every posted task runs on
 * the main looper, and the per-request flags are only meaningful while requestDeadlineMs is
 * positive.
 */
final class ClassicAudioConnector implements AutoCloseable {
    private static final String TAG = "BTBAHA-A2DP";
    /**
     * Deadline for a request that still has to pair, or for a system-pairing wait;
     * allowSystemPairingTime pushes a live deadline out to at least now plus this.
     */
    private static final long REQUEST_WINDOW_MS = 120_000L;
    /**
     * Pause after discovery stops, a bond is removed or the pairing transport is first held,
     * before the next controller operation is allowed.
     */
    private static final long CONTROLLER_SETTLE_MS = 500L;
    /**
     * Default spacing between retry passes; it is also the spacing handed to ClassicRetryBudget.
     */
    private static final long RETRY_MS = 2_500L;
    /**
     * Once an SDP fetch has been outstanding this long without an answer, the bonded path may ask
     * for another one.
     */
    private static final long SDP_TIMEOUT_MS = 8_000L;
    /**
     * A bond left in BONDING for this long is treated as stale by recoverStaleBonding.
     */
    private static final long BONDING_TIMEOUT_MS = 60_000L;
    /**
     * Deadline for a target that is already bonded; a finished bond also caps a longer deadline
     * down to now plus this.
     */
    private static final long BONDED_CONNECT_WINDOW_MS = 20_000L;
    /**
     * Wait after a bond completes before SDP is fetched or an A2DP attempt is made with an empty
     * UUID list.
     */
    private static final long BONDED_SDP_GRACE_MS = 1_500L;

    /**
     * Callbacks to the owner. If onClassicPairingStarted returns false, holdPairingTransport is
     * vetoed and the pairing step it guards does not run; the default accepts.
     */
    interface Listener {
        void onClassicAudioStatus(String message, boolean connected);
        default void onClassicCallStatusChanged() {}
        default void onClassicPairingFinished(String address, boolean resumeCoordinatedScan) {}
        default boolean onClassicPairingStarted(String address) {
            return true;
        }
    }

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Listener listener;
    /**
     * Main-looper handler, so every runnable posted here runs on the main thread; each post is
     * preceded by removeCallbacks, which keeps at most one pending copy of each task.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * While false, media requests are not driven, except for control-only pairing, and a bonded
     * target finishes its request without a media step.
     */
    private boolean mediaRouteAllowed = true;
    private String mediaRouteAddress = "";
    private BluetoothA2dp a2dp;
    private BluetoothHeadset headset;
    /**
     * Re-checked before each call-restore step; null means no restore is pending.
     */
    private BooleanSupplier callRestoreAllowed;
    private boolean receiverRegistered;
    private boolean profileProxyRequested;
    private boolean headsetProxyRequested;
    private boolean mediaReleaseAttempted;
    private boolean callRestoreAttempted;
    private long callRestoreDeadline;
    private String callRestoreAddress = "";
    private final Runnable callRestoreTask = this::restoreCallsOnceReady;
    private boolean pairingTransportHeld;
    /**
     * Last A2DP state that was reported, so a status message is only sent when this value flips or
     * a request is active.
     */
    private boolean targetConnected;
    /**
     * Always stored upper-case; empty means no target yet, and isTarget then matches nothing.
     */
    private String targetAddress = "";
    /**
     * Diagnostic outcome of the system-pairing SDP fetch: not_requested, accepted, rejected or
     * unavailable, exposed through audioConnectionEvidence.
     */
    private String systemSdpResult = "not_requested";
    /**
     * Addresses that were bonded when A2DP was seen connected or an A2DP sink UUID was reported.
     * Entries are dropped when the bond leaves BONDED or the adapter turns off, and the set
     * outlives single requests.
     */
    private final Set<String> verifiedA2dpBonds = new HashSet<>();
    private final Set<String> verifiedHeadsetBonds = new HashSet<>();
    private String headsetRestoreStatus = "not_requested";
    private Integer headsetPolicyObserved;
    private boolean waitingForMediaDisconnect;
    /**
     * Uptime deadline of the current request in milliseconds. Zero means no request; a positive
     * value already in the past means an expired request that cancelExpiredRequest or the next
     * pass ends.
     */
    private long requestDeadlineMs;
    /**
     * Counts retry passes that got as far as reading the bond state; only the first pass logs the
     * device details.
     */
    private int attempts;
    private boolean sdpRequestedForRequest;
    private boolean discoveryRequestedForRequest;
    private boolean discoveryStartedByUs;
    private boolean discoveryCancellationPending;
    private boolean classicInquiryConfirmedForRequest;
    private boolean leOnlyBondRemovalPending;
    private boolean leOnlyBondRepairCompleted;
    private boolean bondRequestedForRequest;
    private boolean headsetConnectAttempted;
    private boolean controlOnlyPairing;
    private long controllerSettledAtMs;
    private long bondingStartedAtMs;
    private boolean bondingCancellationPending;
    private boolean bondingRecoveryAttempted;
    private long bondedSdpNotBeforeMs;
    private long sdpRequestStartedAtMs;
    private boolean forceBondRepair;
    private boolean systemPairingOnly;
    private boolean systemSdpAttempted;
    private boolean classicBondConfirmedForRequest;
    private boolean missingUuidA2dpAttempted;
    private long missingUuidA2dpWaitUntilMs;
    /**
     * Asked before each discovery, SDP fetch, bond, A2DP attempt or bond removal, passing the
     * current uptime, and reset with the other per-request state.
     */
    private final ClassicRetryBudget retryBudget = new ClassicRetryBudget(RETRY_MS);
    /**
     * One pass of the request loop: it ends the request on timeout, otherwise runs
     * discoverOrConnect and reposts itself after nextRetryDelayMs for as long as the request stays
     * live.
     */
    private final Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            // A pass that was still queued after the request ended does nothing.
            if (requestDeadlineMs <= 0L) return;
            if (SystemClock.uptimeMillis() >= requestDeadlineMs) {
                finishRequest("音乐蓝牙连接超时", true);
                return;
            }
            try {
                discoverOrConnect();
            } catch (SecurityException | IllegalArgumentException exception) {
                Log.w(TAG, "Classic Bluetooth recovery unavailable", exception);
                finishRequest("经典蓝牙不可用或设备地址无效", false);
            }
            // Checked again because discoverOrConnect can finish the request; finishRequest zeroes
            // the deadline, which stops the loop.
            if (requestDeadlineMs > 0L) scheduleRetry(nextRetryDelayMs());
        }
    };
    /**
     * Re-checks the deadline when it fires, since a bond completion or pairing prompt may have
     * moved it; a request that already ended is left alone.
     */
    private final Runnable timeoutTask = () -> {
        if (requestDeadlineMs > 0L && SystemClock.uptimeMillis() >= requestDeadlineMs) {
            finishRequest("音乐蓝牙连接超时", true);
        }
    };
    /**
     * Watchdog for a bond stuck in BONDING; any permission or address failure ends the request
     * with a status message.
     */
    private final Runnable staleBondingRecoveryTask = () -> {
        try {
            recoverStaleBonding();
        } catch (SecurityException | IllegalArgumentException exception) {
            Log.w(TAG, "Bonding watchdog unavailable", exception);
            finishRequest("经典蓝牙不可用或设备地址无效", false);
        }
    };

    /**
     * Stores each proxy as it connects and clears it as it drops. A2DP readiness restarts the
     * retry loop, because discoverOrConnect returns early while a2dp is null.
     */
    private final BluetoothProfile.ServiceListener profileListener =
            new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if (profile == BluetoothProfile.A2DP && proxy instanceof BluetoothA2dp) {
                        a2dp = (BluetoothA2dp) proxy;
                        // Marks the proxy as held, so prepare does not ask for it again.
                        profileProxyRequested = true;
                        Log.i(TAG, "A2DP profile proxy ready");
                        mediaReleaseAttempted = false;
                        if (!mediaRouteAllowed) {
                            try {
                                releaseUnselectedMediaRoute();
                            } catch (SecurityException | IllegalArgumentException exception) {
                                Log.i(TAG, "Deferred A2DP release unavailable", exception);
                            }
                        }
                        // Runs the pending request at once instead of waiting for the next
                        // scheduled delay.
                        handler.removeCallbacks(retryTask);
                        if (requestDeadlineMs > 0L) handler.post(retryTask);
                    } else if (profile == BluetoothProfile.HEADSET &&
                            proxy instanceof BluetoothHeadset) {
                        headset = (BluetoothHeadset) proxy;
                        headsetProxyRequested = true;
                        Log.i(TAG, "Headset profile proxy ready");
                        if (listener != null) listener.onClassicCallStatusChanged();
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    if (profile == BluetoothProfile.A2DP) {
                        // Reports a disconnect only if the target was shown as connected, so a
                        // proxy loss while idle stays silent.
                        boolean wasConnected = targetConnected;
                        targetConnected = false;
                        a2dp = null;
                        profileProxyRequested = false;
                        Log.w(TAG, "A2DP profile proxy disconnected");
                        if (wasConnected) report("音乐蓝牙连接已断开", false);
                    } else if (profile == BluetoothProfile.HEADSET) {
                        headset = null;
                        headsetProxyRequested = false;
                        Log.w(TAG, "Headset profile proxy disconnected");
                        if (listener != null) listener.onClassicCallStatusChanged();
                    }
                }
            };

    /**
     * Receives adapter, discovery, bond, UUID and profile broadcasts. Any permission or
     * bad-address failure while handling one ends the current request and resumes the coordinated
     * scan.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ignored, Intent intent) {
            try {
                handleEvent(intent);
            } catch (SecurityException | IllegalArgumentException exception) {
                Log.w(TAG, "Classic Bluetooth event unavailable", exception);
                finishRequest("经典蓝牙不可用或设备地址无效", true);
            }
        }

        private void handleEvent(Intent intent) {
            String action = intent == null ? null : intent.getAction();
            // When the adapter turns off, call restore and the request are dropped and every
            // verified bond is forgotten, since those facts may be stale after a restart.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_TURNING_OFF ||
                        state == BluetoothAdapter.STATE_OFF) {
                    cancelForAdapterOff();
                    targetConnected = false;
                    verifiedA2dpBonds.clear();
                    verifiedHeadsetBonds.clear();
                    if (listener != null) listener.onClassicCallStatusChanged();
                }
                return;
            }
            // Clears the discovery flags whether or not this object started the discovery, then
            // retries once the controller has settled for 500 ms.
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                discoveryStartedByUs = false;
                discoveryCancellationPending = false;
                discoveryRequestedForRequest = false;
                controllerSettledAtMs = SystemClock.uptimeMillis() + CONTROLLER_SETTLE_MS;
                scheduleRetry(CONTROLLER_SETTLE_MS);
                return;
            }
            BluetoothDevice device = intent == null ? null
                    : intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A bond leaving BONDED removes that device from both verified sets. This runs for any
            // device, before the target filter below.
            if (device != null && BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action) &&
                    intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                            BluetoothDevice.BOND_NONE) != BluetoothDevice.BOND_BONDED) {
                verifiedA2dpBonds.remove(device.getAddress());
                verifiedHeadsetBonds.remove(device.getAddress());
            }
            // Every later event only matters for the current target.
            if (!isTarget(device)) return;
            if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
                if (listener != null) listener.onClassicCallStatusChanged();
                return;
            }
            // Finding the target by inquiry is the classic-identity evidence; controllerIdle then
            // cancels the discovery, because the inquiry flag is now set, and the retry waits for
            // the settle time.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                if (requestDeadlineMs <= 0L || systemPairingOnly) return;
                classicInquiryConfirmedForRequest = true;
                Log.i(TAG, "classic target found type=" + device.getType() +
                        " bond=" + device.getBondState() + " name=" + device.getName());
                controllerIdle();
                scheduleRetry(CONTROLLER_SETTLE_MS);
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                if (requestDeadlineMs <= 0L) return;
                allowSystemPairingTime();
                bondingStartedAtMs = SystemClock.uptimeMillis();
                scheduleStaleBondingRecovery(BONDING_TIMEOUT_MS);
                report("正在完成蓝牙配对，请确认手机提示", false);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                if (requestDeadlineMs <= 0L) return;
                int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.BOND_NONE);
                Log.i(TAG, "target bond state=" + bond + " type=" + device.getType());
                // Example: with 100 s of the request left when the bond completes, the deadline
                // becomes min(100 s, now + 20 s), which is 20 s, and timeoutTask is reposted to
                // fire then.
                if (bond == BluetoothDevice.BOND_BONDED) {
                    // Counts as classic-bond evidence only when this request itself asked for the
                    // bond.
                    classicBondConfirmedForRequest |= bondRequestedForRequest;
                    requestDeadlineMs = Math.min(requestDeadlineMs,
                            SystemClock.uptimeMillis() + BONDED_CONNECT_WINDOW_MS);
                    handler.removeCallbacks(timeoutTask);
                    handler.postDelayed(timeoutTask,
                            requestDeadlineMs - SystemClock.uptimeMillis());
                    handler.removeCallbacks(staleBondingRecoveryTask);
                    bondingStartedAtMs = 0L;
                    bondingCancellationPending = false;
                    sdpRequestedForRequest = false;
                    // SDP and the empty-UUID A2DP path both wait for this grace time, and the
                    // retry is timed to land right at its end.
                    bondedSdpNotBeforeMs = SystemClock.uptimeMillis() +
                            BONDED_SDP_GRACE_MS;
                    scheduleRetry(BONDED_SDP_GRACE_MS);
                } else if (bond == BluetoothDevice.BOND_NONE) {
                    classicBondConfirmedForRequest = false;
                    missingUuidA2dpAttempted = false;
                    missingUuidA2dpWaitUntilMs = 0L;
                    // True when this object started the removal or cancellation; such an unbond is
                    // expected and leads to a retry, not a cancelled status.
                    boolean ownedCancellation = leOnlyBondRemovalPending ||
                            bondingCancellationPending;
                    // The unbond reason is read through its literal extra key and is 0 when
                    // absent.
                    int reason = intent.getIntExtra("android.bluetooth.device.extra.REASON", 0);
                    handler.removeCallbacks(staleBondingRecoveryTask);
                    leOnlyBondRemovalPending = false;
                    bondingCancellationPending = false;
                    bondRequestedForRequest = false;
                    bondingStartedAtMs = 0L;
                    sdpRequestedForRequest = false;
                    // Unbond reasons 2, 3, 8, 9: rejected, cancelled, cancelled remotely, removed.
                    if (systemPairingOnly) {
                        int previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                                BluetoothDevice.BOND_NONE);
                        if (previous == BluetoothDevice.BOND_BONDING &&
                                (reason == 2 || reason == 3 || reason == 8 || reason == 9)) {
                            finishRequest("蓝牙配对已取消", true);
                        }
                        return;
                    }
                    // A rejection or cancel that this object did not start ends the request; every
                    // other unbond retries after the settle time.
                    if (!ownedCancellation &&
                            (reason == 2 || reason == 3 || reason == 8 || reason == 9)) {
                        finishRequest("蓝牙配对已取消", true);
                    } else {
                        controllerSettledAtMs = SystemClock.uptimeMillis() + CONTROLLER_SETTLE_MS;
                        scheduleRetry(CONTROLLER_SETTLE_MS);
                    }
                } else if (bond == BluetoothDevice.BOND_BONDING &&
                        bondingStartedAtMs == 0L) {
                    allowSystemPairingTime();
                    bondingStartedAtMs = SystemClock.uptimeMillis();
                    scheduleStaleBondingRecovery(BONDING_TIMEOUT_MS);
                }
            } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                // UUID results are ignored unless the device is bonded. The sink check runs before
                // the active-request check, so verification is recorded even when no request is
                // live.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) return;
                boolean audioSink = rememberA2dpSinkUuids(device,
                        intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID)) ||
                        hasA2dpSinkUuid(device);
                if (requestDeadlineMs <= 0L) return;
                // Clears the outstanding-SDP flag, which lets a later pass fetch again if the sink
                // UUID is still missing.
                sdpRequestedForRequest = false;
                Log.i(TAG, "target SDP audioSink=" + audioSink +
                        " type=" + device.getType());
                // With a sink found, the next pass runs after 500 ms; otherwise it waits the full
                // retry period.
                scheduleRetry(audioSink ? CONTROLLER_SETTLE_MS : RETRY_MS);
            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action) ||
                    BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                Log.i(TAG, "target classic profile action=" + action + " state=" + state);
                if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action) && listener != null) {
                    listener.onClassicCallStatusChanged();
                }
                // A connected headset profile on a bonded target counts as a verified call route.
                if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action) &&
                        state == BluetoothProfile.STATE_CONNECTED &&
                        device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    verifiedHeadsetBonds.add(device.getAddress());
                    headsetRestoreStatus = "connected";
                }
                // A2DP connected ends the request successfully; completeConnected checks the proxy
                // state again itself.
                if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action) &&
                        state == BluetoothProfile.STATE_CONNECTED) {
                    completeConnected(device);
                } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action) &&
                        state == BluetoothProfile.STATE_DISCONNECTED) {
                    mediaReleaseAttempted = false;
                    boolean wasConnected = targetConnected;
                    targetConnected = false;
                    int previous = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE,
                            BluetoothProfile.STATE_DISCONNECTED);
                    // Retries at once if this object was waiting for the link to drop or the link
                    // passed through DISCONNECTING; otherwise it waits RETRY_MS. scheduleRetry
                    // does nothing when no request is live.
                    boolean mediaDisconnected = waitingForMediaDisconnect ||
                            previous == BluetoothProfile.STATE_DISCONNECTING;
                    waitingForMediaDisconnect = false;
                    scheduleRetry(mediaDisconnected ? 0L : RETRY_MS);
                    if (wasConnected) report("音乐蓝牙连接已断开", false);
                }
            }
        }
    };

    /**
     * Keeps the application context, so the receiver and proxies are bound to it; the adapter is
     * null when there is no BluetoothManager, and most methods then return early.
     */
    ClassicAudioConnector(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        BluetoothManager manager = this.context.getSystemService(BluetoothManager.class);
        adapter = manager == null ? null : manager.getAdapter();
    }

    /**
     * Does nothing while the adapter is off. The requested flags stop a second getProfileProxy
     * call while an earlier one has not yet called back.
     */
    void prepare() {
        if (adapter == null || !adapter.isEnabled()) return;
        ensureReceiver();
        if (!profileProxyRequested && a2dp == null) {
            profileProxyRequested = adapter.getProfileProxy(context,
                    profileListener, BluetoothProfile.A2DP);
            Log.i(TAG, "A2DP proxy prewarm requested=" + profileProxyRequested);
        }
        if (!headsetProxyRequested && headset == null) {
            headsetProxyRequested = adapter.getProfileProxy(context,
                    profileListener, BluetoothProfile.HEADSET);
            Log.i(TAG, "Headset proxy prewarm requested=" + headsetProxyRequested);
        }
    }

    /**
     * Switches the watched target and reports its current A2DP state. A change of address cancels
     * the old request without resuming the scan, resets the SDP diagnostic and tells the listener
     * the call status may differ.
     */
    void observe(String address) {
        if (adapter == null || address == null ||
                !BluetoothAdapter.checkBluetoothAddress(address)) return;
        // Compared with the previous target before it is replaced; an empty previous target never
        // equals a valid address.
        boolean sameAddress = targetAddress.equalsIgnoreCase(address);
        if (!targetAddress.isEmpty() && !sameAddress) cancelPendingRequest(false);
        targetAddress = address.toUpperCase(Locale.ROOT);
        if (!sameAddress) systemSdpResult = "not_requested";
        prepare();
        // isConnected also records verified bonds as a side effect, even when the connected state
        // has not changed.
        try {
            boolean connected = isConnected(adapter.getRemoteDevice(targetAddress));
            if (connected != targetConnected) {
                targetConnected = connected;
                report(connected ? "音乐蓝牙已连接" : "音乐蓝牙连接已断开", connected);
            }
        } catch (SecurityException | IllegalArgumentException exception) {
            Log.i(TAG, "Classic profile observation unavailable", exception);
        }
        if (!sameAddress && listener != null) listener.onClassicCallStatusChanged();
    }

    /**
     * Public requests only observe the target; no retry loop is started here.
     */
    void request(String address) {
        observe(address);
    }

    /**
     * Any earlier restore is dropped first; a null or refusing supplier leaves only that
     * cancellation.
     */
    void restoreCalls(String address, BooleanSupplier restoreAllowed) {
        cancelCallRestore();
        if (restoreAllowed == null || !restoreAllowed.getAsBoolean()) return;
        observe(address);
    }

    void cancelCallRestore() {
        callRestoreDeadline = 0L;
        callRestoreAllowed = null;
        handler.removeCallbacks(callRestoreTask);
    }

    private void restoreCallsOnceReady() {
        // Gives up once the deadline has passed, the supplier is gone or refuses, or the adapter
        // is off.
        if (callRestoreDeadline <= SystemClock.uptimeMillis() || callRestoreAllowed == null ||
                !callRestoreAllowed.getAsBoolean()) {
            cancelCallRestore();
            return;
        }
        try {
            if (adapter == null || !adapter.isEnabled()) {
                cancelCallRestore();
                return;
            }
            BluetoothDevice device = adapter.getRemoteDevice(callRestoreAddress);
            requestHeadsetIfAllowed(device, true);
            if (callRestoreAttempted) cancelCallRestore();
            else handler.postDelayed(callRestoreTask, 250L);
        } catch (SecurityException | IllegalArgumentException exception) {
            cancelCallRestore();
        }
    }

    /**
     * Refreshes the observed state, then asks the user through the status text to pair again in
     * system settings.
     */
    void repair(String address) {
        observe(address);
        report("请在系统蓝牙设置中重新配对", false);
    }

    /**
     * Starts a passive wait while the user pairs in system settings. It returns true if the wait
     * is running, including an unexpired one already running for the same address, and false after
     * finishing with a status message.
     */
    boolean waitForSystemPairing(String address) {
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) return false;
        if (systemPairingOnly && address.equalsIgnoreCase(targetAddress) &&
                requestDeadlineMs > SystemClock.uptimeMillis()) return true;
        try {
            // cancelPendingRequest resets systemPairingOnly along with the other flags, so the
            // wait flags are set only after it.
            cancelPendingRequest(true);
            observe(address);
            systemPairingOnly = true;
            systemSdpResult = "not_requested";
            controlOnlyPairing = true;
            requestDeadlineMs = SystemClock.uptimeMillis() + REQUEST_WINDOW_MS;
            handler.postDelayed(timeoutTask, REQUEST_WINDOW_MS);
            if (!adapter.isEnabled()) {
                finishRequest("经典蓝牙不可用或设备地址无效", true);
                return false;
            }
            // The pairing transport is held only when the device lacks a confirmed audio bond; a
            // listener veto ends the wait.
            if (!hasConfirmedAudioBond(address)) {
                holdPairingTransport();
                if (!pairingTransportHeld) {
                    finishRequest("当前会话不允许暂停蓝牙控制", true);
                    return false;
                }
            }
        } catch (SecurityException | IllegalArgumentException exception) {
            finishRequest("经典蓝牙不可用或设备地址无效", true);
            return false;
        }
        // The first pass runs after the settle time that holdPairingTransport may just have set.
        scheduleRetry(CONTROLLER_SETTLE_MS);
        return true;
    }

    /**
     * Settles a system-pairing wait when the app returns: still BONDING keeps waiting, NONE counts
     * as cancelled, bonded without audio evidence reports that, and a confirmed audio bond ends
     * the wait silently and re-observes.
     */
    void onAppForeground() {
        if (!systemPairingOnly || requestDeadlineMs <= 0L || adapter == null) return;
        try {
            BluetoothDevice device = adapter.getRemoteDevice(targetAddress);
            if (device.getBondState() == BluetoothDevice.BOND_BONDING) return;
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                finishRequest("蓝牙配对已取消", true);
            } else if (!hasConfirmedAudioBond(targetAddress)) {
                finishRequest("设备已配对但未确认音频服务", true);
            } else {
                finishRequest(null, true);
                observe(targetAddress);
            }
        } catch (SecurityException | IllegalArgumentException exception) {
            finishRequest("经典蓝牙不可用或设备地址无效", true);
        }
    }

    /**
     * True only for a bonded device with audio evidence: a verified A2DP or headset connection, or
     * one of three listed service UUID prefixes in the cached UUIDs. Any permission or address
     * failure gives false.
     */
    boolean hasConfirmedAudioBond(String address) {
        try {
            if (adapter == null || address == null ||
                    !BluetoothAdapter.checkBluetoothAddress(address)) return false;
            BluetoothDevice device = adapter.getRemoteDevice(address);
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                verifiedA2dpBonds.remove(device.getAddress());
                verifiedHeadsetBonds.remove(device.getAddress());
                return false;
            }
            // Called only for its side effect of adding live profile connections to the verified
            // sets before they are checked.
            isConnected(device);
            if (verifiedA2dpBonds.contains(device.getAddress()) ||
                    verifiedHeadsetBonds.contains(device.getAddress())) return true;
            ParcelUuid[] uuids = device.getUuids();
            if (uuids == null) return false;
            for (ParcelUuid uuid : uuids) {
                if (uuid == null) continue;
                String value = uuid.toString();
                if (value.startsWith("0000110b-") || value.startsWith("00001108-") ||
                        value.startsWith("0000111e-")) return true;
            }
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
        return false;
    }

    /**
     * Returns the raw bond state, or BluetoothDevice.ERROR when the adapter is missing or off, the
     * address is invalid or the query throws.
     */
    int bondState(String address) {
        try {
            if (adapter == null || !adapter.isEnabled() || address == null ||
                    !BluetoothAdapter.checkBluetoothAddress(address)) {
                return BluetoothDevice.ERROR;
            }
            return adapter.getRemoteDevice(address).getBondState();
        } catch (SecurityException | IllegalArgumentException ignored) {
            return BluetoothDevice.ERROR;
        }
    }

    /**
     * Cancels pairing only for the current target while it is BONDING, and only if both proxies
     * exist and both profiles are fully disconnected. The cancel is made by reflection, and only a
     * Boolean true result counts as accepted.
     */
    boolean cancelUnfinishedPairing(String address) {
        if (address == null || !address.equalsIgnoreCase(targetAddress) ||
                bondState(address) != BluetoothDevice.BOND_BONDING) {
            return false;
        }
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            if (a2dp == null || headset == null ||
                    a2dp.getConnectionState(device) != BluetoothProfile.STATE_DISCONNECTED ||
                    headset.getConnectionState(device) != BluetoothProfile.STATE_DISCONNECTED) {
                return false;
            }
            Object accepted = BluetoothDevice.class
                    .getMethod("cancelBondProcess").invoke(device);
            Log.i(TAG, "Explicit unfinished pairing cancellation address=" + address +
                    " accepted=" + accepted);
            return Boolean.TRUE.equals(accepted);
        } catch (Exception exception) {
            Log.w(TAG, "System does not allow unfinished pairing cancellation", exception);
            return false;
        }
    }

    private void requestSafely(String address, boolean forceBondRepair) {
        if (!mediaRouteAllowed && !forceBondRepair) return;
        try {
            request(address, forceBondRepair);
            controlOnlyPairing = forceBondRepair && !mediaRouteAllowed;
        } catch (SecurityException | IllegalArgumentException exception) {
            Log.w(TAG, "Classic Bluetooth request unavailable", exception);
            finishRequest("经典蓝牙不可用或设备地址无效", false);
        }
    }

    private void request(String address, boolean forceBondRepair) {
        if (adapter == null || !adapter.isEnabled() || address == null ||
                !BluetoothAdapter.checkBluetoothAddress(address)) {
            report("经典蓝牙不可用或设备地址无效", false);
            return;
        }
        String normalized = address.toUpperCase(Locale.ROOT);
        boolean sameAddress = normalized.equalsIgnoreCase(targetAddress);
        if (!sameAddress) cancelPendingRequest();
        targetAddress = normalized;
        ensureReceiver();
        prepare();

        BluetoothDevice device;
        try {
            device = adapter.getRemoteDevice(targetAddress);
        } catch (IllegalArgumentException exception) {
            report("经典蓝牙地址无效", false);
            return;
        }
        if (!sameAddress || requestDeadlineMs <= SystemClock.uptimeMillis()) {
            headsetRestoreStatus = "not_requested";
            headsetPolicyObserved = null;
        }
        long initialRequestWindow = BONDED_CONNECT_WINDOW_MS;
        if (!forceBondRepair && isConnected(device)) {
            if (requestDeadlineMs <= 0L) {
                resetRequestActions();
                requestDeadlineMs = SystemClock.uptimeMillis() + BONDED_CONNECT_WINDOW_MS;
            }
            completeConnected(device);
            return;
        }
        if (!forceBondRepair && sameAddress && requestDeadlineMs > 0L &&
                requestDeadlineMs <= SystemClock.uptimeMillis()) {
            finishRequest("音乐蓝牙连接超时", true);
            return;
        }
        if (sameAddress && requestDeadlineMs > SystemClock.uptimeMillis()) {
            if (forceBondRepair && !leOnlyBondRepairCompleted) {
                this.forceBondRepair = true;
                scheduleRetry(0L);
            }
            Log.d(TAG, "classic connection request already active address="
                    + targetAddress + " attempts=" + attempts);
            return;
        }
        targetConnected = false;
        if (forceBondRepair || device.getBondState() != BluetoothDevice.BOND_BONDED) {
            initialRequestWindow = REQUEST_WINDOW_MS;
        }
        requestDeadlineMs = SystemClock.uptimeMillis() + initialRequestWindow;
        attempts = 0;
        resetRequestActions();
        this.forceBondRepair = forceBondRepair;
        if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
            bondingStartedAtMs = SystemClock.uptimeMillis();
            scheduleStaleBondingRecovery(BONDING_TIMEOUT_MS);
        }
        handler.removeCallbacks(retryTask);
        handler.removeCallbacks(timeoutTask);
        handler.post(retryTask);
        handler.postDelayed(timeoutTask, initialRequestWindow);
    }

    /**
     * Clears every per-request flag and timestamp, resets the retry budget and removes the bond
     * watchdog. The deadline, target, verified sets and targetConnected are left unchanged.
     */
    private void resetRequestActions() {
        waitingForMediaDisconnect = false;
        controlOnlyPairing = false;
        sdpRequestedForRequest = false;
        discoveryRequestedForRequest = false;
        discoveryStartedByUs = false;
        discoveryCancellationPending = false;
        classicInquiryConfirmedForRequest = false;
        leOnlyBondRemovalPending = false;
        leOnlyBondRepairCompleted = false;
        bondRequestedForRequest = false;
        headsetConnectAttempted = false;
        controllerSettledAtMs = 0L;
        bondingStartedAtMs = 0L;
        bondingCancellationPending = false;
        bondingRecoveryAttempted = false;
        bondedSdpNotBeforeMs = 0L;
        sdpRequestStartedAtMs = 0L;
        forceBondRepair = false;
        systemPairingOnly = false;
        systemSdpAttempted = false;
        classicBondConfirmedForRequest = false;
        missingUuidA2dpAttempted = false;
        missingUuidA2dpWaitUntilMs = 0L;
        retryBudget.reset();
        handler.removeCallbacks(staleBondingRecoveryTask);
    }

    /**
     * Replaces any pending pass; it does nothing when the deadline is zero or already past, so no
     * pass is queued for an ended request.
     */
    private void scheduleRetry(long delayMs) {
        if (requestDeadlineMs <= SystemClock.uptimeMillis()) return;
        handler.removeCallbacks(retryTask);
        handler.postDelayed(retryTask, delayMs);
    }

    private void scheduleStaleBondingRecovery(long delayMs) {
        handler.removeCallbacks(staleBondingRecoveryTask);
        handler.postDelayed(staleBondingRecoveryTask, delayMs);
    }

    void cancelPendingRequest() {
        cancelPendingRequest(false);
    }

    void cancelForAdapterOff() {
        cancelCallRestore();
        cancelPendingRequest(true);
    }

    void cancelExpiredRequest() {
        if (requestDeadlineMs > 0L && requestDeadlineMs <= SystemClock.uptimeMillis()) {
            cancelPendingRequest(true);
        }
    }

    /**
     * The deadline is zeroed first, so tasks still queued and any scheduleRetry become no-ops.
     * Owned discovery and owned bonding are stopped before resetRequestActions clears
     * bondRequestedForRequest, which cancelOwnedBond relies on. Unlike finishRequest, no status is
     * reported.
     */
    private void cancelPendingRequest(boolean resumeCoordinatedScan) {
        boolean wasActive = requestDeadlineMs > 0L;
        requestDeadlineMs = 0L;
        handler.removeCallbacks(retryTask);
        handler.removeCallbacks(timeoutTask);
        stopOwnedDiscovery();
        cancelOwnedBond();
        releasePairingTransport(resumeCoordinatedScan);
        resetRequestActions();
        if (wasActive) Log.i(TAG, "pending classic connection request cancelled");
    }

    /**
     * Ends any request with a cancelled status and hands the controller back with the scan
     * resumed.
     */
    void cancelAndResumeControl() {
        finishRequest("蓝牙配对已取消", true);
    }

    /**
     * Registers once per instance. The receiver is exported so the system's Bluetooth broadcasts
     * can reach it.
     */
    private void ensureReceiver() {
        if (receiverRegistered) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_UUID);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        ContextCompat.registerReceiver(context, receiver, filter,
                ContextCompat.RECEIVER_EXPORTED);
        receiverRegistered = true;
    }

    /**
     * Address match ignores case; a null device or an empty target never matches.
     */
    private boolean isTarget(BluetoothDevice device) {
        return device != null && !targetAddress.isEmpty() &&
                targetAddress.equalsIgnoreCase(device.getAddress());
    }

    /**
     * Returns only whether A2DP is connected. For a bonded device it also records a connected A2DP
     * or headset profile in the verified sets, so callers use it to refresh that evidence.
     */
    private boolean isConnected(BluetoothDevice device) {
        boolean a2dpConnected = a2dp != null && device != null &&
                a2dp.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED;
        if (device != null && device.getBondState() == BluetoothDevice.BOND_BONDED) {
            if (a2dpConnected) verifiedA2dpBonds.add(device.getAddress());
            if (headset != null && !verifiedHeadsetBonds.contains(device.getAddress()) &&
                    headset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                verifiedHeadsetBonds.add(device.getAddress());
            }
        }
        return a2dpConnected;
    }

    /**
     * False when the adapter is off, the A2DP proxy is not ready, the address is invalid or the
     * query throws.
     */
    boolean isConnected(String expectedAddress) {
        if (adapter == null || !adapter.isEnabled() || a2dp == null ||
                expectedAddress == null || !BluetoothAdapter.checkBluetoothAddress(expectedAddress)) {
            return false;
        }
        try {
            BluetoothDevice device = adapter.getRemoteDevice(expectedAddress);
            return isConnected(device);
        } catch (SecurityException | IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * True only for a valid address whose device reports BONDED.
     */
    boolean isBonded(String address) {
        return adapter != null && address != null &&
                BluetoothAdapter.checkBluetoothAddress(address) &&
                adapter.getRemoteDevice(address).getBondState() == BluetoothDevice.BOND_BONDED;
    }

    /**
     * Headset profile connected to the address; any failure or missing proxy gives false.
     */
    boolean isCallConnected(String expectedAddress) {
        try {
            return adapter != null && adapter.isEnabled() && headset != null &&
                    expectedAddress != null && BluetoothAdapter.checkBluetoothAddress(expectedAddress) &&
                    headset.getConnectionState(adapter.getRemoteDevice(expectedAddress)) ==
                    BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException | IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * headset is non-null here because isCallConnected returned true only after checking it.
     */
    boolean isCallAudioConnected(String expectedAddress) {
        try {
            return isCallConnected(expectedAddress) &&
                    headset.isAudioConnected(adapter.getRemoteDevice(expectedAddress));
        } catch (SecurityException | IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Re-checks a connection for the current target only; if A2DP is up, completeConnected ends
     * any request and reports when it should.
     */
    void reconcileConnectedRoute(String address) {
        if (adapter == null || address == null || !address.equalsIgnoreCase(targetAddress)) return;
        try {
            completeConnected(adapter.getRemoteDevice(address));
        } catch (SecurityException | IllegalArgumentException exception) {
            Log.i(TAG, "Connected profile reconciliation unavailable", exception);
        }
    }

    /**
     * True for a bonded device with either a known A2DP sink UUID or a classic or dual device
     * type.
     */
    boolean canReconnectWithoutPairingWindow(String address) {
        if (adapter == null || address == null ||
                !BluetoothAdapter.checkBluetoothAddress(address)) return false;
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            return device.getBondState() == BluetoothDevice.BOND_BONDED &&
                    (hasA2dpSinkUuid(device) || isClassicCapableType(device));
        } catch (SecurityException | IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * True while the pairing transport is held, or while a request is live after a bond repair has
     * been started.
     */
    boolean isBondRepairInProgress() {
        return pairingTransportHeld || (leOnlyBondRepairCompleted && requestDeadlineMs > 0L);
    }

    /**
     * True only for the current target with a deadline still in the future.
     */
    boolean hasActiveRequest(String address) {
        return address != null && !targetAddress.isEmpty() &&
                targetAddress.equalsIgnoreCase(address) &&
                requestDeadlineMs > SystemClock.uptimeMillis();
    }

    /**
     * Turns media routing off and forgets the selected route. A live request or held transport is
     * cancelled unless it is control-only pairing, which keeps running.
     */
    void suspendMediaRouteRequests() {
        mediaRouteAllowed = false;
        mediaRouteAddress = "";
        mediaReleaseAttempted = false;
        try {
            if (!controlOnlyPairing && (requestDeadlineMs > 0L || pairingTransportHeld)) {
                cancelPendingRequest(true);
            }
        } catch (SecurityException | IllegalArgumentException exception) {
            Log.i(TAG, "Media request cancellation unavailable", exception);
        }
    }

    /**
     * Records the media policy for the selected address; a change of policy or address allows the
     * release step to run again. When media is disallowed, a live request is cancelled unless it
     * is control-only pairing, and a valid selected address becomes the target.
     */
    void setMediaRouteAllowed(String selectedAddress, boolean allowed) {
        String normalized = selectedAddress == null ? "" : selectedAddress.toUpperCase(Locale.ROOT);
        if (mediaRouteAllowed != allowed ||
                !mediaRouteAddress.equals(normalized)) {
            mediaReleaseAttempted = false;
        }
        mediaRouteAllowed = allowed;
        mediaRouteAddress = normalized;
        if (allowed) return;
        try {
            if (!controlOnlyPairing && (requestDeadlineMs > 0L || pairingTransportHeld)) {
                cancelPendingRequest(true);
            }
            if (BluetoothAdapter.checkBluetoothAddress(normalized)) targetAddress = normalized;
            releaseUnselectedMediaRoute();
        } catch (SecurityException | IllegalArgumentException exception) {
            Log.i(TAG, "Media profile release unavailable; terminal owns route enforcement", exception);
        }
    }

    /**
     * Drops call restore and any request, and marks the target as not connected; the classic
     * profiles themselves are not disconnected.
     */
    void disconnect(String address) {
        cancelCallRestore();
        cancelPendingRequest();
        targetConnected = false;
        Log.i(TAG, "BLE control disconnect leaves system-owned classic profiles intact");
    }

    /**
     * Before OTA, ends any request, stops discovery and asks both profile proxies to disconnect
     * the device; the two results are only logged.
     */
    void disconnectAudioForOta(String address) {
        cancelPendingRequest();
        if (adapter == null || !adapter.isEnabled() || address == null ||
                !BluetoothAdapter.checkBluetoothAddress(address)) return;
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (adapter.isDiscovering()) adapter.cancelDiscovery();
        Log.i(TAG, "OTA audio-only disconnect a2dp=" + invokeProfileDisconnect(a2dp, BluetoothA2dp.class, device) +
                " headset=" + invokeProfileDisconnect(headset, BluetoothHeadset.class, device));
    }

    /**
     * Media playing or call audio up on the address. If the query throws, it answers true, so a
     * caller waiting for idle audio treats unknown as busy.
     */
    boolean isAudioActive(String address) {
        if (adapter == null || !adapter.isEnabled() || address == null ||
                !BluetoothAdapter.checkBluetoothAddress(address)) return false;
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            return (a2dp != null && a2dp.isA2dpPlaying(device)) ||
                    (headset != null && headset.isAudioConnected(device));
        } catch (SecurityException | IllegalArgumentException exception) {
            Log.w(TAG, "Cannot confirm OTA audio idle", exception);
            return true;
        }
    }

    /**
     * Calls the profile's disconnect(BluetoothDevice) by reflection. It returns true once the call
     * went through, whatever value it returned, and false for a missing profile or device or any
     * exception.
     */
    private boolean invokeProfileDisconnect(Object profile, Class<?> type, BluetoothDevice device) {
        if (profile == null || device == null) return false;
        try {
            java.lang.reflect.Method disconnect = type.getDeclaredMethod("disconnect", BluetoothDevice.class);
            disconnect.setAccessible(true);
            Object accepted = disconnect.invoke(profile, device);
            Log.i(TAG, type.getSimpleName() + " disconnect invoked result=" + accepted);
            return true;
        } catch (Exception exception) {
            Log.w(TAG, type.getSimpleName() + " disconnect API unavailable", exception);
            return false;
        }
    }

    /**
     * One decision step per pass: it returns after starting at most one action (finish, SDP fetch,
     * bond, A2DP step, bond repair or discovery) or after finding it must wait, and relies on
     * retryTask or a broadcast to call it again.
     */
    private void discoverOrConnect() {
        // A system-pairing wait never drives the link: it finishes once an audio bond is
        // confirmed, otherwise fetching SDP at most once after the bond appears and the controller
        // is idle.
        if (systemPairingOnly) {
            if (hasConfirmedAudioBond(targetAddress)) {
                finishRequest(null, true);
                observe(targetAddress);
            } else if (!systemSdpAttempted) {
                if (adapter != null && adapter.isEnabled() && !adapter.isDiscovering() &&
                        SystemClock.uptimeMillis() >= controllerSettledAtMs) {
                    BluetoothDevice device = adapter.getRemoteDevice(targetAddress);
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        systemSdpAttempted = true;
                        try {
                            systemSdpResult = device.fetchUuidsWithSdp() ? "accepted" : "rejected";
                        } catch (RuntimeException exception) {
                            systemSdpResult = "unavailable";
                        }
                    }
                }
            }
            return;
        }
        // Nothing to drive without an allowed media route or control-only pairing, a live request
        // and a target.
        if ((!mediaRouteAllowed && !controlOnlyPairing)
                || requestDeadlineMs <= 0L || targetAddress.isEmpty()) return;
        if (adapter == null || !adapter.isEnabled()) return;
        // Waits for the A2DP proxy; its connection callback posts the next pass.
        if (a2dp == null) {
            prepare();
            return;
        }

        BluetoothDevice device = adapter.getRemoteDevice(targetAddress);
        // An already connected target ends the request, unless a bond repair was forced.
        if (!forceBondRepair && isConnected(device)) {
            completeConnected(device);
            return;
        }
        // While A2DP is still tearing down, the disconnected broadcast triggers an immediate
        // retry.
        if (a2dp.getConnectionState(device) == BluetoothProfile.STATE_DISCONNECTING) {
            waitingForMediaDisconnect = true;
            return;
        }
        waitingForMediaDisconnect = false;
        if (systemPairingOnly) {
            holdPairingTransport();
            return;
        }

        int bond = device.getBondState();
        if (++attempts == 1) {
            Log.i(TAG, "classic request address=" + targetAddress +
                    " type=" + device.getType() + " bond=" + bond);
        }
        // After an A2DP try with an empty UUID list, a bonded device gets time: no new step while
        // A2DP is CONNECTING or the wait has not yet passed.
        if (!forceBondRepair && bond == BluetoothDevice.BOND_BONDED && missingUuidA2dpAttempted &&
                (a2dp.getConnectionState(device) == BluetoothProfile.STATE_CONNECTING ||
                        SystemClock.uptimeMillis() < missingUuidA2dpWaitUntilMs)) {
            return;
        }
        // Read before any step that can change the bond, so the bonded branch below uses this
        // pass's evidence.
        boolean sinkKnown = hasA2dpSinkUuid(device) ||
                canTryA2dpWithMissingUuids(device);
        // Pairing work first needs the transport held and settled; a listener veto or the settle
        // time stops the pass here.
        if ((forceBondRepair || bond != BluetoothDevice.BOND_BONDED) && !holdPairingTransport()) return;
        // A removal or cancellation started by this object must finish with its BOND_NONE
        // broadcast first.
        if (leOnlyBondRemovalPending || bondingCancellationPending) return;
        // For an ongoing bond, only the watchdog is rearmed for the rest of the 60 s, at least 1
        // ms; example: bonding started 45 s ago gives 15 s.
        if (bond == BluetoothDevice.BOND_BONDING) {
            if (bondingStartedAtMs == 0L) bondingStartedAtMs = SystemClock.uptimeMillis();
            scheduleStaleBondingRecovery(Math.max(1L, bondingStartedAtMs + BONDING_TIMEOUT_MS -
                    SystemClock.uptimeMillis()));
            return;
        }
        // No bond, SDP or discovery step runs while discovery is active or within the settle time.
        if (!controllerIdle()) return;
        // A forced repair of a bonded device tries a bond removal once; with no bond there is
        // nothing to remove, so the forced flag is dropped.
        if (forceBondRepair && !leOnlyBondRepairCompleted) {
            if (bond == BluetoothDevice.BOND_BONDED) {
                requestLeOnlyBondRepair(device);
                return;
            }
            forceBondRepair = false;
        }
        // Bonded: a disallowed media route ends the request with no status message; a known sink
        // goes to the A2DP step; otherwise SDP is fetched after the grace time.
        if (bond == BluetoothDevice.BOND_BONDED) {
            bondRequestedForRequest = false;
            if (!mediaRouteAllowed) {
                finishRequest(null, true);
            } else if (sinkKnown) {
                requestBondOrA2dpOnce(device, bond);
            } else {
                long now = SystemClock.uptimeMillis();
                if (now < bondedSdpNotBeforeMs) return;
                // An SDP fetch left unanswered for 8 s is treated as lost, so another may be
                // requested.
                if (sdpRequestedForRequest &&
                        now - sdpRequestStartedAtMs >= SDP_TIMEOUT_MS) {
                    sdpRequestedForRequest = false;
                }
                requestSdpRefresh(device, "bonded-audio-missing");
            }
        } else if (hasConfirmedClassicIdentity(device)) {
            requestBondOrA2dpOnce(device, bond);
        } else if (!discoveryRequestedForRequest && retryBudget.claimDiscovery(SystemClock.uptimeMillis())) {
            discoveryRequestedForRequest = true;
            discoveryStartedByUs = adapter.startDiscovery();
            // A refused start clears the flag, so a later pass may try discovery again.
            if (!discoveryStartedByUs) discoveryRequestedForRequest = false;
            Log.i(TAG, "classic discovery started=" + discoveryStartedByUs);
            report("正在建立音乐蓝牙连接", false);
        }
    }

    /**
     * The first call asks the listener to hand over the transport and starts a 500 ms settle time;
     * it returns whether the settle time has passed. Example: first held at t=1000, it returns
     * false until t=1500.
     */
    private boolean holdPairingTransport() {
        if (!pairingTransportHeld) {
            pairingTransportHeld = true;
            if (listener != null && !listener.onClassicPairingStarted(targetAddress)) {
                pairingTransportHeld = false;
                return false;
            }
            controllerSettledAtMs = SystemClock.uptimeMillis() + CONTROLLER_SETTLE_MS;
        }
        return SystemClock.uptimeMillis() >= controllerSettledAtMs;
    }

    /**
     * Tells the listener only if the transport was held; the target is passed so the listener
     * knows which pairing ended.
     */
    private void releasePairingTransport(boolean resumeCoordinatedScan) {
        if (!pairingTransportHeld) return;
        pairingTransportHeld = false;
        if (listener != null) listener.onClassicPairingFinished(targetAddress, resumeCoordinatedScan);
    }

    /**
     * True only when no discovery is running, no cancel is pending and the settle time has passed.
     * A running discovery is cancelled if it already found the target or was not started here; one
     * started here is left to finish so it can find the target.
     */
    private boolean controllerIdle() {
        if (discoveryCancellationPending) return false;
        if (adapter.isDiscovering()) {
            if (classicInquiryConfirmedForRequest || !discoveryStartedByUs) {
                discoveryCancellationPending = adapter.cancelDiscovery();
                controllerSettledAtMs = SystemClock.uptimeMillis() + CONTROLLER_SETTLE_MS;
            }
            return false;
        }
        return SystemClock.uptimeMillis() >= controllerSettledAtMs;
    }

    /**
     * Asks for at most one outstanding SDP fetch for a bonded device with a live request and an
     * idle controller, if the budget allows; a refused or failed fetch clears the flag so a later
     * pass can retry.
     */
    private void requestSdpRefresh(BluetoothDevice device, String reason) {
        if (device == null || requestDeadlineMs <= 0L ||
                device.getBondState() != BluetoothDevice.BOND_BONDED ||
                !controllerIdle() || sdpRequestedForRequest ||
                !retryBudget.claimSdp(SystemClock.uptimeMillis())) return;
        sdpRequestedForRequest = true;
        sdpRequestStartedAtMs = SystemClock.uptimeMillis();
        try {
            boolean requested = device.fetchUuidsWithSdp();
            if (!requested) sdpRequestedForRequest = false;
            Log.i(TAG, "SDP refresh requested=" + requested + " reason=" + reason);
        } catch (RuntimeException exception) {
            sdpRequestedForRequest = false;
            Log.w(TAG, "SDP refresh failed reason=" + reason, exception);
        }
    }

    /**
     * Performs at most one action per call: a bond request for an unbonded device, or the A2DP
     * step for a bonded device with sink evidence while A2DP is disconnected, each only with an
     * idle controller, classic identity evidence and budget.
     */
    private void requestBondOrA2dpOnce(BluetoothDevice device, int bond) {
        if (requestDeadlineMs <= 0L || !isTarget(device) || !controllerIdle() ||
                !hasConfirmedClassicIdentity(device)) return;
        // The transport is held before the budget is claimed, so a veto or the settle wait does
        // not use up a bond attempt.
        if (bond == BluetoothDevice.BOND_NONE && !bondRequestedForRequest &&
                holdPairingTransport() &&
                retryBudget.claimBond(SystemClock.uptimeMillis())) {
            bondRequestedForRequest = true;
            boolean requested = requestClassicBond(device);
            if (!requested) bondRequestedForRequest = false;
            else {
                bondingStartedAtMs = SystemClock.uptimeMillis();
                scheduleStaleBondingRecovery(BONDING_TIMEOUT_MS);
            }
            Log.i(TAG, "classic bond requested=" + requested + " type=" + device.getType());
        } else if (bond == BluetoothDevice.BOND_BONDED &&
                (hasA2dpSinkUuid(device) || canTryA2dpWithMissingUuids(device)) &&
                a2dp.getConnectionState(device) == BluetoothProfile.STATE_DISCONNECTED &&
                retryBudget.claimA2dp(SystemClock.uptimeMillis())) {
            requestHeadsetIfAllowed(device);
            invokeA2dpConnect(device);
        }
    }

    /**
     * Asks once per request to remove a bond, only when the budget, held transport and idle
     * controller allow and the bond need not be preserved, unless repair is forced. A refused
     * removal retries after RETRY_MS.
     */
    private void requestLeOnlyBondRepair(BluetoothDevice device) {
        if (device == null || leOnlyBondRemovalPending || leOnlyBondRepairCompleted ||
                !retryBudget.claimBondRemoval(SystemClock.uptimeMillis()) ||
                !holdPairingTransport() || !controllerIdle() ||
                (!forceBondRepair && mustPreserveAudioBond(device))) return;
        boolean classicIdentityConfirmed = hasConfirmedClassicIdentity(device);
        boolean requested = removeBond(device);
        Log.w(TAG, "LE-only bond repair removal requested=" + requested +
                " type=" + device.getType() + " bond=" + device.getBondState());
        if (!requested) {
            scheduleRetry(RETRY_MS);
            return;
        }
        // Classic evidence read before the removal is kept as inquiry evidence, so the same
        // request can still bond again once the old bond is gone.
        classicInquiryConfirmedForRequest |= classicIdentityConfirmed;
        leOnlyBondRemovalPending = true;
        leOnlyBondRepairCompleted = true;
        forceBondRepair = false;
        bondRequestedForRequest = false;

        report("检测到仅控制配对，正在自动修复音频配对", false);
    }

    private boolean removeBond(BluetoothDevice device) {
        Log.i(TAG, "Automatic bond removal disabled; use system Bluetooth settings");
        return false;
    }

    private boolean cancelBondProcess(BluetoothDevice device) {
        Log.i(TAG, "Bond cancellation left to system Bluetooth settings");
        return false;
    }

    private boolean requestClassicBond(BluetoothDevice device) {
        if (device == null) return false;
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) return device.createBond();
        return device.createBond();
    }

    /**
     * Checks the cached UUIDs against four listed service UUID prefixes, a wider set than the
     * single sink UUID that hasA2dpSinkUuid accepts.
     */
    private boolean hasClassicAudioUuid(BluetoothDevice device) {
        ParcelUuid[] uuids = device == null ? null : device.getUuids();
        if (uuids == null) return false;
        for (ParcelUuid uuid : uuids) {
            if (uuid == null || uuid.getUuid() == null) continue;
            String value = uuid.getUuid().toString();
            if (value.startsWith("0000110b-") || value.startsWith("0000110e-") ||
                    value.startsWith("00001108-") || value.startsWith("0000111e-")) return true;
        }
        return false;
    }

    /**
     * An unbonded device loses its verified entries; a bonded, verified device returns true at
     * once; otherwise the cached UUIDs are scanned and a match is recorded.
     */
    private boolean hasA2dpSinkUuid(BluetoothDevice device) {
        if (device == null) return false;
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            verifiedA2dpBonds.remove(device.getAddress());
            verifiedHeadsetBonds.remove(device.getAddress());
        } else if (verifiedA2dpBonds.contains(device.getAddress())) {
            return true;
        }
        return rememberA2dpSinkUuids(device, device.getUuids());
    }

    /**
     * Allows one A2DP step without UUIDs for the bonded target after the grace time, only when the
     * UUID list is null or empty. Evidence is either a bond made by this request, or a classic or
     * dual device whose class offers the render service and is a wearable headset or headphones.
     */
    private boolean canTryA2dpWithMissingUuids(BluetoothDevice device) {
        if (device == null || !isTarget(device) || missingUuidA2dpAttempted ||
                device.getBondState() != BluetoothDevice.BOND_BONDED ||
                SystemClock.uptimeMillis() < bondedSdpNotBeforeMs) return false;
        ParcelUuid[] uuids = device.getUuids();
        if (uuids != null && uuids.length != 0) return false;
        if (classicBondConfirmedForRequest) return true;
        BluetoothClass deviceClass = device.getBluetoothClass();
        return isClassicCapableType(device) && deviceClass != null &&
                deviceClass.hasService(BluetoothClass.Service.RENDER) &&
                (deviceClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET ||
                        deviceClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES);
    }

    /**
     * Looks for the one full sink UUID string, ignoring case. A match is recorded as verified only
     * while the device is bonded, but it returns true either way.
     */
    private boolean rememberA2dpSinkUuids(BluetoothDevice device, Parcelable[] reported) {
        if (reported != null) {
            for (Parcelable parcelable : reported) {
                if (parcelable instanceof ParcelUuid &&
                        parcelable.toString().equalsIgnoreCase("0000110b-0000-1000-8000-00805f9b34fb")) {
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        verifiedA2dpBonds.add(device.getAddress());
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any failure is answered with true, so a bond whose state cannot be read is kept; an invalid
     * address answers false.
     */
    boolean mustPreserveAudioBond(String address) {
        try {
            return adapter != null && address != null &&
                    BluetoothAdapter.checkBluetoothAddress(address) &&
                    mustPreserveAudioBond(adapter.getRemoteDevice(address));
        } catch (SecurityException | IllegalArgumentException ignored) {
            return true;
        }
    }

    /**
     * Keeps a bond when either proxy is missing, when the device is bonded with verified A2DP, or
     * when either profile is in any state other than disconnected.
     */
    private boolean mustPreserveAudioBond(BluetoothDevice device) {
        if (device == null || a2dp == null || headset == null) return true;
        return (device.getBondState() == BluetoothDevice.BOND_BONDED &&
                verifiedA2dpBonds.contains(device.getAddress())) ||
                a2dp.getConnectionState(device) != BluetoothProfile.STATE_DISCONNECTED ||
                headset.getConnectionState(device) != BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * On Android 12 and later without BLUETOOTH_CONNECT it answers false before reading the device
     * type.
     */
    private boolean isClassicCapableType(BluetoothDevice device) {
        if (device == null) return false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            int type = device.getType();
            return type == BluetoothDevice.DEVICE_TYPE_CLASSIC ||
                    type == BluetoothDevice.DEVICE_TYPE_DUAL;
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /**
     * Gathers three pieces of evidence for ClassicIdentityEvidence.confirmed: an inquiry or
     * own-bond confirmation from this request, a classic-capable device type, and any known audio
     * UUID.
     */
    private boolean hasConfirmedClassicIdentity(BluetoothDevice device) {
        if (device == null) return false;
        device.getType();
        return ClassicIdentityEvidence.confirmed(
                classicInquiryConfirmedForRequest || classicBondConfirmedForRequest,
                isClassicCapableType(device),
                hasA2dpSinkUuid(device) || hasClassicAudioUuid(device));
    }

    private boolean invokeA2dpConnect(BluetoothDevice device) {
        Log.i(TAG, "A2DP connect left to terminal firmware address=" +
                (device == null ? "" : device.getAddress()));
        return false;
    }

    private void requestHeadsetIfAllowed(BluetoothDevice device) {
        requestHeadsetIfAllowed(device, false);
    }

    /**
     * Only records what it sees: a connected headset marks the bond verified and the status
     * connected; anything else is recorded as system_owned. The call-restore or request flag is
     * then set depending on the caller.
     */
    private void requestHeadsetIfAllowed(BluetoothDevice device, boolean callRestore) {
        if (device != null && headset != null &&
                headset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
            verifiedHeadsetBonds.add(device.getAddress());
            headsetRestoreStatus = "connected";
        } else {
            headsetRestoreStatus = "system_owned";
        }
        if (callRestore) callRestoreAttempted = true;
        else headsetConnectAttempted = true;
    }

    /**
     * Builds diagnostics for an address. Fields start as -1 or 0, so an invalid address or a
     * failed query still returns every key.
     */
    org.json.JSONObject audioConnectionEvidence(String address) {
        org.json.JSONObject evidence = new org.json.JSONObject();
        try {
            // Keeps only the last five characters; for AA:BB:CC:DD:EE:FF this gives EE:FF.
            evidence.put("addressSuffix", address == null ||
                    !BluetoothAdapter.checkBluetoothAddress(address) ? "unknown" :
                    address.substring(address.length() - 5).toUpperCase(Locale.ROOT));
            evidence.put("adapterEnabled", adapter != null && adapter.isEnabled());
            // The SDP result only applies to the current target; any other address shows
            // not_requested.
            evidence.put("systemSdp", address != null && targetAddress.equalsIgnoreCase(address) ?
                    systemSdpResult : "not_requested");
            evidence.put("bond", -1).put("type", -1).put("uuidCount", -1);
            evidence.put("audioServices", 0).put("a2dp", -1).put("headset", -1);
            if (adapter == null || address == null ||
                    !BluetoothAdapter.checkBluetoothAddress(address)) return evidence;
            BluetoothDevice device = adapter.getRemoteDevice(address);
            evidence.put("bond", device.getBondState());
            evidence.put("type", device.getType());
            int a2dpState = a2dp == null ? -1 : a2dp.getConnectionState(device);
            int headsetState = headset == null ? -1 : headset.getConnectionState(device);
            evidence.put("a2dp", a2dpState);
            evidence.put("headset", headsetState);
            // Bit 0x1 is media evidence (A2DP connected, verified or sink UUID), bit 0x2 call
            // evidence (headset connected, verified or one of two UUID prefixes). Example: a
            // verified A2DP bond with a connected headset gives 3.
            int services = 0;
            if (a2dpState == BluetoothProfile.STATE_CONNECTED) services |= 0x1;
            if (headsetState == BluetoothProfile.STATE_CONNECTED) services |= 0x2;
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                if (verifiedA2dpBonds.contains(device.getAddress())) services |= 0x1;
                if (verifiedHeadsetBonds.contains(device.getAddress())) services |= 0x2;
            }
            ParcelUuid[] uuids = device.getUuids();
            evidence.put("uuidCount", uuids == null ? -1 : uuids.length);
            if (uuids != null) for (ParcelUuid uuid : uuids) {
                if (uuid == null) continue;
                String value = uuid.toString();
                if (value.startsWith("0000110b-")) services |= 0x1;
                if (value.startsWith("00001108-") || value.startsWith("0000111e-")) services |= 0x2;
            }
            evidence.put("audioServices", services);
        } catch (Exception exception) {
            try {
                evidence.put("queryError", "unavailable");
            } catch (org.json.JSONException ignored) {
            }
        }
        return evidence;
    }

    /**
     * Turns the evidence into a failure message: an unreadable state or a disabled adapter reads
     * as a timeout, then not bonded, still bonding, bonded without audio evidence, and otherwise
     * the timeout text.
     */
    String musicConnectionFailure(String address) {
        org.json.JSONObject state = audioConnectionEvidence(address);
        if (!state.optBoolean("adapterEnabled", false) || state.has("queryError")) {
            return "音乐蓝牙连接超时";
        }
        int bond = state.optInt("bond", -1);
        if (bond == BluetoothDevice.BOND_NONE) return "尚未完成系统音频配对";
        if (bond == BluetoothDevice.BOND_BONDING) return "系统蓝牙配对仍在进行";
        if (bond == BluetoothDevice.BOND_BONDED &&
                state.optInt("audioServices", 0) == 0) {
            return "已配对，但未确认音频服务";
        }
        return "音乐蓝牙连接超时";
    }

    /**
     * Returns a JSON snapshot of the target for debugging; on any failure the error is logged and
     * whatever was filled in so far is returned.
     */
    String debugConnectionState() {
        org.json.JSONObject state = new org.json.JSONObject();
        try {
            state.put("version", "V1.01.527_20261124_183558");
            state.put("capturedAtMs", System.currentTimeMillis());
            state.put("address", targetAddress);
            state.put("headsetLastAction", headsetRestoreStatus);
            state.put("headsetPolicyObserved", headsetPolicyObserved == null ? JSONObject.NULL :
                    headsetPolicyObserved);
            if (adapter != null && BluetoothAdapter.checkBluetoothAddress(targetAddress)) {
                BluetoothDevice device = adapter.getRemoteDevice(targetAddress);
                state.put("bond", device.getBondState());
                state.put("type", device.getType());
                state.put("uuids", Arrays.toString(device.getUuids()));
                state.put("deviceClass", String.valueOf(device.getBluetoothClass()));
                state.put("a2dp", a2dp == null ? -1 : a2dp.getConnectionState(device));
                state.put("headset", headset == null ? -1 : headset.getConnectionState(device));
                state.put("verifiedHeadsetBond", verifiedHeadsetBonds.contains(targetAddress));
            }
        } catch (Exception exception) {
            Log.i(TAG, "Connection diagnostics unavailable", exception);
        }
        return state.toString();
    }

    /**
     * Ignores devices other than the target and ones not connected on A2DP. The connected status
     * is reported when the target was not shown as connected or a request was still live, so a
     * repeated broadcast while idle stays silent.
     */
    private void completeConnected(BluetoothDevice device) {
        if (!isTarget(device) || !isConnected(device)) return;
        boolean announce = !targetConnected || requestDeadlineMs > 0L;
        targetConnected = true;
        // A null message ends the request without cancelling a bond or sending a failure status.
        finishRequest(null, true);
        if (announce) {
            Log.i(TAG, "A2DP connected address=" + device.getAddress());
            report("音乐蓝牙已连接", true);
        }
    }

    /**
     * Ends the request, zeroing the deadline before anything else so queued tasks do nothing. A
     * non-null message marks failure: it cancels a bond this request started and reports the
     * message before the transport is released and the flags are reset.
     */
    private void finishRequest(String message, boolean resumeCoordinatedScan) {
        requestDeadlineMs = 0L;
        handler.removeCallbacks(retryTask);
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(staleBondingRecoveryTask);
        stopOwnedDiscovery();
        if (message != null) {
            cancelOwnedBond();
            report(message, false);
        }
        releasePairingTransport(resumeCoordinatedScan);
        resetRequestActions();
    }

    /**
     * Stops only a discovery that this object started, so discovery run by another app is left
     * running.
     */
    private void stopOwnedDiscovery() {
        try {
            if (discoveryStartedByUs && adapter != null && adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        } catch (SecurityException exception) {
            Log.w(TAG, "Bluetooth permission revoked during discovery", exception);
        }
    }

    /**
     * Only a bond requested by this request and still BONDING is cancelled.
     */
    private void cancelOwnedBond() {
        if (!bondRequestedForRequest || adapter == null || targetAddress.isEmpty()) return;
        try {
            BluetoothDevice device = adapter.getRemoteDevice(targetAddress);
            if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                cancelBondProcess(device);
            }
        } catch (SecurityException | IllegalArgumentException exception) {
            Log.w(TAG, "Unable to cancel pending Bluetooth bond", exception);
        }
    }

    /**
     * Every status goes to the log and, if there is one, to the listener.
     */
    private void report(String message, boolean ready) {
        Log.i(TAG, message + " connected=" + ready);
        if (listener != null) listener.onClassicAudioStatus(message, ready);
    }

    /**
     * Waits 500 ms while a media disconnect is pending; otherwise it waits for the later of the
     * settle and SDP-grace times, capped at RETRY_MS. Example: now 1000, settle 1300 gives 300;
     * settle 5000 gives min(2500, 4000) = 2500; both past gives 2500.
     */
    private long nextRetryDelayMs() {
        if (waitingForMediaDisconnect) return CONTROLLER_SETTLE_MS;
        long now = SystemClock.uptimeMillis();
        long earliest = Math.max(controllerSettledAtMs, bondedSdpNotBeforeMs);
        return earliest > now ? Math.min(RETRY_MS, earliest - now) : RETRY_MS;
    }

    /**
     * Not used for system-pairing waits, which keep their fixed window. Example: 30 s left becomes
     * 120 s, while 150 s left is kept, and timeoutTask is reposted to match.
     */
    private void allowSystemPairingTime() {
        if (systemPairingOnly) return;
        requestDeadlineMs = Math.max(requestDeadlineMs,
                SystemClock.uptimeMillis() + REQUEST_WINDOW_MS);
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, requestDeadlineMs - SystemClock.uptimeMillis());
    }

    /**
     * Acts only on a live request whose target is still BONDING. Before 60 s it re-arms itself for
     * the rest of the time (started 10 s ago gives 50 s); after that it tries one cancel per
     * request, once the transport is held.
     */
    private void recoverStaleBonding() {
        if (requestDeadlineMs <= 0L || adapter == null || a2dp == null ||
                targetAddress.isEmpty() || bondingCancellationPending || systemPairingOnly) return;
        BluetoothDevice device = adapter.getRemoteDevice(targetAddress);
        if (device.getBondState() != BluetoothDevice.BOND_BONDING) return;
        long remaining = bondingStartedAtMs + BONDING_TIMEOUT_MS -
                SystemClock.uptimeMillis();
        if (remaining > 0L) {
            scheduleStaleBondingRecovery(remaining);
            return;
        }
        if (bondingRecoveryAttempted || !holdPairingTransport()) return;
        bondingRecoveryAttempted = true;
        bondingCancellationPending = true;
        boolean requested = cancelBondProcess(device);
        if (!requested) bondingCancellationPending = false;
        Log.w(TAG, "stalled bonding cancellation=" + requested +
                " address=" + targetAddress);
        if (requested) report("检测到未完成配对，正在自动重新配对", false);
    }

    /**
     * Ends call restore and any request before the receiver is unregistered; an unregister failure
     * is ignored. The proxies are then closed and the requested flags cleared, so a later prepare
     * asks for them again.
     */
    @Override
    public void close() {
        cancelCallRestore();
        cancelPendingRequest();
        targetConnected = false;
        if (receiverRegistered) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
            }
            receiverRegistered = false;
        }
        if (adapter != null && a2dp != null) adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
        if (adapter != null && headset != null) adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        a2dp = null;
        headset = null;
        profileProxyRequested = false;
        headsetProxyRequested = false;
    }

    private void releaseUnselectedMediaRoute() {
    }
}
