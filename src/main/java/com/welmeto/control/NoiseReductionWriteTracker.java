package com.welmeto.control;

/** One authoritative in-flight background noise-reduction scene write. */
final class NoiseReductionWriteTracker {
    static final long TIMEOUT_MS = 5_000;

    /**
     * scene -1 means no write pending; any scene >= 0 is pending.
     */
    private int scene = -1;
    private int value = -1;
    private long deadline;

    /**
     * Replaces any pending write. Requested at 1000 ms, it expires at 6000 ms.
     */
    void request(int scene, int value, long nowMs) {
        this.scene = scene;
        this.value = value;
        deadline = nowMs + TIMEOUT_MS;
    }

    boolean isPending() {
        return scene >= 0;
    }

    int scene() {
        return scene;
    }

    int value() {
        return value;
    }

    boolean repeats(int scene, int value) {
        return isPending() && this.scene == scene && this.value == value;
    }

    /**
     * Only the pending scene shows the requested value; other scenes get the fallback.
     */
    int displayedValue(int scene, int fallbackValue) {
        return isPending() && scene == this.scene ? value : fallbackValue;
    }

    /** Exact response frame; scene and value must both belong to the pending write. */
    boolean confirm(int scene, int value) {
        if (!isPending() || scene != this.scene || value != this.value) return false;
        clear();
        return true;
    }

    /** Delivery/response failure is correlated by the requested dB value. */
    boolean failValue(int value) {
        // Matches on value alone, whatever the scene.
        if (!isPending() || value != this.value) return false;
        clear();
        return true;
    }

    boolean expire(long nowMs) {
        // Expires at the deadline itself, not only after it.
        if (!isPending() || nowMs < deadline) return false;
        clear();
        return true;
    }

    void clear() {
        scene = -1;
        value = -1;
        deadline = 0;
    }
}
