/*
 * Plays a frame-indexed overlay animation: a caller sets animationList and calls startAnimating,
 * then calls drawAnimationOn once per frame, which advances animationIndex by the given offset and
 * draws the matching ScaleAnimationPoint. Each drawn frame dims the whole canvas with black, then
 * draws the main bitmap and an optional path bitmap translated to the point's position and scaled.
 * The end is found from the list length: it either clears the animating flag or, when
 * animationFinishPair is set, posts its runnable after its delay, while infiniteAnimation keeps
 * frames drawing. The optional listener hears start and end.
 */
package com.alvovan.lib.utils.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Pair;
import android.view.animation.Animation;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.utils.ScaleAnimationPoint;

import java.util.List;

public class AnimationHandler {

    protected static final int ALPHA_MIDDLE_VALUE = 127;
    /**
     * animationIndex runs upward from ANIMATION_INDEX_MIN, and subtracting the minimum gives the
     * list index, so -15 maps to element 0.
     */
    protected static float ANIMATION_INDEX_MIN = -15;
    protected static float ANIMATION_INDEX_MAX = 15;

    protected boolean infiniteAnimation = false;

    protected Pair<Runnable, Integer> animationFinishPair;
    protected List<ScaleAnimationPoint> animationList;

    protected Bitmap mBitmapToAnimate;
    protected Bitmap mPathBmToAnimate;

    private Point topLeft;
    private Animation.AnimationListener listener;
    protected Paint mAnimationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float animationIndex;
    private boolean animating = false;
    private Handler animationStopHandler = new Handler();

    public AnimationHandler(Bitmap animationBm, Bitmap pathAnimationBm, Point topLeft, Animation.AnimationListener listener, boolean animationQualityGood) {
        this.mBitmapToAnimate = animationBm;
        this.mPathBmToAnimate = pathAnimationBm;
        this.topLeft = topLeft;
        this.listener = listener;
        // Without good quality the paint's flags are cleared, which drops anti-aliasing for
        // animation frames.
        if (!animationQualityGood)
            mAnimationPaint.setFlags(0);
    }

    public boolean isAnimating() {
        return animating;
    }

    protected boolean animationShouldStop() {
        return animationShouldStop(false);
    }

    /**
     * With no list the animation counts as over; otherwise it is over once the list index reaches
     * the list size, which for a 30-element list is animationIndex 15. The infinite flag vetoes
     * that unless ignoreInfiniteAnimation is true.
     */
    protected boolean animationShouldStop(boolean ignoreInfiniteAnimation) {
        boolean res = true;
        if (animationList != null) {
            res = (animationIndex - ANIMATION_INDEX_MIN) >= animationList.size();
            if (!ignoreInfiniteAnimation)
                res = res && !infiniteAnimation;
        }
        return res;
    }

    /**
     * The index is reset before animating is set, so the next drawAnimationOn starts from list
     * index offSet.
     */
    protected void startAnimating() {
        animationIndex = ANIMATION_INDEX_MIN;
        fireListenerAnimationStart();
        animating = true;
    }

    /**
     * Past-the-end indexes are clamped to the last element, so an infinite animation keeps showing
     * its final frame; null comes back only when no list is set.
     */
    protected ScaleAnimationPoint currentAnimationPoint() {
        ScaleAnimationPoint res = null;
        if (animationList != null) {
            int animationListIndex = animationListIndex();
            if (animationListIndex >= animationList.size()) {
                animationListIndex = animationList.size() - 1;
            }
            res = animationList.get(animationListIndex);
        }
        return res;
    }

    protected int animationListIndex() {
        return (int) (animationIndex - ANIMATION_INDEX_MIN);
    }

    protected void animationFinished() {
        if (!this.infiniteAnimation) {
            this.animating = false;
            this.infiniteAnimation = false;
            this.animationFinishPair = null;
        }

        fireListenerAnimationEnd();
    }

    public void reset() {
        this.animating = false;
        this.animationFinishPair = null;
        this.infiniteAnimation = false;
        this.animationList = null;
    }


    protected void fireListenerAnimationEnd() {
        if (listener != null)
            listener.onAnimationEnd(null);

    }

    protected void fireListenerAnimationStart() {
        if (listener != null)
            listener.onAnimationStart(null);
    }

    /**
     * The index grows by offSet before the stop check, so with offSet 1 the first drawn frame uses
     * list index 1.
     */
    public void drawAnimationOn(Canvas canvas, int offSet, float topLeftX, float topLeftY) {
        if (animating) {
            animationIndex += offSet;

            // Ignoring the infinite flag when a finish pair exists lets its runnable be posted
            // once the list is exhausted even in infinite mode, and clearing the pair posts it
            // only once; the plain check then decides whether this frame is skipped or an infinite
            // animation keeps drawing.
            if (animationShouldStop(animationFinishPair != null)) {
                //Delay if the finish listener is defined
                if (animationFinishPair != null)
                    animationStopHandler.postDelayed(animationFinishPair.first, animationFinishPair.second);
                else
                    animating = false;
                animationFinishPair = null;
                if (animationShouldStop())
                    return;
            }

            drawAnimationInternal(canvas, topLeftX, topLeftY);

        }
    }

    protected void drawAnimationInternal(Canvas canvas, float topLeftX, float topLeftY) {
        ScaleAnimationPoint currentAnimationPoint = currentAnimationPoint();
        if (currentAnimationPoint.shouldBeDrawn()) {
            float scale = currentAnimationPoint.getScale();
            int alpha = currentAnimationPoint.getAlpha();

            // Dims the whole canvas, not only the bitmap area, with black at the point's alpha.
            canvas.drawARGB(alpha, 0, 0, 0);

            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            // Translating before scaling keeps the bitmap's top-left corner on the point while it
            // grows or shrinks.
            canvas.translate(currentAnimationPoint.getX() + topLeftX, currentAnimationPoint.getY() + topLeftY);

            // Scale and set transparency
            canvas.scale(scale, scale);

            canvas.drawBitmap(mBitmapToAnimate, 0f, 0f, mAnimationPaint);
            if (mPathBmToAnimate != null) {
                // The path bitmap uses twice the point's alpha, so an alpha of 100 draws it at
                // 200; alpha is set back to 255 after it so the shared paint is opaque on the next
                // frame.
                mAnimationPaint.setAlpha(2 * currentAnimationPoint.getAlpha());
                canvas.drawBitmap(mPathBmToAnimate, 0f, 0f, mAnimationPaint);
            }
            mAnimationPaint.setAlpha(255);

            canvas.restore();

        }
    }

    /**
     * Width goes into x and height into y of a Point with type 0.
     */
    protected Point getAnimatoinImageSize() {
        return new Point(0, mBitmapToAnimate.getWidth(), mBitmapToAnimate.getHeight());
    }

    protected Point getTopLeftPoint() {
        return this.topLeft;
    }

}
