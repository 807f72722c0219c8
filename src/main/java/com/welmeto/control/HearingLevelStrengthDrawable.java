/*
 * Draws a five-bar strength icon in which the first strength bars are solid and the rest faded.
 * The bars use the tint color, with its alpha scaled by the drawable's alpha.
 */
package com.welmeto.control;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class HearingLevelStrengthDrawable extends Drawable {

    private final int strength;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = 0xFF087F7B;
    private int alpha = 255;

    HearingLevelStrengthDrawable(int strength) {
        // Strength is clamped to 1..5, so at least one bar is always solid.
        this.strength = Math.max(1, Math.min(5, strength));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Five bars and four gaps fill the width exactly when the gap is a thirteenth of it: width
        // 130 gives gap 10 and bars 18 wide, and 5*18+4*10=130.
        float gap = bounds.width() / 13f;
        float barWidth = (bounds.width() - gap * 4f) / 5f;
        paint.setColor(color);

        for (int i = 0; i < 5; i++) {
            // Heights rise from 28% to 100% of the bounds in steps of 18%.
            float barHeight = bounds.height() * (0.28f + (0.18f * i));
            float left = bounds.left + i * (barWidth + gap);
            // Bars past strength get 18% of the combined alpha.
            paint.setAlpha(Math.round(Color.alpha(color) * alpha / 255f * (i < strength ? 1f : 0.18f)));
            float top = bounds.bottom - barHeight;
            float radius = Math.min(barWidth / 2f, 1.5f);
            canvas.drawRoundRect(left, top, left + barWidth, bounds.bottom, radius, radius, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = Math.max(0, Math.min(255, alpha));
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public void setTint(int tintColor) {
        color = tintColor;
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
