/*
 * Plays a test tone for the session's current point through a Host that owns the device link, and
 * tracks whether that point has been heard and can be answered. play() raises a generation
 * counter, then ensureStandby polls the host until it reports standby, sends a stop when one is
 * owed or on the first playback, and calls sendStart. A confirmed start plays for 1300 ms before a
 * stop is sent. Each asynchronous callback captures the generation it began under, so cancel(),
 * stopForSelection() and answer() invalidate in-flight work just by incrementing it. In sequence
 * mode the stop reply advances the session and schedules the next play after 350 ms; otherwise it
 * enables an answer.
 */
package com.welmeto.control;

import android.os.Handler;

import java.util.Arrays;
import java.util.function.Consumer;

final class ComfortListeningPlayback {
    /**
     * Error set when host.earAvailable rejects the session's mode; error() hides it again once an
     * interruption ends and the ear is available.
     */
    static final String NOT_WORN = "所选耳机未佩戴，请佩戴后再试听";
    private final ComfortListeningSession session;
    private final Host host;
    private final Handler handler;
    /**
     * Indexed as played[session.mode()][session.index()], so mode must lie in 0..2; a cell becomes
     * true only after the device confirms a start for that point.
     */
    private final boolean[][] played;
    /**
     * Forces a stop before the first start of a pass; resetPass sets it again.
     */
    private boolean firstPlayback = true;
    /**
     * Set when a start is sent and cleared only by an acknowledged stop, so it records whether the
     * device may still be playing a tone.
     */
    private boolean needsStop;
    private boolean pending, playing, feedback, sequenceRunning, interruption;
    /**
     * Every new operation increments generation, and replies or delayed runnables compare it with
     * the value they captured; attempts counts standby polls within one play().
     */
    private int generation, attempts;
    /**
     * stopPayload() clones this with element 0 set to 0, so a stop can only be built once some
     * start payload exists.
     */
    private int[] lastStart;
    /**
     * Only one delayed runnable is tracked at a time, and unschedule() removes it from the
     * handler.
     */
    private Runnable scheduled;
    private String error = "";

    interface Host {
        boolean connected();
        boolean allowed();
        boolean earAvailable(int mode);
        boolean standby();
        void requestStandby();
        void send(int[] payload, Consumer<Boolean> callback);
        void changed();
    }

    ComfortListeningPlayback(ComfortListeningSession session, Host host, Handler handler) {
        this.session = session;
        this.host = host;
        this.handler = handler;
        played = new boolean[3][session.frequencies.length];
    }

    boolean pending() { return pending; }
    boolean playing() { return playing; }
    boolean sequenceRunning() { return sequenceRunning; }

    void startSequence() {
        if (!session.curveAudition || pending || playing || sequenceRunning
                || !host.connected() || !host.allowed() || !host.earAvailable(session.mode())) return;
        // A finished session starts a new pass, so pressing start again replays from the
        // beginning.
        if (session.complete()) session.beginPass();
        sequenceRunning = true;
        play();
    }

    void pauseSequence() {
        sequenceRunning = false;
        stopForSelection();
    }

    void playSingle() {
        if (pending || playing) return;
        // A single play ends any running sequence, so its stop reply sets feedback instead of
        // advancing.
        sequenceRunning = false;
        play();
    }

    boolean hasPlayedCurrentPoint() {
        return played[session.mode()][session.index()];
    }

    void resetPass() {
        cancel();
        for (boolean[] row : played) Arrays.fill(row, false);
        firstPlayback = true;
        error = "";
        interruption = false;
    }

    /**
     * Answers are accepted while the tone plays, or after a single play finished (feedback), but
     * never while a send is awaiting its reply.
     */
    boolean canAnswer() {
        return (feedback || playing) && !pending && host.allowed()
                && host.connected() && host.earAvailable(session.mode());
    }

    String error() { return interruption && host.connected() && host.earAvailable(session.mode()) ? "" : error; }

    private void unschedule() {
        if (scheduled != null) handler.removeCallbacks(scheduled);
        scheduled = null;
    }

    private boolean valid(int expected) {
        return expected == generation && host.connected() && host.allowed();
    }

    /**
     * Every caller reaches this only after lastStart has been set, either by the checks in cancel
     * and stopForSelection or by sendStart and ensureStandby.
     */
    private int[] stopPayload() {
        int[] off = lastStart.clone();
        off[0] = 0;
        return off;
    }

    void play() {
        if (pending) return;
        if (!host.connected() || !host.allowed() || !session.eligible(session.mode(), session.index())
                || !host.earAvailable(session.mode())) { sequenceRunning = false; host.changed(); return; }
        // The new id makes any reply or delayed runnable from an earlier play stale.
        final int id = ++generation;
        unschedule();
        pending = true; feedback = false; playing = false; error = ""; interruption = false; attempts = 0;
        host.changed();
        ensureStandby(id);
    }

    private void ensureStandby(int id) {
        if (!valid(id)) { cancel(); return; }
        if (!host.earAvailable(session.mode())) {
            interrupted(NOT_WORN);
            return;
        }
        if (!host.standby()) {
            // Gives up on the ninth unsuccessful check, so at most 8 standby requests are made,
            // 500 ms apart.
            if (++attempts > 8) {
                sequenceRunning = false; pending = false; error = "普通助听尚未完全停止，请重新播放";
                host.changed(); return;
            }
            host.requestStandby();
            scheduled = () -> ensureStandby(id);
            handler.postDelayed(scheduled, 500);
            return;
        }
        final int[] start = EarphoneProtocol.audiometryPayload(true, session.mode(), session.frequency(), session.level(), session.tone);
        if (!needsStop && !firstPlayback) { sendStart(id, start); return; }
        // On the very first playback there is no earlier payload, so the stop is derived from the
        // new start.
        if (lastStart == null) lastStart = start;
        sendStop(id, () -> {
            firstPlayback = false;
            sendStart(id, start);
        });
    }

    private void sendStart(int id, int[] start) {
        if (!valid(id)) { cancel(); return; }
        if (!host.earAvailable(session.mode())) {
            interrupted(NOT_WORN);
            return;
        }
        lastStart = start;
        needsStop = true;
        // Guards against the host invoking the callback more than once for the same send.
        final boolean[] answered = {false};
        host.send(start, ok -> {
            if (answered[0]) return;
            answered[0] = true;
            // A reply from an older generation is dropped silently, whereas a current one on a
            // lost link cancels everything.
            if (id != generation) return;
            if (!valid(id)) { cancel(); return; }
            if (!host.earAvailable(session.mode())) {
                interrupted(NOT_WORN);
                return;
            }
            pending = false;
            if (!ok) {
                sequenceRunning = false;
                error = "设备未确认播放，点击重播";
                host.changed();
                return;
            }
            played[session.mode()][session.index()] = true;
            playing = true;
            host.changed();
            scheduled = () -> {
                if (!valid(id)) { cancel(); return; }
                if (!host.earAvailable(session.mode())) {
                    interrupted(NOT_WORN);
                    return;
                }
                playing = false;
                pending = true;
                host.changed();
                sendStop(id, () -> {
                    pending = false;
                    if (sequenceRunning && session.curveAudition) {
                        session.markAuditionPlayed();
                        feedback = false;
                        if (session.nextUnconfirmed()) {
                            // Raising the generation here voids the reply path of the tone just
                            // finished; the delayed play() then takes a fresh id of its own.
                            final int nextId = ++generation;
                            host.changed();
                            scheduled = () -> {
                                if (valid(nextId) && sequenceRunning) play();
                                else { sequenceRunning = false; host.changed(); }
                            };
                            handler.postDelayed(scheduled, 350);
                        } else {
                            sequenceRunning = false;
                            host.changed();
                        }
                    } else {
                        // Outside a sequence the tone has ended and the user may now answer
                        // through canAnswer().
                        feedback = true;
                        host.changed();
                    }
                });
            };
            handler.postDelayed(scheduled, 1300);
        });
    }

    private void sendStop(int id, Runnable then) {
        final boolean[] answered = {false};
        host.send(stopPayload(), ok -> {
            if (answered[0]) return;
            answered[0] = true;
            // A stale stop reply returns before touching needsStop, so the stop stays marked as
            // owed.
            if (id != generation) return;
            if (ok) needsStop = false;
            if (!valid(id)) { sequenceRunning = false; feedback = playing = pending = false; return; }
            if (!host.earAvailable(session.mode())) {
                sequenceRunning = false; feedback = playing = pending = false;
                error = NOT_WORN;
                interruption = true;
                host.changed();
                return;
            }
            if (!ok) {
                sequenceRunning = false; feedback = playing = pending = false;
                error = "测试音停止未确认，请重试停止";
                host.changed();
                return;
            }
            then.run();
        });
    }

    /**
     * pending is set only when a stop is actually owed and sent; its reply clears pending again.
     */
    void stopForSelection() {
        sequenceRunning = false;
        final int id = ++generation;
        unschedule();
        feedback = playing = false;
        error = ""; interruption = false;
        pending = needsStop && lastStart != null && host.connected();
        if (pending) sendStop(id, () -> { pending = false; host.changed(); });
        host.changed();
    }

    void consumeAnswer() { feedback = false; }

    /**
     * The point is captured before any stop is sent, and the adjustment runs only if mode, index
     * and level are unchanged when the stop reply arrives; for example, answering while generation
     * is 5 makes it 6, sends the stop, removes the pending 1300 ms runnable, then moves to 7 on
     * the reply.
     */
    void answer(Runnable adjustment) {
        if (adjustment == null || !canAnswer()) return;
        final int expectedMode = session.mode();
        final int expectedIndex = session.index();
        final int expectedLevel = session.level();
        final int id = ++generation;
        unschedule();
        feedback = false;
        if (playing || needsStop) {
            playing = false;
            pending = true;
            host.changed();
            sendStop(id, () -> {
                // Makes any other callback still holding this id stale once the answer is applied.
                generation++;
                pending = false;
                if (session.mode() == expectedMode && session.index() == expectedIndex && session.level() == expectedLevel) {
                    feedback = true;
                    adjustment.run();
                }
                host.changed();
            });
            return;
        }
        feedback = true;
        adjustment.run();
        host.changed();
    }

    void interrupted(String message) {
        cancel();
        error = message;
        interruption = true;
        host.changed();
    }

    /**
     * The stop sent here is not awaited; needsStop is cleared only if its acknowledgement arrives
     * before the generation changes again.
     */
    void cancel() {
        sequenceRunning = false;
        generation++;
        unschedule();
        feedback = playing = pending = false;
        if (needsStop && lastStart != null && host.connected()) {
            final int id = generation;
            host.send(stopPayload(), ok -> { if (id == generation && ok) needsStop = false; });
        }
        host.changed();
    }
}
