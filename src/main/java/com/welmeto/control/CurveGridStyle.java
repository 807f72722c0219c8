/*
 * Draws one horizontal grid line at a time and picks which integer tick values to keep along an
 * axis. draw() borrows the caller's Paint, styles it as a solid major line or a dashed minor line,
 * and restores it afterwards. ticks() builds the multiples of a step inside a range and passes
 * them to spacedTicks(), which always keeps the range ends (and zero when the range spans it) and
 * drops any tick drawn too close to one already kept.
 */
package com.welmeto.control;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;

import java.util.TreeSet;

final class CurveGridStyle {
    /**
     * Display scale factor; stroke widths and dash lengths are multiplied by it.
     */
    private final float density;
    /**
     * Minor-line dash pattern: 4 density units on, then 4 off.
     */
    private final DashPathEffect dash;
    /**
     * One Path reused by every draw() call and rewound each time.
     */
    private final Path line = new Path();
    CurveGridStyle(float density) {
        this.density = density;
        float span = 4f * density;
        dash = new DashPathEffect(new float[]{span, span}, 0f);
    }
    /**
     * Saves the five Paint properties it changes and restores them at the end, so the caller's
     * Paint is left as it was. Major lines are solid and 0.9 units wide; minor lines are dashed
     * and 0.6 units wide.
     */
    void draw(Canvas canvas, Paint paint, float left, float right, float y, boolean major) {
        int color = paint.getColor();
        float width = paint.getStrokeWidth();
        Paint.Style style = paint.getStyle();
        Paint.Cap cap = paint.getStrokeCap();
        PathEffect effect = paint.getPathEffect();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setColor(major ? 0xFF9BBFBC : 0xFFD4E2DF);
        paint.setStrokeWidth((major ? 0.9f : 0.6f) * density);
        paint.setPathEffect(major ? null : dash);
        line.rewind();
        line.moveTo(left, y);
        line.lineTo(right, y);
        canvas.drawPath(line, paint);
        paint.setPathEffect(effect); paint.setStrokeCap(cap); paint.setStyle(style); paint.setColor(color); paint.setStrokeWidth(width);
    }
    /** Generate snapped ticks plus bounded endpoints. */
    static int[] ticks(int low, int high, int step, float span, float minGap) {
        if (step <= 0) throw new IllegalArgumentException("Grid step");
        TreeSet<Integer> values = new TreeSet<>();
        // Starts at the first multiple of step at or above low and stops before high, e.g. low -7,
        // step 5: ceil(-1.4) = -1, so -5, 0, 5 up to high.
        for (int x = (int) Math.ceil(low / (double) step) * step; x < high; x += step) values.add(x);
        int[] ordinary = new int[values.size()]; int index = 0;
        for (int value : values) ordinary[index++] = value;
        return spacedTicks(low, high, ordinary, span, minGap);
    }
    static int[] spacedTicks(int low, int high, int[] ordinary, float span, float minGap) {
        // An empty or inverted range yields the single value low.
        if (high <= low) return new int[]{low};
        TreeSet<Integer> values = new TreeSet<>();
        values.add(low); values.add(high);
        if (low <= 0 && high >= 0) values.add(0);
        TreeSet<Integer> sorted = new TreeSet<>();
        for (int value : ordinary) sorted.add(value);
        for (int value : sorted) {
            if (value <= low || value >= high) continue;
            boolean closeToBoundary = false;
            for (int boundary : values) {
                // Converts the value gap to a pixel gap over span. With low 0, high 100, span 200
                // and minGap 24: 10 against 0 gives 20 px and is dropped; 20 gives 40 px and is
                // kept; 30 against 20 gives 20 px and is dropped. Accepted ticks join values, so
                // they also count as neighbours for later ones.
                if (Math.abs(value - boundary) * span / (high - low) < minGap) { closeToBoundary = true; break; }
            }
            if (!closeToBoundary) values.add(value);
        }
        int[] result = new int[values.size()]; int index = 0;
        for (int value : values) result[index++] = value;
        return result;
    }
}
