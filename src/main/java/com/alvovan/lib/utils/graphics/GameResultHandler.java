package com.alvovan.lib.utils.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * Shows the score in the top-left corner: the star icon, then the number beside it. Nothing is
 * shown until the first setResult. An animated result fades in with a short pop; fadeOut hides it
 * until the next setResult.
 */
public class GameResultHandler {

    private static final int FADE_TIME = 300;
    private static final int POP_TIME = 400;
    private static final float POP_SCALE = 0.5f;

    private final Bitmap icon;
    private final int iconTop;
    private final int textTop;
    private final float size;
    private final Paint iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF iconRect = new RectF();

    private int result = 0;
    private float alpha = 0;
    /**
     * 1 while fading in, -1 while fading out, 0 otherwise.
     */
    private int fading = 0;
    private int popTime = POP_TIME;

    /**
     * The icon is a size by size square at iconTop from the top and left edges; the number starts
     * textTop from the top.
     */
    public GameResultHandler(Bitmap icon, int iconTop, int textTop, float size) {
        this.icon = icon;
        this.iconTop = iconTop;
        this.textTop = textTop;
        this.size = size;
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setShadowLayer(3, 1, 1, Color.BLACK);
    }

    public void setResult(int result, boolean animated) {
        this.result = result;
        if (animated) {
            fading = 1;
            popTime = 0;
        } else {
            fading = 0;
            alpha = 1;
            popTime = POP_TIME;
        }
    }

    public void fadeOut() {
        fading = -1;
    }

    /**
     * Returns true while the score is on screen.
     */
    public boolean doDraw(Canvas canvas, int delta) {
        alpha = Math.max(0, Math.min(1, alpha + fading * (float) delta / FADE_TIME));
        if (alpha == 0 || alpha == 1) {
            fading = 0;
        }
        popTime = Math.min(POP_TIME, popTime + delta);
        if (alpha == 0) {
            return false;
        }
        int paintAlpha = Math.round(alpha * 255);
        float scale = 1 + POP_SCALE * (float) Math.sin(Math.PI * popTime / POP_TIME);

        float center = iconTop + size / 2;
        float half = size * scale / 2;
        iconRect.set(center - half, center - half, center + half, center + half);
        iconPaint.setAlpha(paintAlpha);
        canvas.drawBitmap(icon, null, iconRect, iconPaint);

        textPaint.setAlpha(paintAlpha);
        textPaint.setTextSize(size * scale);
        // The baseline sits about four fifths of the text size below the text's top.
        canvas.drawText(String.valueOf(result), iconTop + size + iconTop / 2, textTop + size * 0.8f, textPaint);
        return true;
    }
}
