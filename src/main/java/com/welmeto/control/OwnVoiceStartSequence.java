/*
 * Tracks a recording start through LINK, SESSION and STREAM to RECORDING, giving each waiting
 * stage its own deadline (10, 5 and 8 seconds from the triggering call). Callers feed events in,
 * and each handler returns true only when it advances the stage. In STREAM, both a device
 * acceptance and audio carrying the current session id are required, in either order.
 */
package com.welmeto.control;

final class OwnVoiceStartSequence {
    enum Stage { IDLE, LINK, SESSION, STREAM, RECORDING }

    private Stage stage = Stage.IDLE;
    private int sessionId;
    private long deadlineMs;
    private boolean deviceConfirmed;
    private boolean audioReceived;

    void begin(int nextSessionId, long nowMs) {
        cancel();
        sessionId = nextSessionId;
        stage = Stage.LINK;
        deadlineMs = nowMs + 10_000L;
    }

    boolean onLinkReady(int linkSessionId, long nowMs) {
        if (stage != Stage.LINK || linkSessionId != sessionId) return false;
        stage = Stage.SESSION;
        deadlineMs = nowMs + 5_000L;
        return true;
    }

    boolean onSessionReply(int state, long nowMs) {
        // Only a reply with bit 0x04 set moves the session on; any other reply leaves the SESSION
        // deadline running.
        if (stage != Stage.SESSION || (state & 0x04) == 0) return false;
        stage = Stage.STREAM;
        deadlineMs = nowMs + 8_000L;
        return true;
    }

    boolean onDeviceReply(boolean accepted) {
        if (stage != Stage.STREAM || !accepted) return false;
        deviceConfirmed = true;
        return startIfConfirmed();
    }

    boolean onAudio(int audioSessionId) {
        if (stage != Stage.STREAM || audioSessionId != sessionId) return false;
        audioReceived = true;
        return startIfConfirmed();
    }

    private boolean startIfConfirmed() {
        // Whichever of the two STREAM events arrives second triggers the switch to RECORDING.
        if (!deviceConfirmed || !audioReceived) return false;
        stage = Stage.RECORDING;
        return true;
    }

    boolean timedOut(long nowMs) {
        // Only the three waiting stages can expire; IDLE and RECORDING have no deadline.
        return stage != Stage.IDLE && stage != Stage.RECORDING && nowMs >= deadlineMs;
    }

    Stage stage() { return stage; }
    void cancel() { stage = Stage.IDLE; sessionId = 0; deadlineMs = 0; deviceConfirmed = false; audioReceived = false; }
}
