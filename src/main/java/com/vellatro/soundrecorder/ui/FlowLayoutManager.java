/*
 * Lays out RecyclerView items the way text wraps. Each child is measured with its margins and
 * placed to the right of the previous child in the current row. When a child would run past the
 * width left after start and end padding, it starts a new row at the start padding. Rows stack
 * downward, each separated by the height of the tallest child in the row above plus a vertical
 * gap.
 */
package com.vellatro.soundrecorder.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class FlowLayoutManager extends RecyclerView.LayoutManager {

    /**
     * Gap placed before every child except the first one in a row.
     */
    private int horizontalSpacing;
    private int verticalSpacing;

    private int getAvailableWidth() {
        return getWidth() - getPaddingStart() - getPaddingEnd();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);

        int xOffset = getPaddingStart();
        int yOffset = 0;
        int rowItemCount = 0;
        int maxItemHeightInRow = 0;

        for (int i = 0; i < getItemCount(); i++) {
            View view = recycler.getViewForPosition(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            addView(view);
            measureChildWithMargins(view, 0, 0);

            int childWidth = getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin;
            int childHeight = getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin;

            // Example: start padding 10, available width 300, gap 8, and a row that so far ends at
            // x=110. A 150-wide child needs 110+8+150=268, and 268-10=258 fits, so it spans 118 to
            // 268. A following 60-wide child would need 336, which gives 326 and wraps.
            int neededWidth = xOffset + childWidth;
            if (rowItemCount > 0) {
                neededWidth += horizontalSpacing;
            }

            if (neededWidth - getPaddingStart() <= getAvailableWidth()) {
                // Placing the child back from neededWidth puts it after the spacing, not on top of
                // it.
                int childLeft = neededWidth - childWidth;
                int childTop = yOffset;
                int childRight = neededWidth;
                int childBottom = yOffset + childHeight;
                layoutDecoratedWithMargins(view, childLeft, childTop, childRight, childBottom);

                maxItemHeightInRow = Math.max(maxItemHeightInRow, childHeight);
                xOffset = neededWidth;
                rowItemCount++;
            } else {
                // start a new row
                xOffset = getPaddingStart() + childWidth;
                rowItemCount = 1;
                // The step down uses this child's own height only when no row height has been
                // recorded yet.
                if (maxItemHeightInRow == 0) {
                    // Special case for zero-size items
                    maxItemHeightInRow = childHeight;
                }
                yOffset += maxItemHeightInRow + verticalSpacing;
                // the new row's height starts from this child alone
                maxItemHeightInRow = childHeight;
                int childLeft = getPaddingStart();
                int childTop = yOffset;
                int childRight = getPaddingStart() + childWidth;
                int childBottom = yOffset + childHeight;
                layoutDecoratedWithMargins(view, childLeft, childTop, childRight,
                        childBottom);
            }
        }
    }

}
