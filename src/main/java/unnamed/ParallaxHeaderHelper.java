/*
 * Drives a sticky header. While the list scrolls, the header's main image moves at half speed, and
 * a centre view's height is animated between two sizes as the header's visible bottom edge crosses
 * a threshold. getAnimatorBuilder supplies the parallax, and onAnimatorReady looks up the centre
 * view, measures the sizes and builds the height animator. onScroll relies on the fields that
 * onAnimatorReady sets, so onAnimatorReady must run first.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.music.mp3cloud.R;

import it.carlom.stikkyheader.core.animator.AnimatorBuilder;
import it.carlom.stikkyheader.core.animator.HeaderStikkyAnimator;

public class ParallaxHeaderHelper extends HeaderStikkyAnimator {

    private final Context context;
    private View centerView;
    private int expandedHeight;
    private int collapsedHeight;
    private ValueAnimator heightAnimator;
    /**
     * Records which size was last requested, so an animation starts only when the threshold is
     * crossed, not on every scroll event.
     */
    private boolean collapsed = false;

    public ParallaxHeaderHelper(Context context) {
        this.context = context;
    }

    @Override
    public AnimatorBuilder getAnimatorBuilder() {
        View headerMainImage = getHeader().findViewById(R.id.playlist_header_main_image);
        return new AnimatorBuilder().applyVerticalParallax(headerMainImage, 0.5f);
    }

    @Override
    protected void onAnimatorReady() {
        super.onAnimatorReady();

        centerView = getHeader().findViewById(R.id.playlist_header_center);

        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;

        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());

        collapsedHeight = context.getResources().getDimensionPixelSize(R.dimen.min_height_textheader_materiallike);
        // The threshold is the action bar height plus the collapsed height. If the theme does not
        // resolve actionBarSize, the action bar part is 0 and both sizes are equal.
        expandedHeight = actionBarHeight + collapsedHeight;

        // onScroll sets the start and end values before every start, so the value given here is
        // never animated.
        heightAnimator = ValueAnimator.ofInt(0)
                .setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));

        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams centerViewLp = centerView.getLayoutParams();
                int newHeight = (Integer) animation.getAnimatedValue();
                centerViewLp.height = newHeight;
                centerView.setLayoutParams(centerViewLp);
            }
        });
    }

    @Override
    public void onScroll(int scrollOffset) {
        super.onScroll(scrollOffset);

        float top = getHeader().getTranslationY();
        // bottom is where the header's lower edge sits after translation. A 600 px header
        // translated by -500 has bottom 100.
        float bottom = getHeightHeader() + top;

        // Falling to or below the threshold animates the centre view to expandedHeight, and rising
        // above it animates back to collapsedHeight. Each animation starts from the view's current
        // height, and a running one is ended before the restart.
        if (bottom <= expandedHeight && !collapsed) {
            heightAnimator.setIntValues(centerView.getHeight(), expandedHeight);
            if (heightAnimator.isRunning()) heightAnimator.end();
            heightAnimator.start();
            collapsed = true;
        } else if (bottom > expandedHeight && collapsed) {
            heightAnimator.setIntValues(centerView.getHeight(), collapsedHeight);
            if (heightAnimator.isRunning()) heightAnimator.end();
            heightAnimator.start();
            collapsed = false;
        }
    }
}
