package com.alvovan.lib.utils.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Turns the old page over, from the right edge to the left, uncovering what was drawn beneath.
 * The turned part shows the back of the page: the picture mirrored under a pale veil, with a
 * shadow along the fold on the new page.
 */
public class CurlAnimationHandler {

    private static final int CURL_TIME = 700;
    private static final int BACK_COLOR = Color.argb(170, 255, 255, 255);
    private static final int SHADOW_COLOR = Color.argb(120, 0, 0, 0);

    private Bitmap page;
    private final int left;
    private final int top;
    private final int startDelay;
    private int time = 0;
    private final Paint pagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint backPaint = new Paint();
    private final Paint shadowPaint = new Paint();

    /**
     * The old page is drawn with its top-left corner at (left, top), and turning starts after
     * startDelay milliseconds.
     */
    public CurlAnimationHandler(Bitmap page, int left, int top, int startDelay) {
        this.page = page;
        this.left = left;
        this.top = top;
        this.startDelay = startDelay;
        backPaint.setColor(BACK_COLOR);
    }

    /**
     * Returns false once the page is fully turned; nothing is drawn then.
     */
    public boolean doDraw(Canvas canvas, int delta) {
        time += delta;
        float progress = Math.max(0, (float) (time - startDelay) / CURL_TIME);
        if (progress >= 1) {
            return false;
        }
        // slow start, fast finish
        progress = progress * progress;
        int width = page.getWidth();
        int height = page.getHeight();
        float fold = left + width * (1 - progress);
        // the turned part lies mirrored to the left of the fold
        float flapLeft = Math.max(left, 2 * fold - (left + width));

        canvas.save();
        canvas.clipRect(left, top, fold, top + height);
        canvas.drawBitmap(page, left, top, pagePaint);
        canvas.restore();

        float shadowWidth = Math.min(width * progress, width / 12f);
        if (shadowWidth > 0) {
            shadowPaint.setShader(new LinearGradient(fold, 0, fold + shadowWidth, 0, SHADOW_COLOR, Color.TRANSPARENT,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(fold, top, fold + shadowWidth, top + height, shadowPaint);
        }

        canvas.save();
        canvas.clipRect(flapLeft, top, fold, top + height);
        // x on the page maps to 2 * fold - x
        canvas.translate(2 * fold, 0);
        canvas.scale(-1, 1);
        canvas.drawBitmap(page, left, top, pagePaint);
        canvas.restore();
        canvas.drawRect(flapLeft, top, fold, top + height, backPaint);
        return true;
    }

    public void finilize() {
        if (page != null) {
            page.recycle();
        }
        page = null;
    }
}
