/*
 * Turns a SeekBar into a drag control that either moves relative to where the finger went down,
 * scaled by FineSliderDrag's sensitivity and a drag speed, or jumps to the touched track position.
 * The caller's listener is kept privately and fed by an internal listener, with fromUser forced
 * true while this class sets progress during a drag. Start and stop tracking callbacks come from
 * this class: ACTION_DOWN starts tracking, ACTION_UP stops it, and cancels, extra fingers,
 * disabling or detaching abort the drag and restore the starting value. Key presses and
 * accessibility actions that change the value also report a stop.
 */
package com.welmeto.control;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;

/** SeekBar that moves relative to the grab point with reduced sensitivity, or follows direct track touches. */
final class FineAdjustmentSeekBar extends SeekBar {
    /**
     * Chosen at construction: true maps touches to absolute track positions, false applies
     * relative scaled drags.
     */
    private final boolean directTrackTouch;
    private float startX;
    private int startProgress;
    private boolean dragging;
    /**
     * Set only around the setProgress calls made by the drag helpers, so the forwarded change is
     * reported as user-initiated.
     */
    private boolean userProgress;
    private float dragSpeed = 1f;
    private SeekBar.OnSeekBarChangeListener listener;

    FineAdjustmentSeekBar(Context context) {
        this(context, false);
    }

    FineAdjustmentSeekBar(Context context, boolean directTrackTouch) {
        super(context);
        this.directTrackTouch = directTrackTouch;
        setKeyProgressIncrement(1);
        // Registered on the superclass because the override below only stores the caller's
        // listener; the base class's own tracking callbacks are ignored so they cannot duplicate
        // this class's.
        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (FineAdjustmentSeekBar.this.listener != null) FineAdjustmentSeekBar.this.listener
                        .onProgressChanged(seekBar, progress, fromUser || userProgress);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    // The base class recomputes the key increment when the range changes; keep it at one unit.
    @Override public synchronized void setMax(int max) {
        super.setMax(max);
        setKeyProgressIncrement(1);
    }

    /**
     * Same reason as setMax: changing the minimum must not alter the one-unit key step.
     */
    @Override public synchronized void setMin(int min) {
        super.setMin(min);
        setKeyProgressIncrement(1);
    }

    void setDragSpeed(float multiplier) {
        // The negated comparison also rejects NaN, so zero, negative, NaN and infinite speeds all
        // throw.
        if (!(multiplier > 0f) || !Float.isFinite(multiplier)) {
            throw new IllegalArgumentException("drag speed");
        }
        dragSpeed = multiplier;
    }

    @Override public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    boolean isDragging() {
        return dragging;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startProgress = getProgress();
                dragging = true;
                setPressed(true);
                // Stops a scrolling parent from taking the gesture while the thumb is being
                // dragged.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this);
                // Apply the touched position right away so a tap without movement takes effect.
                if (directTrackTouch) updateDirectTouch(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return false;
                if (directTrackTouch) updateDirectTouch(event.getX());
                else updateDrag(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) return false;
                if (directTrackTouch) updateDirectTouch(event.getX());
                else updateDrag(event.getX());
                finishDrag(true);
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
            // A second finger aborts the adjustment rather than switching pointers, and the value
            // goes back to where it started.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                finishDrag(false);
                return true;
            default:
                // Other actions are consumed only while a drag is in progress.
                return dragging;
        }
    }

    private void updateDrag(float x) {
        userProgress = true;
        try {
            // Relative drag example: width 400 px, range 0–100, 200 px drag, speed 1 gives 200/400
            // × 100 × 0.35 = 17.5, rounded to 18, so a start of 50 becomes 68, or 32 under
            // right-to-left layout.
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            setProgress(FineSliderDrag.progress(startProgress, x - startX, width, getMin(),
                    getMax(), getLayoutDirection() == android.util.LayoutDirection.RTL, dragSpeed));
        } finally {
            userProgress = false;
        }
    }

    private void updateDirectTouch(float x) {
        userProgress = true;
        try {
            // Direct touch example: 100 px into a 400 px track with range 0–100 gives 25, or 75
            // under right-to-left layout.
            setProgress(FineSliderDrag.directProgress(getProgress(), x - getPaddingLeft(),
                    getWidth() - getPaddingLeft() - getPaddingRight(), getMin(), getMax(),
                    getLayoutDirection() == android.util.LayoutDirection.RTL));
        } finally {
            userProgress = false;
        }
    }

    private void finishDrag(boolean notify) {
        // The guard makes repeated calls harmless and leaves the value alone when no drag was in
        // progress.
        if (!dragging) return;
        dragging = false;
        setPressed(false);
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        if (notify) {
            if (listener != null) listener.onStopTrackingTouch(this);
        } else {
            // Cancelled gesture: restore the value from before the drag.
            setProgress(startProgress);
        }
    }

    @Override public void setEnabled(boolean enabled) {
        // Disabling during a drag aborts it and restores the starting value before the view stops
        // taking input.
        if (!enabled) finishDrag(false);
        super.setEnabled(enabled);
    }

    @Override protected void onDetachedFromWindow() {
        finishDrag(false);
        super.onDetachedFromWindow();
    }

    @Override public boolean performClick() {
        return super.performClick();
    }

    // A key press that changes the value counts as a finished adjustment.
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Comparing progress before and after the key press means a key that leaves the value
        // unchanged reports nothing.
        final int before = getProgress();
        final boolean handled = super.onKeyDown(keyCode, event);
        if (handled && getProgress() != before && listener != null) {
            listener.onStopTrackingTouch(this);
        }
        return handled;
    }

    @Override public boolean performAccessibilityAction(int action, Bundle arguments) {
        final int before = getProgress();
        final boolean handled = super.performAccessibilityAction(action, arguments);
        if (handled && getProgress() != before && listener != null) {
            listener.onStopTrackingTouch(this);
        }
        return handled;
    }
}
