/*
 * Draws a custom indeterminate spinner without calling ProgressBar's own drawing: a pale full ring
 * with a 100-degree teal arc whose angle follows uptime, redrawn every animation frame while the
 * view is shown.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.widget.ProgressBar;

final class LtPrescriptionSpinner extends ProgressBar {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    LtPrescriptionSpinner(Context context) {
        super(context);
        setIndeterminate(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insets by the stroke width plus one pixel so the stroke is not clipped at the view
        // edges.
        float inset = paint.getStrokeWidth() + 1;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setColor(0xFFDCEBEA);
        canvas.drawOval(bounds, paint);
        paint.setColor(0xFF087F7B);
        // One turn per 1200 ms, because 0.3 degrees per ms times 1200 is 360; the −90 offset
        // starts the arc at the top.
        long elapsed = SystemClock.uptimeMillis() % 1200;
        float start = elapsed * 0.3f - 90;
        canvas.drawArc(bounds, start, 100, false, paint);
        if (isShown()) postInvalidateOnAnimation();
    }

}
