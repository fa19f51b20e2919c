package com.alvovan.lib.utils.graphics;

import android.graphics.Bitmap;
import android.view.animation.Animation;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.utils.ScaleAnimationPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * The right-answer zoom: the image grows around its centre while the page darkens, holds, then
 * shrinks back. The listener gets onAnimationStart inside startAnimation and onAnimationEnd once
 * the last frame has been shown. Frames are one millisecond each.
 */
public class ScaleAnimationHandler extends AnimationHandler {

    private static final int GROW_TIME = 300;
    private static final int HOLD_TIME = 600;
    private static final int SHRINK_TIME = 300;
    private static final float MAX_SCALE = 1.4f;
    private static final int MAX_DIM_ALPHA = 110;
    /**
     * Ends at the dimming that GameGraphicsState leaves on the background after a right answer.
     */
    private static final int END_DIM_ALPHA = 50;

    public ScaleAnimationHandler(Bitmap animationBm, Bitmap pathAnimationBm, Point topLeft,
            Animation.AnimationListener listener, boolean animationQualityGood) {
        super(animationBm, pathAnimationBm, topLeft, listener, animationQualityGood);
    }

    public void startAnimation() {
        Point size = getAnimatoinImageSize();
        List<ScaleAnimationPoint> frames = new ArrayList<ScaleAnimationPoint>();
        GraphicsHelper.addScaleFrames(frames, getTopLeftPoint(), size, GROW_TIME, 1f, MAX_SCALE, 0, MAX_DIM_ALPHA);
        GraphicsHelper.addScaleFrames(frames, getTopLeftPoint(), size, HOLD_TIME, MAX_SCALE, MAX_SCALE, MAX_DIM_ALPHA,
                MAX_DIM_ALPHA);
        GraphicsHelper.addScaleFrames(frames, getTopLeftPoint(), size, SHRINK_TIME, MAX_SCALE, 1f, MAX_DIM_ALPHA,
                END_DIM_ALPHA);
        GraphicsHelper.playFrames(this, frames, false);
    }
}
