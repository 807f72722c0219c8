package com.welmeto.control;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

/**
 * Reads which system links (A2DP, headset, LE audio, hearing aid, GATT) the phone holds to a
 * device, as ClassicLinkRecovery profile bits. start() asks the system for the profile proxies;
 * each proxy that connects or goes away runs onChange on the handler, so a fresh snapshot can be
 * read.
 */
final class SystemBluetoothLinks {
    static final class Snapshot {
        /** Profiles whose state could be read. */
        final int known;
        /** Of the known profiles, those connected to the device. */
        final int connected;

        Snapshot(int known, int connected) {
            this.known = known;
            this.connected = connected;
        }
    }

    /** System profile id and ClassicLinkRecovery bit of each proxied profile. */
    private static final int[][] PROFILES = {
            {BluetoothProfile.A2DP, ClassicLinkRecovery.A2DP},
            {BluetoothProfile.HEADSET, ClassicLinkRecovery.HEADSET},
            {BluetoothProfile.LE_AUDIO, ClassicLinkRecovery.LE_AUDIO},
            {BluetoothProfile.HEARING_AID, ClassicLinkRecovery.HEARING_AID},
    };

    private final Context context;
    private final Handler handler;
    private final Runnable onChange;
    private final BluetoothProfile[] proxies = new BluetoothProfile[PROFILES.length];
    private boolean started;
    // Proxies that connect after stop(), or for an earlier start(), are closed at once.
    private int generation;

    SystemBluetoothLinks(Context context, Handler handler, Runnable onChange) {
        this.context = context;
        this.handler = handler;
        this.onChange = onChange;
    }

    void start() {
        BluetoothAdapter adapter = adapter();
        if (started || adapter == null) return;
        started = true;
        final int startedGeneration = ++generation;
        for (int i = 0; i < PROFILES.length; i++) {
            final int index = i;
            adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if (startedGeneration != generation) {
                        adapter.closeProfileProxy(profile, proxy);
                        return;
                    }
                    proxies[index] = proxy;
                    handler.post(onChange);
                }

                @Override public void onServiceDisconnected(int profile) {
                    if (startedGeneration != generation) return;
                    proxies[index] = null;
                    handler.post(onChange);
                }
            }, PROFILES[i][0]);
        }
    }

    void stop() {
        started = false;
        generation++;
        BluetoothAdapter adapter = adapter();
        for (int i = 0; i < PROFILES.length; i++) {
            if (proxies[i] != null && adapter != null) adapter.closeProfileProxy(PROFILES[i][0], proxies[i]);
            proxies[i] = null;
        }
    }

    @SuppressLint("MissingPermission")
    Snapshot read(String address) {
        BluetoothManager manager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return new Snapshot(0, 0);
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        int known = 0;
        int connected = 0;
        for (int i = 0; i < PROFILES.length; i++) {
            BluetoothProfile proxy = proxies[i];
            if (proxy == null) continue;
            // A revoked permission leaves the profile unknown.
            try {
                int state = proxy.getConnectionState(device);
                known |= PROFILES[i][1];
                if (state == BluetoothProfile.STATE_CONNECTED) connected |= PROFILES[i][1];
            } catch (SecurityException ignored) {
            }
        }
        try {
            int state = manager.getConnectionState(device, BluetoothProfile.GATT);
            known |= ClassicLinkRecovery.GATT;
            if (state == BluetoothProfile.STATE_CONNECTED) connected |= ClassicLinkRecovery.GATT;
        } catch (SecurityException ignored) {
        }
        return new Snapshot(known, connected);
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }
}
