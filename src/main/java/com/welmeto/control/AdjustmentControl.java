/*
 * Builds a two-row control for one adjustable value. The upper row shows the caller's label and
 * value side by side, or the value under the label when both don't fit. The lower row has a minus
 * button, a slider that takes the remaining width, and a plus button. The constructor takes over
 * the label, value and slider it is given and restyles the value and slider. The step buttons and
 * views are exposed as fields for the caller to wire. Static helpers draw flat outlined shapes,
 * the two-layer track and the round thumb in dp, and styleStep and styleSlider can style other
 * views the same way.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

final class AdjustmentControl extends LinearLayout {
  final Button decrease;
  final Button increase;
  final TextView value;
  final SeekBar slider;

  AdjustmentControl(Context context, TextView label, TextView value, SeekBar slider) {
    super(context);
    setOrientation(VERTICAL);
    this.value = value;
    this.slider = slider;
    // setTextSize(float) uses scaled pixels, and the value may wrap instead of being ellipsized.
    value.setTextSize(28f);
    value.setTextColor(Color.rgb(12, 22, 38));
    value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    value.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    value.setEllipsize(null);
    value.setSingleLine(false);
    addView(new InlineValue(context, label, value),
            new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    LinearLayout row = new LinearLayout(context);
    row.setGravity(Gravity.CENTER_VERTICAL);
    decrease = step(context, false);
    increase = step(context, true);
    row.addView(decrease, new LayoutParams(dp(48), LayoutParams.WRAP_CONTENT));
    styleSlider(slider);
    // Zero width with weight 1 gives the slider all the width left between the two 48dp buttons.
    row.addView(slider, new LayoutParams(0, dp(54), 1));
    row.addView(increase, new LayoutParams(dp(48), LayoutParams.WRAP_CONTENT));
    LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT);
    rowParams.topMargin = dp(8);
    addView(row, rowParams);
  }

  void setValue(String text) {
    value.setText(withUnit(text));
  }

  /**
   * Shrinks the last " dB" and everything after it to half size; for "-3.5 dB" the span starts at
   * index 4, and text without " dB" is returned unstyled.
   */
  static CharSequence withUnit(String text) {
    SpannableString styled = new SpannableString(text);
    int unit = text.lastIndexOf(" dB");
    if (unit >= 0) {
      styled.setSpan(new RelativeSizeSpan(0.5f), unit, text.length(),
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return styled;
  }

  private int dp(int value) { return dp(getContext(), value); }

  /**
   * Rounds dp to pixels: 48dp at density 2.75 becomes 132px.
   */
  private static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Rounded rectangle with a 1dp outline; radius is given in dp.
   */
  private static GradientDrawable shape(Context context, int fill, int radius, int stroke) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(context, radius));
    drawable.setStroke(dp(context, 1), stroke);
    return drawable;
  }

  private static Button step(Context context, boolean increase) {
    Button button = new Button(context);
    button.setText(increase ? "+" : "\u2212");
    button.setTextSize(22f);
    button.setAllCaps(false);
    button.setIncludeFontPadding(false);
    button.setGravity(Gravity.CENTER);
    // Both minimum widths are cleared so the 48dp width set in the constructor applies instead of
    // the theme's button minimum.
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setMinHeight(dp(context, 54));
    button.setMinimumHeight(dp(context, 54));
    button.setPadding(0, 0, 0, 0);
    styleStep(button, increase);
    button.setStateListAnimator(null);
    return button;
  }

  static void styleStep(Button button, boolean increase) {
    Context context = button.getContext();
    button.setTextColor(increase ? Color.rgb(167, 98, 23) : Color.rgb(18, 121, 111));
    // The tint is cleared so a theme tint does not recolor the custom shape.
    button.setBackgroundTintList(null);
    button.setBackground(shape(context, increase ? Color.rgb(255, 236, 214) : Color.WHITE, 10,
            increase ? Color.rgb(240, 211, 171) : Color.rgb(220, 230, 226)));
  }

  static void styleSlider(SeekBar slider) {
    Context context = slider.getContext();
    // Tints are cleared so the colors of the custom drawables show as set.
    slider.setSplitTrack(false);
    slider.setProgressTintList(null);
    slider.setProgressBackgroundTintList(null);
    slider.setThumbTintList(null);
    slider.setProgressDrawable(track(context));
    GradientDrawable thumb = shape(context, Color.rgb(18, 121, 111), 10, Color.WHITE);
    thumb.setShape(GradientDrawable.OVAL);
    thumb.setSize(dp(context, 20), dp(context, 20));
    thumb.setStroke(dp(context, 2), Color.WHITE);
    slider.setThumb(thumb);
    // The offset is half of the 20dp thumb, and the 12dp side padding gives the thumb room at both
    // ends of the track.
    slider.setThumbOffset(dp(context, 10));
    slider.setPadding(dp(context, 12), 0, dp(context, 12), 0);
  }

  /**
   * The layer ids are the ones SeekBar looks up, so progress changes drive the ClipDrawable, which
   * reveals its fill from the start edge in proportion to its level.
   */
  private static LayerDrawable track(Context context) {
    GradientDrawable background = shape(context, Color.rgb(238, 246, 243), 6,
            Color.rgb(220, 230, 226));
    GradientDrawable progressFill = shape(context, Color.rgb(18, 121, 111), 6,
            Color.rgb(18, 121, 111));
    ClipDrawable progress = new ClipDrawable(progressFill, Gravity.START,
            ClipDrawable.HORIZONTAL);
    LayerDrawable layers = new LayerDrawable(new Drawable[] { background, progress });
    layers.setId(0, android.R.id.background);
    layers.setId(1, android.R.id.progress);
    // Both layers are fixed at 12dp and centered, so the track stays thin inside the 54dp row.
    for (int i = 0; i < 2; i++) {
      layers.setLayerHeight(i, dp(context, 12));
      layers.setLayerGravity(i, Gravity.CENTER_VERTICAL);
    }
    return layers;
  }

  /**
   * Places label and value on one line when they fit with a 12dp gap, or value under label when
   * they don't; x positions are mirrored in right-to-left layout.
   */
  private static final class InlineValue extends ViewGroup {
    private final TextView label;
    private final TextView value;
    /**
     * stacked, gap and valueStart are set in onMeasure and read in onLayout, so layout relies on a
     * prior measure.
     */
    private boolean stacked;
    private int gap;
    private int valueStart;

    InlineValue(Context context, TextView label, TextView value) {
      super(context);
      this.label = label;
      this.value = value;
      addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
      addView(value, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = MeasureSpec.getSize(widthMeasureSpec);
      int available = Math.max(0, width - getPaddingLeft() - getPaddingRight());
      // Children may be at most as wide as the content area and have unbounded height, so a long
      // value wraps onto more lines.
      int childWidth = MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST);
      int childHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
      label.measure(childWidth, childHeight);
      value.measure(childWidth, childHeight);
      gap = AdjustmentControl.dp(getContext(), 12);
      stacked = label.getMeasuredWidth() + gap + value.getMeasuredWidth() > available;
      // The value starts at 42% of the width, or after label plus gap if that is farther, but
      // never so far that it overruns the end: available 300, label 80, gap 12, value 90 gives
      // min(210, max(92, 126)) = 126.
      valueStart = Math.min(available - value.getMeasuredWidth(),
              Math.max(label.getMeasuredWidth() + gap, Math.round(available * 0.42f)));
      int contentHeight = stacked
              ? label.getMeasuredHeight() + gap + value.getMeasuredHeight()
              : Math.max(label.getMeasuredHeight(), value.getMeasuredHeight());
      int measuredHeight = resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(),
              heightMeasureSpec);
      setMeasuredDimension(resolveSize(width, widthMeasureSpec), measuredHeight);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      // Centering uses the final height, which can exceed the content height if the parent imposes
      // more.
      int available = getHeight() - getPaddingTop() - getPaddingBottom();
      place(label, 0, stacked ? 0
              : (available - label.getMeasuredHeight()) / 2);
      place(value, stacked ? 0 : valueStart,
              stacked ? label.getMeasuredHeight() + gap
                      : (available - value.getMeasuredHeight()) / 2);
    }

    private void place(View child, int x, int y) {
      // In RTL, x counts from the right content edge, mirroring the LTR placement.
      int left = getLayoutDirection() == LAYOUT_DIRECTION_RTL
              ? getWidth() - getPaddingRight() - x - child.getMeasuredWidth()
              : getPaddingLeft() + x;
      int top = getPaddingTop() + y;
      child.layout(left, top, left + child.getMeasuredWidth(), top
              + child.getMeasuredHeight());
    }
  }
}
