// Stand-in for StikkyHeader's HeaderStikkyAnimator: translates the header by the scroll it is given and applies
// its AnimatorBuilder's vertical parallax.
package it.carlom.stikkyheader.core.animator;

import android.util.Pair;
import android.view.View;

import it.carlom.stikkyheader.core.HeaderAnimator;

public class HeaderStikkyAnimator extends HeaderAnimator {
    private AnimatorBuilder animatorBuilder;

    /** Subclasses give the parallax views here; none by default. */
    public AnimatorBuilder getAnimatorBuilder() {
        return null;
    }

    @Override
    protected void onAnimatorAttached() {
    }

    @Override
    protected void onAnimatorReady() {
        animatorBuilder = getAnimatorBuilder();
    }

    @Override
    public void onScroll(int scrolledY) {
        getHeader().setTranslationY(scrolledY);
        if (animatorBuilder != null) {
            for (Pair<View, Float> parallax : animatorBuilder.parallaxViews) {
                parallax.first.setTranslationY(-scrolledY * parallax.second);
            }
        }
    }
}
