/*
 * Runs a self-rescheduling tick on the main looper while started and watches the default network.
 * Each tick either asks the host to query, reports presence or just waits. Ticks are spaced by the
 * page or background interval or by CloudClient's retry delay, whichever is longer. When
 * connectivity returns after a loss, the host recovers and a tick runs at once.
 */
package com.welmeto.control;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

final class CloudTaskScheduler {
    // Tick interval while the host runs in the background.
    static final long BACKGROUND_INTERVAL_MS = 180_000;

    interface Host {
        boolean fastPage();
        boolean eligible();
        void query();
        void recover();
        default boolean background() { return false; }
        default void presence(long interval) {}
    }

    private final Context context;
    private final Host host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private boolean running, online, registered;
    private final ConnectivityManager.NetworkCallback callback =
        new ConnectivityManager.NetworkCallback() {
            @Override public void onCapabilitiesChanged(Network ignored,
                NetworkCapabilities capabilities) {
                // Callbacks arrive on a system thread, so the work is posted to the main looper.
                // Availability is re-read from CloudClient rather than taken from the capabilities
                // passed in, and only an offline-to-online change triggers recovery.
                handler.post(() -> {
                    if (!running) return;
                    boolean current = CloudClient.networkAvailable(context);
                    if (current && !online) {
                        CloudClient.networkRestored(context); host.recover(); refresh();
                    }
                    online = current;
                });
            }
            @Override public void onLost(Network ignored) {
                // Clearing online lets the next capability change count as a restore.
                handler.post(() -> online = false);
            }
        };

    CloudTaskScheduler(Context context, Host host) {
        this.context = context.getApplicationContext(); this.host = host;
    }

    void start() {
        if (!running) {
            running = true;
            online = CloudClient.networkAvailable(context);
            ConnectivityManager manager =
                context.getSystemService(ConnectivityManager.class);
            // A failed registration is tolerated: ticks still run, and stop skips unregistering.
            if (manager != null) try {
                manager.registerDefaultNetworkCallback(callback);
                registered = true;
            } catch (RuntimeException ignored) { registered = false; }
        }
        refresh();
    }

    void refresh() {
        // Removing before posting keeps a single tick chain and makes the next tick immediate.
        handler.removeCallbacks(tick);
        if (running) handler.post(tick);
    }

    void stop() {
        running = false; handler.removeCallbacks(tick);
        if (registered) {
            try { context.getSystemService(ConnectivityManager.class)
                .unregisterNetworkCallback(callback); }
            catch (RuntimeException ignored) {}
            registered = false;
        }
    }

    private void tick() {
        if (!running) return;
        long retry = CloudClient.automaticDelay(context);
        long interval = intervalMs(host.fastPage(), host.background());
        // A retry of 0 means work may run now. Example: on a fast page with a retry of 10,000 ms,
        // nothing runs and the next tick comes in 10 s; Long.MAX_VALUE re-checks after 60 s.
        if (retry == 0 && CloudClient.networkAvailable(context)) {
            if (host.eligible()) host.query();
            else host.presence(interval);
        }
        handler.postDelayed(tick,
            retry == Long.MAX_VALUE ? 60_000 : Math.max(interval, retry));
    }

    static long intervalMs(boolean fastPage) {
        return fastPage ? 2_000 : 5_000;
    }

    // The background interval takes precedence over the page interval.
    static long intervalMs(boolean fastPage, boolean background) {
        return background ? BACKGROUND_INTERVAL_MS : intervalMs(fastPage);
    }
}
