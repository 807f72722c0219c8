/*
 * Runs one enhanced retest for a side and frequency as a state machine driven by a Host. It first
 * sends a read request (action 0) and takes the returned noise, offset and shift as the base. Then
 * it repeatedly asks FittingAudibilityPolicy for the next setting, sends it as a write (action 1)
 * and checks the echoed reply. It then plays the tone and waits for a heard or not-heard answer.
 * end() stops playback and, if any write was sent, issues a closing request (action 2) before
 * reporting through finished(). tick() must be called periodically to enforce the deadlines.
 */
package com.welmeto.control;

import java.util.function.Consumer;

final class FittingAudibilityController {
    /**
     * Only the closing request checks connected(); every other request and tick() check ready().
     */
    interface Host {
        boolean ready();

        default boolean connected() {
            return ready();
        }

        long now();

        void send(int[] message);

        default void cancel(int token) {
        }

        void stop(Consumer<Boolean> onStopped);

        void play(int side, int frequencyHz, int dbfs, Consumer<Boolean> onPlaybackStarted);

        void changed(String message);

        void finished(boolean available, String report);
    }

    /**
     * Static, so tokens are shared by all instances. The update keeps them in 1..65535: 41000
     * becomes 41001, and 65535 wraps to 1.
     */
    private static int sequence = 41000;
    private final Host host;
    private boolean active;
    private boolean playing;
    private boolean answerReady;
    private boolean closing;
    private boolean original;
    /**
     * Becomes true once a write has been sent. end() skips the stop and closing request when it is
     * still false.
     */
    private boolean touched;
    /**
     * Holds an answer given while the tone was still starting, so it can be replayed once playback
     * is confirmed.
     */
    private Boolean earlyAnswer;
    private int side;
    private int frequency;
    private int level;
    private int group;
    private int noise;
    private int offset;
    private int shift;
    /**
     * Values of the last write, which the write reply must echo exactly.
     */
    private int sentNoise;
    private int sentOffset;
    private int sentShift;
    private int sentRevision;
    private int revision;
    private int attempts;
    private int token;
    /**
     * -1 means no request is outstanding. Otherwise it holds the action of the pending request,
     * which the reply's byte 1 must match.
     */
    private int op = -1;
    /**
     * 0 disables the timeout check in tick().
     */
    private long deadline;
    private final StringBuilder trace = new StringBuilder();
    private String outcome = "";

    FittingAudibilityController(Host host) {
        this.host = host;
    }

    boolean active() {
        return active;
    }

    boolean canAnswer() {
        return active && answerReady && !closing;
    }

    void begin(int side, int frequency, int level, boolean original) {
        // A second begin during a run is ignored rather than restarting it.
        if (active) return;
        this.side = side;
        this.frequency = frequency;
        this.level = level;
        this.group = FittingAudibilityPolicy.group(frequency);
        this.original = original;
        attempts = 0;
        touched = false;
        playing = false;
        answerReady = false;
        closing = false;
        outcome = "";
        earlyAnswer = null;
        active = true;
        trace.setLength(0);
        // Payload layout is [0x02, action, token high byte, token low byte, side, group];
        // request() fills in the token bytes.
        request(0, new int[]{0x02, 0x00, 0, 0, side, group});
    }

    private void request(int action, int[] payload) {
        // An inactive controller or an unavailable host ends the run with no report.
        if (!active || (action == 2 ? !host.connected() : !host.ready())) {
            finishUnconfirmed();
            return;
        }
        sequence = sequence % 0xffff + 1;
        token = sequence;
        payload[2] = token >>> 8;
        payload[3] = token & 0xff;
        op = action;
        // tick() ends the run as "unconfirmed" if no reply arrives within 5 s.
        deadline = host.now() + 5_000L;
        if (action == 1) touched = true;
        host.send(payload);
    }

    void tick() {
        if (!active) return;
        if (!host.ready()) {
            // While closing, losing the host gives up without a report. Otherwise cancel() still
            // tries to stop and close.
            if (closing) finishUnconfirmed();
            else cancel();
            return;
        }
        if (deadline > 0 && host.now() >= deadline) {
            if (closing) finishUnconfirmed();
            else end("unconfirmed");
        }
    }

    boolean receive(int status, byte[] frame) {
        // A non-zero status on the initial read with a matching token means unsupported, even when
        // the frame is not the 11-byte reply form.
        if (active && op == 0 && status != 0 && frame != null && frame.length >= 4
                && ((frame[2] & 0xff) << 8 | frame[3] & 0xff) == token) {
            end("unsupported");
            return true;
        }
        if (!active || op < 0 || frame == null || frame.length != 11
                || (frame[0] & 0xff) != 0x02
                || ((frame[2] & 0xff) << 8 | frame[3] & 0xff) != token
                || (frame[1] & 0xff) != op) {
            // false tells the caller the frame was not consumed by this controller.
            return false;
        }
        int action = op;
        host.cancel(token);
        // Clearing op and the deadline first makes any repeated frame with the same token fall
        // through to false.
        op = -1;
        deadline = 0L;
        if (status != 0) {
            if (closing) finishUnconfirmed();
            else end("rejected");
            return true;
        }
        if (action == 2) {
            // Bit 0 of byte 4 in the closing reply marks the closing as unconfirmed.
            if ((frame[4] & 1) != 0) finishUnconfirmed();
            else complete();
            return true;
        }
        int flags = frame[4] & 0xff;
        if ((flags & 2) == 0) {
            outcome = "unsupported";
            end("unsupported");
            return true;
        }
        if ((frame[5] & 0xff) != side || (frame[6] & 0xff) != group) {
            end("mismatch");
            return true;
        }
        noise = frame[9] & 0xff;
        // offset and shift are sign-extended bytes, while noise and revision are read unsigned.
        offset = frame[7];
        shift = frame[8];
        revision = frame[10] & 0xff;
        // These bounds match the limits later passed to FittingAudibilityPolicy.next (noise 5,
        // offset 8, shift 24).
        if (noise < 5 || noise > 18 || offset < -8 || offset > 8 || shift < -24 || shift > 24) {
            end("invalid");
            return true;
        }
        if (action == 0) {
            trace.append("base:").append(noise).append('/').append(offset).append('/').append(shift).append(';');
            advance();
            return true;
        }
        // The reply must carry the written values and sentRevision, which is the previous revision
        // plus one.
        if (noise != sentNoise || offset != sentOffset || shift != sentShift
                || revision != sentRevision) {
            end("mismatch");
            return true;
        }
        // Both bit 0 and bit 2 must be set; for example flags 0b011 fails.
        if ((flags & 5) != 5) {
            end("not_applied");
            return true;
        }
        trace.append("set:").append(noise).append('/').append(offset).append('/').append(shift)
                .append('/').append(revision).append(';');
        playing = true;
        // 8 s for playback to start; the callback replaces it with a 15 s answer window.
        deadline = host.now() + 8_000L;
        host.play(side, frequency, level, applied -> {
            // The callback is ignored once the run has ended or started closing.
            if (!active || closing) return;
            playing = false;
            deadline = 0L;
            if (!applied) {
                end("playback_failed");
                return;
            }
            answerReady = true;
            deadline = host.now() + 15_000L;
            host.changed("增强复测：请按原按钮回答");
            Boolean early = earlyAnswer;
            if (early != null) {
                earlyAnswer = null;
                answer(early);
            }
        });
        return true;
    }

    void answer(boolean heard) {
        // During playback the answer is only buffered and is applied when playback is confirmed.
        if (active && playing && !closing) {
            earlyAnswer = heard;
            return;
        }
        if (!canAnswer()) return;
        answerReady = false;
        deadline = 0L;
        trace.append(heard ? "heard;" : "not_heard;");
        // Heard ends the run; not heard moves on to the next setting.
        if (heard) end("heard_auxiliary");
        else advance();
    }

    private void advance() {
        int[] next = FittingAudibilityPolicy.next(noise, 5, offset, shift, 8, 24);
        // next returns null once noise is at 5 and offset and shift are at their maxima.
        if (next == null) {
            end("no_response");
            return;
        }
        // The ninth attempt ends with "limit", so at most MAX_ATTEMPTS (8) writes are sent.
        if (++attempts > FittingAudibilityPolicy.MAX_ATTEMPTS) {
            end("limit");
            return;
        }
        host.changed(next[0] != noise ? "增强复测：正在降低降噪"
                : next[1] != offset ? "增强复测：正在调整当前频段"
                : "增强复测：正在调整整体增益");
        sentNoise = next[0];
        sentOffset = next[1];
        sentShift = next[2];
        // + binds before &, so revision 255 expects 0.
        sentRevision = revision + 1 & 0xff;
        // Write layout is side, group, offset and shift masked to bytes (-2 is sent as 254),
        // noise, then the current revision.
        request(1, new int[]{0x02, 0x01, 0, 0, side, group, sentOffset & 0xff,
                sentShift & 0xff, sentNoise, revision});
    }

    private void end(String result) {
        // Repeat calls are ignored once closing, so the first result wins.
        if (!active || closing) return;
        closing = true;
        answerReady = false;
        outcome = result;
        host.cancel(token);
        op = -1;
        deadline = host.now() + 5_000L;
        if (!touched) {
            complete();
            return;
        }
        // A failed stop gives up without a report. A successful stop sends the closing request,
        // which is again bounded by the 5 s deadline.
        host.stop(stopped -> {
            if (!active) return;
            if (!stopped) {
                finishUnconfirmed();
                return;
            }
            playing = false;
            request(2, new int[]{0x02, 0x02, 0, 0});
        });
    }

    void cancel() {
        if (active) end("cancelled");
    }

    /**
     * Deactivates without calling finished(), so no report is produced.
     */
    private void finishUnconfirmed() {
        if (!active) return;
        host.cancel(token);
        active = false;
        playing = false;
        answerReady = false;
        deadline = 0L;
        op = -1;
        host.changed("增强复测退出未确认，请重新连接后重试");
    }

    private void complete() {
        // Gives exactly 11 comma fields because trace only uses ';' and '/', which is the shape
        // FittingAudibilityPlan.point parses.
        String report = "aux-v2," + side + ',' + frequency + ',' + level + ','
                + noise + ',' + offset + ',' + shift + ',' + attempts
                + ",calibration=unavailable," + trace + ',' + outcome;
        host.cancel(token);
        active = false;
        playing = false;
        answerReady = false;
        deadline = 0L;
        op = -1;
        host.finished(original, report);
    }
}
