/*
 * Animates a view's left and top margins and its width and height inside a RelativeLayout. Each
 * edge is interpolated from the from values to the to values. applyTransformation recomputes and
 * sets the layout params on every frame.
 */
package com.alvovan.lib.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

/**
 * Moves and resizes a view inside its RelativeLayout by changing its layout margins and size,
 * from the second rectangle to the first one. The view keeps the first rectangle afterwards.
 */
public class ResizeMoveAnimation extends Animation {

    private View view;
    private int toLeft, toTop, toRight, toBottom;
    private int fromLeft, fromTop, fromRight, fromBottom;

    public ResizeMoveAnimation(View view, int toLeft, int toTop, int toRight, int toBottom,
                               int fromLeft, int fromTop, int fromRight, int fromBottom) {
        this.view = view;
        this.toLeft = toLeft;
        this.toTop = toTop;
        this.toRight = toRight;
        this.toBottom = toBottom;
        this.fromLeft = fromLeft;
        this.fromTop = fromTop;
        this.fromRight = fromRight;
        this.fromBottom = fromBottom;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Each edge moves linearly with the interpolated time and is truncated to whole pixels:
        // from 0 to 100 at time 0.25 gives 25.
        int left = fromLeft + (int) ((toLeft - fromLeft) * interpolatedTime);
        int top = fromTop + (int) ((toTop - fromTop) * interpolatedTime);
        int right = fromRight + (int) ((toRight - fromRight) * interpolatedTime);
        int bottom = fromBottom + (int) ((toBottom - fromBottom) * interpolatedTime);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.leftMargin = left;
        lp.topMargin = top;
        // Size comes from opposite edges, so right and bottom are positions, not sizes; the view's
        // layout params must be RelativeLayout.LayoutParams or the cast throws.
        lp.width = right - left;
        lp.height = bottom - top;
        view.setLayoutParams(lp);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
