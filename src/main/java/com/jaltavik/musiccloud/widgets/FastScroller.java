/*
 * Draws a draggable handle and a letter bubble beside a ListView and keeps both in step with the
 * list. Dragging the handle maps the touch height to a list position, jumps the list there, and
 * shows the first letter of that song's title in the bubble. Scrolling the list moves the handle
 * to the matching height instead. The handle's selected state marks an active drag and stops
 * scroll events from moving it meanwhile. The height comes from onSizeChanged, and one shared
 * animator fades the bubble in on touch and out on release.
 */
package com.jaltavik.musiccloud.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltavik.musiccloud.entities.Song;
import com.music.mp3cloud.R;

public class FastScroller extends LinearLayout
{
    /**
     * Height of this view in pixels, set in onSizeChanged; it is 0 until the first layout and is
     * the range all positions are mapped onto.
     */
    private int viewHeight;

    private TextView bubble;

    private View handle;

    private ListView listView;

    /**
     * The current fade, shared by showBubble and hideBubble; each new fade cancels the old one
     * first, and the fade-out listener sets this back to null.
     */
    private ObjectAnimator fadeAnimator = null;

    public FastScroller(Context context)
    {
        super(context, null);
        initView(context);
    }

        public FastScroller(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    public FastScroller(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Keeps value within min and max: clamp(0, 100, 130) is 100 and clamp(0, 100, -5) is 0.
     */
    private int clamp(int min, int max, int value)
    {
        return Math.min(Math.max(value, min), max);
    }

    private void hideBubble()
    {
        if (fadeAnimator != null)
        {
            fadeAnimator.cancel();
        }

        // The listener hides the bubble once the fade-out ends or is cancelled, so a bubble at
        // alpha 0 does not stay VISIBLE.
        fadeAnimator = ObjectAnimator.ofFloat(bubble, "alpha", 1f, 0f).setDuration(100);
        fadeAnimator.addListener(new BubbleFadeListener());
        fadeAnimator.start();
    }

    private void initView(Context context)
    {
        setOrientation(LinearLayout.HORIZONTAL);
        setClipChildren(false);

        LayoutInflater inflater = LayoutInflater.from(context);

        inflater.inflate(R.layout.recyclerview_fastscroller, this, true);

        bubble = (TextView) findViewById(R.id.fastscroller_bubble);
        handle = findViewById(R.id.fastscroller_handle);

        // The bubble starts hidden and is shown only while the handle is dragged.
        bubble.setVisibility(INVISIBLE);
    }

    private void setBubbleAndHandlePosition(float y)
    {
        int bubbleHeight = bubble.getHeight();
        int handleHeight = handle.getHeight();

        // Centres the handle on y and keeps it inside the view: with viewHeight 500, a handle
        // height of 40 and y 490, 470 is clamped to 460.
        handle.setY(clamp(0, viewHeight - handleHeight, (int) (y - handleHeight / 2)));

        // Puts the bubble's bottom edge at y, never above the top and never lower than half a
        // handle above the view's bottom.
        bubble.setY(clamp(0, viewHeight - bubbleHeight - handleHeight / 2, (int) (y - bubbleHeight)));
    }

    class BubbleFadeListener extends AnimatorListenerAdapter
    {
        @Override
        public void onAnimationCancel(Animator animation)
        {
            super.onAnimationCancel(animation);

            // Both cancel and end hide the bubble and clear fadeAnimator, so the next touch finds
            // it INVISIBLE and fades it back in.
            bubble.setVisibility(INVISIBLE);

            fadeAnimator = null;
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            super.onAnimationEnd(animation);

            bubble.setVisibility(INVISIBLE);

            fadeAnimator = null;
        }
    }

    private void setListViewPosition(float y)
    {

        if (listView != null)
        {
            int itemCount = listView.getAdapter().getCount();

            float proportion;

            // The ends snap: a handle at the very top selects item 0, and one within 5 pixels of
            // the bottom selects the last item, so both ends can be reached.
            if (handle.getY() == 0)
            {

                proportion = 0f;
            }
            else if (handle.getY() + handle.getHeight() >= viewHeight - 5)
            {
                proportion = 1f;
            }
            else
            {

                // Between the ends, the touch height picks the item: y 250 in a 500-pixel view
                // with 80 items gives 0.5 and item 40.
                proportion = y / (float) viewHeight;
            }

            // A proportion of 1 gives itemCount, which the clamp turns into the last index.
            int targetPos = clamp(0, itemCount - 1, (int) (proportion * (float) itemCount));

            listView.setSelection(targetPos);

            try
            {
                // Any failure here, such as an item that is not a Song or an empty title, leaves
                // the bubble blank instead of stopping the drag.
                bubble.setText(String.valueOf(((Song) listView.getAdapter().getItem(targetPos)).getTitle().charAt(0)));
            }
            catch (Exception e)
            {
                bubble.setText("");
            }
        }
    }

    class ScrollPositionListener implements AbsListView.OnScrollListener
    {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // The handle follows the list only while the user is not dragging it
            if (!handle.isSelected())
            {

                int total;

                int firstVisiblePos = view.getFirstVisiblePosition();
                int lastVisiblePos = firstVisiblePos + view.getChildCount();

                int itemsCount = view.getAdapter().getCount();

                // At the top the handle goes to 0; when the last item is on screen it goes to the
                // full height.
                if (firstVisiblePos == 0)
                {
                    total = 0;
                }
                else if (lastVisiblePos == itemsCount)
                {
                    total = itemsCount;
                }
                else
                {
                    // In between, the first visible position is scaled over the positions the list
                    // can scroll through: first 30, 10 rows shown and 100 items give 30/90*100 =
                    // 33, so the handle sits a third of the way down.
                    total = (int) (((float) firstVisiblePos / (itemsCount - view.getChildCount())) * itemsCount);
                }

                float fraction = (float) total / itemsCount;

                setBubbleAndHandlePosition(fraction * viewHeight);
            }

        }


    }

    private void showBubble()
    {
        bubble.setVisibility(VISIBLE);

        if (fadeAnimator != null)
        {
            fadeAnimator.cancel();
        }

        fadeAnimator = ObjectAnimator.ofFloat(bubble, "alpha", 0f, 1f).setDuration(100);

        fadeAnimator.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        viewHeight = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Touches left of the handle are declined so they reach the views beneath.
                if (event.getX() < handle.getX())
                {
                    return false;
                }

                // Cancelling first matters: a running fade-out's listener sets the bubble
                // INVISIBLE, and the check below then fades it back in.
                if (fadeAnimator != null)
                {
                    fadeAnimator.cancel();
                }

                if (bubble.getVisibility() == INVISIBLE)
                {
                    showBubble();
                }

                // Marks the drag so list scroll events stop moving the handle.
                handle.setSelected(true);

            // The down case falls through into the move case with no break, so the first touch
            // already places the handle and scrolls the list.
            case MotionEvent.ACTION_MOVE:
                final float y = event.getY();
                setBubbleAndHandlePosition(y);
                setListViewPosition(y);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the selection hands control of the handle back to list scrolling.
                handle.setSelected(false);

                hideBubble();
                return true;
        }

        return super.onTouchEvent(event);
    }

    public void setListView(ListView listView)
    {
        this.listView = listView;

        // Replaces any scroll listener the list already had.
        this.listView.setOnScrollListener(scrollListener);
    }

    /**
     * Field initialisers run before any constructor body, so this is ready whenever setListView is
     * called.
     */
    private final ScrollPositionListener scrollListener = new ScrollPositionListener();
}
