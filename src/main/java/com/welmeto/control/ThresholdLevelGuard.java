/*
 * Caps how far a dBFS level may rise in one adjustment, while letting it fall freely. Each adjust
 * call runs begin, limit and finish in that order. Begin sets a ceiling from the current level and
 * whether the pause since the last change has elapsed. Limit clamps the request to that ceiling,
 * and finish restarts the pause after a change at or above the gate.
 */
package com.welmeto.control;

final class ThresholdLevelGuard {
    static final int TOP_DBFS = 0;
    static final int SECOND_STOP_DBFS = -15;
    static final int GATE_DBFS = -30;
    static final int MAX_RISE_DB = 5;
    static final long STEP_PAUSE_MS = 200L;
    static final long PAUSE_MS = 600L;

    private boolean stepped;
    private boolean gated = true;
    /**
     * The ceiling may rise above the current level only once the caller's now reaches this time.
     */
    private long readyAt;
    private boolean observed;
    private boolean changed;
    private boolean active;
    private int ceiling;
    private int observedLevel;

    ThresholdLevelGuard(long now) {
        reset(now);
    }

    static ThresholdLevelGuard ungated(long now) {
        ThresholdLevelGuard guard = new ThresholdLevelGuard(now);
        guard.gated = false;
        return guard;
    }

    static ThresholdLevelGuard stepped(long now) {
        ThresholdLevelGuard guard = new ThresholdLevelGuard(now);
        guard.stepped = true;
        // The constructor's reset ran before stepped was set, so it used the longer pause; this
        // second reset applies the stepped pause.
        guard.reset(now);
        return guard;
    }

    private long pauseMs() {
        return stepped ? STEP_PAUSE_MS : PAUSE_MS;
    }

    void reset(long now) {
        readyAt = now + pauseMs();
        observed = false;
        changed = false;
        active = false;
        ceiling = GATE_DBFS;
    }

    void bind(int level, long now) {
        // Before any level has been seen, previous equals current, so the first binding does not
        // restart the pause.
        observe(observed ? observedLevel : level, level, now);
    }

    // A level change from outside an adjustment restarts the pause before the ceiling may rise.
    void observe(int previous, int current, long now) {
        if (!active && previous != current) {
            readyAt = now + pauseMs();
        }
        observedLevel = current;
        observed = true;
    }

    void begin(int current, long now) {
        bind(current, now);
        active = true;
        changed = false;
        if (stepped) {
            // While paused on a stop, the ceiling stays at that stop; otherwise it moves to the next stop up.
            ceiling = (current != GATE_DBFS && current != SECOND_STOP_DBFS) || now >= readyAt
                    ? stopAbove(current)
                    : current;
        } else {
            // For example, at -20 with the pause elapsed the ceiling is -15; while still paused it
            // stays at -20; below -30 it is the gate itself.
            ceiling = current >= GATE_DBFS
                    ? current + (now >= readyAt ? MAX_RISE_DB : 0)
                    : GATE_DBFS;
        }
    }

    int limit(int current, int requested) {
        if (requested < current) {
            // A request below the current level lowers the ceiling, so later limit calls in the
            // same adjustment cannot climb back above it; stepped mode rounds up to a stop, so -20
            // gives -15.
            ceiling = Math.min(ceiling, stepped
                    ? stopAtOrAbove(requested)
                    : Math.max(GATE_DBFS, requested));
        }
        // Ungated guards still track the ceiling but never clamp to it.
        int adjusted = gated ? Math.min(requested, ceiling) : requested;
        if (adjusted != current) changed = true;
        return adjusted;
    }

    void finish(int adjusted, long now) {
        active = false;
        // A change that ends below the gate leaves the pause untouched.
        if (changed && adjusted >= GATE_DBFS) {
            readyAt = now + pauseMs();
        }
        observedLevel = adjusted;
        observed = true;
    }

    int adjust(int current, int requested, long now) {
        begin(current, now);
        int adjusted = limit(current, requested);
        finish(adjusted, now);
        return adjusted;
    }

    boolean active() {
        return active;
    }

    private int stopAbove(int current) {
        if (current < GATE_DBFS) return GATE_DBFS;
        if (current < SECOND_STOP_DBFS) return SECOND_STOP_DBFS;
        return TOP_DBFS;
    }

    private int stopAtOrAbove(int current) {
        if (current <= GATE_DBFS) return GATE_DBFS;
        if (current <= SECOND_STOP_DBFS) return SECOND_STOP_DBFS;
        return TOP_DBFS;
    }
}
