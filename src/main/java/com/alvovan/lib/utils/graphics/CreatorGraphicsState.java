/*
 * Lets the user draw a freehand selection with one finger and shows it as a dimmed overlay with
 * the enclosed area cleared and a dashed outline. Touch positions are stored in pointsToAdd
 * divided by pathScale, and updatePath replays only the points after cursor into the Path,
 * notifying observers when a new stroke begins or the shape holds more than ten points. draw
 * lazily creates an overlay bitmap the size of the first canvas and, while a demo runs, draws that
 * instead. startAnimation traces a circle with a finger bitmap from a Handler every 10 ms, sharing
 * the animated fields with drawing through the animationLock flag; nulling them ends the demo.
 */
package com.alvovan.lib.utils.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

public class CreatorGraphicsState extends Observable {

    private Path path = new Path();
    /**
     * Index of the next circle point the demo will draw; cancelAnimation moves it past the end to
     * stop the demo.
     */
    private volatile float counter = 0;
    /**
     * Spin flag held by drawAnimation and by the demo's cleanup while they touch the shared
     * animation fields.
     */
    private volatile boolean animationLock = false;
    private float pathScale = 1.0f, imageScale = 1.0f;
    private float mX = 0, mY = 0;
    private Context context;
    public Bitmap image = null;
    Canvas canvasDe = null;
    /**
     * The CLEAR transfer mode set in the constructor makes drawing the path with this paint cut a
     * transparent hole in the overlay bitmap.
     */
    Paint paintBM = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
    Paint fgPaintSel = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
    Paint fgShadowPaintSel = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
    private int shadowColor = Color.argb(100, 0, 0, 0);
    /**
     * Number of pointsToAdd entries already replayed into path.
     */
    private int cursor = 0;
    /**
     * Shape points in scale-independent coordinates, that is screen position divided by pathScale.
     */
    private List<Point> pointsToAdd = Collections.synchronizedList(new ArrayList<Point>());
    private boolean isReady = false;
    private Handler animationTimer;
    private volatile List<Point> animatedPoints;
    private volatile Path animationPath;
    private volatile Point animatedPoint;
    private Bitmap fingerBmp;

    public CreatorGraphicsState(Context context) {
        this.context = context;
        paintBM.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        fgPaintSel.setColor(context.getResources().getColor(R.color.dash_color));
        fgShadowPaintSel.setColor(context.getResources().getColor(R.color.dash_shadow_color));
        fgPaintSel.setStyle(Paint.Style.STROKE);
        fgShadowPaintSel.setStyle(Paint.Style.STROKE);
        float dashGap = context.getResources().getDimension(R.dimen.dash_gap);
        float dashLength = context.getResources().getDimension(R.dimen.dash_length);
        float dashWidth = context.getResources().getDimension(R.dimen.dash_width_thik);
        float dashWidthShadow = context.getResources().getDimension(R.dimen.dash_width_shadow_thik);
        fgPaintSel.setPathEffect(new DashPathEffect(new float[]{dashLength, dashGap}, 0));
        fgShadowPaintSel.setPathEffect(new DashPathEffect(new float[]{dashLength, dashGap}, 0));
        fgPaintSel.setStrokeWidth(dashWidth);
        fgShadowPaintSel.setStrokeWidth(dashWidthShadow);

        path.setFillType(Path.FillType.WINDING);
    }

    /**
     * The first call creates the off-screen overlay at this canvas's size. startAnimation needs
     * it.
     */
    public boolean draw(Canvas canvas, int offSet) {
        if (!isReady)
            prepareWithCanvas(canvas);
        if (isAnimating()) {
            drawAnimation(canvas);
        } else {
            // The overlay is refilled with the translucent shadow color each frame, the shape is
            // cleared out of it, and the outline is drawn twice, the shadow stroke first so the
            // dash sits on top.
            image.eraseColor(shadowColor);
            canvasDe.drawPath(path, paintBM);
            canvas.drawBitmap(image, 0, 0, null);
            canvas.drawPath(path, fgShadowPaintSel);
            canvas.drawPath(path, fgPaintSel);
        }

        return true;
    }


    private void drawAnimation(Canvas canvas) {
        // Waits until the demo's cleanup releases the flag; the repeated isAnimating checks skip
        // drawing if the fields were nulled in between. Here the overlay is drawn without the
        // shape cut out.
        while (animationLock) {
        }
        animationLock = true;
        image.eraseColor(shadowColor);
        canvas.drawBitmap(image, 0, 0, null);
        if (isAnimating()) {
            canvas.drawPath(animationPath, fgShadowPaintSel);
            if (isAnimating()) {
                canvas.drawPath(animationPath, fgPaintSel);
                canvas.drawBitmap(fingerBmp, animatedPoint.getX(), animatedPoint.getY(), null);
            }
        }
        animationLock = false;

    }

    private void prepareWithCanvas(Canvas canvas) {
        isReady = true;
        // The bitmap is sized once from the first canvas; later canvases of other sizes reuse it.
        image = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), GraphicsHelper.answerImageBitmapConfig());
        canvasDe = new Canvas(image);

    }

    public boolean onTouchEvent(MotionEvent event) {
        // Multi-touch events are consumed without recording anything.
        if (event.getPointerCount() > 1) {
            Log.i("Trace", "Multitouch detected!");
            return true;
        }
        long now = System.currentTimeMillis();
        float x;
        float y;
        Log.i("Trace", event.getX() + " : " + event.getY());
        x = event.getX();
        y = event.getY();
        // A touch-down cancels any demo and starts a new stroke: with the list cleared and cursor
        // at 0, updatePath resets the path at this MOVE_TO. Any action other than down or move,
        // such as up, closes the shape.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            cancelAnimation();
            cursor = 0;
            pointsToAdd.clear();
            // With pathScale 2, a touch at (300, 120) is stored as (150, 60) and drawn back at
            // (300, 120).
            pointsToAdd.add(new Point(Point.POINT_MOVE_TO, x / pathScale, y / pathScale));
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            pointsToAdd.add(new Point(Point.POINT_LINE_TO, x / pathScale, y / pathScale));
        } else {
            pointsToAdd.add(new Point(Point.POINT_CLOSE, 0, 0));
        }

        mX = x;
        mY = y;

        updatePath();
        now = System.currentTimeMillis() - now;
        Log.i("Trace", now + "");
        return true;
    }

    /**
     * Only points from cursor onward are replayed, so each call costs as much as the new points,
     * and coordinates are multiplied back by the current pathScale. Observers hear of it when a
     * MOVE_TO starts a stroke or once more than ten points exist.
     */
    public void updatePath() {
        boolean shouldNotify = false;
        while (cursor < pointsToAdd.size()) {
            Point pt = pointsToAdd.get(cursor);
            if (pt.getType() == Point.POINT_MOVE_TO) {
                path.reset();
                shouldNotify = true;
                path.moveTo(pt.getX() * pathScale, pt.getY() * pathScale);
            } else if (pt.getType() == Point.POINT_LINE_TO)
                path.lineTo(pt.getX() * pathScale, pt.getY() * pathScale);
            else if (pt.getType() == Point.POINT_QUAD_TO)
                path.quadTo(pt.getX() * pathScale, pt.getY() * pathScale, pt.getCP1X() * pathScale, pt.getCP1Y() * pathScale);
            else if (pt.getType() == Point.POINT_CLOSE)
                path.close();
            shouldNotify = shouldNotify || isShapeFilled();
            cursor++;
        }
        if (shouldNotify) {
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Returns null until the shape has more than ten points. tLeft and bRight start at (0, 0) and
     * are passed to calculatePointsFrom and then to thumbImageFrom, both with a scale of 1.
     */
    public Bitmap getShapeImage(Bitmap bm) {
        Bitmap cutShapeImg = null;
        if (isShapeFilled()) {
            Point tLeft = new Point(-1, 0, 0);
            Point bRight = new Point(-1, 0, 0);
            GraphicsHelper.calculatePointsFrom(pointsToAdd, tLeft, bRight, 1.0f);
            Log.e("getShapeImage", "getShapeImage " + bm.getWidth() + " : " + bm.getHeight());
            cutShapeImg = GraphicsHelper.thumbImageFrom(bm, pointsToAdd, tLeft, bRight, 1.0f);
        }
        return cutShapeImg;
    }

    /**
     * The count includes the MOVE_TO and CLOSE entries, so a stroke needs at least eleven recorded
     * events.
     */
    public boolean isShapeFilled() {
        return pointsToAdd.size() > 10;
    }

    public void cleanShape() {
        pointsToAdd.clear();
        cursor = 0;
        path.reset();
        setChanged();
        notifyObservers();

    }

    /**
     * Hands out the live synchronized list itself, not a copy.
     */
    public List<Point> getShapePoints() {
        return pointsToAdd;
    }

    /**
     * Clears and notifies first, then copies the points and rebuilds the path from cursor 0, which
     * notifies again.
     */
    public void setShapePoints(List<Point> pointsToAdd) {
        cleanShape();
        if (pointsToAdd != null) {
            for (Point point : pointsToAdd) {
                this.pointsToAdd.add(point);
            }
            updatePath();
        }
    }

    /**
     * Only points replayed after the change use the new scale; the path already built keeps the
     * old one.
     */
    public void setScale(float scale) {
        this.pathScale = scale;
    }

    public float getPathScale() {
        return pathScale;
    }

    public float getImageScale() {
        return imageScale;
    }

    public void setImageScale(float imageScale) {
        this.imageScale = imageScale;
    }

    public void startAnimation() {
        // The demo fields are created before the image check, but animatedPoint stays null, so
        // isAnimating is false if this returns early.
        fingerBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.finger);
        animatedPoints = new ArrayList<Point>();
        animationPath = new Path();
        // image only exists after the first draw() call; before it there is nothing to animate
        // over, so no demo is started.
        if (image == null) {
            return;
        }
        // The radius is 100 dp in pixels, centered on the overlay bitmap.
        float recursiveRadius = Utils.convertDpToPixel(100f, context);
        int additionalHeight = fingerBmp.getHeight();
        int centerX = image.getWidth() / 2;
        int centerY = image.getHeight() / 2;
        // one full circle, traced clockwise from angle 2*PI down to 0
        for (float i = (float) (2 * Math.PI); i > 0; i -= 0.1 * Math.PI / 5) {
            float x = (float) (centerX + recursiveRadius * Math.cos(i));
            float y = (float) (centerY + recursiveRadius * Math.sin(i));
            animatedPoints.add(new Point(0, x, y));
        }
        animationTimer = new Handler();
        counter = 0;
        animationTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                while (animationLock) {
                }
                if (counter >= animatedPoints.size()) {
                    while (animationLock) {
                    }
                    cleanAnimation();
                    return;

                }
                Point animationPoint = animatedPoints.get((int) counter);
                // Shifting up by the finger bitmap's height puts the bitmap's bottom-left corner
                // on the path point.
                animatedPoint = new Point(0, animationPoint.getX(), animationPoint.getY() - additionalHeight);
                // The first point opens the path with moveTo, and the following lineTo to the same
                // point adds a zero-length segment.
                if (counter == 0) {
                    animationPath.moveTo(animationPoint.getX(), animationPoint.getY());
                }
                animationPath.lineTo(animationPoint.getX(), animationPoint.getY());
                counter++;
                // After the last point the fields are cleared at once instead of on another tick.
                if (counter >= animatedPoints.size()) {
                    while (animationLock) {
                    }
                    cleanAnimation();
                } else {
                    animationTimer.postDelayed(this, 10);
                }


            }

            // Nulling animatedPoint and animatedPoints makes isAnimating false, so draw returns to
            // showing the shape.
            private void cleanAnimation() {

                animationLock = true;
                animatedPoint = null;
                animatedPoints = null;
                animationPath = null;
                animationLock = false;

            }
        }, 10);
    }

    /**
     * Takes effect on the demo's next tick, where 1000 exceeds the point count and the runnable
     * cleans up.
     */
    public void cancelAnimation() {
        counter = 1000;
    }

    /**
     * True only between the demo's first tick, which sets animatedPoint, and its cleanup.
     */
    public boolean isAnimating() {
        return animatedPoints != null && animatedPoint != null;
    }
}
