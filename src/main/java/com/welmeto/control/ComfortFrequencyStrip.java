/*
 * Wraps the grid in a horizontal scroll view. Before each measure it feeds the grid the inner
 * width, and after layout it scrolls so the selected child is centred, once per width.
 */
package com.welmeto.control;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;

/** One horizontal viewport for the complete frequency-probe list. */
final class ComfortFrequencyStrip extends HorizontalScrollView {
  private final ComfortFrequencyGrid grid;
  private final int selected;
  private int centeredWidth = -1;

  ComfortFrequencyStrip(Context context, ComfortFrequencyGrid grid, int selected) {
    super(context);
    this.grid = grid;
    this.selected = selected;
    setTag("comfort.frequency.viewport");
    setFillViewport(false);
    setHorizontalScrollBarEnabled(true);
    setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    setScrollBarSize(SelectionStyle.dp(context, 6));
    setPadding(0, 0, 0, SelectionStyle.dp(context, 8));
    setScrollbarFadingEnabled(false);
    setSmoothScrollingEnabled(true);
    addView(grid, new LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Passed before super.onMeasure so the grid can size its cells from the visible width, since
    // HorizontalScrollView measures its child without a width limit.
    grid.viewport(Math.max(0, MeasureSpec.getSize(widthMeasureSpec)
        - getPaddingLeft() - getPaddingRight()));
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // centeredWidth starts at -1 so the first layout centres. Later layouts recentre only when the
    // width changes, which otherwise leaves the user's scroll position alone. An out-of-range
    // selected skips centring.
    if (centeredWidth == getWidth()
        || selected < 0 || selected >= grid.getChildCount()) {
      return;
    }
    centeredWidth = getWidth();
    View child = grid.getChildAt(selected);
    // Child left 1200, width 200 and view width 1000 give 1200 - 400 = 800; negative results near
    // the start are clamped by scrollTo.
    int center = child.getLeft() - (getWidth() - child.getWidth()) / 2;
    scrollTo(center, 0);
  }
}
