package com.alvovan.lib.utils.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.ShapeState;

/**
 * Draws one puzzle piece: its spot at the place where it belongs, or the piece itself moved by
 * the shape's current translation (path units, so multiplied by pathScale). It is built on the
 * preparation thread and holds no Handler; fadeOut is driven by the draw deltas.
 */
public class PuzzleAnimationHandler {

    private static final int FADE_OUT_TIME = 500;

    private final ShapeState shapeState;
    private final float pathScale;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private boolean fadingOut = false;
    private int fadeOutTime = 0;

    public PuzzleAnimationHandler(ShapeState shapeState, boolean animationQualityGood, float pathScale) {
        this.shapeState = shapeState;
        this.pathScale = pathScale;
        if (!animationQualityGood) {
            paint.setFlags(0);
        }
    }

    public ShapeState getShapeState() {
        return shapeState;
    }

    /**
     * The spot and the piece both fade away, uncovering the page beneath.
     */
    public void fadeOut() {
        fadingOut = true;
        fadeOutTime = 0;
    }

    public void drawAnimationOn(Canvas canvas, int delta, boolean drawSpot) {
        int alpha = 255;
        if (fadingOut) {
            // The spot pass comes first in every frame, so the fade advances once per frame.
            if (drawSpot) {
                fadeOutTime += delta;
            }
            alpha = 255 - 255 * fadeOutTime / FADE_OUT_TIME;
            if (alpha <= 0) {
                return;
            }
        }
        paint.setAlpha(alpha);
        Point topLeft = shapeState.getTopLeftPoint();
        if (drawSpot) {
            canvas.drawBitmap(shapeState.getShapeSpotBitmap(), topLeft.getX(), topLeft.getY(), paint);
        } else {
            double[] translate = shapeState.getTranslate();
            Bitmap piece = shapeState.getShapeBitmap();
            canvas.drawBitmap(piece, (float) (topLeft.getX() + translate[0] * pathScale),
                    (float) (topLeft.getY() + translate[1] * pathScale), paint);
        }
    }
}
