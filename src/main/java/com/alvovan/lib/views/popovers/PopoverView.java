package com.alvovan.lib.views.popovers;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.alvovan.lib.R;

/**
 * A content view shown in a plain frame next to a rect of a ViewGroup. The popover covers the
 * whole group while shown: a tap outside the frame dismisses it. It adds itself to the group on
 * show and removes itself on dismiss, so getParent() is null once it is gone.
 */
public class PopoverView extends RelativeLayout {

    private static final long ANIMATION_DURATION = 200;

    // Bits of arrowDirections: an arrow pointing up puts the frame below the rect, and so on.
    private static final int ARROW_UP = 1;
    private static final int ARROW_DOWN = 2;
    private static final int ARROW_LEFT = 4;
    private static final int ARROW_RIGHT = 8;

    public interface PopoverViewDelegate {
        public void popoverViewWillShow(PopoverView view);

        public void popoverViewDidShow(PopoverView view);

        public void popoverViewWillDismiss(PopoverView view);

        public void popoverViewDidDismiss(PopoverView view);
    }

    private final View contentView;
    private final RelativeLayout popoverFrame;
    private Point contentSize;
    private PopoverViewDelegate delegate;
    private boolean dismissing = false;

    public PopoverView(Context context, int layoutResId) {
        super(context);

        popoverFrame = new RelativeLayout(context);
        popoverFrame.setBackgroundResource(R.drawable.background_popover);
        // Taps inside the frame stay there instead of reaching the dismissing background.
        popoverFrame.setClickable(true);

        contentView = LayoutInflater.from(context).inflate(layoutResId, popoverFrame, false);
        popoverFrame.addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        addView(popoverFrame);

        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dissmissPopover(true);
            }
        });
    }

    /**
     * Size of the content in pixels.
     */
    public void setContentSizeForViewInPopover(Point size) {
        contentSize = size;
    }

    public void setDelegate(PopoverViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Frame of the view in window coordinates. A width or height of -1 keeps the view's own.
     */
    public static Rect getFrameForView(View v, int width, int height) {
        int[] location = new int[2];
        v.getLocationInWindow(location);
        int w = width == -1 ? v.getWidth() : width;
        int h = height == -1 ? v.getHeight() : height;
        return new Rect(location[0], location[1], location[0] + w, location[1] + h);
    }

    /**
     * Adds the popover to the group, its frame beside originRect (window coordinates): below the
     * rect, else above, else right, else left, among the allowed arrowDirections, where the frame
     * fits; it is kept inside the group. A left or top of -1 lets the popover place the frame,
     * another value puts the frame's left or top edge there (group coordinates).
     */
    public void showPopoverFromRectInViewGroup(ViewGroup group, Rect originRect, int arrowDirections, boolean animated, int left, int top) {
        int[] groupLocation = new int[2];
        group.getLocationInWindow(groupLocation);
        Rect rect = new Rect(originRect);
        rect.offset(-groupLocation[0], -groupLocation[1]);

        int groupWidth = group.getWidth();
        int groupHeight = group.getHeight();
        int width = contentSize != null ? contentSize.x : LayoutParams.WRAP_CONTENT;
        int height = contentSize != null ? contentSize.y : LayoutParams.WRAP_CONTENT;
        int frameWidth = Math.max(width, 0);
        int frameHeight = Math.max(height, 0);

        int x;
        int y;
        if ((arrowDirections & ARROW_UP) != 0 && rect.bottom + frameHeight <= groupHeight) {
            x = rect.centerX() - frameWidth / 2;
            y = rect.bottom;
        } else if ((arrowDirections & ARROW_DOWN) != 0 && rect.top - frameHeight >= 0) {
            x = rect.centerX() - frameWidth / 2;
            y = rect.top - frameHeight;
        } else if ((arrowDirections & ARROW_LEFT) != 0 && rect.right + frameWidth <= groupWidth) {
            x = rect.right;
            y = rect.centerY() - frameHeight / 2;
        } else if ((arrowDirections & ARROW_RIGHT) != 0 && rect.left - frameWidth >= 0) {
            x = rect.left - frameWidth;
            y = rect.centerY() - frameHeight / 2;
        } else {
            x = (groupWidth - frameWidth) / 2;
            y = (groupHeight - frameHeight) / 2;
        }

        if (left != -1) {
            x = left;
        }
        if (top != -1) {
            y = top;
        }

        x = Math.max(0, Math.min(x, groupWidth - frameWidth));
        y = Math.max(0, Math.min(y, groupHeight - frameHeight));

        LayoutParams frameParams = new LayoutParams(width, height);
        frameParams.leftMargin = x;
        frameParams.topMargin = y;
        popoverFrame.setLayoutParams(frameParams);

        if (delegate != null) {
            delegate.popoverViewWillShow(this);
        }

        group.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (animated) {
            Animation animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(ANIMATION_DURATION);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    didShow();
                }
            });
            popoverFrame.startAnimation(animation);
        } else {
            didShow();
        }
    }

    private void didShow() {
        if (delegate != null) {
            delegate.popoverViewDidShow(this);
        }
    }

    /**
     * Removes the popover from its group, after a fade when animated. A call while the popover is
     * already going away is ignored.
     */
    public void dissmissPopover(boolean animated) {
        if (dismissing || getParent() == null) {
            return;
        }
        dismissing = true;

        if (delegate != null) {
            delegate.popoverViewWillDismiss(this);
        }

        if (animated) {
            Animation animation = new AlphaAnimation(1f, 0f);
            animation.setDuration(ANIMATION_DURATION);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Posted, because a view must not leave its parent while that parent draws it.
                    post(new Runnable() {

                        @Override
                        public void run() {
                            didDismiss();
                        }
                    });
                }
            });
            popoverFrame.startAnimation(animation);
        } else {
            didDismiss();
        }
    }

    private void didDismiss() {
        ((ViewGroup) getParent()).removeView(this);
        dismissing = false;

        if (delegate != null) {
            delegate.popoverViewDidDismiss(this);
        }
    }
}
