// Stand-in for StikkyHeader's StikkyHeader. The header view stays where the layout put it, over the top of the
// list; the list gets an empty header row of the header's height (so it counts one header view), and as the list
// scrolls the animator is told how far the header moves up, at most until only minHeightHeader of it is left.
package it.carlom.stikkyheader.core;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;

public class StikkyHeader {
    private final View header;
    private final View spacer;
    private final HeaderAnimator animator;

    StikkyHeader(ListView listView, View header, final int minHeightHeader, final HeaderAnimator animator) {
        this.header = header;
        this.animator = animator;
        spacer = new View(listView.getContext());
        listView.addHeaderView(spacer, null, false);
        animator.header = header;
        animator.onAnimatorAttached();
        animator.onAnimatorReady();
        // The height is taken once, when the header has been laid out.
        if (header.getHeight() > 0) {
            measure();
        } else {
            header.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (header.getHeight() > 0) {
                        header.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        measure();
                    }
                }
            });
        }
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int height = animator.heightHeader;
                if (height == 0) {
                    return;
                }
                // While the empty header row shows, the list has scrolled by how far its top is above the list's.
                int scrolled = firstVisibleItem > 0 ? height : view.getChildCount() > 0 ? -view.getChildAt(0).getTop() : 0;
                animator.onScroll(Math.max(-scrolled, minHeightHeader - height));
            }
        });
    }

    private void measure() {
        animator.heightHeader = header.getHeight();
        spacer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, header.getHeight()));
    }
}
