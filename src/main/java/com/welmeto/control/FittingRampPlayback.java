/*
 * Plays one threshold-ramp point by raising a tone's level along a curve over a configurable
 * duration and sending each level through Transport. Clock posts drive the steps and deadlines.
 * Every packet sets pending and arms a RETRY_MS timeout that fails the point. Its callback is
 * ignored unless generation and commandSerial still match, so an abort or a newer packet makes
 * older replies harmless. Stops for heard, pause, retry, wear or expiry are funnelled through
 * requestStop and sendStop. The stop callback then decides the next phase: a heard stop records
 * the level in the session and schedules advancePoint.
 */
package com.welmeto.control;

import java.util.function.Consumer;

/** One local ramp point. It owns the level stepping, timing and stop handling. */
final class FittingRampPlayback {
    enum Phase { READY, STARTING, PLAYING, STOPPING, PAUSED, WAITING_WEAR, RECORDED, EAR_READY,
            EXPIRED, ERROR, CLOSED }
    interface Clock { long now(); void post(Runnable task, long delay); void remove(Runnable task);}

    interface Transport { boolean ready(int side); void send(int[] packet, Consumer<Boolean> callback);
        void emergencyStop(int[] packet);}

    interface Listener { void changed(); void recorded(); void complete(); void failed(); }

    static final int DEFAULT_SECONDS = 30;
    static final long REWIND_MS = 3000L;
    /**
     * HOLD_MS holds after a seek lands, FINAL_TRANSITION_HOLD_MS holds at each pause boundary,
     * RETRY_MS bounds each acknowledgement, and ADVANCE_MS delays the move to the next point after
     * a record.
     */
    private static final long HOLD_MS = 5000, FINAL_TRANSITION_HOLD_MS = 600, RETRY_MS = 1500, ADVANCE_MS = 250;
    private static final long TICK_MS = 80;
    /**
     * Kept as fields so the instance passed to clock.remove is the very one that was posted.
     */
    private final Runnable tick = this::tick, deadline = this::expire, timeout = this::fail,
            resumeEar = this::play, advance = this::advancePoint, rewindLater = this::rewind;
    private final FittingSession session;
    private final Clock clock;
    private final Transport transport;
    private final Listener listener;
    private final ThresholdLevelGuard seekGuard;

    private Phase phase = Phase.READY;
    private StopReason stopReason;
    /**
     * The recorded values let side, frequency and level report the stored result while in
     * RECORDED, independent of the output fields.
     */
    private int outputSide, outputFrequency, recordedSide, recordedFrequency;
    private int outputLevel = FittingSession.MIN_DBFS, recordedLevel;
    private Integer selectedLevel;

    /**
     * startedAt is the clock time at which the ramp would have been at position zero, so live
     * position is now minus startedAt; elapsedMs is the stored position used whenever the ramp is
     * not advancing.
     */
    private long durationMs, startedAt, holdUntil, elapsedMs;
    /**
     * Abort bumps generation to invalidate every outstanding callback; each new packet bumps
     * commandSerial so only the newest packet's callback acts.
     */
    private int nextPauseLevel = -30, generation, commandSerial;
    /**
     * pending means an acknowledgement is awaited; sounded means a level was confirmed since the
     * last stop.
     */
    private boolean sounded, pending, wearAvailable = true;
    /** Set when suspend arrives while a stop is unconfirmed, so its callback does not play on. */
    private boolean suspended;

    FittingRampPlayback(FittingSession session, int seconds, Clock clock, Transport transport,
                        Listener listener) {
        if (!supportsDuration(seconds)) throw new IllegalArgumentException("Ramp duration");
        this.session = session;
        durationMs = seconds * 1000L;
        this.clock = clock;
        this.transport = transport;
        this.listener = listener;
        seekGuard = new ThresholdLevelGuard(clock.now());
        // The point starts READY at MIN_DBFS; nothing is sent until play.
        selectCurrentPoint();
    }

    private void advancePoint() {
        next();
        // After moving to the other ear, play starts by itself one second later unless resumeEar
        // is removed first.
        if (phase == Phase.EAR_READY) clock.post(resumeEar, 1000L);
    }

    Phase phase() { return phase; }
    static boolean supportsDuration(int seconds) {
        // Accepts only 10, 20, 30, 40, 50 or 60; for example 25 and 70 are rejected.
        return seconds >= 10 && seconds <= 60 && seconds % 10 == 0;
    }
    int seconds() { return (int) (durationMs / 1000); }
    int side() { return phase == Phase.RECORDED ? recordedSide : outputSide; }
    int frequency() { return phase == Phase.RECORDED ? recordedFrequency : outputFrequency; }
    int level() { return phase == Phase.RECORDED ? recordedLevel : outputLevel; }
    long elapsedMs() {
        // Live position is derived only while playing past any hold, clamped to 0..durationMs;
        // during a hold or outside playback the stored elapsedMs is returned.
        return phase == Phase.PLAYING && clock.now() >= holdUntil
                ? Math.max(0, Math.min(durationMs, clock.now() - startedAt)) : elapsedMs;
    }
    boolean busy() { return pending || phase == Phase.STOPPING; }
    boolean canHear() { return phase == Phase.PLAYING && sounded && stopReason == null; }
    boolean levelPaused() { return phase == Phase.PLAYING && clock.now() < holdUntil; }

    void play() {
        if (phase != Phase.READY && phase != Phase.EAR_READY && phase != Phase.PAUSED
                && phase != Phase.WAITING_WEAR) return;
        // A missing threshold mode or an unreachable side fails the point instead of waiting.
        if (!session.isThresholdActive() || !transport.ready(outputSide)) {
            fail();
            return;
        }
        if (!wearAvailable) {
            phase = Phase.WAITING_WEAR;
            listener.changed();
            return;
        }
        stopReason = null;
        phase = Phase.STARTING;
        // PLAYING is entered only in the send callback, once the first level is confirmed.
        sendLevel(outputLevel, true);
    }

    void wearChanged(boolean worn) {
        wearAvailable = worn;
        // Taking the earphone off during playback stops with WEAR; putting it back while
        // WAITING_WEAR restarts play.
        if (!worn && (phase == Phase.PLAYING || phase == Phase.STARTING))
            requestStop(StopReason.WEAR);
        else if (worn && phase == Phase.WAITING_WEAR) play();
    }

    /**
     * A response only counts once a level has been confirmed and no stop is already under way.
     */
    void heard() { if (canHear()) requestStop(StopReason.HEARD); }

    void pause() {
        if (phase == Phase.PLAYING) requestStop(StopReason.PAUSE);
        else if (phase == Phase.WAITING_WEAR) {
            phase = Phase.PAUSED;
            listener.changed();
        }
    }

    void retry() {
        // Retry is ignored while a start or stop packet is unresolved; during PLAYING the reset is
        // deferred to the stop callback.
        if (phase == Phase.CLOSED || phase == Phase.ERROR || phase == Phase.STOPPING
                || phase == Phase.STARTING) return;
        clock.remove(advance);
        clock.remove(resumeEar);
        if (phase == Phase.RECORDED) {
            // Undoing a recorded point depends on the session; a refusal is treated as an error.
            if (!session.retryRampPoint(recordedSide, recordedFrequency)) {
                fail();
                return;
            }
            listener.recorded();
            selectCurrentPoint();
            play();
        } else if (phase == Phase.PLAYING) requestStop(StopReason.RETRY);
        else {
            selectCurrentPoint();
            play();
        }
    }

    void next() {
        if (phase != Phase.RECORDED) return;
        clock.remove(advance);
        if (session.isComplete()) {
            listener.complete();
            return;
        }
        // Compared before selectCurrentPoint, which overwrites the output fields from the session.
        boolean sideChanged = recordedSide != session.currentSide();
        selectCurrentPoint();
        if (sideChanged) {
            // An ear change waits in EAR_READY; advancePoint posts resumeEar to start it, a direct
            // call does not.
            phase = Phase.EAR_READY;
            listener.changed();
        } else play();
    }

    private void selectCurrentPoint() {
        outputSide = session.currentSide();
        outputFrequency = session.currentFrequency();
        outputLevel = FittingSession.MIN_DBFS;
        holdUntil = 0;
        elapsedMs = 0;
        selectedLevel = null;
        sounded = false;
        seekGuard.reset(clock.now());
        nextPauseLevel = -30;
        phase = Phase.READY;
        stopReason = null;
        // The session receives the difference between MIN_DBFS and its current dBFS, not an
        // absolute level.
        session.adjustThresholdLevel(outputLevel - session.currentDbFs());
    }

    /** Seeking moves the output level directly to the chosen value. */
    void seek(int level) {
        if (phase == Phase.CLOSED || phase == Phase.ERROR
                || phase == Phase.STOPPING || phase == Phase.RECORDED) return;
        if (phase == Phase.WAITING_WEAR) return;
        // The target is clamped to MIN_DBFS..MAX_DBFS and then passed through seekGuard, which may
        // change it.
        selectedLevel = seekGuard.adjust(outputLevel,
                Math.max(FittingSession.MIN_DBFS, Math.min(FittingSession.MAX_DBFS, level)),
                clock.now());
        // Cancelling tick and deadline keeps the ramp from moving past the seek; the send callback
        // posts them again.
        clock.remove(tick);
        clock.remove(deadline);
        clock.remove(resumeEar);
        if (phase == Phase.PLAYING) {
            // With a packet in flight, that packet's callback sees selectedLevel and sends it.
            if (!pending) sendLevel(selectedLevel, false);
        } else if (phase == Phase.STARTING) {
            // The level packet has been submitted. Only the send callback may
            // make it the authoritative start position.
        } else {
            // Outside playback the seek becomes the start position, with elapsedMs set to where
            // the curve reaches that level so the ramp continues from it.
            outputLevel = selectedLevel;
            elapsedMs = levelTime(outputLevel);
            phase = Phase.READY;
            play();
        }
    }

    int slowerSeconds() { return Math.min(60, seconds() + 10); }
    int fasterSeconds() { return Math.max(10, seconds() - 10); }

    /** Changes the ramp length, rescaling the elapsed position, without touching the tested level. */
    boolean changeSeconds(int seconds) {
        if (!supportsDuration(seconds)) return false;
        long next = seconds * 1000L;
        if (next == durationMs || phase == Phase.CLOSED || phase == Phase.ERROR) return false;
        long now = clock.now();
        boolean wasHeld = phase == Phase.PLAYING && now < holdUntil;
        long current = elapsedMs();
        // Keeps the same share of the ramp and so the same level: 12000 ms of a 30 s ramp becomes
        // 24000 ms of a 60 s ramp.
        long rescaled = Math.round(current * (seconds * 1000.0) / durationMs);
        durationMs = next;
        elapsedMs = rescaled;
        if (phase == Phase.PLAYING) {
            // During a hold, startedAt is anchored to the hold's end so ramp time does not advance
            // until the hold finishes.
            startedAt = (wasHeld ? holdUntil : now) - rescaled;
            clock.remove(deadline);
            // With a packet in flight the deadline is left to that packet's callback.
            if (!pending) clock.post(deadline, Math.max(0, startedAt + durationMs - now));
        }
        listener.changed();
        return true;
    }

    /** Steps the ramp back by REWIND_MS, lowering the level if needed. */
    boolean rewind() {
        if (phase == Phase.PAUSED) {
            // When paused only the stored position moves back and the level may only drop: at 30
            // s, 10000 ms becomes 7000 ms and levelAt gives -78.
            elapsedMs = Math.max(0, elapsedMs - REWIND_MS);
            int repeatLevel = levelAt(elapsedMs);
            if (repeatLevel < outputLevel) {
                outputLevel = repeatLevel;
                session.adjustThresholdLevel(outputLevel - session.currentDbFs());
            }
            nextPauseLevel = nextPauseAfter(outputLevel);
            listener.changed();
            return true;
        }
        if (phase != Phase.PLAYING || stopReason != null || !sounded) return false;
        // A rewind during an unacknowledged packet is retried every 60 ms instead of disturbing
        // it.
        if (pending) {
            clock.remove(rewindLater);
            clock.post(rewindLater, 60);
            return true;
        }
        long now = clock.now();
        long target = Math.max(0, elapsedMs() - REWIND_MS);
        int repeatLevel = levelAt(target);
        holdUntil = 0;
        selectedLevel = null;
        elapsedMs = target;
        startedAt = now - target;
        // Re-arm the pause boundaries the repeated part of the ramp passes again.
        nextPauseLevel = nextPauseAfter(Math.min(repeatLevel, outputLevel));
        clock.remove(tick);
        clock.remove(deadline);
        // A lower curve level is sent and its callback restarts the timers; otherwise the level
        // stays and only the timers restart from the new position.
        if (repeatLevel < outputLevel) sendLevel(repeatLevel, false);
        else {
            clock.post(deadline, Math.max(0, startedAt + durationMs - now));
            clock.post(tick, TICK_MS);
            listener.changed();
        }
        return true;
    }

    /**
     * Returns true when nothing is left to finish, and false when a stop was requested or is still
     * unconfirmed.
     */
    boolean suspend() {
        clock.remove(resumeEar);
        clock.remove(rewindLater);
        if (phase == Phase.RECORDED) {
            clock.remove(advance);
            return true;
        }
        if (phase == Phase.PLAYING || phase == Phase.STARTING) {
            requestStop(StopReason.PAUSE);
            return false;
        }
        if (phase == Phase.WAITING_WEAR) {
            phase = Phase.PAUSED;
            listener.changed();
            return true;
        }
        // The flag keeps the pending stop callback from playing on or scheduling an advance.
        if (phase == Phase.STOPPING) suspended = true;
        return phase == Phase.READY || phase == Phase.EAR_READY
                || phase == Phase.PAUSED || phase == Phase.EXPIRED;
    }

    void resume(boolean forceFreshRetry) {
        suspended = false;
        // An expired point is restarted from the beginning, a recorded point advances, anything
        // else resumes.
        if (forceFreshRetry || phase == Phase.EXPIRED) retry();
        else if (phase == Phase.RECORDED) next();
        else play();
    }

    private int levelAt(long millis) {
        double fraction = millis / (double) durationMs;
        // For example, half of the duration gives 0.5^1.35 ≈ 0.392, times 90 is 35, so the level
        // is -55.
        return (int) (levelFraction(fraction) * 90) - 90;
    }

    private int nextPauseAfter(int level) {
        // First 5 dB pause boundary, counting from -30, above the given level.
        int pause = -30;
        while (pause <= level) pause += 5;
        // For example, -47 gives -30, -30 gives -25, and 0 gives 5.
        return pause;
    }

    /** Maps the elapsed share of the ramp to the share of the -90..0 level range. */
    static double levelFraction(double elapsedFraction) {
        return Math.pow(Math.max(0, Math.min(1, elapsedFraction)), 1.35);
    }

    static double timeFraction(int level) {
        // Inverse of levelFraction: -55 gives (35/90)^(1/1.35) ≈ 0.497 of the ramp.
        return Math.pow((level + 90) / 90.0, 1 / 1.35);
    }

    private long levelTime(int level) {
        // For example, -55 on a 30 s ramp is about 14904 ms.
        return Math.round(durationMs * timeFraction(level));
    }

    private void sendLevel(int level, boolean firstLevel) {
        if (!transport.ready(outputSide)) {
            fail();
            return;
        }
        // The snapshot lets the callback drop a reply that arrives after an abort, after a newer
        // send, or after pending was cleared.
        int packetGeneration = generation, packetSerial = ++commandSerial;
        pending = true;
        // No acknowledgement within RETRY_MS fails the point.
        clock.post(timeout, RETRY_MS);
        transport.send(EarphoneProtocol.audiometryPayload(true, outputSide, outputFrequency,
                level, session.toneType()), ok -> {
            if (packetGeneration != generation || packetSerial != commandSerial || !pending) return;
            clock.remove(timeout);
            pending = false;
            if (!transport.ready(outputSide)) {
                fail();
                return;
            }
            // A rejected level after the earphone was removed still proceeds to the stop packet
            // rather than failing.
            if (!ok && stopReason == StopReason.WEAR) {
                sendStop();
                return;
            }
            if (!ok) {
                fail();
                return;
            }
            seekGuard.observe(outputLevel, level, clock.now());
            outputLevel = level;
            sounded = true;
            session.adjustThresholdLevel(level - session.currentDbFs());
            if (firstLevel) {
                // Ramp time starts now, offset by any start position set by a seek.
                startedAt = clock.now() - elapsedMs;
                if (stopReason == null) phase = Phase.PLAYING;
            }
            // A stop requested while this packet was in flight is sent now.
            if (stopReason != null) sendStop();
            else {
                if (selectedLevel != null) {
                    // Until the guarded target is reached, each confirmed level re-adjusts the
                    // target and sends again.
                    if (level != selectedLevel) {
                        selectedLevel = seekGuard.adjust(outputLevel, selectedLevel, clock.now());
                    }
                    if (level != selectedLevel) {
                        sendLevel(selectedLevel, false);
                        return;
                    }
                    // Hold at the selected level before the ramp continues from it.
                    selectedLevel = null;
                    // On reaching the seek target the position jumps to that level's point on the
                    // curve and holds HOLD_MS before climbing on.
                    elapsedMs = levelTime(level);
                    holdUntil = clock.now() + HOLD_MS;
                    startedAt = holdUntil - elapsedMs;
                    nextPauseLevel = nextPauseAfter(level);
                } else if (level >= nextPauseLevel) {
                    elapsedMs = levelTime(level);
                    holdUntil = clock.now() + FINAL_TRANSITION_HOLD_MS;
                    startedAt = holdUntil - elapsedMs;
                    nextPauseLevel = nextPauseAfter(level);
                }
                clock.remove(deadline);
                // The deadline fires when the curve would reach its end.
                clock.post(deadline, Math.max(0, startedAt + durationMs - clock.now()));
                clock.post(tick, TICK_MS);
                listener.changed();
            }
        });
        listener.changed();
    }

    private void tick() {
        if (phase != Phase.PLAYING || pending || stopReason != null) return;
        if (!transport.ready(outputSide)) {
            fail();
            return;
        }
        if (clock.now() < holdUntil) {
            clock.post(tick, TICK_MS);
            listener.changed();
            return;
        }
        elapsedMs = Math.max(0, Math.min(durationMs, clock.now() - startedAt));
        if (elapsedMs >= durationMs) {
            expire();
            return;
        }
        double fraction = elapsedMs / (double) durationMs;
        int nextLevel = (int) (levelFraction(fraction) * 90) - 90;
        // The level cannot pass the next pause boundary until that boundary has been reached and
        // held.
        nextLevel = Math.min(nextLevel, nextPauseLevel);
        // Never raise the level by more than 4 dB in one step.
        if (nextLevel - outputLevel > 4) {
            // A larger jump fails the point instead of being sent.
            fail();
            return;
        }
        // Levels only rise; an equal or lower curve value just reschedules the tick.
        if (nextLevel > outputLevel) sendLevel(nextLevel, false);
        else {
            clock.post(tick, TICK_MS);
            listener.changed();
        }
    }

    private void expire() {
        // Below 0 dBFS, expiry first sends one more step up, capped by the next boundary; the
        // callback reposts the deadline, so expire runs again later.
        if (phase == Phase.PLAYING && !pending && stopReason == null && outputLevel < 0) {
            int finalLevel = Math.min(0, nextPauseLevel);
            if (finalLevel - outputLevel > 4) {
                fail();
                return;
            }
            // Step up towards the final level before stopping.
            sendLevel(finalLevel, false);
        }
        else if ((phase == Phase.PLAYING && !pending) || phase == Phase.STARTING)
            requestStop(StopReason.EXPIRED);
    }

    private void requestStop(StopReason reason) {
        // Only the first stop reason is kept until the stop callback clears it.
        if (stopReason != null) return;
        // A wearing interruption preserves the tested volume for resume; the
        // other terminal actions keep the latest ramp position.
        elapsedMs = reason == StopReason.WEAR ? levelTime(outputLevel) : elapsedMs();
        selectedLevel = null;
        holdUntil = 0;
        stopReason = reason;
        phase = Phase.STOPPING;
        clock.remove(tick);
        clock.remove(deadline);
        // A stop raised during an unacknowledged packet is sent from that packet's callback.
        if (!pending) sendStop();
        listener.changed();
    }

    private void sendStop() {
        if (!transport.ready(outputSide)) {
            fail();
            return;
        }
        int packetGeneration = generation, packetSerial = ++commandSerial;
        StopReason reason = stopReason;
        // The level at the moment of stopping is what a heard stop records.
        int stoppedLevel = outputLevel;
        pending = true;
        clock.post(timeout, RETRY_MS);
        transport.send(EarphoneProtocol.audiometryPayload(false, outputSide, outputFrequency,
                stoppedLevel, session.toneType()), ok -> {
            if (packetGeneration != generation || packetSerial != commandSerial || !pending) return;
            clock.remove(timeout);
            pending = false;
            if (!ok || !transport.ready(outputSide)) {
                fail();
                return;
            }
            stopReason = null;
            sounded = false;
            if (reason == StopReason.HEARD) {
                recordedSide = outputSide;
                recordedFrequency = outputFrequency;
                recordedLevel = stoppedLevel;
                session.recordRampLevel(stoppedLevel);
                phase = Phase.RECORDED;
                listener.recorded();
                // Moves to the next point after ADVANCE_MS unless a suspend arrived meanwhile.
                if (!suspended) clock.post(advance, ADVANCE_MS);
            } else if (reason == StopReason.RETRY) {
                // A retry resets the point and plays it again, or only reports the change when
                // suspended.
                selectCurrentPoint();
                if (suspended) listener.changed();
                else play();
                return;
            } else if (reason == StopReason.PAUSE) {
                phase = Phase.PAUSED;
            } else if (reason == StopReason.WEAR) {
                elapsedMs = levelTime(outputLevel);
                // If the earphone is already back and the point is not suspended, play restarts at
                // once.
                phase = suspended ? Phase.PAUSED : Phase.WAITING_WEAR;
                if (wearAvailable && !suspended) {
                    play();
                    return;
                }
            } else {
                // An expiry resets the level and leaves the position at the end of the ramp.
                phase = Phase.EXPIRED;
                outputLevel = FittingSession.MIN_DBFS;
                elapsedMs = durationMs;
            }
            listener.changed();
        });
    }

    private void fail() {
        // Repeated failures report only once.
        if (phase == Phase.ERROR || phase == Phase.CLOSED) return;
        abort();
        phase = Phase.ERROR;
        listener.failed();
        listener.changed();
    }

    void abort() {
        // Both counters advance so any outstanding packet callback is ignored.
        generation++;
        commandSerial++;
        clock.remove(tick);
        clock.remove(deadline);
        clock.remove(timeout);
        clock.remove(advance);
        clock.remove(resumeEar);
        // An emergency stop is sent only when a tone may be sounding or a packet may be in flight.
        boolean send = pending || sounded || phase == Phase.STOPPING;
        pending = false;
        sounded = false;
        stopReason = null;
        phase = Phase.CLOSED;
        if (send) transport.emergencyStop(EarphoneProtocol.audiometryPayload(false,
                outputSide, outputFrequency, outputLevel, session.toneType()));
    }

    private enum StopReason { HEARD, PAUSE, RETRY, EXPIRED, WEAR }
}
