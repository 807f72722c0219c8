/*
 * Static helpers that style the buttons used to pick a tone preset. They cover a header row
 * pairing a title with a detail button, the detail button's look, and choice buttons whose border
 * and corner badge show which ears use a preset. The ToneSettings overload of styleChoice derives
 * a state through earsUsing() and passes it to the explicit-state overload. That overload installs
 * a ChoiceDrawable, which paints the fill, border and badge.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ToneActionButtons {
    /**
     * Drawing states for a choice button; UNUSED is 0, so an empty ear mask from earsUsing() also
     * compares equal to it.
     */
    static final int UNUSED = 0;
    static final int BOTH_EARS = 1;
    static final int ONE_EAR = 2;
    static final int SELECTED_FILL = 0xFFE4F5F2;
    static final int SELECTED_TEXT = 0xFF0A524C;
    static final int COMMIT_BLUE = 0xFF2457A6;

    private ToneActionButtons() {
    }

    /**
     * The title takes all remaining width through weight 1, and the detail button keeps its own
     * size at the right end.
     */
    static LinearLayout header(Context context, TextView title, Button detail) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        styleDetail(detail);
        layout.addView(detail, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /**
     * The button must be an App2Button, because its icon is set through setCenteredIcon(); any
     * other Button fails the cast on the last line.
     */
    static void styleDetail(Button button) {
        Context context = button.getContext();
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.WHITE);
        shape.setCornerRadius(dp(context, 17));
        // The border is 1.5dp, rounded to whole pixels; at density 2.625 that is 3.9375, which
        // becomes 4.
        shape.setStroke(Math.round(density(context) * 1.5f), 0xFF087F7B);
        button.setBackground(shape);
        button.setTextColor(0xFF087F7B);
        button.setTextSize(13);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setMaxLines(1);
        button.setMinHeight(dp(context, 34));
        button.setMinimumHeight(dp(context, 34));
        button.setPadding(dp(context, 10), dp(context, 2), dp(context, 12), dp(context, 2));
        Drawable detailIcon = context.getDrawable(R.drawable.app2_sliders).mutate();
        detailIcon.setTint(0xFF087F7B);
        detailIcon.setBounds(0, 0, dp(context, 16), dp(context, 16));
        ((App2Button) button).setCenteredIcon(detailIcon, false, dp(context, 4));
    }

    /**
     * iconTemplate is tinted in place to match the text colour, so every button sharing that
     * drawable changes with it; null skips the tint.
     */
    static void styleChoice(Button button, Drawable iconTemplate, int state, int ears) {
        int textColor = state == UNUSED ? 0xFF087F7B : SELECTED_TEXT;
        button.setTextColor(textColor);
        if (iconTemplate != null) iconTemplate.setTint(textColor);
        button.setTypeface(Typeface.DEFAULT, state == UNUSED ? Typeface.NORMAL : Typeface.BOLD);
        button.setBackground(background(button.getContext(), state, ears));
        button.setSelected(state != UNUSED);
    }

    static Drawable background(Context context, int state, int ears) {
        return new ChoiceDrawable(density(context), state, ears);
    }

    /** 返回用该方案的耳位掩码；activeMask 外的槽位不计。 */
    static int earsUsing(ToneSettings tone, int preset) {
        // A null tone returns 0, an empty mask. Bit 0 is the left ear and bit 1 the right,
        // matching the L/R badge drawn by ChoiceDrawable. Example: activeMask 3 with presets {2,
        // 5} and preset 2 gives 1.
        if (tone == null) return UNUSED;
        int ears = 0;
        for (int ear = 0; ear < 2; ear++) {
            if ((tone.activeMask & (1 << ear)) != 0 && tone.preset[ear] == preset) ears |= 1 << ear;
        }
        return ears;
    }

    /** 三态：实线=所有生效耳都用 / 虚线=仅部分耳用 / 未选=没有耳用。 */
    static void styleChoice(Button button, Drawable iconTemplate, ToneSettings live, int preset) {
        int ears = earsUsing(live, preset);
        // Only the two ear bits of activeMask are compared. Example: ears 1 with activeMask 3 is
        // ONE_EAR, drawn dashed with an L badge; if only the left ear is active, activeMask 1
        // equals ears 1 and the button gets the solid BOTH_EARS look.
        int activeMask = live == null ? 0 : live.activeMask & 0x03;
        int state = ears == UNUSED ? UNUSED
                : ears == activeMask ? BOTH_EARS : ONE_EAR;
        styleChoice(button, iconTemplate, state, ears);
    }

    /**
     * Paints a rounded card whose fill, border width, dashing and top-right badge follow the state
     * fixed at construction: a check mark for BOTH_EARS, an L or R letter for ONE_EAR, and no
     * badge for UNUSED.
     */
    private static final class ChoiceDrawable extends Drawable {
        private final float density;
        private final int state;
        private final int ears;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int alpha = 255;

        ChoiceDrawable(float density, int state, int ears) {
            this.density = density;
            this.state = state;
            this.ears = ears;
        }

        @Override
        public void draw(Canvas canvas) {
            // The border is 1dp when unused and 2dp otherwise, scaled by density.
            float strokeWidth = (state == UNUSED ? 1 : 2) * density;
            float radius = 10 * density;
            Rect bounds = getBounds();
            RectF rect = new RectF(bounds);
            // stroke 沿轮廓居中，按半线宽内缩，避免轮廓被 bounds 裁掉一半。
            rect.inset(strokeWidth / 2f, strokeWidth / 2f);
            // The dash effect is cleared before filling and again after the border, because the
            // same Paint carries it from one draw to the next.
            paint.setPathEffect(null);

            paint.setStyle(Paint.Style.FILL);
            setPaintColor(state == UNUSED ? Color.WHITE : SELECTED_FILL);
            canvas.drawRoundRect(rect, radius, radius, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            setPaintColor(state == UNUSED ? 0xFFDCEBEA : 0xFF087F7B);
            // 虚线仅用于 ONE_EAR：BOTH_EARS 用实线表达"全应用"。
            if (state == ONE_EAR) {
                paint.setPathEffect(new DashPathEffect(new float[]{5 * density, 3 * density}, 0));
            }
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setPathEffect(null);

            if (state == UNUSED) return;
            float badgeRadius = 8 * density;
            // The badge sits in the top-right corner, 3dp in from the stroked outline on both
            // sides.
            float badgeX = rect.right - badgeRadius - 3 * density;
            float badgeY = rect.top + badgeRadius + 3 * density;
            paint.setStyle(Paint.Style.FILL);
            setPaintColor(state == BOTH_EARS ? 0xFF087F7B
                    : (ears & 0x01) != 0 ? App2LetterBadge.LEFT_COLOR : App2LetterBadge.RIGHT_COLOR);
            canvas.drawCircle(badgeX, badgeY, badgeRadius, paint);
            setPaintColor(Color.WHITE);
            if (state == BOTH_EARS) {
                Path check = new Path();
                check.moveTo(badgeX - 3.8f * density, badgeY + 0.2f * density);
                check.lineTo(badgeX - 1.2f * density, badgeY + 2.8f * density);
                check.lineTo(badgeX + 3.8f * density, badgeY - 2.6f * density);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.8f * density);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                canvas.drawPath(check, paint);
            } else {
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextSize(10 * density);
                Paint.FontMetrics metrics = paint.getFontMetrics();
                // ascent is negative and descent positive, so shifting by half their sum centres
                // the glyph's height on badgeY.
                float baseline = badgeY - (metrics.ascent + metrics.descent) / 2;
                canvas.drawText((ears & 0x01) != 0 ? "L" : "R", badgeX, baseline, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            // The alpha is stored instead of set on the Paint, because setPaintColor() sets the
            // paint alpha on each colour change; it scales each colour's own alpha, so 255 at
            // alpha 128 becomes 128.
            this.alpha = alpha;
            invalidateSelf();
        }

        private void setPaintColor(int color) {
            paint.setColor(color);
            paint.setAlpha(Color.alpha(color) * alpha / 255);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the area outside the rounded corners stays unpainted
            // and the alpha may be lowered.
            return PixelFormat.TRANSLUCENT;
        }
    }

    private static float density(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Rounds to the nearest pixel: 17dp at density 2.625 is 44.625 and becomes 45.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * density(context));
    }
}
