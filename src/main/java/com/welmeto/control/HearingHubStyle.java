/*
 * A vertical LinearLayout that also acts as a small style kit. Its helpers build rows, columns,
 * cards, text and buttons with a shared palette, density-scaled spacing and text translated
 * through AppText for the stored language.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

class HearingHubStyle extends LinearLayout {
  final int language;

  static final int BLUE = 0xff2c6daa;
  static final int BLUE_LINE = 0xff8fb9e1;
  static final int BLUE_FILL = 0xffebf4ff;
  static final int INK = 0xff14252b;
  static final int MUTED = 0xff5e7074;
  static final int LINE = 0xffdcebea;
  static final int TEAL = 0xff087f7b;

  HearingHubStyle(Context context, int language) {
    super(context);
    this.language = language;
    setOrientation(VERTICAL);
    setPadding(dp(14), dp(12), dp(14), dp(18));
  }

  String tr(String raw) {
    return AppText.translate(raw, language);
  }

  /**
   * Rounds dp to pixels using the display density; at density 2.0, dp(14) is 28.
   */
  int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Corners are 11 dp. A stroke of 0 means no border, so a fully transparent color cannot be used
   * as a border.
   */
  GradientDrawable shape(int color, int stroke) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(11));
    if (stroke != 0) drawable.setStroke(dp(1), stroke);
    return drawable;
  }

  LinearLayout column() {
    LinearLayout layout = new LinearLayout(getContext());
    layout.setOrientation(VERTICAL);
    return layout;
  }

  LinearLayout row() {
    LinearLayout layout = new LinearLayout(getContext());
    layout.setOrientation(HORIZONTAL);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    return layout;
  }

  TextView text(String raw, int size, int color, boolean bold) {
    TextView view = new TextView(getContext());
    view.setText(tr(raw));
    view.setTextSize(size);
    view.setTextColor(color);
    if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return view;
  }

  /**
   * Primary buttons get white text on App2Style's primary background. Other buttons get teal text
   * on a white rounded shape with a LINE border.
   */
  Button button(String raw, boolean primary) {
    Button button = new App2Button(getContext());
    button.setText(tr(raw));
    button.setAllCaps(false);
    button.setTextSize(14);
    // The minimum is set through both TextView and View, since each keeps its own, so the button
    // is at least 46 dp tall.
    button.setMinHeight(dp(46));
    button.setMinimumHeight(dp(46));
    // Both minimum widths are cleared so buttons can shrink to fit their text in narrow rows.
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setPadding(dp(9), dp(8), dp(9), dp(8));
    button.setTextColor(primary ? Color.WHITE : TEAL);
    button.setBackground(primary ? App2Style.primaryBackground(getContext(), 10)
        : shape(Color.WHITE, LINE));
    return button;
  }

  LinearLayout card() {
    LinearLayout card = column();
    card.setPadding(dp(14), dp(14), dp(14), dp(14));
    card.setBackground(shape(Color.WHITE, LINE));
    return card;
  }

  /**
   * Returns a new full-width params object with a 12 dp bottom margin on each call, so each child
   * gets its own instance.
   */
  LayoutParams gap() {
    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT);
    params.bottomMargin = dp(12);
    return params;
  }
}
