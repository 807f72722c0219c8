/*
 * Lays out its children in one of two arrangements, chosen during measuring from whether all
 * children fit on one line. If they fit, the first child sits at the left and the rest are packed
 * against the right edge, each centred vertically in the tallest child's height. If not, the
 * children after the first are filled greedily into right-aligned rows below it, with one gap
 * between rows. onMeasure stores every child's offset in childX and childY, and onLayout only adds
 * padding to those offsets, so layout depends on the measure pass having run for the same
 * children.
 */
package com.welmeto.control;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Puts the first child at the left and the others right-aligned on one line;
 *  when they don't fit, the first child keeps its own row and the others wrap
 *  into right-aligned rows below it. */
final class HomeEnvironmentLayout extends ViewGroup {
    /**
     * 4dp converted to pixels, used both between children on a row and between rows.
     */
    private final int gap;
    /**
     * Offsets inside the padding, written by onMeasure and read by onLayout, indexed by child
     * position.
     */
    private int[] childX = new int[0];
    private int[] childY = new int[0];

    HomeEnvironmentLayout(Context context) {
        super(context);
        gap = Math.round(4 * context.getResources().getDisplayMetrics().density);
    }

    @Override protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    private void ensureChildCapacity(int count) {
        if (childX.length >= count) return;
        // Growth at least doubles, with a minimum of 4. The old arrays are dropped rather than
        // copied, which is harmless because onMeasure rewrites every entry it uses.
        int capacity = Math.max(count, Math.max(4, childX.length * 2));
        childX = new int[capacity];
        childY = new int[capacity];
    }

    @Override public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Keep the position arrays at least as large as the child count.
        ensureChildCapacity(getChildCount());
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        ensureChildCapacity(count);
        int unbrokenWidth = 0;
        int childHeight = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // Total width of all children in a single line with gaps between them; e.g. widths
            // 100, 50 and 60 with a 4px gap give 218.
            unbrokenWidth += child.getMeasuredWidth() + (i == 0 ? 0 : gap);
            childHeight = Math.max(childHeight, child.getMeasuredHeight());
        }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit, the view asks for exactly the single-line width, so the one-line
        // branch below is taken.
        int width = widthMode == MeasureSpec.UNSPECIFIED
                ? unbrokenWidth + getPaddingLeft() + getPaddingRight()
                : MeasureSpec.getSize(widthMeasureSpec);
        int availableWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int y = 0;
        if (count > 0 && unbrokenWidth <= availableWidth) {
            childX[0] = 0;
            childY[0] = (childHeight - getChildAt(0).getMeasuredHeight()) / 2;
            // The start is the right edge minus the width of the children after the first. With
            // 300px available and the widths above, that is 300 - (218 - 100 - 4) = 186, so the
            // children land at 186 and 240 and end at 300.
            int x = availableWidth - (unbrokenWidth - getChildAt(0).getMeasuredWidth()
                    - (count > 1 ? gap : 0));
            for (int i = 1; i < count; i++) {
                childX[i] = x;
                childY[i] = (childHeight - getChildAt(i).getMeasuredHeight()) / 2;
                x += getChildAt(i).getMeasuredWidth() + gap;
            }
            y = childHeight;
        } else if (count > 0) {
            y = getChildAt(0).getMeasuredHeight();
            // The loop is advanced by setting row to end, because each pass fills one wrapped row
            // starting at child index row.
            for (int row = 1; row < count; ) {
                int rowWidth = 0;
                int rowHeight = 0;
                int end = row;
                while (end < count) {
                    View child = getChildAt(end);
                    int candidateWidth = rowWidth + child.getMeasuredWidth()
                            + (end == row ? 0 : gap);
                    // The first child on a row is always taken even if it alone is wider than the
                    // space, so a row is never empty and the loop always moves on.
                    if (end > row && candidateWidth > availableWidth) break;
                    rowWidth = candidateWidth;
                    rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                    end++;
                }

                // Each wrapped row starts one gap below the bottom of the row above, and the first
                // wrapped row one gap below the first child.
                int top = y + gap;
                // An over-wide row starts at the left edge, never at a negative offset.
                int x = Math.max(0, availableWidth - rowWidth);
                for (int i = row; i < end; i++) {
                    childX[i] = x;
                    childY[i] = top + (rowHeight - getChildAt(i).getMeasuredHeight()) / 2;
                    x += getChildAt(i).getMeasuredWidth() + gap;
                }
                y = top + rowHeight;
                row = end;
            }
        }
        // resolveSize lets an EXACTLY spec override these sizes and an AT_MOST spec cap them.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(y + getPaddingTop() + getPaddingBottom(),
                        heightMeasureSpec));
    }

    @Override protected void onLayout(boolean changed, int left, int top,
            int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Padding is added here because the measured offsets are relative to the content area.
            int childLeft = getPaddingLeft() + childX[i];
            int childTop = getPaddingTop() + childY[i];
            child.layout(childLeft, childTop,
                    childLeft + child.getMeasuredWidth(),
                    childTop + child.getMeasuredHeight());
        }
    }
}
