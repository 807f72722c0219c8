/*
 * Creates the two red hint views shown during the threshold test. create gives a padded, rounded,
 * bordered box with a tinted info icon at the start, and line gives a smaller unboxed line with
 * only top padding. Both carry the same TAG, and TEXT is a ready-made hint string for them.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

/** Red hint views shown during the threshold test. */
final class ThresholdTestHint {
	static final int RED = 0xffd62828;
	static final String TEXT =
			"一有声音就按，哪怕极轻、不确定；要找刚能听到的点，不是舒适音量。";
	static final String TAG = "threshold.test.hint";

	static TextView create(Context context, String text) {
		float density = context.getResources().getDisplayMetrics().density;
		TextView hint = new TextView(context);
		hint.setTag(TAG);
		hint.setText(text);
		hint.setTextSize(14.5f);
		hint.setTextColor(RED);
		hint.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		hint.setGravity(Gravity.CENTER_VERTICAL);
		hint.setLineSpacing(0f, 1.1f);
		int horizontal = Math.round(10f * density);
		int vertical = Math.round(8f * density);
		hint.setPadding(horizontal, vertical, horizontal, vertical);
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xfffff1f0);
		// The border is at least one pixel even on low-density screens.
		background.setStroke(Math.max(1, Math.round(density)), 0xfff7c5c1);
		background.setCornerRadius(10f * density);
		hint.setBackground(background);
		// mutate keeps the red tint from changing other users of the shared icon drawable, and
		// explicit bounds are needed because setCompoundDrawables draws with the drawable's own
		// bounds.
		Drawable info = context.getDrawable(R.drawable.app2_info).mutate();
		info.setTint(RED);
		int iconSize = Math.round(18f * density);
		info.setBounds(0, 0, iconSize, iconSize);
		hint.setCompoundDrawables(info, null, null, null);
		hint.setCompoundDrawablePadding(vertical);
		return hint;
	}

	static TextView line(Context context, String text) {
		float density = context.getResources().getDisplayMetrics().density;
		TextView hint = new TextView(context);
		hint.setTag(TAG);
		hint.setText(text);
		hint.setTextSize(12f);
		hint.setTextColor(RED);
		hint.setIncludeFontPadding(false);
		hint.setLineSpacing(0f, 1.1f);
		hint.setPadding(0, Math.round(5f * density), 0, 0);
		return hint;
	}

	private ThresholdTestHint() {}
}
