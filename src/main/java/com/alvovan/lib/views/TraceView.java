/*
 * Lets the user trace a shape over a background image and exposes that shape as points or as a
 * rendered bitmap. A CreatorGraphicsState, built in the constructor, holds the shape, draws it in
 * doDraw and consumes touch events. The view mostly forwards calls to that state and reports each
 * state change to an optional TraceViewListener. setBackgroundImage derives the state's path and
 * image scales from the bitmap, the view size and a fixed card size, then hands a resized bitmap
 * to the superclass.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.utils.graphics.CreatorGraphicsState;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TraceView extends ParticleSystemView
{
    private CreatorGraphicsState graphicsState;
    /**
     * Set to true only after the constructor has built the graphics state outside edit mode;
     * doDraw and onTouchEvent check it so the layout preview never touches the missing state.
     */
    private boolean isReady = false;
    private TraceViewListener traceViewListener;
    /**
     * When false, doDraw skips the graphics state, so the traced shape is not drawn; touches are
     * still handled.
     */
    private boolean drawDim = true;

    public TraceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (!isInEditMode())
        {
            graphicsState = new CreatorGraphicsState(context);
            // The listener is looked up on every notification, so a TraceViewListener set after
            // construction still hears every change, and a null listener is simply skipped.
            graphicsState.addObserver(new Observer()
            {
                @Override
                public void update(Observable observable, Object data)
                {
                    if (getTraceViewListener() != null)
                    {
                        getTraceViewListener().traceChanged();
                    }
                }
            });
            particleSystemView.setOpaque(true);
            isReady = true;
        }
    }

    @Override
    protected void doDraw(Canvas canvas, int ms)
    {
        if (isReady && drawDim)
        {
            graphicsState.draw(canvas, ms);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = false;
        // Drawing is paused while the graphics state handles the event and resumed afterwards.
        // When the view is disabled or not ready, false is returned and the event is left to other
        // handlers.
        if (isEnabled() && isReady)
        {
            super.pauseDrawing();
            handled = graphicsState.onTouchEvent(event);
            resumeDrawing(false);
        }

        return handled;
    }

    public Bitmap getShapeImage(Bitmap background)
    {
        return graphicsState.getShapeImage(background);
    }

    public List<Point> getShapePoints()
    {
        // The copy lets callers modify the returned list without changing the list held by the
        // graphics state; the Point objects themselves are shared.
        return new ArrayList<Point>(graphicsState.getShapePoints());
    }

    public boolean hasShape()
    {
        return graphicsState.isShapeFilled();
    }

    public void cleanShape()
    {
        graphicsState.cleanShape();
    }

    public TraceViewListener getTraceViewListener()
    {
        return traceViewListener;
    }

    public void setTraceViewListener(TraceViewListener traceViewListener)
    {
        this.traceViewListener = traceViewListener;
    }

    public void setShapePoints(List<Point> points)
    {
        graphicsState.setShapePoints(points);
    }

    public interface TraceViewListener
    {
        public void traceChanged();
    }

    @Override
    public void setBackgroundImage(Bitmap bitmap)
    {
        // Worked example with a 1024x768 bitmap in a 512x512 view: screenRatio = max(2, 1.5) = 2,
        // so factor = 0.5. cardRatio = max(2048/1024, 1536/768) = 2, so setScale gets (1/2)*0.5*2
        // = 0.5. The bitmap is passed on at 512x384. The view must already be measured, because
        // its width and height divide the bitmap size.
        if (bitmap != null)
        {
            Float cardWidth = 2048f;
            Float cardHeight = 1536f;

            float screenRatioX = (float) bitmap.getWidth() / getWidth();
            float screenRatioY = (float) bitmap.getHeight() / getHeight();
            float screenRatio;
            if (screenRatioX > screenRatioY)
            {
                screenRatio = screenRatioX;
            }
            else
            {
                screenRatio = screenRatioY;
            }

            final float factor = 1f / screenRatio;

            float cardRatioX = cardWidth / bitmap.getWidth();
            float cardRatioY = cardHeight / bitmap.getHeight();
            float cardRatio;
            if (cardRatioX > cardRatioY)
            {
                cardRatio = cardRatioX;
            }
            else
            {
                cardRatio = cardRatioY;
            }

            graphicsState.setScale((1f / cardRatio) * factor * 2);
            graphicsState.setImageScale(factor);
            super.setBackgroundImage(Utils.resizedBitmapToScale(bitmap, factor));
        }
        else
        {
            super.setBackgroundImage(bitmap);
        }
    }

    public float getPathScale()
    {
        return graphicsState.getPathScale();
    }

    public void startAnimation()
    {
        graphicsState.startAnimation();
    }

    public void cancelAnimation()
    {
        graphicsState.cancelAnimation();
    }

    public boolean isAnimating()
    {
        return graphicsState.isAnimating();
    }

    public boolean isDrawDim()
    {
        return drawDim;
    }

    public void setDrawDim(boolean drawDim)
    {
        this.drawDim = drawDim;
    }
}
