/*
 * Runs a time-limited handshake with a peer identified by a Bluetooth address. start sends a
 * random eight-byte nonce tagged 0. When the peer echoes that nonce with tag 0, a Proof writes the
 * nonce over a separate channel. From then on the periodic check resends it tagged 1 until the
 * peer answers with tag 1 or the 13-second deadline passes. A generation counter makes proof
 * callbacks from an earlier attempt do nothing.
 */
package com.welmeto.control;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

final class MusicPeerBinding {
    static final UUID SERVICE = UUID.fromString("71538291-3247-4a63-9831-6b1740190001");
    static final int COMMAND = 0x0240;
    static final int REQUIRED = 11;
    static final long TIMEOUT_MS = 13_000L;

    /**
     * Host supplies the link: whether it can still be used, how to send a payload, and where
     * finish reports the outcome of an attempt.
     */
    interface Host {
        boolean available();
        void send(int... payload);
        void complete(boolean success);
    }

    interface Proof {
        void start(String address, byte[] nonce, Runnable sent, Runnable failed);
        void cancel();
    }

    private final Handler handler;
    private final Host host;
    private final Proof proof;
    /**
     * Kept as one instance so that removeCallbacks in cancel can remove the posted poll.
     */
    private final Runnable check = this::check;
    /**
     * Bumped by every cancel; proof callbacks capture it and do nothing once a newer attempt or a
     * cancel has happened.
     */
    private int generation;
    private byte[] nonce;
    private String address;
    private long deadline;
    private boolean proofStarted;
    private boolean proofSent;

    MusicPeerBinding(Handler handler, Host host, Proof proof) {
        this.handler = handler;
        this.host = host;
        this.proof = proof;
    }

    boolean pending() {
        return nonce != null;
    }

    /**
     * Any earlier attempt is cancelled first, without reporting completion, so only one nonce is
     * live.
     */
    void start(String address) {
        cancel();
        this.address = address;
        nonce = new byte[8];
        new SecureRandom().nextBytes(nonce);
        deadline = SystemClock.uptimeMillis() + TIMEOUT_MS;
        send(false);
        handler.postDelayed(check, 300);
    }

    private void send(boolean tunnelReady) {
        int[] payload = new int[9];
        payload[0] = tunnelReady ? 1 : 0;
        // Bytes are widened to 0 to 255, so the host receives unsigned values.
        for (int i = 0; i < nonce.length; i++) payload[i + 1] = nonce[i] & 0xff;
        host.send(payload);
    }

    /**
     * Every frame is reported as consumed, whether or not an attempt is pending. A frame of
     * another type, a frame after the deadline, or loss of the host ends the attempt as a failure.
     */
    boolean receive(int type, byte[] payload) {
        if (!pending()) return true;
        if (!host.available() || SystemClock.uptimeMillis() >= deadline) {
            finish(false);
            return true;
        }
        if (type != 0x00) {
            finish(false);
            return true;
        }
        // Frames carrying another nonce are ignored rather than failing the attempt.
        if (payload.length != 9 || !Arrays.equals(nonce, Arrays.copyOfRange(payload, 1, 9))) return true;
        if (payload[0] == 1) {
            finish(true);
            return true;
        }
        if (payload[0] != 0) {
            finish(false);
            return true;
        }
        // The proof is started only on the first tag-0 echo, and later echoes change nothing. Its
        // callbacks come from the worker thread and are posted back to the handler before they
        // touch state.
        if (!proofStarted) {
            proofStarted = true;
            int epoch = generation;
            proof.start(address, nonce.clone(), () -> handler.post(() -> {
                if (epoch == generation && pending()) proofSent = true;
            }), () -> handler.post(() -> {
                if (epoch == generation && pending()) finish(false);
            }));
        }
        return true;
    }

    private void check() {
        if (!pending()) return;
        if (!host.available() || SystemClock.uptimeMillis() >= deadline) {
            finish(false);
            return;
        }
        // Until the proof is written, check only watches the deadline; after that, each 300 ms
        // tick resends the nonce tagged 1.
        if (proofSent) send(true);
        handler.postDelayed(check, 300);
    }

    private void finish(boolean success) {
        cancel();
        host.complete(success);
    }

    /**
     * Resets all attempt state and stops the proof without calling host.complete, so an external
     * cancel ends an attempt silently.
     */
    void cancel() {
        generation++;
        nonce = null;
        proofStarted = false;
        proofSent = false;
        handler.removeCallbacks(check);
        proof.cancel();
    }

    /**
     * Opens an RFCOMM connection to SERVICE on a daemon thread and writes four ASCII bytes
     * followed by the eight-byte nonce, 12 bytes in all. Any exception, including a missing
     * adapter or a denied permission, closes the socket and runs failed.
     */
    static Proof socketProof(Context context) {
        final Context appContext = context.getApplicationContext();
        BluetoothManager manager = appContext.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return new Proof() {
            private int epoch;
            private BluetoothSocket socket;

            @Override
            public void start(String address, byte[] nonce, Runnable sent, Runnable failed) {
                cancel();
                final int attempt;
                // epoch is read under the lock after cancel has bumped it, which ties this worker
                // to the current attempt.
                synchronized (this) {
                    attempt = epoch;
                }
                Thread worker = new Thread(() -> {
                    BluetoothSocket current = null;
                    try {
                        if (adapter == null || !adapter.isEnabled()) throw new IOException("Bluetooth unavailable");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                                != PackageManager.PERMISSION_GRANTED) throw new SecurityException("Bluetooth permission unavailable");
                        BluetoothDevice device = adapter.getRemoteDevice(address);
                        current = device.createRfcommSocketToServiceRecord(SERVICE);
                        // If cancel ran while the socket was being created, the new socket is
                        // closed here. Otherwise storing it lets a later cancel close it and
                        // unblock a pending connect or write.
                        synchronized (this) {
                            if (attempt != epoch) {
                                current.close();
                                return;
                            }
                            socket = current;
                        }
                        current.connect();
                        byte[] proofBytes = new byte[12];
                        proofBytes[0] = 'L';
                        proofBytes[1] = 'M';
                        proofBytes[2] = 'P';
                        proofBytes[3] = '1';
                        System.arraycopy(nonce, 0, proofBytes, 4, nonce.length);
                        current.getOutputStream().write(proofBytes);
                        current.getOutputStream().flush();
                        sent.run();
                    } catch (Exception ignored) {
                        if (current != null) try { current.close(); } catch (IOException ignored2) {}
                        failed.run();
                    }
                }, "music-origin-proof");
                worker.setDaemon(true);
                worker.start();
            }

            @Override
            public void cancel() {
                BluetoothSocket current;
                synchronized (this) {
                    // Bumping the epoch makes any worker that has not yet reached its epoch check
                    // abandon its socket.
                    epoch++;
                    current = socket;
                    socket = null;
                }
                if (current != null) try { current.close(); } catch (IOException ignored) {}
            }
        };
    }
}
