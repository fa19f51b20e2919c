package com.alvovan.lib.particle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

/**
 * A particle that moves along a straight line at a constant speed, optionally spinning around its
 * centre. It is alive until it has left the bounding box in the direction it moves.
 */
public class DirectMotionParticle {

    private final Bitmap image;
    private final Point boundingBox;
    private float x;
    private float y;
    /** Speeds are in pixels per second. */
    private final float speedX;
    private final float speedY;
    /** Degrees per second. */
    private final float angularSpeed;
    private float angle = 0;
    private boolean rotating = true;

    public DirectMotionParticle(Bitmap image, Point boundingBox, float x, float y, float speedX, float speedY,
            float angularSpeed) {
        this.image = image;
        this.boundingBox = boundingBox;
        this.x = x;
        this.y = y;
        this.speedX = speedX;
        this.speedY = speedY;
        this.angularSpeed = angularSpeed;
    }

    public void setRotating(boolean rotating) {
        this.rotating = rotating;
        if (!rotating) {
            angle = 0;
        }
    }

    /**
     * Moves the particle by the time passed and returns whether it is still alive.
     */
    public boolean update(int ms) {
        float seconds = ms / 1000f;
        x += speedX * seconds;
        y += speedY * seconds;
        if (rotating) {
            angle = (angle + angularSpeed * seconds) % 360;
        }
        return isAlive();
    }

    /**
     * A particle that starts outside the box (e.g. left of it and moving right) is alive until it
     * has crossed the box and left it on the other side.
     */
    public boolean isAlive() {
        if (speedX > 0 && x > boundingBox.x) {
            return false;
        }
        if (speedX < 0 && x + image.getWidth() < 0) {
            return false;
        }
        if (speedY > 0 && y > boundingBox.y) {
            return false;
        }
        if (speedY < 0 && y + image.getHeight() < 0) {
            return false;
        }
        return true;
    }

    public void draw(Canvas canvas, Paint paint) {
        if (rotating && angle != 0) {
            canvas.save();
            canvas.rotate(angle, x + image.getWidth() / 2f, y + image.getHeight() / 2f);
            canvas.drawBitmap(image, x, y, paint);
            canvas.restore();
        } else {
            canvas.drawBitmap(image, x, y, paint);
        }
    }
}
