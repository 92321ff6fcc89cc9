/*
 * Estimates in pixels how far a scrollable view has scrolled: with forward true, the distance from
 * the top of the content; with forward false, the distance still left to the bottom. ScrollView
 * uses exact positions. ListView and RecyclerView scale one visible child's height by an item
 * count, so their result is exact only when all rows are equally tall. A null view, an empty list,
 * a missing adapter or any other view type gives 0.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

public class ScrollOffsetCalculator {
    public int getScrollOffset(View view, boolean forward) {
        int scrollOffset = 0;

        if (view == null) {
            // Nothing to measure.
        } else if (view instanceof ScrollView) {
            if (forward) {
                scrollOffset = view.getScrollY();
            } else {
                ScrollView scrollView = (ScrollView) view;
                View child = scrollView.getChildAt(0);
                if (child != null) {
                    // Example: child bottom 3000, view height 800 and scrollY 1200 leave 1000
                    // pixels to the bottom.
                    scrollOffset = child.getBottom() - (scrollView.getHeight() + scrollView.getScrollY());
                }
            }
        } else if (view instanceof ListView && ((ListView) view).getChildCount() > 0) {
            ListView list = (ListView) view;
            View child = list.getChildAt(0);
            View childLast = list.getChildAt(list.getChildCount() - 1);
            if (list.getAdapter() == null) {
                return 0;
            }
            if (forward) {
                // Example: rows 100 px tall, first visible position 12 and a first child top of
                // -30 give 12*100 + 30 = 1230.
                scrollOffset = (child.getHeight() * list.getFirstVisiblePosition()) - child.getTop();
            } else {
                // Example: 50 items, last visible position 44, last child bottom 860, list height
                // 800 and rows 100 px tall give 860 - 800 + 100*(50-44-1) = 560.
                scrollOffset = childLast.getBottom() - list.getHeight() + (childLast.getHeight() * (list.getAdapter().getCount() - list.getLastVisiblePosition() - 1));
            }
        } else if (view instanceof RecyclerView && ((RecyclerView) view).getChildCount() > 0) {
            RecyclerView recyclerView = (RecyclerView) view;
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

            if (recyclerView.getAdapter() == null) {
                return 0;
            }

            View firstVisibleView = recyclerView.getChildAt(0);
            View lastVisibleView = recyclerView.getChildAt(recyclerView.getChildCount() - 1);

            if (forward) {
                // Uses the decorated height and top, so item decorations count toward the row
                // size.
                scrollOffset = recyclerView.getChildLayoutPosition(firstVisibleView) *
                        layoutManager.getDecoratedMeasuredHeight(firstVisibleView) - layoutManager.getDecoratedTop(firstVisibleView);
            } else {
                // Items after the last visible one are counted at its decorated height, plus the
                // part of that row below the view's bottom edge.
                scrollOffset = (recyclerView.getAdapter().getItemCount() - recyclerView.getChildLayoutPosition(lastVisibleView) - 1) *
                        layoutManager.getDecoratedMeasuredHeight(lastVisibleView) + layoutManager.getDecoratedBottom(lastVisibleView) - recyclerView.getHeight();
            }
        }

        return scrollOffset;
    }
}
