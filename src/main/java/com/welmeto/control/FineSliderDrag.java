package com.welmeto.control;

/**
 * Converts horizontal drags and touch positions on a seek bar track into progress values.
 */
final class FineSliderDrag {
    /** Fraction of the normal horizontal drag travel to retain. */
    static final float SENSITIVITY = 0.35f;

    /**
     * Full-speed variant with a multiplier of 1.
     */
    static int progress(int startProgress, float dragDistanceX, int trackWidth,
                        int min, int max, boolean rightToLeftPlacement) {
        return progress(startProgress, dragDistanceX, trackWidth, min, max,
                rightToLeftPlacement, 1f);
    }

    /**
     * Convert horizontal travel from the grab point into a new value.
     *
     * <p>A normal LTR slider moves toward {@code max} when the finger moves
     * right. Android reverses a right-to-left slider's <i>visual</i> placement,
     * so the opposite horizontal direction must map to the same {@code max}.
     *
     * <p>The delta is deliberately reduced so each screen-space pixel maps to a
     * small, repeatable value step instead of spanning the control in one swipe.
     */
    static int progress(int startProgress, float dragDistanceX, int trackWidth,
                        int min, int max, boolean rightToLeftPlacement,
                        float dragSpeed) {
        // An empty or inverted range always yields min.
        if (max <= min) return min;
        if (trackWidth <= 0 || Float.isNaN(dragDistanceX)
                || Float.isInfinite(dragDistanceX)) {
            // Unusable input leaves the start value in place, clamped into range.
            return Math.max(min, Math.min(max, startProgress));
        }
        // Example: a 150px drag on a 300px track over 0..100 at speed 1 gives 150/300*100*0.35 =
        // 17.5, which rounds to 18. Right-to-left gives -17.5, which Math.round makes -17.
        long displacement = Math.round(dragDistanceX / trackWidth * (max - min)
                * SENSITIVITY * dragSpeed * (rightToLeftPlacement ? -1f : 1f));
        // Adding in long keeps the sum from overflowing before the clamp.
        long target = (long) startProgress + displacement;
        return (int) Math.max(min, Math.min(max, target));
    }

    /**
     * Map a touch x-coordinate, relative to the track's left edge, directly to a value.
     * Falls back to the clamped current value when the track has no width or the
     * coordinate is not finite.
     */
    static int directProgress(int startProgress, float touchXInTrack, int trackWidth,
                              int min, int max, boolean rightToLeftPlacement) {
        int initial = Math.max(min, Math.min(max, startProgress));
        if (max <= min) return min;
        if (trackWidth <= 0 || Float.isNaN(touchXInTrack)
                || Float.isInfinite(touchXInTrack)) return initial;
        // Example: x=75 on a 300px track over 0..100 gives fraction 0.25 and value 25.
        // Right-to-left gives 75.
        float fraction = touchXInTrack / trackWidth;
        if (fraction < 0f) fraction = 0f;
        if (fraction > 1f) fraction = 1f;
        if (rightToLeftPlacement) fraction = 1f - fraction;
        return Math.max(min, Math.min(max, Math.round(min + (max - min) * fraction)));
    }
}
