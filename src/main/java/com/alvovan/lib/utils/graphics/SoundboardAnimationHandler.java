package com.alvovan.lib.utils.graphics;

import android.graphics.Bitmap;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.utils.ScaleAnimationPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Highlights a tapped shape for as long as its sound plays: the shape image swells a little,
 * stays, and settles back. The page is not darkened, so several shapes can show at once.
 * isAnimating() turns false after the given duration.
 */
public class SoundboardAnimationHandler extends AnimationHandler {

    private static final int SWELL_TIME = 200;
    private static final float SWELL_SCALE = 1.1f;

    private final float durationSeconds;

    public SoundboardAnimationHandler(Bitmap shapeBitmap, Point topLeft, boolean animationQualityGood,
            float durationSeconds) {
        super(shapeBitmap, null, topLeft, null, animationQualityGood);
        this.durationSeconds = durationSeconds;
    }

    public void startAnimation() {
        int total = Math.max(0, Math.round(durationSeconds * 1000));
        // Short sounds split their time between swelling and settling.
        int swell = Math.min(SWELL_TIME, total / 2);
        Point size = getAnimatoinImageSize();
        List<ScaleAnimationPoint> frames = new ArrayList<ScaleAnimationPoint>();
        GraphicsHelper.addScaleFrames(frames, getTopLeftPoint(), size, swell, 1f, SWELL_SCALE, 0, 0);
        GraphicsHelper.addScaleFrames(frames, getTopLeftPoint(), size, total - 2 * swell, SWELL_SCALE, SWELL_SCALE,
                0, 0);
        GraphicsHelper.addScaleFrames(frames, getTopLeftPoint(), size, swell, SWELL_SCALE, 1f, 0, 0);
        animationList = frames;
        startAnimating();
    }
}
