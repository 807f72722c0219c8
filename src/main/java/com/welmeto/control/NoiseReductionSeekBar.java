/*
 * Turns raw touches into a drag that starts only past the touch slop. The drag reverts on cancel,
 * a mostly vertical move, a second finger, disabling or detaching. The client listener gets
 * progress changes flagged as from the user during these updates and a start on touch down. It
 * gets a stop only when a gesture, key press or accessibility action commits a changed value.
 */
package com.welmeto.control;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.SeekBar;

/**
 * SeekBar that lets a native vertical list scroll until the finger has clearly
 * become a horizontal value adjustment.
 */
final class NoiseReductionSeekBar extends SeekBar {
    private final int touchSlop;
    private OnSeekBarChangeListener listener;
    private boolean dragging;
    private boolean moved;
    /**
     * Set only around setProgress in update, so the wrapped listener reports those changes as from
     * the user.
     */
    private boolean userProgress;
    private float startX;
    private float startY;
    private int startProgress;

    NoiseReductionSeekBar(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setKeyProgressIncrement(1);
        // The base class's own tracking callbacks are swallowed; this class calls
        // onStartTrackingTouch and onStopTrackingTouch itself.
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) listener.onProgressChanged(seekBar, progress, fromUser || userProgress);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /**
     * Stores the client listener instead of replacing the internal wrapper registered in the
     * constructor.
     */
    @Override public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    boolean isDragging() { return dragging; }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                moved = false;
                startX = event.getX();
                startY = event.getY();
                startProgress = getProgress();
                setPressed(true);
                // Parents may not intercept until the gesture is committed or abandoned; finish
                // releases this.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return false;
                // A move past the slop that is mostly vertical, before any horizontal slop was
                // crossed, abandons the gesture and restores the start value. Returning false and
                // releasing interception lets the enclosing list scroll.
                if (!moved && Math.abs(event.getY() - startY) > touchSlop
                        && Math.abs(event.getY() - startY) > Math.abs(event.getX() - startX)) {
                    finish(false);
                    return false;
                }
                update(event.getX(), false);
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) return false;
                // With finalPosition set, a release that never crossed the slop still moves the
                // thumb to the tapped spot.
                update(event.getX(), true);
                finish(true);
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
            // A second finger abandons the gesture the same way a cancel does.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                finish(false);
                return true;
            default:
                return dragging;
        }
    }

    private void update(float x, boolean finalPosition) {
        if (Math.abs(x - startX) > touchSlop) moved = true;
        // Before the horizontal slop is crossed, moves change nothing.
        if (!moved && !finalPosition) return;
        int trackPx = getWidth() - getPaddingLeft() - getPaddingRight();
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        userProgress = true;
        try {
            setProgress(moved
                    ? NoiseReductionControlPolicy.dragProgress(startProgress, x - startX, trackPx, getMax(), rtl)
                    : NoiseReductionControlPolicy.tapProgress(x - getPaddingLeft(), trackPx, getMax(), rtl));
        } finally {
            // Reset in finally so that a throwing listener cannot leave later programmatic changes
            // flagged as from the user.
            userProgress = false;
        }
    }

    private void finish(boolean committed) {
        // Can be called repeatedly; only the first call after a touch down has any effect.
        if (!dragging) return;
        dragging = false;
        setPressed(false);
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        if (committed) {
            if (listener != null && getProgress() != startProgress) listener.onStopTrackingTouch(this);
        } else {
            // This restore runs with userProgress clear.
            setProgress(startProgress);
        }
    }

    @Override public void setEnabled(boolean enabled) {
        if (!enabled) finish(false);
        super.setEnabled(enabled);
    }

    @Override protected void onDetachedFromWindow() {
        finish(false);
        super.onDetachedFromWindow();
    }

    @Override public boolean performClick() {
        return super.performClick();
    }

    /**
     * Key presses bypass the touch path, so a changed value is reported as a stop right away.
     * Accessibility actions below follow the same rule.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        int before = getProgress();
        boolean handled = super.onKeyDown(keyCode, event);
        if (handled && before != getProgress() && listener != null) listener.onStopTrackingTouch(this);
        return handled;
    }

    @Override public boolean performAccessibilityAction(int action, Bundle arguments) {
        int before = getProgress();
        boolean handled = super.performAccessibilityAction(action, arguments);
        if (handled && before != getProgress() && listener != null) listener.onStopTrackingTouch(this);
        return handled;
    }
}
