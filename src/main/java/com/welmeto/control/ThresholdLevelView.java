/*
 * Implements a level control, driven by touch, keys and accessibility, that holds an integer value
 * clamped to [minimum, maximum]. It draws either a vertical track with a value bubble to its right
 * or a horizontal track with the bubble above the handle. After construction, each change goes
 * through setValue, which clamps the value and reports the old and new value to a
 * ThresholdLevelGuard. Drags and key or accessibility steps first ask that guard, through limit or
 * adjust, how far the value may move. A drag calls begin, then repeated updates, then finish on
 * the guard, and a cancel restores the value held at touch-down. A held-back upward move shows a
 * timed hint.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * All geometry is in density-scaled pixels, so a constant such as 12f means 12 dp. One Paint and
 * two Paths are reused across draws, so text alignment and shader are put back after each
 * temporary change.
 */
final class ThresholdLevelView extends View {
    private static final int TEAL = Color.rgb(0, 139, 144);

    /**
     * Called only when the value changes during a drag, and on cancel, release, key steps and
     * accessibility steps. fromUser is true for a drag release or an adjust step, and false for
     * intermediate drag updates and for a cancel.
     */
    interface Listener {
        void changed(int level, boolean fromUser);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();
    private final Path track = new Path();
    private final ThresholdLevelGuard levelGuard;
    private final int minimum;
    private final int maximum;
    private final String waitHint;

    private Listener listener;
    /**
     * Built lazily in onDraw for the current orientation and size, and shared by both draw paths.
     */
    private LinearGradient trackGradient;
    private int value;
    /**
     * Only 1, 3 or 5. It sets both the key and accessibility step and the snapping grid for touch
     * positions.
     */
    private int step = 1;
    private boolean dragging;
    /**
     * The value and the touch coordinate along the track, captured at ACTION_DOWN. Bubble drags
     * measure their delta from these, and a cancel reverts to downValue.
     */
    private int downValue;
    private float downPosition;
    private boolean horizontal;
    /**
     * True when the touch began on the bubble (vertical) or near the handle (horizontal). The drag
     * then moves the value relative to its start instead of jumping to the finger.
     */
    private boolean bubbleDrag;
    /**
     * Uptime in milliseconds until which the wait hint is drawn. It is zero until the first
     * blocked upward move.
     */
    private long blockedUntil;

    /**
     * Gives the guard the current uptime as its start time. The second constructor lets a caller
     * supply its own guard.
     */
    ThresholdLevelView(Context context, int minimum, int maximum, int initial, int language) {
        this(context, minimum, maximum, initial, language, new ThresholdLevelGuard(SystemClock.uptimeMillis()));
    }

    ThresholdLevelView(Context context, int minimum, int maximum, int initial, int language,
                       ThresholdLevelGuard levelGuard) {
        super(context);
        this.levelGuard = levelGuard;
        this.minimum = minimum;
        this.maximum = maximum;
        // An out-of-range initial value is clamped, e.g. 130 with maximum 120 becomes 120. The
        // guard is bound to the clamped value, not the argument.
        this.value = Math.max(minimum, Math.min(maximum, initial));
        levelGuard.bind(value, SystemClock.uptimeMillis());
        waitHint = AppText.translate("\u8bf7\u7a0d\u5019\u518d\u8c03\u9ad8", language);
        setFocusable(true);
        setClickable(true);
        setContentDescription(AppText.translate("\u6d4b\u8bd5\u7535\u5e73", language));
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
        // Dropped so the next draw rebuilds the gradient for the new orientation.
        trackGradient = null;
        requestLayout();
        invalidate();
    }

    boolean isHorizontal() {
        return horizontal;
    }

    void setStep(int step) {
        // Any other value falls back to 1, e.g. setStep(2) gives a step of 1.
        this.step = step == 3 || step == 5 ? step : 1;
    }

    boolean isDragging() {
        return dragging;
    }

    int value() {
        return value;
    }

    /**
     * Clamps and hands the previous and new value to the guard even when they are equal. It does
     * not notify the listener, so callers that need a callback send it themselves.
     */
    void setValue(int candidate) {
        int previous = value;
        value = Math.max(minimum, Math.min(maximum, candidate));
        levelGuard.observe(previous, value, SystemClock.uptimeMillis());
        invalidate();
    }

    private float density() {
        return getResources().getDisplayMetrics().density;
    }

    private float top() {
        return density() * 12f;
    }

    private float bottom() {
        return getHeight() - density() * 12f;
    }

    /**
     * Maps the value linearly from bottom (minimum) to top (maximum), then keeps the handle centre
     * 17 dp inside both ends. For example, with density 1 and height 300, top is 12 and bottom is
     * 288, so the minimum maps to 288 and is clamped to 271.
     */
    private float handleCenterY() {
        float proportion = (float) (value - minimum) / (float) (maximum - minimum);
        float y = bottom() - (bottom() - top()) * proportion;
        return Math.max(top() + density() * 17f, Math.min(bottom() - density() * 17f, y));
    }

    /**
     * The bubble starts 15 dp right of the track centre at 39% of the width and runs to the right
     * edge. Its hit band is 22 dp above and below the handle centre.
     */
    private boolean bubbleHit(float x, float y) {
        return x >= getWidth() * .39f + density() * 15f
                && x <= getWidth()
                && Math.abs(y - handleCenterY()) <= density() * 22f;
    }

    private float startX() {
        return density() * 20f;
    }

    private float endX() {
        return getWidth() - density() * 20f;
    }

    private float trackY() {
        return getHeight() - density() * 22f;
    }

    /**
     * The horizontal twin of handleCenterY, clamped only to the track ends, with no inset.
     */
    private float handleCenterX() {
        float proportion = (float) (value - minimum) / (float) (maximum - minimum);
        float x = startX() + (endX() - startX()) * proportion;
        return Math.max(startX(), Math.min(endX(), x));
    }

    private boolean handleHit(float x) {
        return Math.abs(x - handleCenterX()) <= density() * 30f;
    }

    /**
     * While capturing, asks the parent not to intercept the touch stream, so a scrolling container
     * does not steal the drag.
     */
    private void captureDrag(boolean capture) {
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(capture);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The gradient depends on the size, so the next draw builds it again for either
        // orientation.
        trackGradient = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (horizontal) { drawHorizontal(canvas); return; }
        float density = density();
        float center = getWidth() * .39f;
        float top = top(), bottom = bottom();
        float width = 17f * density;
        // Unlike the handle, the fill is not inset, so it reaches the track ends at minimum and
        // maximum.
        float fillTop = bottom - (value - minimum) * (bottom - top) / (maximum - minimum);
        if (trackGradient == null) {
            trackGradient = new LinearGradient(
                    center - width / 2f,
                    0,
                    center + width / 2f,
                    0,
                    Color.rgb(0, 164, 168),
                    Color.rgb(0, 122, 127),
                    Shader.TileMode.CLAMP);
        }
        paint.setColor(Color.rgb(229, 234, 235));
        canvas.drawRoundRect(center - width / 2f, top, center + width / 2f, bottom, width / 2f, width / 2f, paint);

        canvas.save();
        track.rewind();
        track.addRoundRect(
                center - width / 2f,
                top,
                center + width / 2f,
                bottom,
                width / 2f,
                width / 2f,
                Path.Direction.CW
        );
        // Clipping to the rounded track keeps the square fill rectangle from spilling past the
        // rounded ends.
        canvas.clipPath(track);
        paint.setColor(TEAL);
        paint.setShader(trackGradient);
        canvas.drawRect(center - width / 2f, fillTop, center + width / 2f, bottom, paint);
        paint.setShader(null);
        canvas.restore();

        paint.setStrokeWidth(density);
        paint.setColor(Color.rgb(143, 149, 158));
        // 21 tick marks, with i from 0 through 20, split the track into 20 equal spans on both
        // sides.
        for (int i = 0; i <= 20; i++) {
            float y = top + (bottom - top) * i / 20f;
            canvas.drawLine(center - width / 2f - 12f * density, y, center - width / 2f - 4f * density, y, paint);
            canvas.drawLine(center + width / 2f + 4f * density, y, center + width / 2f + 12f * density, y, paint);
        }

        float handleY = handleCenterY();
        paint.setColor(Color.rgb(214, 222, 223));
        canvas.drawRoundRect(center - 19f * density, handleY - width, center + 19f * density, handleY + 19f * density, 9f * density, 9f * density, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(center - 18f * density, handleY - 18f * density, center + 18f * density, handleY + width, 9f * density, 9f * density, paint);
        paint.setColor(TEAL);
        paint.setStrokeWidth(2.5f * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = -1; i <= 1; i++) canvas.drawLine(center - 6f * density, handleY + i * 5f * density, center + 6f * density, handleY + i * 5f * density, paint);

        // The bubble runs from 23 dp right of the track centre to 1 dp short of the view's right
        // edge. Its width therefore depends only on the view width.
        float bubbleLeft = center + 23f * density;
        float bubbleRight = getWidth() - density;
        // Compared against the current uptime on every draw. The delayed invalidate posted by
        // noteBlocked brings about the redraw that removes the hint.
        if (SystemClock.uptimeMillis() < blockedUntil) {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(12f * density);
            paint.setTextAlign(Paint.Align.CENTER);
            // The hint goes above the bubble when the bubble top is more than 30 dp below the
            // track top, and below the handle otherwise.
            float hintY = handleY - 19f * density > top + 30f * density
                    ? handleY - 26f * density
                    : handleY + 36f * density;
            // Capped at half the bubble span, so the hint box never grows wider than the bubble.
            float hintWidth = Math.min(
                    (bubbleRight - bubbleLeft) / 2f,
                    paint.measureText(waitHint) / 2f + 6f * density
            );
            float hintCenter = (bubbleLeft + bubbleRight) / 2f;
            paint.setColor(Color.rgb(255, 241, 222));
            canvas.drawRoundRect(
                    hintCenter - hintWidth,
                    hintY - 13f * density,
                    hintCenter + hintWidth,
                    hintY + 5f * density,
                    6f * density,
                    6f * density,
                    paint
            );
            paint.setColor(Color.rgb(161, 92, 0));
            canvas.drawText(waitHint, hintCenter, hintY, paint);
            // Reset to LEFT because the wide layout below draws its text from a left x coordinate.
            paint.setTextAlign(Paint.Align.LEFT);
        }
        paint.setColor(TEAL);
        canvas.drawRoundRect(bubbleLeft, handleY - 19f * density, bubbleRight, handleY + 19f * density, 10f * density, 10f * density, paint);
        arrow.rewind();
        arrow.moveTo(bubbleLeft, handleY - 6f * density);
        arrow.lineTo(bubbleLeft - 8f * density, handleY);
        arrow.lineTo(bubbleLeft, handleY + 6f * density);
        canvas.drawPath(arrow, paint);

        String number = HearingThresholdUnits.number(value);
        float contentWidth = bubbleRight - bubbleLeft;
        // A narrow bubble, under 82 dp, stacks the number above the unit, each centred, instead of
        // scaling one line down.
        if (contentWidth < 82f * density) {
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(23f * density);
            float textCenter = (bubbleLeft + bubbleRight) / 2f;
            canvas.drawText(number, textCenter, handleY + density, paint);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(11f * density);
            canvas.drawText("dB HL", textCenter, handleY + 14f * density, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            return;
        }
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(28f * density);
        float numberWidth = paint.measureText(number);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(14f * density);
        float unitWidth = paint.measureText("dB HL");
        float totalWidth = numberWidth + unitWidth + 3f * density;
        float available = bubbleRight - bubbleLeft;
        // Shrinks the text only when the line plus 12 dp of padding does not fit. For example,
        // with density 1, an available width of 100 and a totalWidth of 110, the scale is
        // (100-12)/110 = 0.8, and the line is centred at 88 px wide.
        float fitScale = Math.min(1f, (available - 12f * density) / totalWidth);
        float left = (bubbleLeft + bubbleRight - totalWidth * fitScale) / 2f;
        float baseline = handleY + 9f * density * fitScale;
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(28f * density * fitScale);
        canvas.drawText(number, left, baseline, paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(14f * density * fitScale);
        // The unit offset is scaled by the same factor as the text, so the 3 dp gap keeps its
        // proportion.
        canvas.drawText("dB HL", left + (numberWidth + 3f * density) * fitScale, baseline, paint);
    }

    /**
     * Draws the horizontal layout: a track near the bottom filled up to the handle, ticks below
     * it, and a value bubble above whose pointer follows the handle.
     */
    private void drawHorizontal(Canvas canvas) {
        float density = density();
        float left = startX(), right = endX(), center = trackY();
        float trackHeight = 17f * density;
        float x = handleCenterX();
        if (trackGradient == null) {
            trackGradient = new LinearGradient(
                    0f,
                    center - trackHeight / 2f,
                    0f,
                    center + trackHeight / 2f,
                    Color.rgb(0, 164, 168),
                    Color.rgb(0, 122, 127),
                    Shader.TileMode.CLAMP
            );
        }
        paint.setColor(Color.rgb(229, 234, 235));
        canvas.drawRoundRect(
                left,
                center - trackHeight / 2f,
                right,
                center + trackHeight / 2f,
                trackHeight / 2f,
                trackHeight / 2f,
                paint
        );
        canvas.save();
        track.rewind();
        track.addRoundRect(
                left,
                center - trackHeight / 2f,
                right,
                center + trackHeight / 2f,
                trackHeight / 2f,
                trackHeight / 2f,
                Path.Direction.CW
        );
        canvas.clipPath(track);
        paint.setColor(TEAL);
        paint.setShader(trackGradient);
        canvas.drawRect(left, center - trackHeight / 2f, x, center + trackHeight / 2f, paint);
        paint.setShader(null);
        canvas.restore();
        paint.setStrokeWidth(density);
        paint.setColor(Color.rgb(143, 149, 158));
        for (int i = 0; i <= 20; i++) {
            float mark = left + (right - left) * i / 20f;
            canvas.drawLine(mark, center + trackHeight / 2f + 4f * density, mark, center + trackHeight / 2f + 10f * density, paint);
        }
        paint.setColor(Color.rgb(214, 222, 223));
        canvas.drawRoundRect(
                x - trackHeight,
                center - 19f * density,
                x + 19f * density,
                center + 19f * density,
                9f * density,
                9f * density,
                paint
        );
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(
                x - 18f * density,
                center - 18f * density,
                x + trackHeight,
                center + 18f * density,
                9f * density,
                9f * density,
                paint
        );
        paint.setColor(TEAL);
        paint.setStrokeWidth(2.5f * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = -1; i <= 1; i++) {
            float grip = x + i * 5f * density;
            canvas.drawLine(grip, center - 6f * density, grip, center + 6f * density, paint);
        }
        String number = HearingThresholdUnits.number(value);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(24f * density);
        float numberWidth = paint.measureText(number);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(13f * density);
        float bubbleWidth = numberWidth + paint.measureText("dB HL") + 3f * density;
        float bubbleHalf = bubbleWidth / 2f + 10f * density;
        // Keeps the whole bubble 1 dp inside the view, so near the ends it stops following the
        // handle.
        float bubbleCenter = Math.max(bubbleHalf + density, Math.min(getWidth() - bubbleHalf - density, x));
        float bubbleBottom = center - 22f * density;
        float bubbleTop = bubbleBottom - 36f * density;
        paint.setColor(TEAL);
        canvas.drawRoundRect(
                bubbleCenter - bubbleHalf,
                bubbleTop,
                bubbleCenter + bubbleHalf,
                bubbleBottom,
                10f * density,
                10f * density,
                paint
        );
        // The pointer tracks the handle but stays 10 dp inside the bubble's sides, clear of its
        // rounded corners.
        float pointerX = Math.max(
                bubbleCenter - bubbleHalf + 10f * density,
                Math.min(bubbleCenter + bubbleHalf - 10f * density, x)
        );
        arrow.rewind();
        arrow.moveTo(pointerX - 6f * density, bubbleBottom);
        arrow.lineTo(pointerX, bubbleBottom + 7f * density);
        arrow.lineTo(pointerX + 6f * density, bubbleBottom);
        canvas.drawPath(arrow, paint);
        float numberLeft = bubbleCenter - bubbleWidth / 2f;
        float baseline = bubbleBottom - 10f * density;
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(24f * density);
        canvas.drawText(number, numberLeft, baseline, paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(13f * density);
        canvas.drawText("dB HL", numberLeft + numberWidth + 3f * density, baseline, paint);
        if (SystemClock.uptimeMillis() < blockedUntil) {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(12f * density);
            float hintWidth = paint.measureText(waitHint) / 2f + 6f * density;
            // The hint sits on the side of the bubble with more room: to the right when the bubble
            // is in the left half, otherwise to the left. It is clamped 1 dp inside the view.
            float hintCenter = bubbleCenter < getWidth() / 2f
                    ? Math.min(getWidth() - hintWidth - density, bubbleCenter + bubbleHalf + hintWidth + 6f * density)
                    : Math.max(hintWidth + density, bubbleCenter - bubbleHalf - hintWidth - 6f * density);
            float hintY = (bubbleTop + bubbleBottom) / 2f + 4f * density;
            paint.setColor(Color.rgb(255, 241, 222));
            canvas.drawRoundRect(
                    hintCenter - hintWidth,
                    hintY - 13f * density,
                    hintCenter + hintWidth,
                    hintY + 5f * density,
                    6f * density,
                    6f * density,
                    paint
            );
            paint.setColor(Color.rgb(161, 92, 0));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(waitHint, hintCenter, hintY, paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }

    /**
     * Turns a touch coordinate into a requested value, lets the guard cap it, and then applies it.
     * In absolute mode the coordinate snaps to the step grid from minimum, and progress exactly 1
     * gives maximum even when the range is not a multiple of the step. For example, with minimum
     * -10, maximum 120, step 5 and progress 0.5, 0.5*130/5 = 13, which gives -10+65 = 55.
     */
    private void updateFromTouch(float position) {
        int raw;
        if (bubbleDrag) {
            float from = horizontal ? startX() : top();
            float to = horizontal ? endX() : bottom();
            // Screen y grows downward, so vertical drags are flipped to make dragging up raise the
            // value. downPosition holds x in horizontal mode.
            float delta = horizontal ? position - downPosition : downPosition - position;
            // The delta is scaled by range over track length and rounded to whole steps. For
            // example, a 100 px drag on a 400 px track, with a range of 130 and a step of 5, gives
            // 100*130/400/5 = 6.5, which rounds to 7, so the value moves 35. The Math.max(1f, ...)
            // keeps a zero-length track from dividing by zero.
            raw = downValue + Math.round(
                    delta * (maximum - minimum) / Math.max(1f, to - from) / step
            ) * step;
        } else if (horizontal) {
            float progress = Math.max(0, Math.min(1, (position - startX()) / Math.max(1, endX() - startX())));
            raw = progress == 1 ? maximum : minimum + Math.round(
                    progress * (maximum - minimum) / step
            ) * step;
        } else {
            float progress = Math.max(0, Math.min(1, (bottom() - position) / Math.max(1, bottom() - top())));
            raw = progress == 1 ? maximum : minimum + Math.round(
                    progress * (maximum - minimum) / step
            ) * step;
        }
        int old = value;
        int requested = Math.max(minimum, Math.min(maximum, raw));
        // The guard receives the clamped request and returns what it allows. This may be lower
        // than requested.
        int allowed = levelGuard.limit(old, requested);
        setValue(allowed);
        // The hint appears only when the finger asked to go higher and the guard held the value
        // below the clamped request.
        if (raw > old && value < requested) noteBlocked();
        if (listener != null && old != value) listener.changed(value, false);
    }

    private float along(MotionEvent event) {
        return horizontal ? event.getX() : event.getY();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Becoming disabled mid-drag reverts to the touch-down value and closes the guard session
        // without notifying the listener, and the event is refused.
        if (!isEnabled()) {
            if (dragging) {
                setValue(downValue);
                dragging = false;
                levelGuard.finish(value, SystemClock.uptimeMillis());
                captureDrag(false);
            }
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Horizontal touches always start a drag; hitting within 30 dp of the handle only
                // switches to relative mode. Vertical touches start only on the bubble or within
                // 28 dp of the track centre.
                bubbleDrag = horizontal
                        ? handleHit(event.getX())
                        : bubbleHit(event.getX(), event.getY());
                if (!horizontal && !bubbleDrag
                        && Math.abs(event.getX() - getWidth() * .39f) > density() * 28f) {
                    return false;
                }
                // Capture downValue and downPosition before the first update. The guard session, cancel
                // and the bubble delta all measure from the value before this touch moved it.
                downValue = value;
                levelGuard.begin(downValue, SystemClock.uptimeMillis());
                downPosition = along(event);
                dragging = true;
                captureDrag(true);
                // In bubble mode the first update has a delta of zero, so a tap on the bubble
                // leaves the value unchanged. A tap on the track jumps to that point.
                updateFromTouch(along(event));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return false;
                updateFromTouch(along(event));
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                // Restores the value from before the touch and reports it, even when it matches
                // the current value.
                setValue(downValue);
                dragging = false;
                levelGuard.finish(value, SystemClock.uptimeMillis());
                captureDrag(false);
                if (listener != null) listener.changed(value, false);
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) return false;
                // The release position is applied once more before the session is closed. The
                // final value is reported with fromUser true.
                updateFromTouch(along(event));
                dragging = false;
                levelGuard.finish(value, SystemClock.uptimeMillis());
                captureDrag(false);
                performClick();
                if (listener != null) listener.changed(value, true);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Refused while disabled or during a drag, so the key or action is left unconsumed. Otherwise
     * it returns true even when the range or the guard keeps the value where it is. A blocked
     * upward step shows the hint.
     */
    boolean adjust(int direction) {
        if (!isEnabled() || dragging) return false;
        int old = value;
        int requested = Math.max(minimum, Math.min(maximum, value + direction));
        int allowed = levelGuard.adjust(old, requested, SystemClock.uptimeMillis());
        if (direction > 0 && allowed < requested) noteBlocked();
        if (allowed == value) return true;
        setValue(allowed);
        if (listener != null) listener.changed(value, true);
        return true;
    }

    /**
     * The hint stays for 1200 ms. The redraw 50 ms after that finds the time passed and drops the
     * hint.
     */
    private void noteBlocked() {
        blockedUntil = SystemClock.uptimeMillis() + 1200L;
        invalidate();
        postInvalidateDelayed(1250L);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Left and right keys act only in horizontal mode. Up and down step the value in both
     * orientations.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (horizontal && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) return adjust(step);
        if (horizontal && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) return adjust(-step);
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) return adjust(step);
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) return adjust(-step);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName("android.widget.SeekBar");
        info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
                AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT,
                HearingThresholdUnits.hl(minimum),
                HearingThresholdUnits.hl(maximum),
                HearingThresholdUnits.hl(value)
        ));
        info.setText(HearingThresholdUnits.label(value));
        if (isEnabled()) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
        }
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle args) {
        // Scroll forward and backward step by the same amount as the arrow keys and share adjust's
        // guard check and return rules.
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) return adjust(step);
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) return adjust(-step);
        return super.performAccessibilityAction(action, args);
    }
}
