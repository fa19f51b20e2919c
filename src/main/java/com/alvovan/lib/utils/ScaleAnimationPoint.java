package com.alvovan.lib.utils;

/**
 * One frame of an AnimationHandler animation: where the image is drawn, how much it is scaled,
 * how dark the background is made behind it, and whether the frame is drawn at all.
 */
public class ScaleAnimationPoint {

    private final float x;
    private final float y;
    private final float scale;
    private final int alpha;
    private final boolean drawn;

    public ScaleAnimationPoint(float x, float y, float scale, int alpha) {
        this(x, y, scale, alpha, true);
    }

    public ScaleAnimationPoint(float x, float y, float scale, int alpha, boolean drawn) {
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.alpha = alpha;
        this.drawn = drawn;
    }

    public boolean shouldBeDrawn() {
        return drawn;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getScale() {
        return scale;
    }

    public int getAlpha() {
        return alpha;
    }
}
