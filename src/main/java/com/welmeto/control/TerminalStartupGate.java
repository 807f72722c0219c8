package com.welmeto.control;

/**
 * Startup gate of the control link. Once the control channel is open the client probes the
 * terminal with command 540 until two ready replies in a row confirm that it has started; while
 * the gate waits, only probes and the restart frame are written and only 540 replies and 545
 * are let through.
 */
final class TerminalStartupGate {
    /** First byte of every probe and of every probe reply. */
    private static final int PROBE = 0x80;

    private boolean probing;
    private boolean awaitingConfirmation;
    private boolean readyConfirmed;
    private boolean restarting;
    private String lastReply = "none";

    /** Forgets everything, an expected restart included. */
    void clear() {
        resetTransport();
        restarting = false;
    }

    /** The link is gone: probing and confirmation end, an expected restart is kept. */
    void resetTransport() {
        probing = false;
        awaitingConfirmation = false;
        readyConfirmed = false;
        lastReply = "none";
    }

    /** The control channel is open: probing starts over. */
    void probe() {
        resetTransport();
        probing = true;
    }

    /** A restart was requested: probing stops until the control channel opens again. */
    void restart() {
        resetTransport();
        restarting = true;
    }

    /** The terminal refused the restart, so probing starts at once on the same link. */
    void rejectedRestart() {
        restarting = false;
        probe();
    }

    /** The probe's arguments: 0x80, then four zero bytes. */
    int[] request() {
        return new int[]{PROBE, 0, 0, 0, 0};
    }

    /**
     * Takes a 540 reply. A ready reply has status 0 and payload [0x80, protocol, ready != 0, ...].
     * The first one only arms the confirmation, the next one confirms; any other reply drops an
     * armed confirmation. Replies that come while not probing change nothing.
     *
     * @return true once, when startup is confirmed
     */
    boolean accept(int status, byte[] payload) {
        boolean ready = status == 0 && payload.length > 2
                && (payload[0] & 0xff) == PROBE && payload[2] != 0;
        if (!probing) {
            lastReply = "unexpected";
            return false;
        }
        if (!ready) {
            awaitingConfirmation = false;
            lastReply = status != 0 ? "busy" : "starting";
            return false;
        }
        if (!awaitingConfirmation) {
            awaitingConfirmation = true;
            lastReply = "ready";
            return false;
        }
        probing = false;
        awaitingConfirmation = false;
        restarting = false;
        readyConfirmed = true;
        lastReply = "confirmed";
        return true;
    }

    /** True while probing or awaiting confirmation. */
    boolean probing() {
        return probing;
    }

    boolean awaitingConfirmation() {
        return awaitingConfirmation;
    }

    boolean readyConfirmed() {
        return readyConfirmed;
    }

    boolean restarting() {
        return restarting;
    }

    /** True until startup is confirmed, and for as long as a restart is expected. */
    boolean waiting() {
        return probing || restarting;
    }

    String lastReply() {
        return lastReply;
    }
}
