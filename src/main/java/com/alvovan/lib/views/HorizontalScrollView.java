package com.alvovan.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A horizontal scroll view that reports its measure passes and whose touch scrolling can be
 * switched off, leaving only scrolling from code.
 */
public class HorizontalScrollView extends android.widget.HorizontalScrollView
{
    public interface OnMeasureListener
    {
        void measureInvoked(boolean initialMeasure, int widthMeasureSpec, int heightMeasureSpec);
    }

    private OnMeasureListener measureListener;
    private boolean measureReported = false;
    protected boolean scrollingEnabled = true;
    private boolean computeScrollPosted = false;

    private final Runnable computeScrollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            computeScrollPosted = false;
            computeScroll();
        }
    };

    public HorizontalScrollView(Context context)
    {
        super(context);
    }

    public HorizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public HorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setMeasureListener(OnMeasureListener measureListener)
    {
        this.measureListener = measureListener;
    }

    public void setScrollingEnabled(boolean scrollingEnabled)
    {
        this.scrollingEnabled = scrollingEnabled;
    }

    /**
     * The listener hears of every measure pass before the children are measured, so sizes it sets
     * apply to this pass. initialMeasure is true for the first pass it hears of.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (measureListener != null)
        {
            boolean initialMeasure = !measureReported;
            measureReported = true;
            measureListener.measureInvoked(initialMeasure, widthMeasureSpec, heightMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The platform advances smooth scrolls (smoothScrollTo) from draw(). Running computeScroll on
     * the animation frame as well keeps code-driven scrolls moving where no draw pass runs (a host
     * without a display); where draw runs, the extra call finds the scroll already in place. At
     * most one such call is pending.
     */
    @Override
    public void postInvalidateOnAnimation()
    {
        super.postInvalidateOnAnimation();
        if (!computeScrollPosted)
        {
            computeScrollPosted = true;
            postOnAnimation(computeScrollRunnable);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return scrollingEnabled && super.onTouchEvent(ev);
    }
}
