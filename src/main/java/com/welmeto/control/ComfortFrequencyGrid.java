/*
 * Lays its children out in one row of equal cells, sized so that 5 fit the viewport width set
 * through viewport(), or 3 at font scale 1.3 and above. The full row is wider than that, so a
 * scrolling parent can pan it. Every cell takes the height of the tallest child.
 */
package com.welmeto.control;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Frequency-probe grid; scrolling is owned by the parent viewport container. */
final class ComfortFrequencyGrid extends ViewGroup {
  private int cellWidth;
  private int rowHeight;
  private int viewportWidth;

  ComfortFrequencyGrid(Context context) {
    super(context);
    setTag("comfort.frequency.grid");
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    boolean bigFont = getResources().getConfiguration().fontScale >= 1.3f;
    int cols = bigFont ? 3 : 5;
    int gap = dp(6);
    // A viewport of 0 means none was set, so the measure spec width is used. At density 3 with a
    // 1080-px viewport and 5 columns: gap 18, cell (1080 - 72) / 5 = 201, above the 132-px
    // minimum.
    int availableWidth = viewportWidth > 0 ? viewportWidth : MeasureSpec.getSize(widthMeasureSpec);
    cellWidth = Math.max(dp(44), (availableWidth - (cols - 1) * gap) / cols);
    rowHeight = dp(bigFont ? 54 : 48);
    // The first pass leaves height unconstrained to find each child's natural height.
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
    }
    // The tallest child determines a uniform row height.
    for (int i = 0; i < getChildCount(); i++) {
      getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
    }
    // The width counts every child, not only the visible columns; the height follows the parent's
    // spec.
    int width = getChildCount() * cellWidth + Math.max(0, getChildCount() - 1) * gap;
    setMeasuredDimension(width, resolveSize(rowHeight, heightMeasureSpec));
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Uses cellWidth and rowHeight from the last onMeasure, so layout depends on measure having
    // run.
    int gap = dp(6);
    for (int i = 0; i < getChildCount(); i++) {
      int childLeft = i * (cellWidth + gap);
      getChildAt(i).layout(childLeft, 0, childLeft + cellWidth, rowHeight);
    }
  }

  void viewport(int width) {
    viewportWidth = width;
  }

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
