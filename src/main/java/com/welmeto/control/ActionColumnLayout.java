/*
 * Stacks children vertically and reshapes its Button children on each measure pass that has a
 * usable width. Each button gets a width fraction, a horizontal gravity and a top margin that
 * keeps a 12dp gap after a visible button above it. The first time a button is measured, it is
 * switched to fixed-size, unlimited multi-line text with 8dp vertical padding and wrap-content
 * height. Removing a button forgets it, so re-adding it prepares it again.
 */
package com.welmeto.control;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

final class ActionColumnLayout extends LinearLayout {
  /**
   * Share of the usable width for a button that has no ActionLayoutParams and no selection tag.
   */
  static final float ACTION_WIDTH_FRACTION = 0.65f;
  static final String BACK_BUTTON = "boco.back";

  /**
   * A child is prepared only when add returns true, so the one-time changes below run once per
   * attachment.
   */
  private final Set<View> preparedActions = new HashSet<>();

  ActionColumnLayout(Context context) {
    super(context);
    setOrientation(VERTICAL);
  }

  @Override protected void onMeasure(int widthSpec, int heightSpec) {
    int spaceW = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
    // UNSPECIFIED specs or a zero or negative width give no basis for fractions, so buttons keep
    // their current params in those passes.
    if (spaceW > 0 && MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED) {
      for (int i = 0; i < getChildCount(); i++) {
        View child = getChildAt(i);
        if (!(child instanceof Button)) continue;
        LayoutParams p = (LayoutParams) child.getLayoutParams();
        if (i > 0 && getChildAt(i - 1) instanceof Button
            && getChildAt(i - 1).getVisibility() != GONE) {
          LayoutParams prev = (LayoutParams) getChildAt(i - 1).getLayoutParams();
          // Keep at least 12dp between consecutive visible buttons.
          int spacing = Math.round(12f * getResources().getDisplayMetrics().density);
          // Only the part of the gap that the previous button's bottom margin leaves open is
          // added: with 12dp spacing and a 4dp bottom margin above, topMargin becomes at least
          // 8dp, and a larger existing margin is kept.
          p.topMargin = Math.max(p.topMargin, spacing - prev.bottomMargin);
        }
        if (preparedActions.add(child)) {
          Button button = (Button) child;
          float textSize = button.getTextSize();
          button.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
          button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
          button.setSingleLine(false);
          button.setMaxLines(Integer.MAX_VALUE);
          button.setEllipsize(null);
          // The old fixed height becomes a minimum before height turns into WRAP_CONTENT, so
          // wrapped text can grow the button but not shrink it; negative MATCH_PARENT or
          // WRAP_CONTENT values leave the existing minimum.
          button.setMinimumHeight(Math.max(button.getMinimumHeight(), p.height));
          int verticalPad = Math.round(8f
                  * getResources().getDisplayMetrics().density);
          button.setPadding(button.getPaddingLeft(), verticalPad,
                  button.getPaddingRight(), verticalPad);
          p.height = LayoutParams.WRAP_CONTENT;
        }
        boolean selection = "boco.selection".equals(child.getTag());
        float fraction = p instanceof ActionLayoutParams
                ? ((ActionLayoutParams) p).widthFraction
                : selection ? 0.85f : ACTION_WIDTH_FRACTION;
        // Side margins come off first: 400px usable, 10px margins, default fraction gives
        // round(380 × 0.65) = 247; the clamp keeps the result at least 1, never 0 or a negative
        // layout constant.
        int width = Math.round((spaceW - p.leftMargin - p.rightMargin) * fraction);
        p.width = Math.max(1, width);
        p.gravity = selection ? Gravity.END : Gravity.CENTER_HORIZONTAL;
      }
    }
    super.onMeasure(widthSpec, heightSpec);
  }

  @Override public void onViewRemoved(View child) {
    preparedActions.remove(child);
    super.onViewRemoved(child);
  }

  static final class ActionLayoutParams extends LinearLayout.LayoutParams {
    final float widthFraction;

    ActionLayoutParams(int height, float widthFraction) {
      super(MATCH_PARENT, height);
      this.widthFraction = widthFraction;
    }
  }
}
