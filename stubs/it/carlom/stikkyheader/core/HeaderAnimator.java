// Stand-in for StikkyHeader's HeaderAnimator: moves the header as the list scrolls.
package it.carlom.stikkyheader.core;

import android.view.View;

public abstract class HeaderAnimator {
    View header;
    int heightHeader;

    /** scrolledY is how far the header is moved, 0 at rest and negative as it moves up. */
    public abstract void onScroll(int scrolledY);

    /** Called once the header is set. */
    protected abstract void onAnimatorAttached();

    /** Called right after onAnimatorAttached. */
    protected abstract void onAnimatorReady();

    public View getHeader() {
        return header;
    }

    /** The header's laid-out height, 0 until it has been laid out. */
    public int getHeightHeader() {
        return heightHeader;
    }
}
