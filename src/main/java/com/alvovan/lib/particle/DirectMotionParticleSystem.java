package com.alvovan.lib.particle;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.Random;

/**
 * Creates DirectMotionParticles with randomised straight paths across a bounding box.
 */
public class DirectMotionParticleSystem {

    private static final Random random = new Random();

    /**
     * A particle that enters at the left edge, in the upper third of the box, and crosses it to the
     * right in 8 to 12 seconds. It spins at 45 degrees per second while rotating is on.
     */
    public static DirectMotionParticle createHorizontalParticle(Bitmap image, Point boundingBox) {
        float seconds = 8 + random.nextFloat() * 4;
        float y = boundingBox.y * (0.05f + random.nextFloat() * 0.3f);
        float speedX = (boundingBox.x + image.getWidth()) / seconds;
        return new DirectMotionParticle(image, boundingBox, -image.getWidth(), y, speedX, 0, 45);
    }

    /**
     * A particle centred on (centerX, centerY) that rises out of the top of the box in 2.5 to 4
     * seconds for a full box height, drifting sideways by up to 15% of the box width.
     */
    public static DirectMotionParticle createRisingParticle(Bitmap image, Point boundingBox, float centerX,
            float centerY) {
        float seconds = 2.5f + random.nextFloat() * 1.5f;
        float speedY = -boundingBox.y / seconds;
        float speedX = boundingBox.x * 0.15f * (random.nextFloat() * 2 - 1) / seconds;
        float angularSpeed = 30 * (random.nextFloat() * 2 - 1);
        return new DirectMotionParticle(image, boundingBox, centerX - image.getWidth() / 2f,
                centerY - image.getHeight() / 2f, speedX, speedY, angularSpeed);
    }
}
