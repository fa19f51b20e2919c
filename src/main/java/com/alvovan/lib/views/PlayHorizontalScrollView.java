package com.alvovan.lib.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * The player's scroll view. The navigation menu sits at the left end: scrolled fully right the
 * menu is hidden ("closed"), at offset 0 it is fully shown. Every scroll ends on one of the two
 * sides: a released drag moves to the nearer side, a fling to the side it points at.
 */
public class PlayHorizontalScrollView extends HorizontalScrollView
{
    private static final int ANIMATION_DURATION = 300;

    public interface OnScrollListener
    {
        /** The user started dragging. */
        void scrollStarted();

        /** An animated scroll reached its side. */
        void scrollFinished();

        /** An animated scroll started, from code or after the user let go. */
        void autoScrollStarted();

        void scrollChanged(int l, int t, int oldl, int oldt);
    }

    private OnScrollListener scrollListener;
    private ValueAnimator animator;
    private boolean touching = false;
    private boolean dragging = false;

    public PlayHorizontalScrollView(Context context)
    {
        super(context);
    }

    public PlayHorizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PlayHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setScrollListener(OnScrollListener scrollListener)
    {
        this.scrollListener = scrollListener;
    }

    private int getScrollRange()
    {
        if (getChildCount() == 0)
        {
            return 0;
        }
        return Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    /**
     * True when scrolled fully right, which is also the case while there is nothing to scroll.
     */
    public boolean isClosed()
    {
        return getScrollX() >= getScrollRange();
    }

    public void closeNavigation()
    {
        animateTo(getScrollRange());
    }

    public void openNavigation()
    {
        animateTo(0);
    }

    public boolean isScrollable()
    {
        return scrollingEnabled;
    }

    /**
     * Moves to the nearer side, unless an animated scroll is already under way.
     */
    public void animateToSide()
    {
        if (animator == null)
        {
            int range = getScrollRange();
            animateTo(getScrollX() * 2 >= range ? range : 0);
        }
    }

    /**
     * Scrolling to an end closes or opens the navigation, animated like every other scroll here.
     */
    @Override
    public boolean fullScroll(int direction)
    {
        if (direction == View.FOCUS_RIGHT)
        {
            closeNavigation();
        }
        else
        {
            openNavigation();
        }
        return true;
    }

    /**
     * A positive velocity scrolls towards the right end, so it closes the navigation.
     */
    @Override
    public void fling(int velocityX)
    {
        animateTo(velocityX > 0 ? getScrollRange() : 0);
    }

    /**
     * A scroll that is already at its target does nothing. Replacing a running animation does not
     * report a new start, and only the last one reports its finish.
     */
    private void animateTo(int x)
    {
        boolean wasAnimating = animator != null;
        if (wasAnimating)
        {
            ValueAnimator old = animator;
            animator = null;
            old.cancel();
        }
        if (!wasAnimating && x == getScrollX())
        {
            return;
        }
        if (!wasAnimating && scrollListener != null)
        {
            scrollListener.autoScrollStarted();
        }
        final ValueAnimator newAnimator = ValueAnimator.ofInt(getScrollX(), x);
        newAnimator.setDuration(ANIMATION_DURATION);
        newAnimator.setInterpolator(new DecelerateInterpolator());
        newAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        newAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // A replaced animator is no longer the current one and ends silently.
                if (animator == newAnimator)
                {
                    animator = null;
                    if (scrollListener != null)
                    {
                        scrollListener.scrollFinished();
                    }
                }
            }
        });
        animator = newAnimator;
        newAnimator.start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN)
        {
            touching = true;
        }
        boolean handled = super.dispatchTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            touching = false;
            // A fling has already started its animation; a plain release goes to the nearer side.
            if (dragging)
            {
                dragging = false;
                animateToSide();
            }
        }
        return handled;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        if (touching && !dragging && animator == null)
        {
            dragging = true;
            if (scrollListener != null)
            {
                scrollListener.scrollStarted();
            }
        }
        if (scrollListener != null)
        {
            scrollListener.scrollChanged(l, t, oldl, oldt);
        }
    }

    public void finilize()
    {
        if (animator != null)
        {
            ValueAnimator old = animator;
            animator = null;
            old.cancel();
        }
        scrollListener = null;
        setMeasureListener(null);
    }
}
