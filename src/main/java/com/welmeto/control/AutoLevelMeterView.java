/*
 * Draws one microphone's sound level as a semicircular gauge from 20 to 120 dB, with a numeric
 * reading and a trace of recent samples beneath it. bind copies what it needs from an
 * AutoLevelController, including an oldest-first copy of that microphone's ring buffer, and
 * invalidates only when a compared value has changed. onDraw works only from those copied fields.
 * Levels are held in half-dB units, so the gauge, label and trace all divide them by two.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.Locale;

final class AutoLevelMeterView extends View {
    private static final int[] COLORS = {
            0xFF23B8C0, 0xFF11A69B, 0xFFD3AC3B,
            0xFFE27B3D, 0xFFC64C46
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private final Path trace = new Path();
    private final int side;
    private final boolean compact;
    /**
     * Sized to the controller's ring buffer, so the spacing of trace points stays fixed however
     * many samples exist.
     */
    private final int[] history = new int[AutoLevelController.MAX_HISTORY];
    private final boolean[] validHistory = new boolean[history.length];

    /**
     * These start values make the first bind copy everything, unless the controller happens to
     * hold exactly -1 and MIN_VALUE.
     */
    private int epoch = -1;
    private int raw = Integer.MIN_VALUE;
    private int valueQ1;
    private int offset;
    private int percent;
    private int historySize;
    private boolean valid;
    private boolean running;

    AutoLevelMeterView(Context context) {
        this(context, 0);
    }

    AutoLevelMeterView(Context context, int side) {
        this(context, side, false);
    }

    AutoLevelMeterView(Context context, int side, boolean compact) {
        super(context);
        this.side = side;
        this.compact = compact;
        setTag("auto.level.meter." + side);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * side picks the microphone, so it must be a valid index into controller.microphones.
     */
    void bind(AutoLevelController controller) {
        AutoLevelController.Calibration calibration =
                controller.calibration == null
                        ? AutoLevelController.Calibration.defaults()
                        : controller.calibration;
        AutoLevelController.Mic microphone = controller.microphones[side];
        // A reading is shown only when SPL is ready, this microphone is valid and the live data is
        // valid.
        boolean nextValid = controller.splReady() && microphone.valid
                && controller.liveValid;
        // Copying and redrawing are skipped when every compared input is unchanged; the history
        // buffer itself is not compared.
        if (epoch == controller.meterEpoch
                && raw == microphone.dbfs
                && valid == nextValid
                && running == controller.monitoring()
                && offset == calibration.offsetQ1
                && percent == calibration.percent) return;
        epoch = controller.meterEpoch;
        raw = microphone.dbfs;
        valid = nextValid;
        running = controller.monitoring();
        offset = calibration.offsetQ1;
        percent = calibration.percent;
        // The result is treated below as half-dB units.
        valueQ1 = calibration.splQ1(raw);
        historySize = microphone.historySize;
        for (int i = 0; i < historySize; i++) {
            // Unrolls the ring buffer oldest first: with buffer length N, write index 2 and size
            // 5, the sources are N-3, N-2, N-1, 0 and 1.
            int source = (microphone.historyWrite - historySize + i
                    + history.length) % history.length;
            history[i] = microphone.history[source];
            validHistory[i] = microphone.historyValid[source];
        }
        invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private void line(Canvas canvas, float centerX, float centerY, float radius,
                      float degrees, float length) {
        float radians = (float) Math.toRadians(degrees);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        canvas.drawLine(centerX + cos * (radius - length),
                centerY + sin * (radius - length),
                centerX + cos * radius,
                centerY + sin * radius, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float centerX = width * 0.5F;
        float baseline = height * 0.58F;
        // The radius is bounded by both width and height; in compact mode the centre sits a fixed
        // 16 dp margin plus the radius from the top.
        float radius = Math.min(width * (compact ? 0.41F : 0.43F),
                height * 0.52F);
        float stroke = dp(compact ? 5F : 7F);
        float centerY = compact
                ? dp(16F) + radius
                : baseline;
        arc.set(centerX - radius, centerY - radius,
                centerX + radius, centerY + radius);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Five coloured 35-degree segments start at 180 degrees, 36 degrees apart, leaving
        // 1-degree gaps across the upper half-circle.
        for (int i = 0; i < COLORS.length; i++) {
            paint.setColor(COLORS[i]);
            canvas.drawArc(arc, 180F + i * 36F, 35F, false, paint);
        }
        paint.setStrokeCap(Paint.Cap.BUTT);

        paint.setColor(0xFF607A7E);
        paint.setStrokeWidth(dp(1F));
        // Each dB is 1.8 degrees from the left end, so 20 dB lies at 180, 70 dB at 270 (straight
        // up) and 120 dB at 360; ticks fall every 5 dB and are longer every 10.
        for (int db = 20; db <= 120; db += 5) {
            float degrees = 180F + (db - 20) * 1.8F;
            line(canvas, centerX, centerY, radius + dp(11F), degrees,
                    dp(db % 10 == 0 ? 8F : 4F));
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        // Labels follow the user's font scale but never grow beyond an eighth of the radius.
        paint.setTextSize(Math.min(dp(11F) * getResources().getConfiguration().fontScale,
                radius / 8F));
        for (int db = 20; db <= 120; db += 20) {
            float degrees = 180F + (db - 20) * 1.8F;
            double radians = Math.toRadians(degrees);
            canvas.drawText(Integer.toString(db),
                    centerX + (radius - dp(20F)) * (float) Math.cos(radians),
                    centerY + (radius - dp(20F)) * (float) Math.sin(radians) + dp(4F),
                    paint);
        }

        if (valid) {
            // Clamps the half-dB value to the scale, so 250 gives 125 dB and is drawn at 120.
            float db = Math.max(20F, Math.min(120F, valueQ1 / 2F));
            float degrees = 180F + (db - 20F) * 1.8F;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3F));
            paint.setColor(0xFF007F80);
            // The length equals the radius, so the needle runs from the centre out to the
            // shortened radius.
            line(canvas, centerX, centerY,
                    radius - dp(compact ? 20F : 34F), degrees,
                    radius - dp(compact ? 20F : 34F));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX, centerY, dp(5F), paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(valid ? 0xFF153B40 : 0xFF82989B);
        paint.setTextSize(Math.min(dp(28F) * getResources().getConfiguration().fontScale,
                radius / 3F));
        // Odd half-dB values show one decimal, so 145 shows 72.5 and 144 shows 72; an invalid
        // reading shows an em dash.
        String value = valid
                ? (valueQ1 % 2 == 0
                ? Integer.toString(valueQ1 / 2)
                : String.format(Locale.ROOT, "%.1f", valueQ1 / 2D))
                : "\u2014";
        canvas.drawText(value + " dB", centerX, centerY + dp(30F), paint);

        float graphTop = centerY + dp(45F);
        float graphBottom = height - dp(5F);
        float graphLeft = dp(6F);
        float graphRight = width - dp(6F);
        paint.setColor(0xFFE1EBEC);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1F));
        // Three guide lines mark the top, middle and bottom of the trace area.
        for (int i = 0; i < 3; i++) {
            float y = graphTop + (graphBottom - graphTop) * i / 2F;
            canvas.drawLine(graphLeft, y, graphRight, y, paint);
        }
        trace.rewind();
        boolean opened = false;
        for (int i = 0; i < historySize; i++) {
            // An invalid sample breaks the line, so the next valid one starts a new subpath;
            // points are one buffer-slot width apart, so only a full buffer reaches the left edge.
            if (!validHistory[i]) {
                opened = false;
                continue;
            }
            // Newest sample sits at the right edge.
            float x = graphRight - (historySize - 1 - i)
                    * (graphRight - graphLeft) / (history.length - 1);
            // Samples are clamped to 20 to 120 dB and scaled so that 20 dB lies on the bottom line
            // and 120 dB on the top.
            float level = Math.max(20F, Math.min(120F, history[i] / 2F));
            float y = graphBottom - (level - 20F) / 100F * (graphBottom - graphTop);
            if (opened) trace.lineTo(x, y);
            else trace.moveTo(x, y);
            opened = true;
        }
        paint.setColor(0xFF009F9D);
        paint.setStrokeWidth(dp(2F));
        canvas.drawPath(trace, paint);
    }
}
