/*
 * A vertical fader for one tone band that draws its own track, zero line and thumb over a SeekBar
 * whose progress runs from 0 to maximum minus minimum. The band value in dB is minimum plus
 * progress, and the shown value adds displayOffset to that. Owners call range, display, highlight
 * and accent, which only change state and redraw. Touch is handled here rather than by SeekBar: a
 * press becomes a drag only after the finger passes the touch slop, and a drag reports through
 * adjusting, change and finished. Key and accessibility changes report focus, change and finished
 * in one go.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;

final class ToneBandSlider extends SeekBar {

  /**
   * Callbacks receive the raw band value in dB, without displayOffset.
   */
  interface Listener {
    void change(int db);

    void focus();

    void finished();

    /**
     * Called once when a touch drag starts; by default it is treated the same as focus.
     */
    default void adjusting() {
      focus();
    }
  }

  static final int SECONDARY_BODY = 0xFF2C6DAA;
  static final int SECONDARY_EDGE = 0xFF1D4F80;

  static final int ZERO_BAR = 0xFF2FA08F;

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Listener listener;
  private final int touchSlop;

  /**
   * Raw dB bounds; progress 0 maps to minimum and getMax() maps to maximum.
   */
  private int minimum = -8;
  private int maximum = 8;
  /**
   * Added to raw values for drawing, displayedDb and accessibility, so a raw range of -8..8 with
   * offset 2 shows as -6..10.
   */
  private float displayOffset;
  private boolean rightEar;
  private boolean selectedBand;
  /**
   * Per-gesture copy of focusOnlyFirst taken on ACTION_DOWN, so calling highlight mid-gesture does
   * not alter a press already in progress.
   */
  private boolean focusOnly;
  private boolean focusOnlyFirst;

  /**
   * Thumb size in dp, set by highlight.
   */
  private float thumbWidth = 28.75f;
  private float thumbHeight = 14f;

  /**
   * gesture is true between an accepted down and its end, dragging once the slop was passed and
   * adjusting was sent, and moved once the finger left the slop at any point; downY is the press
   * point they measure from.
   */
  private boolean gesture;
  private boolean dragging;
  private boolean moved;
  private float downY;

  /**
   * Optional colours from accent in the order selected, pressed-selected, unselected body, then
   * edge; when set they replace both the built-in and the right-ear colours.
   */
  private int[] accent;

  ToneBandSlider(Context context, Listener listener) {
    super(context);
    this.listener = listener;
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    setMax(maximum - minimum);
    setKeyProgressIncrement(1);
    setBackgroundColor(Color.TRANSPARENT);
    // Only changes that reach SeekBar's own handling, such as arrow keys in steps of 1, arrive
    // here as user changes, because touches are consumed by onTouchEvent and setProgress from code
    // reports fromUser false; each one is sent as a complete focus, change, finished sequence.
    setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (fromUser) {
          listener.focus();
          listener.change(minimum + progress);
          listener.finished();
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar bar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar bar) {
      }
    });
  }

  private float dp(float value) {
    return value * getResources().getDisplayMetrics().density;
  }

  /**
   * Skips setMax when nothing changed; progress is not touched here, so the same progress now
   * reads as the new minimum plus progress.
   */
  void range(int minimum, int maximum) {
    if (this.minimum == minimum && this.maximum == maximum) {
      return;
    }
    this.minimum = minimum;
    this.maximum = maximum;
    setMax(maximum - minimum);
  }

  /**
   * Redraws only when the offset or the ear actually changes.
   */
  void display(float offset, boolean rightEar) {
    if (displayOffset == offset && this.rightEar == rightEar) {
      return;
    }
    displayOffset = offset;
    this.rightEar = rightEar;
    invalidate();
  }

  float displayedDb() {
    return minimum + getProgress() + displayOffset;
  }

  private float lowShown() {
    return minimum + displayOffset;
  }

  private float highShown() {
    return maximum + displayOffset;
  }

  /**
   * Linear map from shown dB to y, with low values at the bottom: for range -8..8, offset 0, top
   * 10 and bottom 110, 4 dB gives 110 - 100 * 12/16 = 35. Values outside the shown range pin to
   * the ends, and the max with 1 keeps an empty range from dividing by zero.
   */
  private float yFor(float db, float top, float bottom) {
    float clamped = Math.max(lowShown(), Math.min(highShown(), db));
    return bottom - (bottom - top) * (clamped - lowShown()) / Math.max(1, maximum - minimum);
  }

  /**
   * Sizes the thumb by how close this band is to the selected one: selected gets 25 width units
   * and 18 dp height, compact distance 2 gets 17 units and 14 dp, farther compact bands 8 units
   * and 12 dp, any other band 23 units and 16 dp; one unit is 1.25 dp, so 25 units is 31.25 dp.
   */
  void highlight(boolean selected, int distance, boolean compact) {
    selectedBand = selected;
    // In compact mode, a band more than 1 from the zoomed band only takes focus on its first press
    // and never drags from it.
    focusOnlyFirst = compact && distance > 1;
    setSelected(selected);
    int widthUnits = selected ? 25 : compact && distance > 1 ? distance == 2 ? 17 : 8 : 23;
    thumbWidth = widthUnits * 1.25f;
    thumbHeight = selected ? 18f : (compact && distance > 1 ? (distance == 2 ? 14f : 12f) : 16f);
    invalidate();
  }

  @Override
  protected synchronized void onDraw(Canvas canvas) {
    float centerX = getWidth() / 2f;
    float top = dp(10f);
    float bottom = Math.max(top, getHeight() - dp(10f));
    paint.setColor(0xFFDCEBEA);
    paint.setStrokeWidth(dp(4f));
    paint.setStrokeCap(Paint.Cap.ROUND);
    canvas.drawLine(centerX, top, centerX, bottom, paint);
    paint.setColor(selectedBand ? 0xFF527D77 : 0xFF8EA7A3);
    paint.setStrokeWidth(dp(1.5f));
    canvas.drawLine(centerX, top, centerX, bottom, paint);

    // The zero line is drawn only when 0 dB lies inside the shown range; it stops 8 dp from each
    // side, or 3 dp when the view is 24 dp wide or narrower.
    if (lowShown() <= 0f && 0f <= highShown()) {
      float zeroY = yFor(0f, top, bottom);
      float zeroHalf = getWidth() > dp(24f) ? dp(6f) : dp(1f);
      float zeroSpan = Math.max(dp(1f), getWidth() / 2f - zeroHalf);
      paint.setColor(0xFFDCEBEA);
      paint.setStrokeWidth(dp(1f));
      paint.setStrokeCap(Paint.Cap.ROUND);
      canvas.drawLine(centerX - zeroSpan + dp(2f), zeroY, centerX + zeroSpan - dp(2f), zeroY, paint);
    }

    // The thumb is narrowed to fit the view, keeping 1 dp of margin per side, but its half-width
    // never goes below 2 dp.
    float halfWidth = Math.min(dp(thumbWidth) / 2f, Math.max(dp(2f), getWidth() / 2f - dp(1f)));
    drawFader(canvas, centerX, yFor(displayedDb(), top, bottom), halfWidth, dp(thumbHeight) / 2f);
    if (isFocused()) {
      paint.setColor(0xFF087F7B);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(1f));
      canvas.drawRoundRect(dp(1f), dp(1f), getWidth() - dp(1f), getHeight() - dp(1f), dp(5f), dp(5f), paint);
      paint.setStyle(Paint.Style.FILL);
    }
  }

  void accent(int selectedBody, int pressedBody, int unselectedBody, int edge) {
    accent = new int[]{selectedBody, pressedBody, unselectedBody, edge};
    invalidate();
  }

  /**
   * Accent colours take precedence over rightEar; without them the right ear uses the secondary
   * palette regardless of selection or press.
   */
  private void drawFader(Canvas canvas, float cx, float cy, float halfWidth, float halfHeight) {
    if (accent != null) {
      int body = selectedBand ? (isPressed() ? accent[1] : accent[0]) : accent[2];
      drawFader(canvas, cx, cy, halfWidth, halfHeight, body, accent[3]);
      return;
    }
    int main = rightEar ? SECONDARY_BODY : (selectedBand ? (isPressed() ? 0xFF064E4A : 0xFF126A64) : 0xFF42595D);
    int mainEdge = rightEar ? SECONDARY_EDGE : (selectedBand ? 0xFF064E4A : 0xFF263A3E);
    drawFader(canvas, cx, cy, halfWidth, halfHeight, main, mainEdge);
  }

  /**
   * Paints a shadow shifted 1 dp down, then the body, its edge, and three grip lines at the centre
   * and at 0.54 of the half-height above and below, inset by up to 3 dp; a disabled thumb uses
   * fixed grey fills.
   */
  private void drawFader(Canvas canvas, float cx, float cy, float halfWidth, float halfHeight, int body, int edge) {
    float radius = dp(2f);
    float inset = Math.min(dp(3f), halfWidth * 0.3f);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0x26000000);
    canvas.drawRoundRect(cx - halfWidth, cy - halfHeight + dp(1f), cx + halfWidth, cy + halfHeight + dp(1f), radius, radius, paint);
    paint.setColor(isEnabled() ? body : 0xFF829391);
    canvas.drawRoundRect(cx - halfWidth, cy - halfHeight, cx + halfWidth, cy + halfHeight, radius, radius, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(dp(1f));
    paint.setColor(edge);
    canvas.drawRoundRect(cx - halfWidth, cy - halfHeight, cx + halfWidth, cy + halfHeight, radius, radius, paint);
    paint.setColor(isEnabled() ? 0xFFF0FFFB : 0xFFCCD7D3);
    paint.setStrokeWidth(dp(thumbHeight * 0.08f));
    float line = halfHeight * 0.54f;
    for (int i = -1; i <= 1; i++) {
      float y = cy + i * line;
      canvas.drawLine(cx - halfWidth + inset, y, cx + halfWidth - inset, y, paint);
    }
    paint.setStyle(Paint.Style.FILL);
  }

  /**
   * Inverse of yFor using the same 10 dp padding: with density 1, height 120 and y 35, fraction is
   * 0.25, dB is -8 + 0.75 * 16 = 4 and progress is 12. change fires only when the rounded, clamped
   * progress differs, so small moves within one step send nothing.
   */
  private void update(float y) {
    float top = dp(10f);
    float span = Math.max(1f, getHeight() - dp(20f));
    float fraction = Math.max(0f, Math.min(1f, (y - top) / span));
    float db = lowShown() + (1f - fraction) * (maximum - minimum);
    int progress = Math.round(db - displayOffset) - minimum;
    int clamped = Math.max(0, Math.min(getMax(), progress));
    if (clamped != getProgress()) {
      setProgress(clamped);
      listener.change(minimum + clamped);
    }
  }

  /**
   * Once moved is set it stays set for the gesture, even if the finger returns. A focus-only press
   * never drags, yet still counts as moved, so releasing it after sliding skips the click.
   */
  private void moveGesture(float y) {
    if (Math.abs(y - downY) > touchSlop) moved = true;
    if (focusOnly) {
      return;
    }
    if (!moved) {
      return;
    }
    if (!dragging) {
      dragging = true;
      setPressed(true);
      listener.adjusting();
    }
    update(y);
  }

  /**
   * Resets all gesture state and lets the parent intercept again; finished is sent only if a drag
   * began, so taps and presses cancelled before the slop send none.
   */
  private void endGesture(boolean selectOnly) {
    boolean wasDragging = dragging;
    gesture = false;
    dragging = false;
    focusOnly = false;
    moved = false;
    setPressed(false);
    if (getParent() != null) {
      getParent().requestDisallowInterceptTouchEvent(false);
    }
    if (wasDragging) {
      listener.finished();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // A disabled slider drops any open gesture and declines the event so it can be handled
    // elsewhere.
    if (!isEnabled()) {
      if (gesture) {
        endGesture(false);
      }
      return false;
    }
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Consumes the down and stops the parent, such as a scrolling container, from taking over
        // the vertical drag.
        focusOnly = focusOnlyFirst;
        gesture = true;
        dragging = false;
        moved = false;
        downY = event.getY();
        if (getParent() != null) {
          getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
      case MotionEvent.ACTION_MOVE:
        if (gesture) {
          moveGesture(event.getY());
        }
        return true;
      // A release applies the final position first; if the finger never left the slop, it counts
      // as a tap that only focuses this band and fires a click.
      case MotionEvent.ACTION_UP:
        if (gesture) {
          moveGesture(event.getY());
          boolean selectOnly = !moved;
          if (selectOnly) {
            listener.focus();
          }
          endGesture(selectOnly);
          if (selectOnly) {
            performClick();
          }
        }
        return true;
      case MotionEvent.ACTION_CANCEL:
        if (gesture) {
          endGesture(false);
        }
        return true;
      default:
        return true;
    }
  }

  @Override
  public boolean performClick() {
    super.performClick();
    return true;
  }

  @Override
  protected void onDetachedFromWindow() {
    // Ending here releases the parent and sends finished for a drag that would otherwise never see
    // its up or cancel.
    if (gesture) endGesture(false);
    super.onDetachedFromWindow();
  }

  @Override
  public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
        AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT,
        lowShown(), highShown(), displayedDb()));
  }

  @Override
  public boolean performAccessibilityAction(int action, Bundle arguments) {
    if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId()) {
      if (!isEnabled() || arguments == null
          || !arguments.containsKey(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE)) {
        return false;
      }
      float requested = arguments.getFloat(
          AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE);
      // Rejects values outside the shown range instead of clamping them. The request is in shown
      // dB: with offset 0.5 and minimum -8, 3.7 becomes raw round(3.2) = 3 and progress 11.
      if (Float.isNaN(requested) || Float.isInfinite(requested)
          || requested < lowShown() || requested > highShown()) {
        return false;
      }
      listener.focus();
      int target = Math.round(requested - displayOffset);
      setProgress(target - minimum);
      listener.change(target);
      listener.finished();
      return true;
    }
    return super.performAccessibilityAction(action, arguments);
  }
}
