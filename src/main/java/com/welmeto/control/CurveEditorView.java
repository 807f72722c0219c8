/*
 * Draws an editable polyline over a rounded plot with gain grid lines and frequency labels. A
 * touch within 24 dp of a point selects it, and a drag begins after a 180 ms hold plus 4 dp of
 * movement. configure keeps references to the caller's xs and ys arrays, and dragging writes into
 * them directly before reporting through Listener.onPointChanged, with finished set to true on
 * release. px and py map values into the plot rectangle computed in onDraw, so touch mapping uses
 * the rectangle from the latest draw. The hold runnable and the drag both stop the parent from
 * intercepting the gesture.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/** Draws a curve whose points can be selected and dragged. */
public final class CurveEditorView extends View {
    public interface Listener {
        void onSelectionChanged(int index);

        void onPointChanged(int index, int frequency, int gain, boolean finished);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF plot = new RectF();
    private final float density;
    private final CurveGridStyle grid;
    /**
     * A reused buffer for five evenly spaced gain candidates, refilled on every draw.
     */
    private final int[] candidates = new int[5];

    private int[] xs = {}, ys = {};
    private int count;
    /**
     * Defaults of 1 keep the px and py divisors non-zero before configure is called.
     */
    private int xMin, xMax = 1, yMin, yMax = 1;
    private int selected;
    private boolean dragging, holdingNode, variableX, showPointTicks;
    private float downX, downY;
    private long downTime;
    private Listener listener;
    /**
     * Fires 180 ms after a touch lands on a point, claiming the gesture from the parent even
     * before the finger moves.
     */
    private final Runnable holdRunnable = () -> {
        if (holdingNode) getParent().requestDisallowInterceptTouchEvent(true);
    };

    public CurveEditorView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        grid = new CurveGridStyle(density);
        setMinimumHeight(dp(235));
        setFocusable(true);
        setContentDescription("可拖拽声学曲线");
    }

    public void configure(int[] xs, int[] ys, int count, int xMin, int xMax, int yMin, int yMax,
                          boolean variableX, int selected, Listener listener) {
        this.xs = xs;
        this.ys = ys;
        // count is clamped to 0 through the shorter array's length, so indexing xs and ys below
        // count stays in bounds.
        this.count = Math.max(0, Math.min(count, Math.min(xs.length, ys.length)));
        this.xMin = xMin;
        // Widens an empty range to at least 1, for example xMin = xMax = 1000 becomes 1000..1001,
        // so px and py never divide by zero.
        this.xMax = Math.max(xMin + 1, xMax);
        this.yMin = yMin;
        this.yMax = Math.max(yMin + 1, yMax);
        this.variableX = variableX;
        // With no points, the selection is clamped to 0.
        this.selected = clamp(selected, 0, Math.max(0, this.count - 1));
        this.listener = listener;
        invalidate();
    }

    public void setSelectedIndex(int index) {
        selected = clamp(index, 0, Math.max(0, count - 1));
        invalidate();
    }

    public void setShowPointTicks(boolean show) {
        showPointTicks = show;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize(dp(235), heightMeasureSpec);
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The margins leave 43 dp on the left for gain labels and 31 dp at the bottom for
        // frequency labels; Math.max keeps the plot at least 1 px wide and tall on tiny views.
        plot.set(dp(43), dp(14), Math.max(dp(43) + 1f, getWidth() - dp(13)),
                Math.max(dp(14) + 1f, getHeight() - dp(31)));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(238, 246, 243));
        canvas.drawRoundRect(plot, dp(9), dp(9), paint);
        paint.setStrokeWidth(dp(1));
        paint.setTextSize(dp(10));
        paint.setColor(Color.rgb(150, 169, 164));
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i <= 4; i++) {
            // Example: yMin -12 and yMax 12 give candidates 12, 6, 0, -6 and -12.
            candidates[i] = Math.round(yMax - (yMax - yMin) * i / 4f);
        }
        for (int gain : CurveGridStyle.spacedTicks(yMin, yMax, candidates, plot.height(), dp(18))) {
            float y = py(gain);
            grid.draw(canvas, paint, plot.left, plot.right, y, gain == 0);
            // %+d always prints a sign, so the labels read +6, +0 and -6.
            canvas.drawText(String.format(Locale.ROOT, "%+d", gain), plot.left - dp(5), y + dp(3), paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        // With ticks enabled, each point's frequency gets its own tick; otherwise only the range
        // ends are labelled.
        if (showPointTicks && count > 0) {
            paint.setTextSize(dp(9));
            for (int i = 0; i < count; i++) {
                float x = px(xs[i]);
                canvas.drawLine(x, plot.bottom, x, plot.bottom + dp(5), paint);
                canvas.drawText(String.valueOf(xs[i]), x, plot.bottom + dp(18), paint);
            }
        } else {
            canvas.drawText(String.valueOf(xMin), plot.left, plot.bottom + dp(17), paint);
            canvas.drawText(String.valueOf(xMax), plot.right, plot.bottom + dp(17), paint);
        }
        if (count == 0) return;
        path.reset();
        path.moveTo(px(xs[0]), py(ys[0]));
        for (int i = 1; i < count; i++) path.lineTo(px(xs[i]), py(ys[i]));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(3));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.rgb(18, 121, 111));
        canvas.drawPath(path, paint);
        for (int i = 0; i < count; i++) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(i == selected ? Color.rgb(232, 126, 53) : Color.rgb(18, 121, 111));
            canvas.drawCircle(px(xs[i]), py(ys[i]), dp(i == selected ? 7 : 5), paint);
            if (i == selected) {
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(dp(11));
                paint.setColor(Color.rgb(20, 39, 37));
                // The label reads like "1000 / +3", and Math.max keeps it at least 11 dp below the
                // top edge.
                canvas.drawText(xs[i] + " / " + (ys[i] >= 0 ? "+" : "") + ys[i],
                        px(xs[i]), Math.max(dp(11), py(ys[i]) - dp(11)), paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        if (count == 0) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                int nearest = nearestPoint(event.getX(), event.getY());
                float dx = px(xs[nearest]) - event.getX();
                float dy = py(ys[nearest]) - event.getY();
                // A touch more than 24 dp from every point returns false without consuming the
                // event; at density 2 that threshold is 48 px.
                if (dx * dx + dy * dy > dp(24) * dp(24)) {
                    holdingNode = false;
                    return false;
                }
                holdingNode = true;
                selected = nearest;
                downX = event.getX();
                downY = event.getY();
                downTime = event.getEventTime();
                if (listener != null) listener.onSelectionChanged(selected);
                postDelayed(holdRunnable, 180);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    // Until 180 ms have passed and the finger has moved 4 dp, moves are consumed
                    // without editing, and the parent can still intercept them.
                    if (event.getEventTime() - downTime < 180) return true;
                    dx = event.getX() - downX;
                    dy = event.getY() - downY;
                    if (dx * dx + dy * dy < dp(4) * dp(4)) return true;
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                updateFromTouch(event.getX(), event.getY(), false);
                return true;
            case MotionEvent.ACTION_UP:
                // Only a real drag reports a final change with finished set to true; a tap just
                // selects.
                if (dragging) updateFromTouch(event.getX(), event.getY(), true);
                dragging = false;
                holdingNode = false;
                removeCallbacks(holdRunnable);
                getParent().requestDisallowInterceptTouchEvent(false);
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                holdingNode = false;
                removeCallbacks(holdRunnable);
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * With variableX the frequency is kept strictly between its neighbours so the points stay in
     * order; for example, neighbours 500 and 1000 restrict it to 501..999. The gain always follows
     * y, so a touch at mid-height with a range of -12..12 gives 0.
     */
    private void updateFromTouch(float x, float y, boolean finished) {
        int frequency = xs[selected];
        if (variableX) {
            float ratio = clamp01((x - plot.left) / plot.width());
            frequency = Math.round(xMin + ratio * (xMax - xMin));
            int low = selected == 0 ? xMin : xs[selected - 1] + 1;
            int high = selected == count - 1 ? xMax : xs[selected + 1] - 1;
            frequency = clamp(frequency, low, high);
        }
        float ratio = clamp01((y - plot.top) / plot.height());
        int gain = Math.round(yMax - ratio * (yMax - yMin));
        gain = clamp(gain, yMin, yMax);
        xs[selected] = frequency;
        ys[selected] = gain;
        invalidate();
        if (listener != null) listener.onPointChanged(selected, frequency, gain, finished);
    }

    /**
     * Returns the point with the smallest squared screen distance, and the lowest index on ties.
     */
    private int nearestPoint(float x, float y) {
        int index = 0;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            float dx = px(xs[i]) - x;
            float dy = py(ys[i]) - y;
            float distance = dx * dx + dy * dy;
            if (distance < best) {
                best = distance;
                index = i;
            }
        }
        return index;
    }

    private float px(int frequency) {
        return plot.left + (frequency - xMin) * plot.width() / (xMax - xMin);
    }

    private float py(int gain) {
        return plot.bottom - (gain - yMin) * plot.height() / (yMax - yMin);
    }

    private int dp(int value) {
        return Math.round(value * density);
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private static int clamp(int value, int low, int high) {
        return Math.max(low, Math.min(high, value));
    }
}
