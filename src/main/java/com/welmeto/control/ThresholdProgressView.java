/*
 * Draws a grey full ring, a teal arc for complete out of total starting at the top, and the
 * centred label, which is also the content description.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Drawn ring progress with a "complete / total" label in the middle. */
final class ThresholdProgressView extends View {
	private final int total;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF circle = new RectF();
	private int complete;
	private String label;

	ThresholdProgressView(Context context, int completed, int total) {
		super(context);
		// Total is at least 1 so the sweep division never divides by zero; complete is clamped to
		// 0..total.
		this.total = Math.max(1, total);
		this.complete = Math.max(0, Math.min(this.total, completed));
		this.label = this.complete + " / " + this.total;
		setContentDescription(this.label);
	}

	void update(int completed) {
		complete = Math.max(0, Math.min(total, completed));
		label = complete + " / " + total;
		setContentDescription(label);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float density = getResources().getDisplayMetrics().density;
		float width = 6f * density;
		// Insetting by the stroke width keeps the centred stroke inside the view bounds.
		circle.set(width, width, getWidth() - width, getHeight() - width);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
		paint.setColor(Color.rgb(223, 231, 234));
		canvas.drawOval(circle, paint);
		paint.setColor(Color.rgb(0, 125, 133));
		// The sweep runs clockwise from the top, e.g. 3 of 12 gives 90 degrees.
		canvas.drawArc(circle, -90, complete * 360f / total, false, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.rgb(50, 60, 74));
		paint.setTextSize(14f * density);
		paint.setTextAlign(Paint.Align.CENTER);
		// Ascent is negative, so subtracting half of ascent plus descent centres the glyphs
		// vertically on the middle.
		float baseline = getHeight() / 2f - (paint.ascent() + paint.descent()) / 2f;
		canvas.drawText(label, getWidth() / 2f, baseline, paint);
	}
}
