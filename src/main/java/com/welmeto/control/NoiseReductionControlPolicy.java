/*
 * Maps touch input on the noise-reduction control to progress values. It also orders outgoing
 * frames so that only the newest noise write waits in the queue. Both progress helpers clamp to
 * 0..maxProgress and mirror direction for right-to-left layouts.
 */
package com.welmeto.control;

import java.util.ArrayList;
import java.util.Queue;

final class NoiseReductionControlPolicy {
    static final float DRAG_SENSITIVITY = 0.4725f;
    static final long LEGACY_READBACK_DELAY_MS = 422;

    static int dragProgress(int startProgress, float dragDistancePx, int trackPx,
                            int maxProgress, boolean rtl) {
        if (trackPx <= 0 || !Float.isFinite(dragDistancePx)) return Math.max(0, Math.min(maxProgress, startProgress));
        // Drag is relative and damped: 200 px on a 400 px track with max 100 gives 0.5 * 100 *
        // 0.4725 = 23.625, rounded to 24, so a start of 50 ends at 74.
        long delta = Math.round(dragDistancePx / trackPx * maxProgress * DRAG_SENSITIVITY * (rtl ? -1 : 1));
        return (int) Math.max(0, Math.min(maxProgress, (long) startProgress + delta));
    }

    static int tapProgress(float xFromStart, int trackPx, int maxProgress, boolean rtl) {
        if (trackPx <= 0 || !Float.isFinite(xFromStart)) return 0;
        float ratio = Math.max(0f, Math.min(1f, xFromStart / trackPx));
        if (rtl) ratio = 1f - ratio;
        // Tap is absolute: x of 100 on a 400 px track with max 20 gives 5, or 15 in right-to-left.
        return Math.round(ratio * maxProgress);
    }

    private static int command(byte[] frame) {
        // The command is the big-endian pair at bytes 6 and 7; -1 marks a frame too short to carry
        // one.
        return frame == null || frame.length < 8 ? -1 : ((frame[6] & 0xff) << 8) | (frame[7] & 0xff);
    }

    private static boolean noiseWrite(byte[] frame) {
        return command(frame) == 528
                && frame.length == 9
                && EarphoneProtocol.noiseReductionDbFromRaw(frame[8]) >= 0;
    }

    private static boolean read(byte[] frame) {
        if (frame == null || frame.length < 8) return false;
        if (frame.length == 9 && command(frame) == 524 && frame[8] == 0) return true;
        if (frame.length != 8) return false;
        int command = command(frame);
        return command == 524 || command == 528
                || command == 539 || command == 541
                || command == 543 || command == 531
                || command == 532 || command == 553
                || command == 554;
    }

    static void enqueueLatest(Queue<byte[]> queue, byte[] latestNoiseWrite) {
        if (!noiseWrite(latestNoiseWrite)) throw new IllegalArgumentException("noise write");
        ArrayList<byte[]> frames = new ArrayList<>(queue);
        // barrier ends just past the last frame that is neither a noise write nor a read, so
        // writes are never moved ahead of it.
        int barrier = 0;
        for (int i = 0; i < frames.size(); i++) {
            if (!noiseWrite(frames.get(i)) && !read(frames.get(i))) barrier = i + 1;
        }
        for (int i = frames.size() - 1; i >= barrier; i--) {
            if (noiseWrite(frames.get(i))) frames.remove(i);
        }
        // Older noise writes after the barrier are dropped, and the new one goes ahead of any
        // reads there: [other, read, write, read] becomes [other, new, read, read].
        frames.add(barrier, latestNoiseWrite);
        queue.clear();
        queue.addAll(frames);
    }
}
