// Stand-in for StikkyHeader's AnimatorBuilder: the views that move with a parallax as the header moves.
package it.carlom.stikkyheader.core.animator;

import android.util.Pair;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AnimatorBuilder {
    final List<Pair<View, Float>> parallaxViews = new ArrayList<>();

    /** The view lags behind the header by factor of the header's travel (0.5: it moves at half the speed). */
    public AnimatorBuilder applyVerticalParallax(View view, float factor) {
        parallaxViews.add(new Pair<>(view, factor));
        return this;
    }
}
