/*
 * Draws the tone curves of the selected ears on a shared grid, with a log-scaled frequency axis
 * and a dB axis that widens to fit the data. Callers push state through set, accent and
 * setCurrentSide; each stores the values and invalidates, and onDraw reads them back. Mask bit 0
 * is the left ear (index 0) and bit 1 the right ear. One Paint is reused for all drawing, so each
 * step sets the style, color and path effect it needs.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

final class ToneCurveView extends View {
    private static final int[] FREQUENCIES = {250, 1000, 4000, 8000};
    private static final String[] FREQUENCY_LABELS = {"250", "1k", "4k", "8k Hz"};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final CurveGridStyle grid;
    private ToneSettings settings = new ToneSettings();
    /**
     * Bit mask of ears to draw, where 3 means both; the default shows both ears.
     */
    private int mask = 3;
    private int additionalGainQ1;
    private final Path curveLine = new Path();
    private final Path curveFill = new Path();
    private final DashPathEffect rightDash;
    private int accent;
    /**
     * Curves expanded from each ear's band offsets, rebuilt in set so that onDraw does not expand
     * them on every frame.
     */
    private int[][] expanded = {ToneSettings.expand(settings.offset[0]), ToneSettings.expand(settings.offset[1])};
    /**
     * Vertical range used by y(); onDraw resets it to -8..8 and widens it before anything is
     * plotted.
     */
    private float low = -8;
    private float high = 8;
    /**
     * -1 means no side is chosen: both ears get the same stroke width, and synchronized both-ear
     * curves are drawn on the left.
     */
    private int currentSide = -1;
    private GestureDetector operationTaps;

    ToneCurveView(Context context) {
        super(context);
        float stroke = dp(1);
        grid = new CurveGridStyle(stroke);
        rightDash = new DashPathEffect(new float[]{dp(5), dp(3)}, 0);
        setMinimumHeight(Math.round(dp(130)));
        setContentDescription("EQ");
    }

    void accent(int color) {
        accent = color;
        invalidate();
    }

    void setCurrentSide(int side) {
        if (currentSide == side) return;
        currentSide = side;
        invalidate();
    }

    void setOperationTapListener(Runnable listener) {
        setClickable(true);
        setFocusable(true);
        setOnClickListener(view -> listener.run());
        // onDown returns true so the detector keeps receiving the rest of the gesture; single
        // tap-up and double tap both call performClick, so a quick second tap still runs the
        // listener instead of being absorbed as a double tap.
        operationTaps = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) { return true; }

            @Override public boolean onSingleTapUp(MotionEvent event) {
                performClick();
                return true;
            }

            @Override public boolean onDoubleTap(MotionEvent event) {
                performClick();
                return true;
            }
        });
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Until a listener is set, default touch handling applies; afterwards every event goes to
        // the detector and is consumed, so clicks come only from the detector.
        if (operationTaps == null) return super.onTouchEvent(event);
        operationTaps.onTouchEvent(event);
        return true;
    }

    @Override public boolean performClick() {
        // super.performClick runs the click listener set above; true is returned whether or not
        // one ran.
        super.performClick();
        return true;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    void set(ToneSettings value, int selected) {
        set(value, selected, 0);
    }

    /**
     * temporaryGainQ1 is added to every band at half its value, so 3 raises the whole plot by 1.5;
     * the shorter overload passes 0.
     */
    void set(ToneSettings value, int selected, int temporaryGainQ1) {
        settings = value.copy();
        mask = selected;
        additionalGainQ1 = temporaryGainQ1;
        expanded = new int[][]{ToneSettings.expand(settings.offset[0]), ToneSettings.expand(settings.offset[1])};
        invalidate();
    }

    private float displayTotal(int ear, int band) {
        return settings.total(ear, band) + additionalGainQ1 * .5f;
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = resolveSize((int) dp(140), heightSpec);
        setMeasuredDimension(width, height);
    }

    private float x(float hz) {
        // Maps 125..8000 Hz logarithmically onto 0..1 because 8000 / 125 = 64; 1000 Hz gives log 8
        // / log 64 = 0.5, halfway between dp(34) and the width minus dp(12). Frequencies under 125
        // are clamped to the left edge.
        float ratio = (float) (Math.log(Math.max(125, hz) / 125.0) / Math.log(64));
        return dp(34) + ratio * (getWidth() - dp(46));
    }

    private float y(float db) {
        float top = dp(13);
        float usable = getHeight() - dp(40);
        // high maps to dp(13) and low to dp(13) plus the usable height; with the default -8..8, a
        // value of 0 lands halfway.
        return top + usable * (high - db) / (high - low);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextSize(dp(10));
        paint.setStrokeWidth(dp(.6f));
        paint.setPathEffect(null);
        low = -8;
        high = 8;
        // Only selected ears widen the range, using floor and ceil, so a total of 9.5 lifts high
        // to 10.
        for (int ear = 0; ear < 2; ear++) {
            if ((mask & 1 << ear) == 0) continue;
            for (int band = 0; band < ToneSettings.BANDS; band++) {
                low = Math.min(low, (float) Math.floor(displayTotal(ear, band)));
                high = Math.max(high, (float) Math.ceil(displayTotal(ear, band)));
            }
        }
        paint.setColor(0xff5e7074);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("dB", 0, dp(9), paint);
        // When the usable height is under 100 dp, ticks are spaced 8 dB apart instead of 4, giving
        // fewer grid lines.
        int tickStep = getHeight() - dp(40) < dp(100) ? 8 : 4;
        for (int db : CurveGridStyle.ticks((int) low, (int) high,
                tickStep, getHeight() - dp(40), dp(18))) {
            grid.draw(canvas, paint, x(125), x(8000), y(db), db == 0);
            paint.setColor(0xff5e7074);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText((db > 0 ? "+" : "") + db, dp(27), y(db) + dp(3), paint);
        }
        for (int i = 0; i < FREQUENCIES.length; i++) {
            paint.setColor(0xffdcebea);
            canvas.drawLine(x(FREQUENCIES[i]), y(high), x(FREQUENCIES[i]), y(low), paint);
            paint.setColor(0xff5e7074);
            // The last label is right-aligned, so the longer "8k Hz" text ends at its line instead
            // of centering on it.
            paint.setTextAlign(i == 3 ? Paint.Align.RIGHT : Paint.Align.CENTER);
            canvas.drawText(FREQUENCY_LABELS[i], x(FREQUENCIES[i]), getHeight() - dp(5), paint);
        }
        boolean synchronizedBoth = Arrays.equals(settings.offset[0], settings.offset[1])
                && settings.shiftQ1[0] == settings.shiftQ1[1];
        // In both-ear mode, identical curves are drawn only once, on the current side.
        for (int ear = 0; ear < 2; ear++) {
            // With mask 3 and synchronized curves, a currentSide of 1 keeps the right ear, and 0
            // or -1 keeps the left.
            if ((mask & 1 << ear) == 0 || (mask == 3 && synchronizedBoth
                    && ear != (currentSide == 1 ? 1 : 0))) continue;
            int[] values = expanded[ear];
            // The ear's own shift plus the temporary gain, halved, moves the whole curve up or
            // down.
            float shift = (settings.shiftQ1[ear] + additionalGainQ1) * .5f;
            curveLine.rewind();
            // Points sit every 250 Hz from 125 Hz, so expanded must hold at least 32 values; index
            // 31 is at 7875 Hz and is repeated at 8000 Hz to reach the right edge.
            curveLine.moveTo(x(125), y(values[0] + shift));
            for (int point = 1; point < 32; point++) {
                curveLine.lineTo(x(125 + point * 250), y(values[point] + shift));
            }
            curveLine.lineTo(x(8000), y(values[31] + shift));
            // The fill copies the line and closes along the 0 line, shading the area between the
            // curve and zero.
            curveFill.set(curveLine);
            curveFill.lineTo(x(8000), y(0));
            curveFill.lineTo(x(125), y(0));
            curveFill.close();
            paint.setStyle(Paint.Style.FILL);
            // The left fill takes the accent's RGB with alpha 0x16 when an accent is set, or a
            // fixed default otherwise; the right ear always uses its own fixed color.
            paint.setColor(ear == 0 ? accent == 0 ?
                    0x16087f7b :
                    accent & 0xffffff | 0x16000000 : 0x162c6daa);
            canvas.drawPath(curveFill, paint);
            paint.setStyle(Paint.Style.STROKE);
            // Stroke is 2 dp when no side is current, 3 dp for the current ear and 1.5 dp for the
            // other one.
            paint.setStrokeWidth(dp(currentSide < 0 ? 2 : ear == currentSide ? 3 : 1.5f));
            paint.setColor(ear == 0 ? accent == 0 ?
                    0xff087f7b : accent : 0xff2c6daa);
            // The right curve is dashed, so it can be told apart from the left where they overlap.
            paint.setPathEffect(ear == 1 ? rightDash : null);
            canvas.drawPath(curveLine, paint);
            // Reset so that the next ear starts from an undashed fill paint.
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
