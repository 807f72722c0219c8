/*
 * Draws one of three stroked outline icons, picked by kind in the constructor. The path is built
 * once on a 24-unit grid and scaled to the drawable's bounds at draw time. Alpha and color filter
 * changes are applied to the paint and trigger a redraw.
 */
package com.welmeto.control;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** Line icon drawn on a 24x24 grid and scaled to its bounds. */
final class LtPrescriptionIcon extends Drawable {
    /**
     * Kind values; any value other than DOCUMENT or CLOUD draws the hearing-aid outline.
     */
    static final int DOCUMENT = 0;
    static final int CLOUD = 1;
    static final int HEARING_AID = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    LtPrescriptionIcon(int kind, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // Width is in grid units, so it scales with the bounds along with the path.
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (kind == DOCUMENT) {
            path.moveTo(14, 3); path.lineTo(6, 3); path.quadTo(4, 3, 4, 5);
            path.lineTo(4, 19); path.quadTo(4, 21, 6, 21); path.lineTo(18, 21);
            path.quadTo(20, 21, 20, 19); path.lineTo(20, 9); path.lineTo(14, 3);
            path.lineTo(14, 9); path.lineTo(20, 9); path.moveTo(8, 13);
            path.lineTo(16, 13); path.moveTo(8, 17); path.lineTo(12, 17);
        } else if (kind == CLOUD) {
            path.moveTo(6, 16); path.cubicTo(0, 16, 0, 8, 5, 8); path.cubicTo(6, 1, 15, 1, 17, 7);
            path.cubicTo(23, 6, 24, 16, 18, 16); path.moveTo(12, 11); path.lineTo(12, 21);
            path.moveTo(8.5f, 17.5f); path.lineTo(12, 21); path.lineTo(15.5f, 17.5f);
        } else {
            path.moveTo(7, 9); path.cubicTo(7, 1, 17, 1, 17, 8); path.cubicTo(17, 11, 14, 12, 14, 15);
            path.cubicTo(14, 22, 6, 23, 6, 17); path.moveTo(10, 9);
            path.cubicTo(10, 4, 16, 5, 14, 9); path.moveTo(18, 14); path.lineTo(20, 16);
            path.lineTo(18, 18); path.moveTo(20, 16); path.lineTo(16, 16);
        }
    }

    @Override public void draw(Canvas canvas) {
        // Translation comes before scaling so the bounds offsets stay in pixels; e.g. 48x36 bounds
        // scale x by 2 and y by 1.5, stretching the icon, and restoreToCount undoes both for the
        // caller's canvas.
        int count = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        canvas.drawPath(path, paint);
        canvas.restoreToCount(count);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter); invalidateSelf();
    }
    /**
     * Reported as translucent because only the strokes cover the bounds.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public int getIntrinsicWidth() { return 24; }
    @Override public int getIntrinsicHeight() { return 24; }
}
