// Stand-in for StikkyHeader's StikkyHeaderBuilder (it.carlom.stikkyheader.core).
package it.carlom.stikkyheader.core;

import android.view.View;
import android.widget.ListView;

public abstract class StikkyHeaderBuilder {
    View header;
    int minHeightHeader;
    HeaderAnimator animator;

    StikkyHeaderBuilder() {
    }

    public static ListViewBuilder stickTo(ListView listView) {
        return new ListViewBuilder(listView);
    }

    public StikkyHeaderBuilder setHeader(View header) {
        this.header = header;
        return this;
    }

    public StikkyHeaderBuilder minHeightHeader(int minHeightHeader) {
        this.minHeightHeader = minHeightHeader;
        return this;
    }

    public StikkyHeaderBuilder animator(HeaderAnimator animator) {
        this.animator = animator;
        return this;
    }

    public abstract StikkyHeader build();

    public static class ListViewBuilder extends StikkyHeaderBuilder {
        private final ListView listView;

        ListViewBuilder(ListView listView) {
            this.listView = listView;
        }

        @Override
        public StikkyHeader build() {
            return new StikkyHeader(listView, header, minHeightHeader, animator);
        }
    }
}
