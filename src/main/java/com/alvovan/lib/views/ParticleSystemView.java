package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.alvovan.lib.particle.DirectMotionParticle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A view with its own frame loop. About every 16 ms a frame is rendered into an off-screen bitmap:
 * the background image, then doDraw(canvas, ms) with the time since the last frame, then the
 * particles. The surface child shows that bitmap. The loop runs on the UI thread while the view is
 * attached and drawing is not paused.
 */
public class ParticleSystemView extends FrameLayout
{
    private static final int FRAME_INTERVAL = 16;

    protected ParticleSurfaceView particleSystemView;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guards the frame bitmap, the background and the particle list, because renderCurrentFrame
     * may be called from a worker thread.
     */
    private final Object drawLock = new Object();
    private final List<DirectMotionParticle> particles = new ArrayList<DirectMotionParticle>();
    private final Paint particlePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap backgroundImage;
    private Bitmap frame;
    private Canvas frameCanvas;
    private boolean drawingPaused = false;
    private boolean frameScheduled = false;
    private long lastFrameTime = SystemClock.uptimeMillis();
    private Runnable particleDisappearListener;

    private final Runnable frameRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            frameScheduled = false;
            if (drawingPaused || !isAttachedToWindow() || getWindowVisibility() != View.VISIBLE)
            {
                return;
            }
            long now = SystemClock.uptimeMillis();
            int ms = (int) (now - lastFrameTime);
            lastFrameTime = now;
            drawFrame(ms);
            scheduleFrame();
        }
    };

    public ParticleSystemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        particleSystemView = new ParticleSurfaceView(context);
        addView(particleSystemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Draws the content of one frame. ms is the time since the previous frame; snapshots pass 0.
     */
    protected void doDraw(Canvas canvas, int ms)
    {
    }

    private void scheduleFrame()
    {
        if (!frameScheduled)
        {
            frameScheduled = true;
            // Keeps the cadence of the last frame, so pausing and resuming within one frame
            // interval (as TraceView does around a touch) does not delay the next frame.
            handler.postAtTime(frameRunnable, lastFrameTime + FRAME_INTERVAL);
        }
    }

    private void drawFrame(int ms)
    {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0)
        {
            return;
        }
        List<DirectMotionParticle> gone = null;
        synchronized (drawLock)
        {
            for (Iterator<DirectMotionParticle> iterator = particles.iterator(); iterator.hasNext();)
            {
                DirectMotionParticle particle = iterator.next();
                if (!particle.update(ms))
                {
                    iterator.remove();
                    if (gone == null)
                    {
                        gone = new ArrayList<DirectMotionParticle>();
                    }
                    gone.add(particle);
                }
            }
            if (frame == null || frame.getWidth() != width || frame.getHeight() != height)
            {
                frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                frameCanvas = new Canvas(frame);
            }
            render(frameCanvas, ms, true);
        }
        particleSystemView.invalidate();
        // The listener runs after the list is released, so it may add the next particle.
        if (gone != null && particleDisappearListener != null)
        {
            particleDisappearListener.run();
        }
    }

    private void render(Canvas canvas, int ms, boolean withBackground)
    {
        if (particleSystemView.isOpaque())
        {
            canvas.drawColor(Color.BLACK);
        }
        else
        {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        if (withBackground && backgroundImage != null)
        {
            canvas.drawBitmap(backgroundImage, 0, 0, null);
        }
        doDraw(canvas, ms);
        for (DirectMotionParticle particle : particles)
        {
            particle.draw(canvas, particlePaint);
        }
    }

    /**
     * Stops the frame loop; the last frame stays on screen.
     */
    public void pauseDrawing()
    {
        drawingPaused = true;
        handler.removeCallbacks(frameRunnable);
        frameScheduled = false;
    }

    /**
     * Restarts the frame loop. With resetTimer the time spent paused is not passed to the next
     * frame; without it the next frame gets the whole time since the last one.
     */
    public void resumeDrawing(boolean resetTimer)
    {
        drawingPaused = false;
        if (resetTimer)
        {
            lastFrameTime = SystemClock.uptimeMillis();
        }
        if (isAttachedToWindow())
        {
            scheduleFrame();
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (!drawingPaused)
        {
            lastFrameTime = SystemClock.uptimeMillis();
            scheduleFrame();
        }
    }

    /**
     * Like a surface, the loop stops while the window is hidden and starts again when it shows.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE)
        {
            if (!drawingPaused && isAttachedToWindow())
            {
                lastFrameTime = SystemClock.uptimeMillis();
                scheduleFrame();
            }
        }
        else
        {
            handler.removeCallbacks(frameRunnable);
            frameScheduled = false;
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        handler.removeCallbacks(frameRunnable);
        frameScheduled = false;
        super.onDetachedFromWindow();
    }

    /**
     * The image is drawn at the top left of every frame, under doDraw. Null clears it.
     */
    public void setBackgroundImage(Bitmap bitmap)
    {
        synchronized (drawLock)
        {
            backgroundImage = bitmap;
        }
    }

    public Bitmap getBackgroundImage()
    {
        return backgroundImage;
    }

    /**
     * Renders the current state into a new bitmap of the view's size without advancing any
     * animation (doDraw gets 0 ms). Null while the view has no size.
     */
    public Bitmap renderCurrentFrame(boolean withBackground)
    {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0)
        {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        synchronized (drawLock)
        {
            render(new Canvas(bitmap), 0, withBackground);
        }
        return bitmap;
    }

    /**
     * Puts this view above its siblings and the surface above this view's other children, so the
     * particles fly over everything around them.
     */
    public void bringSurfaceToFront()
    {
        bringToFront();
        particleSystemView.bringToFront();
    }

    public boolean isParticlesAlive()
    {
        synchronized (drawLock)
        {
            return !particles.isEmpty();
        }
    }

    public void addParticle(DirectMotionParticle particle)
    {
        synchronized (drawLock)
        {
            particles.add(particle);
        }
    }

    protected void removeAllParticles()
    {
        synchronized (drawLock)
        {
            particles.clear();
        }
    }

    /**
     * The listener runs on the UI thread each time a particle leaves the box, until another one is
     * set. When no particle is alive at the time it is set, it is run once right away (posted).
     */
    public void setOnParticleDisapperListener(Runnable listener)
    {
        particleDisappearListener = listener;
        if (listener != null && !isParticlesAlive())
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (particleDisappearListener != null && !isParticlesAlive())
                    {
                        particleDisappearListener.run();
                    }
                }
            });
        }
    }

    /**
     * The surface that shows the rendered frames. Opaque surfaces are cleared to black before each
     * frame, others to transparent.
     */
    protected class ParticleSurfaceView extends View
    {
        private boolean opaque = false;

        public ParticleSurfaceView(Context context)
        {
            super(context);
        }

        public void setOpaque(boolean opaque)
        {
            this.opaque = opaque;
            invalidate();
        }

        @Override
        public boolean isOpaque()
        {
            return opaque;
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            synchronized (drawLock)
            {
                if (frame != null)
                {
                    canvas.drawBitmap(frame, 0, 0, null);
                }
                else if (opaque)
                {
                    canvas.drawColor(Color.BLACK);
                }
            }
        }
    }
}
