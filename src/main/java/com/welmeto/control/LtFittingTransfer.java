/*
 * Sends one LT prescription to a device in four stages: config, 72 data packets, confirm, then an
 * ID read. Each send records the command and payload it expects an answer to, along with a
 * 10-second deadline. receive() moves to the next stage only on a matching acknowledgement. tick()
 * enforces the deadline, and writeCompleted() fails the run if the link reports the write failed.
 * Each outcome, success or failure, goes through finish, which clears the run and tells the
 * Listener once.
 */
package com.welmeto.control;

import java.util.Arrays;

/** Single-owner BLE transfer of the config, data, confirm and ID-read sequence. */
final class LtFittingTransfer {
    interface Link {
        boolean ready();
        void send(int command, int[] payload);
    }
    interface Listener {
        void changed(int sent, int total);
        void finished(boolean ok, String message);
    }

    private static final long ACK_TIMEOUT_MS = 10_000;
    private final Link link;
    private final Listener listener;
    private LtFittingPayload prescription;
    /**
     * stage 0 config, 1 data, 2 confirm, 3 ID read; packet is the next data packet awaiting its
     * acknowledgement.
     */
    private int stage, packet;
    private int expectedCommand;
    private int[] expectedPayload;
    private long deadlineMs;
    private boolean active;

    LtFittingTransfer(Link link, Listener listener) {
        this.link = link;
        this.listener = listener;
    }

    boolean start(LtFittingPayload prescription, long nowMs) {
        if (active || prescription == null || link == null || listener == null
                || !link.ready()) return false;
        this.prescription = prescription;
        stage = 0;
        packet = 0;
        active = true;
        send(LtFittingPayload.CONFIG_COMMAND, prescription.configPayload(), nowMs);
        return true;
    }

    boolean active() { return active; }

    void receive(int commandId, int status, byte[] payload, long nowMs) {
        if (!active || commandId != expectedCommand) return;
        if (!link.ready()) {
            finish(false, "Connection lost during LT transfer");
            return;
        }
        // During data, an acknowledgement for some other packet is ignored before its status is
        // checked, so a stray reply cannot end the run.
        if (stage == 1 && !ackMatches(payload)) return;
        if (status != 0) {
            finish(false, "LT device rejected packet");
            return;
        }
        // The ID read has one chance: a reply with the wrong ID fails the run.
        if (stage == 3 && !ackMatches(payload)) {
            finish(false, "LT configuration ID readback mismatch");
            return;
        }
        // Unmatched replies in the config and confirm stages are ignored, leaving the deadline to
        // end the run.
        if (stage != 1 && !ackMatches(payload)) return;
        if (stage == 0) {
            stage = 1;
            send(LtFittingPayload.DATA_COMMAND, prescription.dataPayload(packet), nowMs);
        } else if (stage == 1) {
            packet++;
            // Progress counts acknowledged packets: after the first it reports (1, 72).
            listener.changed(packet, LtFittingPayload.PACKET_COUNT);
            if (packet < LtFittingPayload.PACKET_COUNT) {
                send(LtFittingPayload.DATA_COMMAND, prescription.dataPayload(packet), nowMs);
            } else {
                stage = 2;
                send(LtFittingPayload.CONFIRM_COMMAND, new int[0], nowMs);
            }
        } else if (stage == 2) {
            stage = 3;
            send(LtFittingPayload.READ_ID_COMMAND, new int[0], nowMs);
        } else {
            finish(true, "LT configuration ID readback matched");
        }
    }

    void writeCompleted(int commandId, byte[] payload, boolean ok) {
        // A completion is matched by command and by the payload cast back to bytes; a successful
        // write does nothing, since the acknowledgement is still awaited.
        if (!active || commandId != expectedCommand
                || !Arrays.equals(payload, bytes(expectedPayload))) return;
        if (!ok) finish(false, "BLE write failed during LT transfer");
    }

    void tick(long nowMs) {
        // The deadline is reset by every send, so it limits each step to 10 seconds, not the whole
        // run.
        if (active && nowMs >= deadlineMs)
            finish(false, "LT packet ACK timed out");
    }

    void cancel() {
        if (active) finish(false, "LT transfer cancelled; partial device data may remain");
    }

    private void send(int commandId, int[] payload, long nowMs) {
        if (!link.ready()) {
            finish(false, "Connection lost during LT transfer");
            return;
        }
        // Expectations are stored before sending so a reply arriving during link.send is matched;
        // the copies keep later changes by the link out of the stored payload.
        expectedCommand = commandId;
        expectedPayload = payload.clone();
        deadlineMs = nowMs + ACK_TIMEOUT_MS;
        try {
            link.send(commandId, payload.clone());
        } catch (RuntimeException e) {
            finish(false, "LT transport send failed");
        }
    }

    private boolean ackMatches(byte[] payload) {
        if (payload == null) return false;
        if (stage == 0)
            return payload.length == 1 && (payload[0] & 0xff) == expectedPayload[0];
        if (stage == 1)
            return payload.length == 1 && (payload[0] & 0xff) == packet + 1;
        if (stage == 2) return payload.length == 2 && payload[0] == 0 && payload[1] == 1;
        return Arrays.equals(payload, prescription.expectedIdReadback());
    }

    private void finish(boolean ok, String message) {
        // active is cleared before the listener runs, so the listener can start a new transfer
        // from finished().
        active = false;
        expectedPayload = null;
        prescription = null;
        listener.finished(ok, message);
    }

    private static byte[] bytes(int[] values) {
        byte[] out = new byte[values.length];
        for (int index = 0; index < values.length; index++) out[index] = (byte) values[index];
        return out;
    }
}
