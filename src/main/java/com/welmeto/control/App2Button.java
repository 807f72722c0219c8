/*
 * Draws one icon itself, centered together with the text, in place of compound drawables. The icon
 * sits before, after or above the text, and its size plus a gap is added as padding on that side.
 * Each setter first removes the padding the previous icon reserved, so repeated calls don't stack.
 * onDraw places the icon from the widest text line and the padding.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.Button;

final class App2Button extends Button {
  private Drawable glyph;
  private boolean above;
  private boolean trailing;
  private int reserved;

  App2Button(Context context) {
    super(context);
  }

  void setCenteredIcon(Drawable value, boolean end, int gapPx) {
    // These lines subtract the space held for the current icon from whichever side it occupies.
    int left = getPaddingLeft() - (glyph != null && !above && !trailing ? reserved : 0);
    int right = getPaddingRight() - (glyph != null && !above && trailing ? reserved : 0);
    int top = getPaddingTop() - (glyph != null && above ? reserved : 0);
    glyph = value;
    above = false;
    trailing = end;
    // Space comes from the drawable's bounds, so bounds must be set first: a 24px-wide icon with
    // an 8px gap reserves 32px.
    reserved = value == null ? 0 : value.getBounds().width() + gapPx;
    setCompoundDrawables(null, null, null, null);
    setPadding(left + (trailing ? 0 : reserved), top, right + (trailing ? reserved : 0),
            getPaddingBottom());
    invalidate();
  }

  void setCenteredIconAbove(Drawable value, int gapPx) {
    int left = getPaddingLeft() - (glyph != null && !above && !trailing ? reserved : 0);
    int right = getPaddingRight() - (glyph != null && !above && trailing ? reserved : 0);
    int top = getPaddingTop() - (glyph != null && above ? reserved : 0);
    glyph = value;
    above = true;
    trailing = false;
    reserved = value == null ? 0 : value.getBounds().height() + gapPx;
    setCompoundDrawables(null, null, null, null);
    setPadding(left, top + reserved, right, getPaddingBottom());
    invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (glyph == null || getLayout() == null) return;
    float textWidth = 0f;
    for (int line = 0; line < getLayout().getLineCount(); line++) {
      textWidth = Math.max(textWidth, getLayout().getLineWidth(line));
    }
    // Middle of the text area; the icon is placed beside text treated as centered here: center
    // 200, text 100, reserved 32 puts a leading icon's left at 118.
    float center = (getWidth() + getPaddingLeft() - getPaddingRight()) / 2f;
    int iconWidth = glyph.getBounds().width();
    int iconHeight = glyph.getBounds().height();
    float left = above ? (getWidth() - iconWidth) / 2f
            : trailing ? center + textWidth / 2f + reserved - iconWidth
            : center - textWidth / 2f - reserved;
    canvas.save();
    // An icon above has its top reserved pixels above the vertically centered text block; an icon
    // beside the text is centered on the full height.
    canvas.translate(left,
            above ? (getHeight() + getPaddingTop() - getPaddingBottom()) / 2f - getLayout().getHeight() / 2f - reserved
                    : (getHeight() - iconHeight) / 2f);
    glyph.draw(canvas);
    canvas.restore();
  }
}
