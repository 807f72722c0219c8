package com.welmeto.control;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.function.BooleanSupplier;

public final class BleEarphoneClient {
    public interface Listener {
        void onConnectionChanged(boolean connected, String message);
        void onPacket(EarphoneProtocol.Packet packet);
        void onOwnVoiceAudio(byte[] frame);
        void onCommandWriteComplete(int command, byte[] payload, boolean success);

        /**
         * By default this delegates to onBondRepairRequired.
         */
        default void onControlAuthenticationFailure(String name, String address) {
            onBondRepairRequired(name, address);
        }
        default void onBondRepairRequired(String name, String address) {
        }

        default boolean canYieldControl() {
            return false;
        }

        default void onControlOccupied(String ownerName, boolean canTakeOver) {
        }

        default void onControlYielded(String ownerName) {
        }

    }

    public interface OtaListener extends BesOtaSession.Listener {
    }

    /**
     * A value of -1 means no result is awaited, and isOtaInactivityExpired never expires a
     * negative deadline.
     */
    private volatile long otaResultDeadlineMs = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Handler otaHandler;
    private final Queue<byte[]> writes = new ArrayDeque<>();
    private volatile BooleanSupplier controlAccess = () -> true;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final Listener listener;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic otaCharacteristic;
    private BluetoothGattCharacteristic rx;
    private BluetoothDevice targetDevice;
    private volatile BesOtaSession otaSession;
    private int connectionEpoch;
    private byte[] hearingLevelAckFrame;
    private boolean notificationsReady;
    private byte[] otaPendingWrite;
    private long otaPendingSinceMs;
    private int otaWriteAttempts;
    private boolean otaWriteInFlight;
    private boolean otaNoResponseWriteInFlight;
    private int otaWriteInFlightType = -1;
    private long otaBackpressureSinceMs;
    private long otaDataWritesStarted;
    private boolean otaFastDataWritesEnabled;
    private long otaFastDataPaceMs = 8;
    private long otaNextDataDeadlineNs;
    private long otaNoResponseDeadlineNs;
    private long otaNoResponseDrainUntilMs;
    private volatile boolean otaNotificationsReady;
    private boolean otaCompatibilityMode;
    private final Runnable otaWriteTimeout;
    private final Runnable otaNoResponseCompletion;
    private ControlOwnership controlOwner;
    private long ownerNoticeDeadline;
    private final Runnable ownerYieldTask = this::respondToControlHandoff;
    private final PhoneAudioWear phoneAudioWear = new PhoneAudioWear();
    private boolean appCallRingingAcknowledged;
    private long appCallRingingAckMs;
    private boolean appCallStateSupported;
    private boolean appCallRingtoneSupported;
    private int lastCallActionSequence = -1;
    private volatile int remotePowerState = 0;
    private boolean passiveWakeConnectEnabled;
    private boolean reconnectEnabled;
    private final Runnable passiveWakeConnectTask;

    private final TerminalStartupGate startupGate = new TerminalStartupGate();
    private long expectedRestartUntilMs;
    private long startupProbeStartedMs;
    private String startupReplyLogKey;
    private final Runnable startupProbeTask = this::pollTerminalStartup;
    private final Runnable initialStateSyncTask = this::synchronizeTimeAndRequestState;

    /**
     * Pending probes, the state sync and queued controls are cancelled so that none of them run
     * against the restarting terminal. A restart is then expected for 60 s.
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

    private void pollTerminalStartup() {
        handler.removeCallbacks(startupProbeTask);
        // Polling continues only while probing on a ready link. Otherwise the task is not
        // rescheduled and the loop ends.
        if (startupGate.probing() && notificationsReady
                && gatt != null && rx != null) {
            synchronized (writes) {
                // Queued probes are replaced rather than stacked, so polling every 500 ms does not
                // grow the write queue.
                writes.removeIf(BleEarphoneClient::isStartupProbe);
                writes.add(EarphoneProtocol.command(
                        540, startupGate.request()));
            }
            writeNext();
            long elapsed = SystemClock.elapsedRealtime()
                    - startupProbeStartedMs;
            // The interval is 500 ms for the first two minutes after startupProbeStartedMs, then 2
            // s.
            handler.postDelayed(startupProbeTask, elapsed < 120_000 ? 500 : 2_000);
        }
    }

    private boolean allowPacketDuringStartup(EarphoneProtocol.Packet packet) {
        // The top bit is masked off so that it never affects command matching.
        int command = packet.command & 0x7fff;
        if (!packet.request && command == 540) {
            // A nonzero status before probing means the restart was refused. The restart window is
            // cleared and probing starts at once.
            if (startupGate.restarting() && !startupGate.probing()
                    && packet.status != 0) {
                expectedRestartUntilMs = 0;
                startupGate.rejectedRestart();
                startupProbeStartedMs = SystemClock.elapsedRealtime();
                startupReplyLogKey = null;
                pollTerminalStartup();
                return true;
            }
            // && binds tighter than ||, so this matches a first byte of 0x80 at any time, or an
            // empty payload while probing. Such startup replies are consumed here and never reach
            // handleFrame.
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
        // While the gate is waiting, every other packet is dropped except command 545.
        return !startupGate.waiting()
                || command == 545;
    }

    private void acceptControlNotification(BluetoothGatt source,
            byte[] value) {
        if (value == null) return;
        // The epoch and the gatt are captured here and checked on the main thread, so
        // notifications from an earlier connection that arrive after a reconnect are dropped. The
        // value is copied before posting.
        int epoch = connectionEpoch;
        byte[] copy = Arrays.copyOf(value, value.length);
        handler.post(() -> {
            if (source == gatt && epoch == connectionEpoch) accept(copy);
        });
    }

    private void accept(byte[] value) {
        ControlOwnership occupied = ControlOwnership.parse(value);
        // Ownership notices are not added to the frame buffer. Only the first one is acted on
        // until ownerNoticeDeadline returns to 0.
        if (occupied != null
                && occupied.state == 32
                && notificationsReady) {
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
            // Frames start with 0xff and byte 3 holds the body length, so a frame is 8 bytes plus
            // that length. For example, a length byte of 0x10 gives a 24-byte frame. At least 4
            // bytes are needed before the length can be read.
            int total = 8 + (bytes[offset + 3] & 0xff);
            if (bytes.length - offset < total) break;
            handleFrame(Arrays.copyOfRange(bytes, offset, offset + total));
            offset += total;
            while (offset < bytes.length && (bytes[offset] & 0xff) != 0xff) offset++;
        }
        // Only the unfinished tail, starting at a 0xff, is kept for the next notification. Bytes
        // before a 0xff are dropped, and if no 0xff is found the whole buffer is cleared.
        incoming.reset();
        if (offset < bytes.length) incoming.write(bytes, offset, bytes.length - offset);
    }

    private void handleFrame(byte[] frame) {
        EarphoneProtocol.Packet packet = EarphoneProtocol.parse(frame);
        if (packet == null || !allowPacketDuringStartup(packet)) return;
        // Settings snapshots, and own-voice frames starting with 0xa1 or 0xa2, are handled here
        // and never reach onPacket.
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
            // Once the hearing-level acknowledgement is cleared, the write queue resumes after 60
            // ms.
            handler.postDelayed(this::writeNext, 60);
        }
        if (!packet.request && (packet.command & 0x7fff) == 530)
            audiometryAckReceived(packet.status == 0);
        if (!packet.request && packet.status == 0
                && (packet.command & 0x7fff) == 559
                && packet.payload.length == 2 && packet.payload[1] == 1
                && (packet.payload[0] & 0xff) <= 2) {
            appCallRingingAcknowledged = packet.payload[0] == 1;
            appCallRingingAckMs = SystemClock.uptimeMillis();
            // The support reply and the state sync are sent only on the first acknowledgement of a
            // connection.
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
            appCallRingtoneSupported = (packet.payload[2] & 1) != 0;
            if ((packet.payload[2] & 2) != 0)
                sendCommand(559, 0x81);
        }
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
            int state = packet.payload[4] & 0xff;
            if (state == 1 || state == 2) {
                remotePowerState = state;
                // The device is captured now and compared when the task runs, so the stop is
                // skipped if the target has changed in the meantime.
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
            remotePowerState = 2;
            BluetoothDevice device = targetDevice;
            handler.post(() -> { if (device != null && device == targetDevice) enterRemotePowerStop(2); });
        }
    }

    private boolean writeOtaPacket(byte[] payload) {
        if (gatt == null || otaCharacteristic == null || !otaNotificationsReady
                || payload == null || payload.length == 0) return false;
        // Only one OTA packet can be pending at a time. A false result means the caller must offer
        // the packet again later.
        if (otaPendingWrite != null) return false;
        otaPendingWrite = Arrays.copyOf(payload, payload.length);
        otaWriteAttempts = 0;
        otaPendingSinceMs = SystemClock.uptimeMillis();
        otaHandler.post(this::tryWriteOtaPending);
        return true;
    }

    private void tryWriteOtaPending() {
        if (otaPendingWrite == null || otaWriteInFlight) return;
        // If the link or the session is gone, the pending packet is discarded, and a still-active
        // session is cancelled.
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
        if (!fastOtaData) {
            // Acknowledged writes wait until 30 ms after the last no-response write, so they
            // cannot start while those writes are still draining.
            long wait = otaNoResponseDrainUntilMs - SystemClock.uptimeMillis();
            if (wait > 0) {
                otaHandler.postDelayed(this::tryWriteOtaPending, wait);
                return;
            }
            otaNoResponseDrainUntilMs = 0;
        }
        boolean accepted;
        if (Build.VERSION.SDK_INT >= 33) {
            accepted = gatt.writeCharacteristic(otaCharacteristic, payload, writeType)
                    == BluetoothStatusCodes.SUCCESS;
        } else {
            otaCharacteristic.setWriteType(writeType);
            otaCharacteristic.setValue(payload);
            accepted = gatt.writeCharacteristic(otaCharacteristic);
        }
        // Logging is limited to every 256th started data write, the first failed attempt and every
        // 64th retry.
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
            // Setting these deadlines starts the result wait that isOtaInactivityExpired checks.
            if ((payload[0] & 0xff) == 0x88)
                otaResultDeadlineMs = SystemClock.elapsedRealtime() + 30_000;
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
                // With the default 8 ms pace, each no-response write completes at the current
                // deadline and the next one is set 8 ms later. The cadence is restarted once it
                // falls more than 32 ms behind.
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
                if (otaCompatibilityMode)
                    otaHandler.postDelayed(otaNoResponseCompletion, otaFastDataPaceMs);
                else otaHandler.post(otaNoResponseCompletion);
            } else {
                otaHandler.postDelayed(otaWriteTimeout, (payload[0] & 0xff) == 0x88
                        ? 30_000 : 8_000);
            }
            return;
        }
        // Rejected writes are retried every 2 ms. Data pace rises to 12 ms after 64 ms of refusals
        // and to 18 ms after 256 ms, and it never goes back down. After 2 s the packet is dropped
        // and the session gets a transport failure.
        long now = SystemClock.uptimeMillis();
        if (otaBackpressureSinceMs == 0) otaBackpressureSinceMs = now;
        long blockedMs = now - otaBackpressureSinceMs;
        // Slow the data pace while the controller keeps refusing writes.
        if (dataPacket && blockedMs >= 256 && otaFastDataPaceMs < 18) {
            otaFastDataPaceMs = 18;
            // Clearing the schedule makes the next accepted write restart the cadence at the new
            // pace.
            otaNextDataDeadlineNs = 0;
            Log.w("BTBahaGatt", "OTA controller congested " + blockedMs
                    + " ms; reducing pace to " + otaFastDataPaceMs + " ms");
        } else if (dataPacket && blockedMs >= 64
                && otaFastDataPaceMs < 12) {
            otaFastDataPaceMs = 12;
            otaNextDataDeadlineNs = 0;
            Log.w("BTBahaGatt", "OTA controller backpressure " + blockedMs
                    + " ms; reducing pace to " + otaFastDataPaceMs + " ms");
        }
        if (blockedMs < 2_000) {
            otaHandler.postDelayed(this::tryWriteOtaPending, 2);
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
     * All in-flight state is cleared but no further write is scheduled, so sending stops until the
     * session reacts to the transport failure.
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

    private void handleOtaCharacteristicWrite(int gattStatus) {
        if (!otaWriteInFlight) return;
        // For no-response writes a successful callback is ignored, because completion comes from
        // otaNoResponseCompletion. A failed callback is handled like a timeout.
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
        // A no-response write is always reported as successful once its deadline has passed.
        if (session != null && session.isActive()) session.onWriteComplete(type, true);
        otaHandler.post(this::tryWriteOtaPending);
    }

    /**
     * A single CRC retry only resets the cadence. Repeated retries step the pace from 8 ms to 12
     * ms, then to 18 ms, then to acknowledged writes. If backpressure has already raised the pace
     * to 12 ms or more, the next step is taken from that value.
     */
    private void handleOtaSegmentRetry(int consecutiveRetries) {
        if (!otaFastDataWritesEnabled) return;
        if (consecutiveRetries <= 1) {
            otaNextDataDeadlineNs = 0;
            Log.w("BTBahaGatt", "OTA segment CRC failed once; retrying at "
                    + otaFastDataPaceMs + " ms");
            return;
        }
        if (otaFastDataPaceMs < 12) {
            otaFastDataPaceMs = 12;
            otaNextDataDeadlineNs = 0;
            Log.w("BTBahaGatt", "OTA segment CRC failed; reducing fast pace to "
                    + otaFastDataPaceMs + " ms");
        } else if (otaFastDataPaceMs < 18) {
            otaFastDataPaceMs = 18;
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
     * getName can throw SecurityException when Bluetooth permission is missing. In that case a
     * fixed label is returned.
     */
    private String safeName(BluetoothDevice device) {
        try { return device.getName() == null ? device.getAddress() : device.getName(); }
        catch (SecurityException ignored) { return "助听器"; }
    }

    /**
     * The check expires 10 s after the deadline. For example, a deadline of 1000 and a now of
     * 11000 gives true.
     */
    static boolean isOtaInactivityExpired(long deadline, long now) {
        return deadline >= 0 && now - deadline >= 10_000;
    }
}
