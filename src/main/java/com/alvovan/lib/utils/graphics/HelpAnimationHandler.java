package com.alvovan.lib.utils.graphics;

import android.graphics.Bitmap;
import android.view.animation.Animation;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.utils.ScaleAnimationPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the answer as help. The incoming animation darkens the page and lifts the answer image,
 * reports onAnimationEnd on arrival and keeps the image shown. The outgoing animation puts it
 * back and reports onAnimationEnd when done. reset() drops the help at once, without a report.
 */
public class HelpAnimationHandler extends AnimationHandler {

    private static final int INCOMING_TIME = 600;
    private static final int OUTGOING_TIME = 400;
    private static final float HELP_SCALE = 1.15f;
    private static final int HELP_DIM_ALPHA = 100;

    public HelpAnimationHandler(Bitmap animationBm, Bitmap pathAnimationBm, Point topLeft,
            Animation.AnimationListener listener, boolean animationQualityGood) {
        super(animationBm, pathAnimationBm, topLeft, listener, animationQualityGood);
    }

    public void startIncomingHelpAnimation() {
        List<ScaleAnimationPoint> frames = new ArrayList<ScaleAnimationPoint>();
        GraphicsHelper.addScaleFrames(frames, getTopLeftPoint(), getAnimatoinImageSize(), INCOMING_TIME, 1f,
                HELP_SCALE, 0, HELP_DIM_ALPHA);
        // Infinite: the last frame stays on screen after the arrival is reported.
        GraphicsHelper.playFrames(this, frames, true);
    }

    public void startOutcomingHelpAnimation() {
        List<ScaleAnimationPoint> frames = new ArrayList<ScaleAnimationPoint>();
        GraphicsHelper.addScaleFrames(frames, getTopLeftPoint(), getAnimatoinImageSize(), OUTGOING_TIME,
                HELP_SCALE, 1f, HELP_DIM_ALPHA, 0);
        GraphicsHelper.playFrames(this, frames, false);
    }
}
