package com.welmeto.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.IntConsumer;

/**
 * The ramp's intensity curve: time runs left to right over the ramp's seconds and the level rises
 * from -90 at the bottom to 0 at the top along FittingRampPlayback.levelFraction. The part already
 * played is filled up to the current level. Dragging along the curve picks a level, handed to seek
 * on release.
 */
final class FittingRampIntensityView extends View {
    private static final int MUTED = 0xFF647987;
    private static final int GREEN = 0xFF007D85;
    private static final int LINE = 0xFFDDE7EB;

    private final IntConsumer seek;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int level = FittingSession.MIN_DBFS;
    private int seconds = FittingRampPlayback.DEFAULT_SECONDS;
    private boolean active;
    // The level under the finger while dragging, Integer.MIN_VALUE otherwise.
    private int dragLevel = Integer.MIN_VALUE;

    FittingRampIntensityView(Context context, IntConsumer seek) {
        super(context);
        this.seek = seek;
    }

    void show(int level, int seconds, boolean active) {
        this.level = Math.max(FittingSession.MIN_DBFS,
                Math.min(FittingSession.MAX_DBFS, level));
        this.seconds = seconds;
        this.active = active;
        if (!active) dragLevel = Integer.MIN_VALUE;
        invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float left() { return dp(16); }
    private float right() { return getWidth() - dp(16); }
    private float top() { return dp(14); }
    private float bottom() { return getHeight() - dp(26); }

    private float x(double timeFraction) { return (float) (left() + timeFraction * (right() - left())); }
    private float y(double levelFraction) { return (float) (bottom() - levelFraction * (bottom() - top())); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int shown = dragLevel != Integer.MIN_VALUE ? dragLevel : level;
        double reached = FittingRampPlayback.timeFraction(shown);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(LINE);
        canvas.drawLine(left(), bottom(), right(), bottom(), paint);
        canvas.drawLine(left(), top(), right(), top(), paint);
        // One tick and label every 10 s of the ramp.
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(11));
        for (int s = 0; s <= seconds; s += 10) {
            float tx = x(s / (double) Math.max(1, seconds));
            // The last label ends at the right edge instead of running past it.
            paint.setTextAlign(s + 10 > seconds ? Paint.Align.RIGHT : Paint.Align.CENTER);
            paint.setColor(LINE);
            canvas.drawLine(tx, bottom(), tx, bottom() + dp(4), paint);
            paint.setColor(MUTED);
            canvas.drawText(s + "s", tx, bottom() + dp(18), paint);
        }
        // The played part of the curve, filled down to the bottom line.
        path.reset();
        path.moveTo(x(0), bottom());
        for (int i = 0; i <= 60; i++) {
            double t = reached * i / 60;
            path.lineTo(x(t), y(FittingRampPlayback.levelFraction(t)));
        }
        path.lineTo(x(reached), bottom());
        path.close();
        paint.setColor(active ? 0x33007D85 : 0x22647987);
        canvas.drawPath(path, paint);
        // The whole curve.
        path.reset();
        for (int i = 0; i <= 60; i++) {
            double t = i / 60.0;
            if (i == 0) path.moveTo(x(t), y(0));
            else path.lineTo(x(t), y(FittingRampPlayback.levelFraction(t)));
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(active ? GREEN : MUTED);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x(reached), y((shown + 90) / 90.0), dp(6), paint);
    }

    /** The level on the curve at touch position x: levelFraction of the time share, over -90..0. */
    private int levelAt(float touchX) {
        double share = Math.max(0, Math.min(1, (touchX - left()) / Math.max(1f, right() - left())));
        return (int) Math.round(-90 + 90 * FittingRampPlayback.levelFraction(share));
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!active) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                getParent().requestDisallowInterceptTouchEvent(true);
                dragLevel = levelAt(event.getX());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                int chosen = levelAt(event.getX());
                dragLevel = Integer.MIN_VALUE;
                getParent().requestDisallowInterceptTouchEvent(false);
                seek.accept(chosen);
                performClick();
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragLevel = Integer.MIN_VALUE;
                getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
