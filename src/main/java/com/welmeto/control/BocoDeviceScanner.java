/*
 * Adapts the Android Bluetooth adapter to the discovery session's Radio interface. It starts and
 * stops a BLE scan and Classic discovery, and feeds their results back into the session it owns,
 * tagged with the token the session passed in. A main-looper handler runs the session's timers and
 * re-posts BLE callbacks, so session calls happen on that thread. One broadcast receiver is
 * registered when either scan starts and released once neither a BLE callback nor owned Classic
 * discovery remains. An adapter leaving STATE_ON ends the session through radioUnavailable.
 */
package com.welmeto.control;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.function.BooleanSupplier;

final class BocoDeviceScanner implements BocoDiscoverySession.Radio {
    private static final String TAG = "BTBAHA-Scan";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    /**
     * Checked on every availability test; when it returns false, scans are refused and queued BLE
     * results are dropped.
     */
    private final BooleanSupplier foregroundAllowed;
    final BocoDiscoverySession session;
    private BluetoothLeScanner scanner;
    private ScanCallback callback;
    private boolean receiverRegistered;
    /**
     * True from an accepted startDiscovery until its finished broadcast, adapter shutdown or a
     * start failure; while false, discovery broadcasts not started by this scanner are ignored.
     */
    private boolean classicOwned;
    /**
     * Set by the started broadcast; a finished broadcast arriving before it is ignored, so a
     * finish left over from earlier discovery cannot end the new run.
     */
    private boolean classicStarted;
    /**
     * Set by stopClassic; while set, started broadcasts trigger another cancel, found devices are
     * not forwarded and the finish is not reported to the session.
     */
    private boolean cancellingClassic;
    /**
     * Token of the session step that started Classic discovery, echoed back so the session can
     * discard broadcasts belonging to older steps.
     */
    private int classicToken;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            // Any state other than STATE_ON, including turning off, abandons owned discovery and
            // tells the session the radio is gone.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                        != BluetoothAdapter.STATE_ON) {
                    classicOwned = false;
                    session.radioUnavailable();
                    releaseReceiverIfIdle();
                }
                return;
            }
            if (!classicOwned) return;
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                classicStarted = true;
                // Discovery that begins after a cancel was requested is cancelled again instead of
                // being reported.
                if (cancellingClassic) stopClassic();
                else session.classicStarted(classicToken);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (!classicStarted) return;
                classicOwned = false;
                if (!cancellingClassic) session.classicFinished(classicToken);
                releaseReceiverIfIdle();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action) && classicStarted && !cancellingClassic) {
                try {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null) return;
                    String extra = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                    // A missing or blank name extra falls back to the device's cached name.
                    String name = extra == null || extra.trim().isEmpty() ? device.getName() : extra;
                    session.classicResult(classicToken, device.getAddress(), name);
                } catch (RuntimeException ex) {
                    Log.w(TAG, "Classic result unavailable", ex);
                }
            }
        }
    };

    /**
     * Builds the owned session on a scheduler backed by elapsedRealtime and the main handler;
     * clear() removes every pending callback on that handler, including already posted BLE
     * deliveries.
     */
    BocoDeviceScanner(Context context, BluetoothAdapter adapter,
                      BooleanSupplier foregroundAllowed, BocoDiscoverySession.Listener listener) {
        this.context = context.getApplicationContext();
        this.adapter = adapter;
        this.foregroundAllowed = foregroundAllowed;
        session = new BocoDiscoverySession(this, new BocoDiscoverySession.Scheduler() {
            @Override public long now() { return SystemClock.elapsedRealtime(); }
            @Override public void later(Runnable task, long delayMs) {
                handler.postDelayed(task, delayMs);
            }
            @Override public void clear() { handler.removeCallbacksAndMessages(null); }
        }, listener);
    }

    void start() { session.start(); }
    void stop() { session.stop(); }
    /**
     * Unlike stop, also unregisters the receiver when Classic discovery is still owned, since
     * stopClassic keeps it until the finished broadcast.
     */
    void close() {
        session.stop();
        releaseReceiver();
    }

    /**
     * Any exception from the permission check or the adapter is treated as unavailable.
     */
    @Override @SuppressLint("MissingPermission") public boolean available() {
        try {
            return foregroundAllowed.getAsBoolean()
                    && adapter != null && adapter.isEnabled();
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Counts this scanner's own discovery as busy even before the adapter reports it; if the
     * adapter query throws, the radio is assumed busy so callers wait instead of starting.
     */
    @Override @SuppressLint("MissingPermission") public boolean discovering() {
        try { return classicOwned || adapter.isDiscovering(); }
        catch (RuntimeException ex) { return true; }
    }

    // Registers once for discovery results and adapter/discovery state broadcasts.
    private void ensureReceiver() {
        if (receiverRegistered) return;
        IntentFilter filters = new IntentFilter();
        filters.addAction(BluetoothDevice.ACTION_FOUND);
        filters.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filters.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filters.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        ContextCompat.registerReceiver(context,
                receiver, filters, ContextCompat.RECEIVER_EXPORTED);
        receiverRegistered = true;
    }

    /**
     * An already-unregistered receiver is tolerated and the flag is cleared either way.
     */
    private void releaseReceiver() {
        if (!receiverRegistered) return;
        try { context.unregisterReceiver(receiver); }
        catch (IllegalArgumentException ignored) {}
        receiverRegistered = false;
    }

    private void releaseReceiverIfIdle() {
        if (callback == null && !classicOwned) releaseReceiver();
    }

    /**
     * Returns false without scanning if the radio is unavailable or has no LE scanner; otherwise
     * installs a new callback in the field, so results from any earlier callback fail the identity
     * checks.
     */
    @Override @SuppressLint("MissingPermission") public boolean startBle(int token) {
        if (!available()) return false;
        try {
            ensureReceiver();
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) { releaseReceiverIfIdle(); return false; }
            callback = new ScanCallback() {
                private void deliver(ScanResult result) {
                    // The identity check runs here on the callback thread and again on the
                    // handler, so a callback cleared or replaced by stopBle delivers nothing.
                    if (callback != this || result == null || result.getDevice() == null) return;
                    ScanCallback owner = this;
                    handler.post(() -> {
                        if (callback != owner || !available()) return;
                        try {
                            BluetoothDevice device = result.getDevice();
                            String recordName = result.getScanRecord() == null ? null
                                    : result.getScanRecord().getDeviceName();
                            String name = recordName == null || recordName.trim().isEmpty()
                                    ? device.getName() : recordName;
                            // Nanoseconds become milliseconds on the elapsedRealtime clock the
                            // session compares against, e.g. 12_345_000_000 ns becomes 12_345 ms.
                            session.bleResult(token, device.getAddress(), name,
                                    result.getTimestampNanos() / 1_000_000L);
                        } catch (RuntimeException ex) {
                            Log.w(TAG, "BLE result unavailable", ex);
                            // A result that cannot be read is reported as a failure that is not
                            // rate limited, for this token.
                            session.bleFailed(token, false);
                        }
                    });
                }
                @Override public void onScanResult(int callbackType, ScanResult result) {
                    deliver(result);
                }
                @Override public void onBatchScanResults(List<ScanResult> results) {
                    if (results != null) for (ScanResult result : results) deliver(result);
                }
                @Override public void onScanFailed(int errorCode) {
                    ScanCallback owner = this;
                    handler.post(() -> {
                    if (callback != owner) return;
                    Log.w(TAG, "BLE scan failed code=" + errorCode + " token=" + token);
                    // Only SCAN_FAILED_SCANNING_TOO_FREQUENTLY is flagged as rate limited, which
                    // makes the session skip its BLE retry and move to Classic.
                    session.bleFailed(token,
                            errorCode == ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY);
                    });
                }
            };
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0L)
                    .build();
            // A null filter list reports every advertiser; name filtering happens later in the
            // session.
            scanner.startScan(null, settings, callback);
            return true;
        } catch (RuntimeException ex) {
            Log.w(TAG, "BLE start failed", ex);
            // Clears the half-installed callback and releases the receiver unless Classic
            // discovery is owned.
            stopBle();
            return false;
        }
    }

    @Override @SuppressLint("MissingPermission") public void stopBle() {
        // Fields are cleared before stopScan so in-flight deliveries fail the identity check even
        // if stopping throws.
        BluetoothLeScanner currentScanner = scanner;
        ScanCallback currentCallback = callback;
        scanner = null;
        callback = null;
        if (currentScanner != null && currentCallback != null)
            try { currentScanner.stopScan(currentCallback); }
            catch (RuntimeException ex) { Log.w(TAG, "BLE stop unavailable", ex); }
        releaseReceiverIfIdle();
    }

    @Override @SuppressLint("MissingPermission") public boolean startClassic(int token) {
        if (!available()) return false;
        try {
            // Classic discovery is deferred while discovery runs or an A2DP/headset route is active.
            if (discovering() || adapter.getProfileConnectionState(BluetoothProfile.A2DP)
                    != BluetoothProfile.STATE_DISCONNECTED || adapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                    != BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Classic discovery skipped: controller or audio route in use");
                return false;
            }
            // Flags are reset before the request so broadcasts from this run see the new token and
            // cleared started and cancelling states.
            ensureReceiver();
            classicToken = token;
            cancellingClassic = false;
            classicStarted = false;
            // Ownership is taken only if the adapter accepted the request; a refusal releases the
            // receiver if BLE is also idle.
            classicOwned = adapter.startDiscovery();
            if (!classicOwned) releaseReceiverIfIdle();
            return classicOwned;
        } catch (RuntimeException ex) {
            Log.w(TAG, "Classic discovery start unavailable", ex);
            classicOwned = false;
            releaseReceiverIfIdle();
            return false;
        }
    }

    @Override @SuppressLint("MissingPermission") public void stopClassic() {
        // Cancellation is requested only for discovery this scanner owns; ownership ends with the
        // finished broadcast, so the receiver normally stays registered until then.
        if (classicOwned) {
            cancellingClassic = true;
            try { adapter.cancelDiscovery(); }
            catch (RuntimeException ex) { Log.w(TAG, "Classic cancellation unavailable", ex); }
        }
        releaseReceiverIfIdle();
    }
}
