package com.alvovan.lib.utils.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Pair;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.Polygon;
import com.alvovan.lib.utils.ScaleAnimationPoint;

import java.util.List;

/**
 * Builds the bitmaps and hit areas of a page from its path points. A path is a list of
 * repository Points: MOVE_TO and LINE_TO use x/y; QUAD_TO has its control point at x/y and ends
 * at cp1, as CreatorGraphicsState.updatePath draws it; CUBE_TO has its control points at x/y and
 * cp1 and ends at cp2; CLOSE closes the contour. Points are
 * multiplied by the given scale to get view pixels. The topLeft and bottomRight arguments receive
 * the bounding box in those pixels, with the margin that Point adds.
 */
public class GraphicsHelper {

    /**
     * Each curve is cut into this many straight segments for the hit polygon.
     */
    private static final int CURVE_STEPS = 8;

    private static final int OUTLINE_COLOR = Color.rgb(255, 236, 140);
    private static final int HIGHLIGHT_COLOR = Color.argb(110, 255, 255, 255);
    private static final int HIGHLIGHT_STROKE_COLOR = Color.rgb(255, 204, 0);
    private static final int SHADOW_COLOR = Color.argb(110, 0, 0, 0);
    private static final int SPOT_COLOR = Color.argb(140, 0, 0, 0);
    private static final int SPOT_3D_COLOR = Color.argb(170, 0, 0, 0);
    private static final int LIGHT_EDGE_COLOR = Color.argb(170, 255, 255, 255);
    private static final int DARK_EDGE_COLOR = Color.argb(130, 0, 0, 0);

    public static Bitmap.Config answerImageBitmapConfig() {
        return Bitmap.Config.ARGB_8888;
    }

    /**
     * The polygon is empty when there are no points, so it contains nothing.
     */
    public static Polygon createPolygonFrom(List<Point> path, Point topLeft, Point bottomRight, float scale) {
        calculatePointsFrom(path, topLeft, bottomRight, scale);
        return polygonFrom(path, scale);
    }

    /**
     * Only fills topLeft and bottomRight.
     */
    public static void calculatePointsFrom(List<Point> points, Point topLeft, Point bottomRight, float scale) {
        pathFrom(points, topLeft, bottomRight, scale);
    }

    /**
     * first is the part of the scaled background inside the answer path, second is the path's
     * outline; both cover the answer's bounding box. Null when the page has no answer path.
     */
    public static Pair<Bitmap, Bitmap> createAnswerImageFrom(GameGraphicsState state) {
        if (state.currentPath == null || state.currentPath.isEmpty() || state.backgroundImage == null) {
            return null;
        }
        Point topLeft = state.topLeftPoint;
        Point bottomRight = state.bottomRightPoint;
        Path path = pathFrom(state.currentPath, topLeft, bottomRight, state.pathScale);
        int width = bottomRight.getIntX() - topLeft.getIntX();
        int height = bottomRight.getIntY() - topLeft.getIntY();
        if (width <= 0 || height <= 0) {
            return null;
        }
        path.offset(-topLeft.getIntX(), -topLeft.getIntY());

        Matrix matrix = new Matrix();
        matrix.setTranslate(-topLeft.getIntX(), -topLeft.getIntY());
        Bitmap answer = cutOut(state.backgroundImage, matrix, path, width, height);

        Bitmap outline = Bitmap.createBitmap(width, height, answerImageBitmapConfig());
        Paint paint = strokePaint(OUTLINE_COLOR, state.pxOffset);
        new Canvas(outline).drawPath(path, paint);
        return new Pair<Bitmap, Bitmap>(answer, outline);
    }

    /**
     * A flat shape is shown as a light patch with a coloured border.
     */
    public static Bitmap createAnswerImageFromState(ShapeState state, float pathScale, Context context) {
        Point topLeft = state.getTopLeftPoint();
        Point bottomRight = state.getBottomRightPoint();
        Path path = pathFrom(state.getPoints(), topLeft, bottomRight, pathScale);
        Bitmap bitmap = createBoxBitmap(topLeft, bottomRight);
        path.offset(-topLeft.getIntX(), -topLeft.getIntY());

        Canvas canvas = new Canvas(bitmap);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(HIGHLIGHT_COLOR);
        canvas.drawPath(path, fill);
        float strokeWidth = 3 * context.getResources().getDisplayMetrics().density;
        canvas.drawPath(path, strokePaint(HIGHLIGHT_STROKE_COLOR, strokeWidth));
        return bitmap;
    }

    /**
     * The part of the page under the shape, raised by a shadow and light and dark edges.
     */
    public static Bitmap createEmbossAnswerImageFromState(ShapeState state, GameGraphicsState graphicsState) {
        Point topLeft = state.getTopLeftPoint();
        Point bottomRight = state.getBottomRightPoint();
        Path path = pathFrom(state.getPoints(), topLeft, bottomRight, graphicsState.pathScale);
        Bitmap bitmap = createBoxBitmap(topLeft, bottomRight);
        path.offset(-topLeft.getIntX(), -topLeft.getIntY());

        Matrix matrix = new Matrix();
        matrix.setTranslate(-topLeft.getIntX(), -topLeft.getIntY());
        drawRaised(new Canvas(bitmap), graphicsState.backgroundImage, matrix, path, bitmap.getWidth(),
                bitmap.getHeight(), Math.max(2, graphicsState.pxOffset / 2));
        return bitmap;
    }

    /**
     * first is the spot where the piece belongs, second the piece cut from the page. The page is
     * the unscaled image, brought to view pixels with imageScale.
     */
    public static Pair<Bitmap, Bitmap> puzzleImagesFrom(Bitmap image, List<Point> points, Point topLeft,
            Point bottomRight, float pathScale, float imageScale) {
        Path path = pathFrom(points, topLeft, bottomRight, pathScale);
        Bitmap spot = createBoxBitmap(topLeft, bottomRight);
        path.offset(-topLeft.getIntX(), -topLeft.getIntY());
        float edge = Math.max(1, 2 * pathScale);

        Canvas spotCanvas = new Canvas(spot);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(SPOT_COLOR);
        spotCanvas.drawPath(path, fill);
        spotCanvas.drawPath(path, strokePaint(LIGHT_EDGE_COLOR, edge));

        Bitmap piece = cutOut(image, pageMatrix(topLeft, imageScale), path, spot.getWidth(), spot.getHeight());
        new Canvas(piece).drawPath(path, strokePaint(Color.WHITE, edge));
        return new Pair<Bitmap, Bitmap>(spot, piece);
    }

    /**
     * Like puzzleImagesFrom, with a deeper spot and a raised piece.
     */
    public static Pair<Bitmap, Bitmap> puzzle3DImagesFrom(Bitmap image, List<Point> points, Point topLeft,
            Point bottomRight, float pathScale, float imageScale) {
        Path path = pathFrom(points, topLeft, bottomRight, pathScale);
        Bitmap spot = createBoxBitmap(topLeft, bottomRight);
        path.offset(-topLeft.getIntX(), -topLeft.getIntY());
        float edge = Math.max(2, 3 * pathScale);

        Canvas spotCanvas = new Canvas(spot);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(SPOT_3D_COLOR);
        spotCanvas.drawPath(path, fill);
        // Dark upper-left and light lower-right edges make the spot look sunk into the page.
        drawOffsetPath(spotCanvas, path, -edge / 2, strokePaint(DARK_EDGE_COLOR, edge));
        drawOffsetPath(spotCanvas, path, edge / 2, strokePaint(LIGHT_EDGE_COLOR, edge / 2));

        Bitmap piece = createBoxBitmap(topLeft, bottomRight);
        drawRaised(new Canvas(piece), image, pageMatrix(topLeft, imageScale), path, piece.getWidth(),
                piece.getHeight(), edge);
        return new Pair<Bitmap, Bitmap>(spot, piece);
    }

    /**
     * The part of src inside the points, on a bitmap of their bounding box. Here the points are
     * in src's pixels times scale.
     */
    public static Bitmap thumbImageFrom(Bitmap src, List<Point> points, Point topLeft, Point bottomRight, float scale) {
        Path path = pathFrom(points, topLeft, bottomRight, scale);
        int width = Math.max(1, bottomRight.getIntX() - topLeft.getIntX());
        int height = Math.max(1, bottomRight.getIntY() - topLeft.getIntY());
        path.offset(-topLeft.getIntX(), -topLeft.getIntY());
        Matrix matrix = new Matrix();
        matrix.setTranslate(-topLeft.getIntX(), -topLeft.getIntY());
        return cutOut(src, matrix, path, width, height);
    }

    /**
     * Plays the frames on the handler. Their finish is dropped when reset() or a newer start has
     * replaced the list by then.
     */
    static void playFrames(final AnimationHandler handler, final List<ScaleAnimationPoint> frames, boolean infinite) {
        handler.animationList = frames;
        handler.infiniteAnimation = infinite;
        handler.animationFinishPair = new Pair<Runnable, Integer>(new Runnable() {
            @Override
            public void run() {
                if (handler.animationList == frames) {
                    handler.animationFinished();
                }
            }
        }, 0);
        handler.startAnimating();
    }

    /**
     * Appends one frame per millisecond, going from one scale and dimming alpha to the others.
     * The image of the given size keeps its centre where it is when drawn at topLeft unscaled.
     */
    static void addScaleFrames(List<ScaleAnimationPoint> frames, Point topLeft, Point size, int milliseconds,
            float fromScale, float toScale, int fromAlpha, int toAlpha) {
        for (int i = 1; i <= milliseconds; i++) {
            float t = (float) i / milliseconds;
            // smoothstep: starts and ends slowly
            t = t * t * (3 - 2 * t);
            float scale = fromScale + (toScale - fromScale) * t;
            int alpha = Math.round(fromAlpha + (toAlpha - fromAlpha) * t);
            float x = topLeft.getX() + size.getX() * (1 - scale) / 2;
            float y = topLeft.getY() + size.getY() * (1 - scale) / 2;
            frames.add(new ScaleAnimationPoint(x, y, scale, alpha));
        }
    }

    private static Matrix pageMatrix(Point topLeft, float imageScale) {
        Matrix matrix = new Matrix();
        matrix.setScale(imageScale, imageScale);
        matrix.postTranslate(-topLeft.getIntX(), -topLeft.getIntY());
        return matrix;
    }

    /**
     * A bitmap covering the bounding box, at least one pixel each way.
     */
    private static Bitmap createBoxBitmap(Point topLeft, Point bottomRight) {
        int width = Math.max(1, bottomRight.getIntX() - topLeft.getIntX());
        int height = Math.max(1, bottomRight.getIntY() - topLeft.getIntY());
        return Bitmap.createBitmap(width, height, answerImageBitmapConfig());
    }

    /**
     * Draws src through matrix onto a new bitmap, keeping only what falls inside path.
     */
    private static Bitmap cutOut(Bitmap src, Matrix matrix, Path path, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, answerImageBitmapConfig());
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(Color.BLACK);
        canvas.drawPath(path, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, matrix, paint);
        return result;
    }

    /**
     * A shadow below and to the right, the cut-out image, then a light upper-left and a dark
     * lower-right edge.
     */
    private static void drawRaised(Canvas canvas, Bitmap src, Matrix matrix, Path path, int width, int height,
            float depth) {
        Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadow.setColor(SHADOW_COLOR);
        drawOffsetPath(canvas, path, depth, shadow);
        Bitmap cut = cutOut(src, matrix, path, width, height);
        canvas.drawBitmap(cut, 0, 0, null);
        cut.recycle();
        drawOffsetPath(canvas, path, -depth / 4, strokePaint(LIGHT_EDGE_COLOR, depth / 2));
        drawOffsetPath(canvas, path, depth / 4, strokePaint(DARK_EDGE_COLOR, depth / 2));
    }

    private static void drawOffsetPath(Canvas canvas, Path path, float offset, Paint paint) {
        canvas.save();
        canvas.translate(offset, offset);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    private static Paint strokePaint(int color, float width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        return paint;
    }

    /**
     * The drawing path in view pixels; control points widen the box too, since a curve stays
     * inside its control points.
     */
    private static Path pathFrom(List<Point> points, Point topLeft, Point bottomRight, float scale) {
        Path path = new Path();
        if (points == null) {
            return path;
        }
        for (Point point : points) {
            int type = point.getType();
            float x = point.getX() * scale;
            float y = point.getY() * scale;
            if (type == Point.POINT_CLOSE) {
                path.close();
                continue;
            }
            if (type == Point.POINT_MOVE_TO) {
                path.moveTo(x, y);
            } else if (type == Point.POINT_QUAD_TO) {
                path.quadTo(x, y, point.getCP1X() * scale, point.getCP1Y() * scale);
                addToBox(topLeft, bottomRight, point.getCP1X() * scale, point.getCP1Y() * scale);
            } else if (type == Point.POINT_CUBE_TO) {
                path.cubicTo(x, y, point.getCP1X() * scale, point.getCP1Y() * scale, point.getCP2X() * scale,
                        point.getCP2Y() * scale);
                addToBox(topLeft, bottomRight, point.getCP1X() * scale, point.getCP1Y() * scale);
                addToBox(topLeft, bottomRight, point.getCP2X() * scale, point.getCP2Y() * scale);
            } else {
                path.lineTo(x, y);
            }
            addToBox(topLeft, bottomRight, x, y);
        }
        return path;
    }

    private static void addToBox(Point topLeft, Point bottomRight, float x, float y) {
        topLeft.recalculateAsTopLeftPoint(Math.round(x), Math.round(y));
        bottomRight.recalculateAsBottomRightPoint(Math.round(x), Math.round(y));
    }

    /**
     * The outline's corners in view pixels, with curves cut into straight pieces.
     */
    private static Polygon polygonFrom(List<Point> points, float scale) {
        Polygon polygon = new Polygon();
        if (points == null) {
            return polygon;
        }
        PointF last = null;
        for (Point point : points) {
            int type = point.getType();
            if (type == Point.POINT_CLOSE) {
                continue;
            }
            PointF first = new PointF(point.getX() * scale, point.getY() * scale);
            PointF second = new PointF(point.getCP1X() * scale, point.getCP1Y() * scale);
            PointF end = first;
            if (type == Point.POINT_QUAD_TO) {
                end = second;
                for (int i = 1; last != null && i < CURVE_STEPS; i++) {
                    float t = (float) i / CURVE_STEPS;
                    float u = 1 - t;
                    addPoint(polygon, u * u * last.x + 2 * u * t * first.x + t * t * end.x,
                            u * u * last.y + 2 * u * t * first.y + t * t * end.y);
                }
            } else if (type == Point.POINT_CUBE_TO) {
                end = new PointF(point.getCP2X() * scale, point.getCP2Y() * scale);
                for (int i = 1; last != null && i < CURVE_STEPS; i++) {
                    float t = (float) i / CURVE_STEPS;
                    float u = 1 - t;
                    addPoint(polygon, u * u * u * last.x + 3 * u * u * t * first.x + 3 * u * t * t * second.x + t * t * t * end.x,
                            u * u * u * last.y + 3 * u * u * t * first.y + 3 * u * t * t * second.y + t * t * t * end.y);
                }
            }
            addPoint(polygon, end.x, end.y);
            last = end;
        }
        return polygon;
    }

    private static void addPoint(Polygon polygon, float x, float y) {
        polygon.addPoint(Math.round(x), Math.round(y));
    }
}
