/*
 * Keeps weak links to the current earphone client and call service and relays between them through
 * a main-thread Handler. publish stores the call state, and sync restarts a heartbeat that sends
 * that state to the client every 5 seconds while it is nonzero. attach, detach and a vanished
 * service each send state 0 to a client. Call actions and ringtone refreshes are posted the same
 * way and are dropped when no service is registered.
 */
package com.welmeto.control;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Bridges the call notification service with the BLE earphone client. All state changes are
 * handled on the Android main thread.
 */
final class VoipCallBridge {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static WeakReference<BleEarphoneClient> client = new WeakReference<>(null);
    private static WeakReference<CallNotificationService> service = new WeakReference<>(null);
    /**
     * Last published call state. A value of 0 means no call and stops the heartbeat.
     */
    private static int state = 0;
    // Sends the current call state and repeats every 5 seconds while a call is active.
    private static final Runnable HEARTBEAT = new Runnable() {
        @Override public void run() {
            // A collected or cleared service forces state 0, so the client receives one final 0
            // and the repeat stops.
            if (service.get() == null) state = 0;
            BleEarphoneClient current = client.get();
            if (current != null) current.sendAppCallState(state);
            if (state != 0) HANDLER.postDelayed(this, 5000);
        }
    };

    static void setService(CallNotificationService active) { service = new WeakReference<>(active); }

    static void clearService(CallNotificationService active) {
        // The identity check stops an older service's teardown from clearing a newer registration.
        if (service.get() == active) service.clear();
    }

    static void requestAction(boolean answer) {
        HANDLER.post(() -> {
            CallNotificationService active = service.get();
            if (active != null) active.performCallAction(answer);
        });
    }

    static void attach(BleEarphoneClient active) {
        HANDLER.post(() -> {
            BleEarphoneClient previous = client.get();
            // The replaced client is sent 0 so it does not keep a stale call state.
            if (previous != null && previous != active) previous.sendAppCallState(0);
            client = new WeakReference<>(active);
            sync();
        });
    }

    static void detach(BleEarphoneClient active) {
        HANDLER.post(() -> {
            if (client.get() == active) {
                active.sendAppCallState(0);
                client.clear();
                HANDLER.removeCallbacks(HEARTBEAT);
            }
        });
    }

    static void publish(int value) {
        HANDLER.post(() -> {
            // A repeated value is ignored, so duplicate publishes don't restart the heartbeat.
            if (state == value) return;
            state = value;
            sync();
        });
    }
    static void sync() {
        // Removing first keeps a single heartbeat chain; otherwise each sync would start another
        // 5-second loop.
        HANDLER.removeCallbacks(HEARTBEAT);
        HANDLER.post(HEARTBEAT);
    }
    static void refreshRingtoneRoute() {
        HANDLER.post(() -> {
            CallNotificationService active = service.get();
            if (active != null) active.refreshRingtoneRoute();
        });
    }
    static String ringtoneTargetAddress() {
        // Reads on the caller's thread and returns an empty string when no client is attached.
        BleEarphoneClient current = client.get();
        return current == null ? "" : current.callRingtoneTargetAddress();
    }
}
