/*
 * Plays the default ringtone, looped, on one Bluetooth A2DP output while ringing is set; the
 * output's address comes from a supplier. A 250 ms tick on the main looper rechecks the policy
 * gates and the target route and its profile connection. It then starts a muted MediaPlayer and
 * unmutes it only once the player's routed device is confirmed as the target. A route that is not
 * confirmed is retried once, while other errors set failed, which stops polling until refreshRoute
 * or a new ring. close releases the player and the Bluetooth profile proxies and turns setRinging
 * and refreshRoute into no-ops.
 */
package com.welmeto.control;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.function.Supplier;

final class CallRingtoneRelay {
    private static final String TAG = "BocoRingtone";
    private static final long POLL_MS = 250;
    /**
     * Ringing for longer than two minutes ends relaying with a failure.
     */
    private static final long MAX_RING_MS = 120_000;
    /**
     * Relay playback waits this long after ringing starts, and tick times its polls so one lands
     * when the wait ends.
     */
    private static final long NATIVE_RING_GRACE_MS = 800;
    /**
     * A started player whose route is not confirmed within this time triggers retryRoute.
     */
    private static final long ROUTE_TIMEOUT_MS = 2_000;
    private static final long ROUTE_RETRY_DELAY_MS = 1_000;
    /**
     * One retry allows two playback attempts in total before failing.
     */
    private static final int MAX_ROUTE_RETRIES = 1;

    private final Context context;
    private final AudioManager audio;
    private final BluetoothAdapter adapter;
    private final Supplier<String> targetAddress;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::tick;
    private BluetoothA2dp a2dp;
    private BluetoothHeadset headset;
    private MediaPlayer player;
    /**
     * Empty when there is no player; tick compares it with the current target to detect a target
     * change.
     */
    private String playingAddress = "";
    /**
     * Holds the last reported gate, so only changes are logged rather than one line per poll.
     */
    private String lastGate = "";
    private boolean ringing;
    /**
     * True once the prepared player has started. While player is set but this is false,
     * preparation is still in progress.
     */
    private boolean started;
    /**
     * Set by fail; it blocks playback and polling until refreshRoute or a new ring clears it.
     */
    private boolean failed;
    private boolean closed;
    /**
     * Once headset call audio is seen during a ring, playback stays blocked for the rest of that
     * ring.
     */
    private boolean nativeCallAudioObserved;
    /**
     * True while the player's volume is up on a confirmed target route.
     */
    private boolean audible;
    private int routeRetries;
    private long ringingSince;
    private long playbackSince;
    /**
     * Uptime before which a retried player may not start.
     */
    private long retryAfter;

    CallRingtoneRelay(Context context, Supplier<String> targetAddress) {
        this.context = context.getApplicationContext();
        this.targetAddress = targetAddress;
        audio = this.context.getSystemService(AudioManager.class);
        BluetoothManager manager = this.context.getSystemService(BluetoothManager.class);
        adapter = manager == null ? null : manager.getAdapter();
        if (adapter != null) {
            try {
                // profileListener is an instance field, initialized before this constructor body
                // runs, so it is non-null here. The proxies arrive later through its callback.
                adapter.getProfileProxy(this.context, profileListener, BluetoothProfile.A2DP);
                adapter.getProfileProxy(this.context, profileListener, BluetoothProfile.HEADSET);
            } catch (SecurityException ignored) {
                Log.w(TAG, "Bluetooth access unavailable");
            }
        }
    }

    void setRinging(boolean value) {
        // Repeated calls with the same value do nothing, so repeated publishes do not reset the
        // ring timer.
        if (closed || ringing == value) return;
        ringing = value;
        handler.removeCallbacks(poll);
        if (!value) {
            stopPlayer();
            failed = false;
            report("call-ended");
            return;
        }
        ringingSince = SystemClock.uptimeMillis();
        retryAfter = 0;
        routeRetries = 0;
        failed = false;
        report("incoming");
        // Samples headset call audio once at the start. An exception here fails the ring before
        // any poll is scheduled.
        try { nativeCallAudioObserved = hasNativeCallAudio(); }
        catch (RuntimeException ignored) { fail("Native call audio connection unavailable"); return; }
        // The first poll comes after 250 ms, the smaller of the poll interval and the grace
        // period.
        handler.postDelayed(poll, Math.min(POLL_MS, NATIVE_RING_GRACE_MS));
    }

    void refreshRoute() {
        if (closed || !ringing) return;
        handler.removeCallbacks(poll);
        // Clears a failure so that a newly connected profile or a route change gets a fresh
        // attempt.
        failed = false;
        tick();
    }

    private void tick() {
        if (closed || !ringing) return;
        handler.removeCallbacks(poll);
        if (SystemClock.uptimeMillis() - ringingSince >= MAX_RING_MS) {
            fail("Maximum ringtone duration reached");
            return;
        }
        try {
            String target = targetAddress.get();
            AudioDeviceInfo route = findRoute(target);
            boolean permitted = canRing();
            // An existing player is dropped as soon as ringing is not permitted, the route
            // disappears or the target address changes.
            if (!permitted || route == null || !target.equalsIgnoreCase(playingAddress)) stopPlayer();
            // A blocking gate returns here but polling continues; after a failure, the finally
            // block stops scheduling polls.
            if (failed || !permitted) return;
            if (target == null || target.isEmpty()) { report("target-not-ready"); return; }
            if (route == null) { report("target-a2dp-output-missing"); return; }
            if (SystemClock.uptimeMillis() - ringingSince < NATIVE_RING_GRACE_MS) {
                report("native-ring-grace");
                return;
            }
            // With no player, a new one starts only after the grace period and any retry wait have
            // passed and the A2DP profile lists the target as connected.
            if (player == null) {
                if (SystemClock.uptimeMillis() < retryAfter) { report("route-retry-wait"); return; }
                if (!isTargetConnected(target)) { report("target-a2dp-profile-not-connected"); return; }
                startPlayer(route, target);
                return;
            }
            if (!started) {
                // A player that does not finish preparing within 5 s fails the ring.
                if (SystemClock.uptimeMillis() - playbackSince >= 5_000) fail("Ringtone preparation timed out");
                return;
            }
            checkRoute(player);
            // playbackSince is reset when playback starts, so the 2 s confirmation window counts
            // from start rather than from preparation.
            if (!audible && SystemClock.uptimeMillis() - playbackSince >= ROUTE_TIMEOUT_MS) {
                retryRoute("Bluetooth ringtone route was not confirmed");
            }
        } catch (RuntimeException e) {
            fail("Ringtone route unavailable: " + e.getClass().getSimpleName());
        } finally {
            if (ringing && !closed && !failed) {
                // Polls are clamped so one lands when the grace period ends. At 600 ms elapsed,
                // the remaining 200 ms is used; at 300 ms, the full 250 ms is used.
                long grace = NATIVE_RING_GRACE_MS - (SystemClock.uptimeMillis() - ringingSince);
                handler.postDelayed(poll, grace > 0 ? Math.min(POLL_MS, grace) : POLL_MS);
            }
        }
    }

    private boolean canRing() {
        boolean observedNativeAudio = hasNativeCallAudio();
        if (observedNativeAudio) nativeCallAudioObserved = true;
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        String gate = null;
        // The gates are checked in this order, and only the first one that applies is reported.
        if (nativeCallAudioObserved) {
            gate = "native-sco-observed";
        } else if (audio == null || notifications == null) {
            gate = "audio-policy-unavailable";
        } else if (notifications.getCurrentInterruptionFilter() !=
                NotificationManager.INTERRUPTION_FILTER_ALL) {
            gate = "do-not-disturb";
        } else if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            gate = "silent-or-vibrate";
        } else if (audio.getStreamVolume(AudioManager.STREAM_RING) <= 0) {
            gate = "ring-volume-zero";
        } else if (audio.getMode() == AudioManager.MODE_IN_CALL) {
            gate = "call-active";
        }
        if (gate != null) report(gate);
        return gate == null;
    }

    // Whether a headset has an open call audio link; an unreadable state counts as open.
    private boolean hasNativeCallAudio() {
        // With no headset proxy yet, no call link can be seen, so this check does not block
        // ringing.
        if (headset == null) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                        PackageManager.PERMISSION_GRANTED) {
            try {
                for (BluetoothDevice device : headset.getConnectedDevices()) {
                    if (headset.isAudioConnected(device)) return true;
                }
            } catch (SecurityException ignored) {
                return true; // Fail closed; an unreadable HFP state must not steal audio.
            }
            return false;
        }
        // Without the connect permission the state cannot be read; fail closed.
        return true;
    }

    private AudioDeviceInfo findRoute(String target) {
        // Routing to a chosen device needs Android 9, so below that, or with no target, no route
        // is returned and nothing plays.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || audio == null || target == null || target.isEmpty()) return null;
        for (AudioDeviceInfo output : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (output.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP &&
                    target.equalsIgnoreCase(output.getAddress())) return output;
        }
        return null;
    }

    private boolean isTargetConnected(String target) {
        // Without the A2DP proxy, or on Android 12 and later without the connect permission, the
        // target counts as not connected.
        if (a2dp == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
                        PackageManager.PERMISSION_GRANTED) return false;
        try {
            for (BluetoothDevice device : a2dp.getConnectedDevices()) {
                if (target.equalsIgnoreCase(device.getAddress())) return true;
            }
        } catch (SecurityException ignored) {
            return false;
        }
        return false;
    }

    private void startPlayer(AudioDeviceInfo route, String target) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        MediaPlayer next = new MediaPlayer();
        // The player is assigned before setup so that listeners and stopPlayer can identify it.
        // fail or retryRoute releases it if setup goes wrong.
        player = next;
        playingAddress = target;
        playbackSince = SystemClock.uptimeMillis();
        try {
            next.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            next.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            next.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            next.setLooping(true);
            next.setVolume(0f, 0f); // Muted until the A2DP route is confirmed.
            // If the preferred device is refused, the player is released and a retry is scheduled.
            if (!next.setPreferredDevice(route)) {
                retryRoute("Bluetooth ringtone output was rejected");
                return;
            }
            next.addOnRoutingChangedListener(notifiedRouter -> {
                // Ignores routing changes from a replaced player or one that has not started yet.
                if (player == next && started) checkRoute(next);
            }, handler);
            next.setOnErrorListener((failedPlayer, what, extra) -> {
                if (player == failedPlayer) fail("Ringtone player error=" + what + "/" + extra);
                // Returning true marks the error as handled, so no completion callback follows.
                return true;
            });
            next.setOnPreparedListener(ready -> {
                if (player != ready) return;
                try {
                    // Preparation is asynchronous, so every condition is checked again here. A
                    // change during preparation only releases the player, and the next tick may
                    // start a new one.
                    if (!ringing || closed || !canRing() ||
                            !playingAddress.equalsIgnoreCase(targetAddress.get()) ||
                            findRoute(playingAddress) == null) {
                        stopPlayer();
                        return;
                    }
                    if (!isTargetConnected(playingAddress)) {
                        stopPlayer();
                        return;
                    }
                    ready.start();
                    started = true;
                    playbackSince = SystemClock.uptimeMillis();
                    checkRoute(ready);
                } catch (RuntimeException e) {
                    fail("Ringtone could not start");
                }
            });
            report("preparing");
            next.prepareAsync();
        } catch (Exception e) {
            fail("System ringtone unavailable: " + e.getClass().getSimpleName());
        }
    }

    private void checkRoute(MediaPlayer router) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || player != router) return;
        try {
            AudioDeviceInfo routed = router.getRoutedDevice();
            boolean permitted = ringing && !closed && canRing();
            boolean valid = permitted &&
                    playingAddress.equalsIgnoreCase(targetAddress.get()) &&
                    routed != null && routed.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP &&
                    playingAddress.equalsIgnoreCase(routed.getAddress());
            // The volume follows validity, so the ringtone is audible only on the confirmed target
            // device.
            router.setVolume(valid ? 1f : 0f, valid ? 1f : 0f);
            if (valid) report("playing-selected-a2dp");
            else {
                if (permitted) report("output-not-confirmed");
                if (audible) {
                    // Sound already reached the target; stop rather than play on another output.
                    stopPlayer();
                    return;
                }
            }
            audible = valid;
        } catch (RuntimeException e) {
            fail("Ringtone output was lost");
        }
    }

    private void retryRoute(String reason) {
        stopPlayer();
        // The first call schedules a new attempt 1 s later and the second fails: routeRetries goes
        // from 0 to 1 with a wait, then 1 >= 1 fails.
        if (routeRetries >= MAX_ROUTE_RETRIES) fail(reason);
        else {
            routeRetries++;
            retryAfter = SystemClock.uptimeMillis() + ROUTE_RETRY_DELAY_MS;
            report("route-retry-" + routeRetries + ": " + reason);
        }
    }

    private void fail(String reason) {
        Log.w(TAG, reason);
        failed = true;
        stopPlayer();
        report("failed: " + reason);
    }

    private void report(String gate) {
        if (gate.equals(lastGate)) return;
        lastGate = gate;
        Log.i(TAG, "Ringtone gate=" + gate);
    }

    private void stopPlayer() {
        MediaPlayer old = player;
        player = null;
        playingAddress = "";
        started = false;
        audible = false;
        if (old != null) {
            // The volume is zeroed first, and an exception from a player in a bad state is ignored
            // so that release still runs.
            try { old.setVolume(0f, 0f); } catch (RuntimeException ignored) { }
            old.release();
            Log.i(TAG, "Ringtone relay stopped");
        }
    }

    void close() {
        // closed makes later setRinging, refreshRoute and tick calls return at once, and any proxy
        // that connects afterwards is closed immediately.
        closed = true;
        ringing = false;
        handler.removeCallbacksAndMessages(null);
        stopPlayer();
        closeProxy(BluetoothProfile.A2DP, a2dp);
        closeProxy(BluetoothProfile.HEADSET, headset);
        a2dp = null;
        headset = null;
    }

    private void closeProxy(int profile, BluetoothProfile proxy) {
        if (adapter != null && proxy != null) {
            try { adapter.closeProfileProxy(profile, proxy); }
            catch (SecurityException ignored) { }
        }
    }

    private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile != BluetoothProfile.A2DP && profile != BluetoothProfile.HEADSET) return;
            if (closed) { closeProxy(profile, proxy); return; }
            if (profile == BluetoothProfile.A2DP) a2dp = (BluetoothA2dp) proxy;
            else headset = (BluetoothHeadset) proxy;
            Log.i(TAG, "Bluetooth profile ready=" + profile);
            // A newly available profile triggers an immediate route check if ringing is in
            // progress.
            refreshRoute();
        }

        @Override public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                a2dp = null;
                // Losing A2DP stops playback, because the target's connection can no longer be
                // checked.
                stopPlayer();
            } else if (profile == BluetoothProfile.HEADSET) headset = null;
            else return;
            Log.i(TAG, "Bluetooth profile lost=" + profile);
        }
    };
}
