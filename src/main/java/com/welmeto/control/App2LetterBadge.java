/*
 * Draws left and right ear markers as a colored circle with a bold white letter, blue L or red R.
 * forEar gives one badge that fills the smaller side of its bounds. earPair draws an L badge at
 * the left end and an R badge at the right end of wide bounds, joined by a gray arrow pointing
 * toward R. Both use drawBadge, which reapplies the paint's alpha after each color so setAlpha
 * affects everything drawn.
 */
package com.welmeto.control;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

final class App2LetterBadge extends Drawable {
  static final int LEFT_COLOR = Color.rgb(37, 150, 224);
  static final int RIGHT_COLOR = Color.rgb(246, 103, 96);

  static App2LetterBadge forEar(boolean left) {
    return new App2LetterBadge(left ? "L" : "R", left ? LEFT_COLOR : RIGHT_COLOR);
  }

  static Drawable earPair() {
    return new Drawable() {
      private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

      @Override public void draw(Canvas canvas) {
        // Badge diameter is the bounds height, so the bounds must be well over twice as wide as
        // tall: height 20, width 80 runs the line from 22.4 to 57.6.
        float size = getBounds().height();
        float left = getBounds().left;
        float centerY = getBounds().exactCenterY();
        drawBadge(canvas, paint, "L", LEFT_COLOR, left + size / 2f, centerY, size);
        drawBadge(canvas, paint, "R", RIGHT_COLOR, getBounds().right - size / 2f, centerY, size);
        // The current alpha is kept while switching to gray, because setColor would replace it.
        paint.setColor(Color.argb(paint.getAlpha(), 84, 99, 104));
        paint.setStrokeWidth(size * 0.10f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        float lineEnd = getBounds().right - size * 1.12f;
        canvas.drawLine(left + size * 1.12f, centerY, lineEnd, centerY, paint);
        float arrow = size * 0.18f;
        // These two short strokes form a right-pointing arrowhead at the line end.
        canvas.drawLine(lineEnd, centerY, lineEnd - size * 0.22f, centerY - arrow, paint);
        canvas.drawLine(lineEnd, centerY, lineEnd - size * 0.22f, centerY + arrow, paint);
      }

      @Override public void setAlpha(int value) { paint.setAlpha(value); }

      @Override public void setColorFilter(ColorFilter value) { paint.setColorFilter(value); }

      @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    };
  }

  private static void drawBadge(
          Canvas canvas, Paint paint, String letter, int color, float cx, float cy, float size) {
    // setColor replaces alpha with the color's own, so the alpha from setAlpha is saved and
    // reapplied after each color change.
    int alpha = paint.getAlpha();
    paint.setColor(color);
    paint.setAlpha(alpha);
    canvas.drawCircle(cx, cy, size / 2f, paint);
    paint.setColor(Color.WHITE);
    paint.setAlpha(alpha);
    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    paint.setTextSize(size * 0.72f);
    paint.setTextAlign(Paint.Align.CENTER);
    // Ascent is negative, so subtracting half of ascent plus descent moves the baseline until the
    // glyph is vertically centered on cy.
    canvas.drawText(letter, cx, cy - (paint.ascent() + paint.descent()) / 2f, paint);
  }

  private final String letter;
  private final int color;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  App2LetterBadge(String letter, int color) {
    this.letter = letter;
    this.color = color;
  }

  @Override public void draw(Canvas canvas) {
    float cx = getBounds().exactCenterX();
    float cy = getBounds().exactCenterY();
    // Using the smaller side keeps the circle inside non-square bounds.
    float diameter = Math.min(getBounds().width(), getBounds().height());
    drawBadge(canvas, paint, letter, color, cx, cy, diameter);
  }

  @Override public void setAlpha(int value) { paint.setAlpha(value); }

  @Override public void setColorFilter(ColorFilter value) { paint.setColorFilter(value); }

  @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
