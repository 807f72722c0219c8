/*
 * Draws a horizontal progress bar with a centred percentage label in two colours. The whole label
 * is drawn first in the empty-track colour. It is then drawn again in white, clipped to the filled
 * part of the progress drawable, so the characters change colour where the fill passes under them.
 * The progress and max setters rebuild the label text and the accessibility description. The
 * measure step makes the bar tall enough to fit that text.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.widget.ProgressBar;

final class FirmwareOtaProgressBar extends ProgressBar {
    /**
     * Colour of the label over the unfilled part of the track; the filled part always uses white.
     */
    private final int emptyTrackTextColor;
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One metrics object is reused by both onMeasure and onDraw, so neither of them allocates a
     * new one.
     */
    private final Paint.FontMetrics labelMetrics = new Paint.FontMetrics();
    private String currentLabel = "0%";

    FirmwareOtaProgressBar(Context context, int emptyTrackTextColor) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        this.emptyTrackTextColor = emptyTrackTextColor;
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                14f, getResources().getDisplayMetrics()));
        // Builds the label from whatever progress and max the superclass holds after construction.
        updatePercentageLabel();
    }

    @Override protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        labelPaint.getFontMetrics(labelMetrics);
        float density = getResources().getDisplayMetrics().density;
        // Height is the full text line (bottom minus top) plus 8 dp, plus vertical padding. For
        // example, at density 2 with a 38.5 px line, ceil(38.5 + 16) gives 55 px before padding.
        int requiredHeight = (int) Math.ceil(labelMetrics.bottom - labelMetrics.top + density * 8f)
                + getPaddingTop() + getPaddingBottom();
        int minimumHeight = Math.round(density * 28f);
        // The height never drops below the superclass measurement or a 28 dp floor.
        int height = Math.max(getMeasuredHeight(), Math.max(minimumHeight, requiredHeight));
        setMeasuredDimension(getMeasuredWidthAndState(), resolveSizeAndState(height, heightMeasureSpec, 0));
    }

    private void updatePercentageLabel() {
        int max = getMax();
        // A max of zero gives 0% instead of dividing by zero. For example, progress 37 of 200
        // gives 18.5, which rounds to "19%".
        int percent = max > 0 ? Math.round(getProgress() * 100f / max) : 0;
        currentLabel = percent + "%";
        // Screen readers announce the same text that is drawn.
        setContentDescription(currentLabel);
    }

    @Override public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        updatePercentageLabel();
    }

    @Override public synchronized void setProgress(int progress, boolean animate) {
        super.setProgress(progress, animate);
        updatePercentageLabel();
    }

    /**
     * A new max changes the percentage even when progress stays the same.
     */
    @Override public synchronized void setMax(int max) {
        super.setMax(max);
        updatePercentageLabel();
    }

    @Override protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An indeterminate bar shows no label.
        if (isIndeterminate()) return;
        String text = currentLabel;
        labelPaint.getFontMetrics(labelMetrics);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerX = (left + right) / 2f;
        // Centres the glyph box vertically; ascent is negative. For example, with no padding,
        // height 56, ascent -26 and descent 7, the baseline is (56 + 26 - 7) / 2 = 37.5.
        float baseline = (getPaddingTop() + getHeight() - getPaddingBottom()
                - labelMetrics.ascent - labelMetrics.descent) / 2f;
        labelPaint.setColor(emptyTrackTextColor);
        canvas.drawText(text, centerX, baseline, labelPaint);

        Drawable progress = getProgressDrawable();
        // Reads the progress layer so that the level tracks the fill and not the background layer.
        if (progress instanceof LayerDrawable) {
            progress = ((LayerDrawable) progress).findDrawableByLayerId(android.R.id.progress);
        }
        // Drawable levels run from 0 to 10000, so a level of 5000 clips the white text to half the
        // width between the paddings.
        float level = progress == null ? 0f : progress.getLevel() / 10000f;
        int save = canvas.save();
        // In right-to-left layouts the fill grows from the right edge, so the clip is anchored
        // there.
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            canvas.clipRect(right - (right - left) * level, 0, right, getHeight());
        } else {
            canvas.clipRect(left, 0, left + (right - left) * level, getHeight());
        }
        labelPaint.setColor(Color.WHITE);
        canvas.drawText(text, centerX, baseline, labelPaint);
        // Restoring the canvas keeps the clip from affecting any later drawing.
        canvas.restoreToCount(save);
    }
}
