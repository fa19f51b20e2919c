/*
 * Holds everything needed to draw one question on a PlayGameView and to judge touches on it.
 * prepareStateAsync builds a new instance on a worker thread: scales, answer polygon, resized
 * background, shape bitmaps and sounds, and answer images. It hands that instance to a callback,
 * and swapGraphicsStates then copies its fields into the live instance, frees the old bitmaps and
 * sound pool, and rebuilds the animation handlers. draw layers the background, answer, help,
 * shape, puzzle, score and curl animations each frame, while onTouchEvent and the
 * AnimationListener callbacks drive two small state machines and report outcomes to the view.
 */
package com.alvovan.lib.utils.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.animation.Animation;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.Polygon;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.views.PlayGameView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Passes itself as the AnimationListener of the answer and help handlers built in postPrepare, so
 * the three callbacks below serve both; currentHelpAnimationStatus tells them apart.
 */
public class GameGraphicsState implements Animation.AnimationListener {

    /**
     * Outcome callbacks whose names match the calls this class makes on PlayGameView;
     * puzzleReleased reports whether a drop was correct and whether every shape is now answered.
     */
    public static interface GameAnswerListener {
        void puzzleReleased(boolean isAnswerCorrect, Point point, boolean finished);

        void wrongAnswer(Point point, boolean playSound);

        void rightAnswer(Point point);

        void tapWhileAnimating(Point point);

        void transitionFinished();

        void rightAnswerAnimationFinished();

        void puzzleCompleted(Point point);
    }

    /**
     * Called from the worker thread started by prepareStateAsync, not from the UI thread.
     */
    public static interface OnPreparedListener {
        void onPrepeared(GameGraphicsState newstate);
    }

    /**
     * IDLE after ACTION_DOWN, ACTION_UP or the end of the right-answer animation; WRONG_ANSWER
     * after a miss; RIGHT_ANSWER_START when a hit starts the scale animation;
     * RIGHT_ANSWER_ANIMATION for later touches while it runs.
     */
    private enum TouchState {
        IDLE, WRONG_ANSWER, RIGHT_ANSWER_START, RIGHT_ANSWER_ANIMATION
    }

    /**
     * Static, so shared by all instances; flipped on each absorbed touch so only every other
     * tap-while-animating or repeated wrong answer reaches the view.
     */
    static boolean sendAnimTouch = true;

    private ScaleAnimationHandler animationHandler = null;
    private HelpAnimationHandler helpAnimationHandler = null;
    private ArrayList<PuzzleAnimationHandler> mPuzzleDrawers = new ArrayList<PuzzleAnimationHandler>();
    private GameResultHandler resultHandler = null;
    public Bitmap backgroundImage;
    List<Point> currentPath = null;
    PlayGameView playGameView = null;
    private boolean ready = false;
    /**
     * Null until getIsCurrentQuestionUnderBanner computes it; carried over by swapGraphicsStates.
     */
    private Boolean isCurrentQuestionUnderBanner = null;
    private boolean goodQuality = true;
    private Polygon polygon = null;
    /**
     * Multiplies path coordinates into view pixels; doubled for retina paths.
     */
    public float pathScale;
    /**
     * Multiplies source bitmap pixels into view pixels.
     */
    public float imageScale;
    /**
     * Set just before rightAnswer() so onAnimationStart can report where the hit happened; cleared
     * again if rightAnswer() refuses.
     */
    Point lastRightAnswerPoint;
    /**
     * Built from this state by GraphicsHelper; both bitmaps feed the answer and help handlers and
     * are recycled when the next state is swapped in.
     */
    private Pair<Bitmap, Bitmap> answerImagesPair;
    /**
     * With bottomRightPoint, the corners of the answer area: the handlers draw from topLeftPoint,
     * and both corners form the rectangle tested against the banner.
     */
    Point topLeftPoint;
    Point bottomRightPoint;

    private CurlAnimationHandler curlAnimationHandler;
    private boolean haveAnswerAnimation = true;

    private SoundPool soundPool = null;
    private Action mAction = null;

    private List<ShapeState> mShapes = null;
    private ShapeState selectedShape = null;

    /**
     * Replaced by 4 * pathScale during preparation, e.g. pathScale 1.5 gives 6.
     */
    int pxOffset = 6;

    /**
     * One soundboard animation per sound1 ID; drawShapes drops an entry once its animation stops.
     * Writes and the draw loop go through synchronized methods.
     */
    private HashMap<Integer, SoundboardAnimationHandler> mShapeDrawers = new HashMap<Integer, SoundboardAnimationHandler>();

    // help animation
    private enum HelpAnimationStatus {
        /**
         * IDLE -> HELP_STARTING on startHelpAnimation -> HELP_WAITING when the incoming animation
         * ends -> HELP_FINSHING on finishHelpAnimation -> IDLE when the outgoing one ends.
         * HELP_FINISH_PENDING records a finish request made while still starting.
         */
        IDLE, HELP_STARTING, HELP_WAITING, HELP_FINSHING, HELP_FINISH_PENDING
    }

    private HelpAnimationStatus currentHelpAnimationStatus = HelpAnimationStatus.IDLE;

    /**
     * Runs on the worker thread. parrams.first is the source image, parrams.second the size the
     * path coordinates refer to. Each scale takes the larger axis ratio, so the image covers the
     * view and overflows on one axis: a 1280x800 view with a 1024x768 bitmap gives max(1.25,
     * 1.042) = 1.25, so the image becomes 1280x960.
     */
    private void preSetupGameGraphicsStateFrom(Pair<Bitmap, Point> parrams, List<Point> currentPath,
            PlayGameView view, boolean isRetina, Action action) {
        // Requests a collection before the large bitmap allocations below on pre-Honeycomb
        // devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            System.gc();
        }
        ready = false;

        playGameView = view;

        Bitmap bitmap = parrams.first;
        float desiredWidth = view.getWidth();
        float desiredHeight = view.getHeight();
        float bitmapScaleX = desiredWidth / bitmap.getWidth();
        float bitmapScaleY = desiredHeight / bitmap.getHeight();
        float imageScale = bitmapScaleX > bitmapScaleY ? bitmapScaleX : bitmapScaleY;
        float pathScaleX = desiredWidth / parrams.second.getIntX();
        float pathScaleY = desiredHeight / parrams.second.getIntY();
        float pathScale = pathScaleX > pathScaleY ? pathScaleX : pathScaleY;
        this.imageScale = imageScale;
        // Retina paths double the scale, e.g. 1.25 becomes 2.5, so pxOffset becomes 10.
        if (isRetina) {
            pathScale = 2 * pathScale;
        }
        this.pathScale = pathScale;

        pxOffset = (int) (4 * pathScale);

        this.currentPath = currentPath;

        bottomRightPoint = new Point(-1, 0f, 0f);
        topLeftPoint = new Point(-1, 0f, 0f);

        polygon = GraphicsHelper.createPolygonFrom(currentPath, topLeftPoint, bottomRightPoint, pathScale);
        backgroundImage = Utils.resizedBitmapToScale(bitmap, imageScale);

        // Order matters: shapes need pathScale and imageScale set, and createAnswerImageFrom
        // receives this after the background, polygon and corners are in place.
        processShapesFrom(view, action, bitmap);
        answerImagesPair = GraphicsHelper.createAnswerImageFrom(this);
        ready = true;
    }

    /**
     * When the action has no shapes, mShapes and soundPool stay null, and touches outside the
     * answer fall to wrongAnswer.
     */
    private void processShapesFrom(PlayGameView view, Action action, Bitmap bitmap) {
        mAction = action;
        if (action.getShapes() != null) {
            // Sound-fun mode allows two streams per shape, e.g. 5 shapes give 10; otherwise a
            // single stream, so SoundPool stops a playing sound when another starts.
            soundPool = new SoundPool(mAction.isSoundFunMode() ? (action.getShapes().size() * 2) : 1,
                    AudioManager.STREAM_MUSIC, 0);
            mShapes = new ArrayList<ShapeState>(action.getShapes().size());
            for (Shape shape : action.getShapes()) {
                ShapeState state = new ShapeState(shape);
                state.setPolygon(GraphicsHelper.createPolygonFrom(state.getPoints(), state.getTopLeftPoint(),
                        state.getBottomRightPoint(), pathScale));

                // Puzzle shapes get a spot and a piece bitmap plus a drawer; flat shapes get a
                // plain image; other shapes get an embossed image built from this state.
                if (action.isPuzzleMode()) {
                    addPuzzleAnimationIfNeeded(action, bitmap, state);
                } else if (state.isFlat()) {
                    state.setShapeBitmap(GraphicsHelper.createAnswerImageFromState(state, pathScale,
                            playGameView.getContext()));
                } else {
                    state.setShapeBitmap(GraphicsHelper.createEmbossAnswerImageFromState(state, this));
                }

                state.loadSoundsToPool(soundPool, view.getContext());
                mShapes.add(state);
            }
            // Reverses the drawer order relative to mShapes, so drawPuzzles paints the last shape
            // first.
            if (mPuzzleDrawers != null) {
                Collections.reverse(mPuzzleDrawers);
            }
        }
    }

    /**
     * Requires the action to be an ActivityType in puzzle mode; otherwise the cast throws
     * ClassCastException. The pair's first bitmap becomes the shape's spot bitmap and the second
     * its shape bitmap.
     */
    private void addPuzzleAnimationIfNeeded(Action action, Bitmap bitmap, ShapeState state) {
        Pair<Bitmap, Bitmap> pair;
        if (((ActivityType) action).getPuzzleStyle() == ActivityType.PuzzleStyle.STYLE_3D) {
            pair = GraphicsHelper.puzzle3DImagesFrom(bitmap, state.getPoints(), state.getTopLeftPoint(),
                    state.getBottomRightPoint(), pathScale, imageScale);
        } else {
            pair = GraphicsHelper.puzzleImagesFrom(bitmap, state.getPoints(), state.getTopLeftPoint(),
                    state.getBottomRightPoint(), pathScale, imageScale);
        }
        state.setShapeSpotBitmap(pair.first);
        state.setShapeBitmap(pair.second);
        // On the prepared instance goodQuality still holds its initial true, because only
        // postPrepare reads the preference.
        PuzzleAnimationHandler handler = new PuzzleAnimationHandler(state, goodQuality, pathScale);
        mPuzzleDrawers.add(handler);
    }

    /**
     * Runs on the live instance after the swap, rebuilding the handlers from the swapped-in answer
     * images. Without answer images, haveAnswerAnimation stays false, so draw always paints the
     * background and touch handling depends on shapes alone.
     */
    private void postPrepare() {

        goodQuality = Utils.isGoodGraphicsQualitySelected(playGameView.getContext());
        haveAnswerAnimation = false;
        animationHandler = null;
        helpAnimationHandler = null;
        resultHandler = null;
        if (answerImagesPair != null) {
            animationHandler = new ScaleAnimationHandler(answerImagesPair.first, answerImagesPair.second, topLeftPoint,
                    this, goodQuality);
            helpAnimationHandler = new HelpAnimationHandler(answerImagesPair.first, answerImagesPair.second,
                    topLeftPoint, this, goodQuality);
            haveAnswerAnimation = true;
        }

        // Puzzle actions that show shapes start each shape's help animation at once.
        if (mAction.isPuzzleMode() && mAction.shouldShowShape()) {
            for (ShapeState shapeState : mShapes) {
                shapeState.startHelpAnimation(playGameView.getContext());
            }
        }

        if (mAction.shouldCountScore()) {
            initResultsHandler();
        }
    }

    /**
     * Icon margin is 10dp, with the second offset 3px further. The size is 35dp capped at 8% of
     * the view height: at density 2 on a 400px view, 70px is capped to 32px.
     */
    protected void initResultsHandler() {
        int heightResult = (int) (0 + Utils.convertDpToPixel(10, playGameView.getContext()));
        Bitmap icon = BitmapFactory.decodeResource(playGameView.getResources(), R.drawable.star_score);

        float resultSize = (int) (0 + Utils.convertDpToPixel(35, playGameView.getContext()));
        resultSize = playGameView.getHeight() * 0.08f < resultSize ? playGameView.getHeight() * 0.08f : resultSize;

        resultHandler = new GameResultHandler(icon, heightResult, heightResult + 3, resultSize);
    }

    /**
     * Starts a new thread per call; the listener receives the finished instance on that thread.
     */
    public static void prepareStateAsync(final OnPreparedListener swapCallback, final Pair<Bitmap, Point> parrams,
            final List<Point> currentPath, final PlayGameView view, final boolean isRetina, final Action action) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GameGraphicsState newstate = new GameGraphicsState();
                newstate.preSetupGameGraphicsStateFrom(parrams, currentPath, view, isRetina, action);
                swapCallback.onPrepeared(newstate);
            }
        }).start();

    }

    /**
     * The new instance serves only as a carrier of prepared data: its fields are copied here and
     * its handlers are never used. With a transition, the current frame is captured for the curl
     * before the old background is recycled, and the old background is recycled only when it is a
     * different object from the new one.
     */
    public void swapGraphicsStates(GameGraphicsState newGraphicsState) {
        ready = false;
        if (backgroundImage != null && playGameView.shouldShowTransition()) {
            Log.d("Bitmap", "Bitmap create curl bitmap");
            Bitmap oldImage = playGameView.renderCurrentFrame();
            curlAnimationHandler = new CurlAnimationHandler(oldImage, 0, 0, 0);
            if (backgroundImage != newGraphicsState.backgroundImage) {
                backgroundImage.recycle();
                backgroundImage = null;
            }
        }
        playGameView = newGraphicsState.playGameView;
        pathScale = newGraphicsState.pathScale;
        imageScale = newGraphicsState.imageScale;
        currentPath = newGraphicsState.currentPath;
        polygon = newGraphicsState.polygon;
        backgroundImage = newGraphicsState.backgroundImage;
        // Old answer images are recycled here; the handlers built on them are replaced in
        // postPrepare.
        if (answerImagesPair != null) {
            answerImagesPair.first.recycle();
            answerImagesPair.second.recycle();
        }
        answerImagesPair = newGraphicsState.answerImagesPair;
        topLeftPoint = newGraphicsState.topLeftPoint;
        bottomRightPoint = newGraphicsState.bottomRightPoint;
        isCurrentQuestionUnderBanner = newGraphicsState.isCurrentQuestionUnderBanner;

        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = newGraphicsState.soundPool;
        mAction = newGraphicsState.mAction;
        mShapes = newGraphicsState.mShapes;
        resultHandler = newGraphicsState.resultHandler;

        pxOffset = newGraphicsState.pxOffset;
        mPuzzleDrawers = newGraphicsState.mPuzzleDrawers;

        // Drops soundboard animations keyed by the previous question's sound IDs.
        cleanShapes();

        postPrepare();
        ready = true;
        // Without a curl the view is told at once; otherwise draw tells it when the curl ends.
        if (curlAnimationHandler == null) {
            playGameView.transitionFinished();
        }
    }

    private synchronized void cleanShapes() {
        mShapeDrawers.clear();
    }

    /**
     * Paint order is background, answer scale, help, soundboard shapes, puzzle pieces, score, then
     * curl on top. Returns whether a background image exists.
     */
    public boolean draw(Canvas canvas, int delta) {
        if (playGameView == null) {
            return false;
        }

        boolean animationHelperPresented = animationHandler != null;

        if (backgroundImage != null && (animationHelperPresented || !haveAnswerAnimation)) {
            canvas.drawBitmap(backgroundImage, 0, 0, null);
        }
        if (animationHelperPresented) {
            animationHandler.drawAnimationOn(canvas, delta, 0, 0);
        }
        if (helpAnimationHandler != null) {
            helpAnimationHandler.drawAnimationOn(canvas, delta, 0, 0);
        }

        // Frames with delta 0 skip the shape and score animations.
        if (mShapeDrawers.size() > 0 && delta > 0) {
            drawShapes(canvas, delta);
        }

        if (mPuzzleDrawers.size() > 0) {
            // While the scale animation plays, for example the puzzle completion snapshot, the
            // pieces are not drawn.
            if (!animationHelperPresented || !animationHandler.isAnimating()) {
                drawPuzzles(canvas, delta);
            }
        }

        if (resultHandler != null && delta > 0) {
            resultHandler.doDraw(canvas, delta);
        }

        if (curlAnimationHandler != null) {
            // When doDraw returns false the curl has ended: it is finalized, dropped, and the view
            // is told the transition finished.
            boolean cont = curlAnimationHandler.doDraw(canvas, delta);
            if (!cont) {
                curlAnimationHandler.finilize();
                curlAnimationHandler = null;
                playGameView.transitionFinished();
            }
        }
        return backgroundImage != null;
    }

    /**
     * Finished IDs are gathered first and removed after the loop; removing from the map while
     * iterating its key set would throw ConcurrentModificationException.
     */
    private synchronized void drawShapes(Canvas canvas, int delta) {
        ArrayList<Integer> toRemove = null;
        for (Iterator<Integer> iterator = mShapeDrawers.keySet().iterator(); iterator.hasNext();) {
            Integer shapeID = iterator.next();
            AnimationHandler animHandler = mShapeDrawers.get(shapeID);
            animHandler.drawAnimationOn(canvas, delta, 0, 0);
            if (!animHandler.isAnimating()) {
                if (toRemove == null) {
                    toRemove = new ArrayList<Integer>();
                }
                toRemove.add(shapeID);
            }
        }
        if (toRemove != null) {
            for (Iterator<Integer> iterator = toRemove.iterator(); iterator.hasNext();) {
                Integer shapeID = iterator.next();
                mShapeDrawers.remove(shapeID);
            }
        }
    }

    /**
     * The first pass calls every handler with true. The second calls them with false but defers
     * the selected shape's handler to the end, so the dragged piece is painted above the others.
     */
    private synchronized void drawPuzzles(Canvas canvas, int delta) {
        for (PuzzleAnimationHandler handler : mPuzzleDrawers) {
            handler.drawAnimationOn(canvas, delta, true);
        }
        PuzzleAnimationHandler selectedHandler = null;
        for (PuzzleAnimationHandler handler : mPuzzleDrawers) {
            if (selectedShape == handler.getShapeState()) {
                selectedHandler = handler;
            } else {
                handler.drawAnimationOn(canvas, delta, false);
            }
        }
        if (selectedHandler != null) {
            selectedHandler.drawAnimationOn(canvas, delta, false);
        }
    }

    @SuppressWarnings("unused")
    private void drawForCurl(Canvas canvas) {
        boolean animationHelperPresented = animationHandler != null;
        canvas.drawBitmap(backgroundImage, 0, 0, null);
        if (animationHelperPresented) {
            animationHandler.drawAnimationOn(canvas, 0, 0, 0);
        }
    }

    /**
     * Returns false when there is nothing to touch or x lies outside the view width, otherwise
     * true.
     */
    public boolean onTouchEvent(MotionEvent event) {

        if (!shouldReceiveTouch()) {
            return false;
        }
        Point point = null;
        boolean start = event.getAction() == MotionEvent.ACTION_DOWN;
        boolean end = event.getAction() == MotionEvent.ACTION_UP;

        // ACTION_DOWN and ACTION_UP reset the touch state, so each gesture is judged afresh.
        // ACTION_UP only reaches shape handling in puzzle mode, where it ends a drag.
        if (start) {
            currentTouchState = TouchState.IDLE;
        }
        if (end) {
            currentTouchState = TouchState.IDLE;
            if (mShapes != null && mAction.isPuzzleMode()) {
                processShapeMotionEvent(event);
            }
            return true;
        }

        // A prepared state must have been swapped in before touches arrive.
        if (polygon == null) {
            throw new IllegalStateException("Plolygon not ready in GameGraphicsState");
        } else {
            // Touches during the right-answer animation, or after its start in the same gesture,
            // are absorbed. Only every other one is forwarded as tapWhileAnimating.
            if (animationHandler != null
                    && (animationHandler.isAnimating() || (currentTouchState == TouchState.RIGHT_ANSWER_START) || (currentTouchState == TouchState.RIGHT_ANSWER_ANIMATION))) {
                currentTouchState = TouchState.RIGHT_ANSWER_ANIMATION;
                if (sendAnimTouch) {
                    point = new Point(-1, event.getX(), event.getY());
                    playGameView.tapWhileAnimating(point);
                }
                sendAnimTouch = !sendAnimTouch;
                return true;
            } else {
                int x = Math.round(event.getX());
                int y = Math.round(event.getY());

                if (x >= 0 && x <= playGameView.getWidth()) {
                    if (polygon != null && polygon.contains(x, y)) {
                        point = new Point(-1, event.getX(), event.getY());
                        lastRightAnswerPoint = point;
                        // rightAnswer() accepts only from IDLE. A finger that went down outside
                        // and moves inside is already WRONG_ANSWER, so it is refused and treated
                        // below as a shape touch or another wrong answer.
                        if (rightAnswer()) {
                            return true;
                        }
                        lastRightAnswerPoint = null;
                    }
                    // When shapes exist, a miss goes to shape handling instead of being reported
                    // as a wrong answer.
                    if (mShapes != null) {
                        processShapeMotionEvent(event);
                    } else {
                        wrongAnswer(event);
                    }
                    return true;
                }
            }
        }

        return false;
    }

    private void processShapeMotionEvent(MotionEvent event) {
        if (mAction.isPuzzleMode()) {
            processPuzzleShapeMotionEvent(event);
        } else {
            processAudioShapeMotionEvent(event);
        }
    }

    /**
     * Only ACTION_DOWN and ACTION_MOVE get here, since ACTION_UP returns earlier. MOVE is handled
     * only in sound-fun mode. The first shape under the finger whose sound is not already
     * animating gets a sound and a pulse. Outside fun mode, cleanShapes clears every animation
     * first, so the first shape hit always wins.
     */
    private void processAudioShapeMotionEvent(MotionEvent event) {
        boolean touchDown = event.getAction() == MotionEvent.ACTION_DOWN;
        int x = (int) event.getX();
        int y = (int) event.getY();
        boolean handleEvent = touchDown || mAction.isSoundFunMode();
        if (handleEvent) {
            ShapeState shapeTapped = null;
            for (Iterator<ShapeState> iterator = mShapes.iterator(); iterator.hasNext();) {
                ShapeState shape = iterator.next();
                Integer sound1ID = shape.getSound1ID();
                if (shape.containsPoint(x, y)) {
                    if (!mAction.isSoundFunMode()) {
                        cleanShapes();
                    }
                    boolean shapeProcessing = mShapeDrawers.get(sound1ID) != null;
                    if (!shapeProcessing) {

                        Integer durationInt = shape.playSound1(soundPool);
                        // Converts milliseconds to seconds, e.g. 2500 gives 2.5; a null duration
                        // gives 1 second.
                        Float duration = (durationInt == null ? 1 : durationInt.intValue() / 1000f);
                        SoundboardAnimationHandler handler = new SoundboardAnimationHandler(shape.getShapeBitmap(),
                                shape.getTopLeftPoint(), goodQuality, duration);
                        handler.startAnimation();
                        putAnimationForSoundID(handler, sound1ID);
                        shapeTapped = shape;
                        break;
                    }
                }
            }
            // Called even when no shape was hit, passing null.
            shapeTapped(shapeTapped);
        }
    }

    /**
     * ACTION_DOWN picks the first shape containing the point and stores the point in path units,
     * e.g. x 300 at pathScale 1.5 gives 200. ACTION_MOVE drags it, and any other action, including
     * UP and CANCEL, ends the drag.
     */
    private void processPuzzleShapeMotionEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            selectedShape = null;
            for (Iterator<ShapeState> iterator = mShapes.iterator(); iterator.hasNext();) {
                ShapeState shape = iterator.next();
                if (shape.containsPoint(x, y, pathScale)) {
                    selectedShape = shape;
                    break;
                }
            }
            if (selectedShape != null) {
                selectedShape.playSound1(soundPool);
                selectedShape.setTouchDownPoint(x / pathScale, y / pathScale);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (selectedShape != null) {
                selectedShape.touchMove(x / pathScale, y / pathScale);
            }
            break;
        default:
            handlePuzzleEndTouch(x, y);
            break;
        }
    }

    /**
     * endTouch, strict unless in fun mode, reports whether the piece landed correctly.
     * puzzleReleased is sent right away, before any completion animation. selectedShape stays set
     * until the next ACTION_DOWN.
     */
    private void handlePuzzleEndTouch(final int x, final int y) {
        if (selectedShape != null) {
            boolean result = selectedShape.endTouch(!mAction.isFunMode(), playGameView.getContext());
            boolean allCompleted = false;
            if (result) {
                allCompleted = true;
                for (ShapeState shapeState : mShapes) {
                    if (!shapeState.isAnswered()) {
                        allCompleted = false;
                        break;
                    }
                }
                // When the last shape is answered, the score and pieces fade out. A background
                // task sleeps 800 ms off the UI thread, captures the frame, and on the UI thread
                // animates that snapshot, reporting puzzleCompleted at the drop point when it
                // ends.
                if (allCompleted) {
                    if (resultHandler != null) {
                        resultHandler.fadeOut();
                    }

                    for (PuzzleAnimationHandler handler : mPuzzleDrawers) {
                        handler.fadeOut();
                    }
                    new AsyncTask<Void, Void, Bitmap>() {

                        @Override
                        protected Bitmap doInBackground(Void... params) {
                            try {
                                Thread.sleep(800);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            return playGameView.renderCurrentFrame();
                        }

                        @Override
                        protected void onPostExecute(Bitmap result) {
                            // Replaces the answer handler and uses its own listener instead of
                            // this, so the touch and help state machines are untouched. While it
                            // runs, draw hides the pieces and onTouchEvent absorbs touches.
                            animationHandler = new ScaleAnimationHandler(result, null, new Point(),
                                    new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            playGameView.puzzleCompleted(new Point(-1, x, y));
                                        }
                                    }, goodQuality);
                            animationHandler.startAnimation();
                        }
                    }.execute();
                }
            }
            playGameView.puzzleReleased(result, new Point(-1, x, y), allCompleted);
        }
    }

    private void shapeTapped(ShapeState shape) {
        playGameView.shapeTapped(shape);
    }

    private TouchState currentTouchState = TouchState.IDLE;

    /**
     * The first miss of a gesture, with no help running, is reported with playSound true. Later
     * misses in the same gesture are reported on every other event with playSound false.
     */
    private void wrongAnswer(MotionEvent event) {
        boolean isFirst = currentTouchState == TouchState.IDLE
                && currentHelpAnimationStatus == HelpAnimationStatus.IDLE;
        if (isFirst) {
            playGameView.wrongAnswer(new Point(-1, event.getX(), event.getY()), isFirst);
        } else {
            if (sendAnimTouch) {
                playGameView.wrongAnswer(new Point(-1, event.getX(), event.getY()), isFirst);
            }
            sendAnimTouch = !sendAnimTouch;
        }
        currentTouchState = TouchState.WRONG_ANSWER;
    }

    /**
     * Accepts only from IDLE. Resets any help animation so onAnimationStart treats this run as the
     * answer animation, starts the scale animation and fades the score. It then darkens
     * backgroundImage in place with black at alpha 50 of 255, about 20%, which lasts for the rest
     * of the question.
     */
    private boolean rightAnswer() {
        if (currentTouchState == TouchState.IDLE) {
            currentHelpAnimationStatus = HelpAnimationStatus.IDLE;

            if (helpAnimationHandler != null) {
                helpAnimationHandler.reset();
            }
            currentTouchState = TouchState.RIGHT_ANSWER_START;
            animationHandler.startAnimation();
            if (resultHandler != null) {
                resultHandler.fadeOut();
            }
            Canvas tempcanvas = new Canvas(backgroundImage);
            tempcanvas.drawARGB(50, 0, 0, 0);
            tempcanvas.setBitmap(backgroundImage);
            return true;
        }
        return false;

    }

    /**
     * Refused while help is not IDLE or the answer animation runs; returns whether the incoming
     * animation started.
     */
    public boolean startHelpAnimation() {
        boolean result = false;
        if (currentHelpAnimationStatus != HelpAnimationStatus.IDLE) {
            Log.e("Help Canceled", "startHelpAnimation not IDLE " + currentHelpAnimationStatus);
        } else if (animationHandler.isAnimating()) {
            Log.e("Help Canceled", "animationHandler isAnimating ");
        } else {
            currentHelpAnimationStatus = HelpAnimationStatus.HELP_STARTING;
            Log.e("Help", "startHelpAnimation");
            helpAnimationHandler.startIncomingHelpAnimation();
            result = true;
        }
        return result;
    }

    /**
     * A request made while the incoming animation still runs becomes HELP_FINISH_PENDING, and
     * onAnimationEnd replays it. From HELP_WAITING or the pending state the outgoing animation
     * starts.
     */
    public void finishHelpAnimation() {
        if (currentHelpAnimationStatus != HelpAnimationStatus.HELP_FINSHING) { // is already finishing
            if (currentHelpAnimationStatus == HelpAnimationStatus.HELP_STARTING) {
                currentHelpAnimationStatus = HelpAnimationStatus.HELP_FINISH_PENDING;
            } else if (currentHelpAnimationStatus == HelpAnimationStatus.HELP_WAITING
                    || currentHelpAnimationStatus == HelpAnimationStatus.HELP_FINISH_PENDING) {
                currentHelpAnimationStatus = HelpAnimationStatus.HELP_FINSHING;
                Log.e("Help", "finishHelpAnimation");
                helpAnimationHandler.startOutcomingHelpAnimation();
            } else {
                String string = "finishHelpAnimation callsed while not waiting for finish. Current state: "
                        + currentHelpAnimationStatus.toString();
                Log.e("Help", string);
            }
        }
    }

    /**
     * Shared by the answer and help handlers; only with help IDLE is this the right-answer
     * animation, which is reported with the stored hit point.
     */
    @Override
    public void onAnimationStart(Animation animation) {
        if (currentHelpAnimationStatus == HelpAnimationStatus.IDLE) {
            playGameView.rightAnswer(lastRightAnswerPoint);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Log.e("Animation", "onAnimationEnd currentHelpAnimationStatus = " + currentHelpAnimationStatus);
        // With help IDLE, the right-answer animation ended and touches are accepted again.
        // Otherwise the end of the incoming help animation moves STARTING to WAITING or carries
        // out a pending finish, and any other status drops to IDLE.
        if (currentHelpAnimationStatus == HelpAnimationStatus.IDLE) { // right answer animation finished
            currentTouchState = TouchState.IDLE;
            playGameView.rightAnswerAnimationFinished();
        } else { // help animation finished
            switch (currentHelpAnimationStatus) {
            case HELP_FINISH_PENDING:
                finishHelpAnimation();
                break;
            case IDLE:
                break;
            case HELP_STARTING:
                currentHelpAnimationStatus = HelpAnimationStatus.HELP_WAITING;
                break;

            default:
                Log.e("Animation", "HelpAnimationStatus.IDLE from currentHelpAnimationStatus = "
                        + currentHelpAnimationStatus);
                currentHelpAnimationStatus = HelpAnimationStatus.IDLE;
                break;
            }
        }
    }

    /**
     * False while a state is being built or swapped in.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Ignored when the action does not count score, since no result handler exists then.
     */
    public void setResult(int result, boolean animated) {

        if (resultHandler != null) {
            resultHandler.setResult(result, animated);
        }
    }

    public int getRightOffset() {
        return 0;
    }

    /**
     * Rect.intersect overwrites banner with the overlap, so the caller's Rect changes, and union
     * overwrites imageAnswer. Because the overlap lies inside the answer, covered is the answer's
     * uncovered area. The result is true when that is under 70% of the answer: a 100x100 answer
     * with a 40x100 overlap gives 6000 / 0.7 = 8571 < 10000, so true.
     */
    public boolean getIsCurrentQuestionUnderBanner(Rect banner) {
        isCurrentQuestionUnderBanner = false;
        Rect imageAnswer = null;
        int covered = 0;
        int image = 0;
        int squereBanner = 0;
        Rect unionOfSquare = null;
        imageAnswer = new Rect(topLeftPoint.getIntX(), topLeftPoint.getIntY(), bottomRightPoint.getIntX(),
                bottomRightPoint.getIntY());
        boolean intersect = banner.intersect(imageAnswer);
        if (intersect) {
            image = (imageAnswer.right - imageAnswer.left) * (imageAnswer.bottom - imageAnswer.top);
            squereBanner = (banner.right - banner.left) * (banner.bottom - banner.top);
            unionOfSquare = imageAnswer;
            unionOfSquare.union(banner);
            covered = (unionOfSquare.right - unionOfSquare.left) * (unionOfSquare.bottom - unionOfSquare.top)
                    - squereBanner;
            float percents = (float) covered / (float) image;
            isCurrentQuestionUnderBanner = (float) covered / 0.7f < (float) image;
            Log.d("GameGraphicsState", "GameGraphicsState " + unionOfSquare + (100 - (percents * 100)) + "% covered by"
                    + banner);
        } else {
            Log.d("GameGraphicsState", "GameGraphicsState " + imageAnswer + "not covered by" + banner);
        }
        return isCurrentQuestionUnderBanner;
    }

    /**
     * Touches matter only when there are answer images to animate or at least one shape.
     */
    private boolean shouldReceiveTouch() {
        return haveAnswerAnimation || (mShapes != null && mShapes.size() > 0);
    }

    /**
     * Soundboard only: replaces every running animation with a 1-second pulse per shape. Shapes
     * sharing a sound1 ID overwrite each other, so only the last one's pulse remains.
     */
    public void highlightAllShapes() {
        if (mShapes != null && !mAction.isPuzzleMode()) {
            cleanShapes();
            for (Iterator<ShapeState> iterator = mShapes.iterator(); iterator.hasNext();) {
                ShapeState shape = iterator.next();
                SoundboardAnimationHandler handler = new SoundboardAnimationHandler(shape.getShapeBitmap(),
                        shape.getTopLeftPoint(), goodQuality, 1f);
                handler.startAnimation();
                Integer sound1ID = shape.getSound1ID();
                putAnimationForSoundID(handler, sound1ID);
            }
        }
    }

    /**
     * Uses the same lock as drawShapes, so an insert never lands during the draw loop's iteration.
     */
    private synchronized void putAnimationForSoundID(SoundboardAnimationHandler handler, Integer sound1id) {
        mShapeDrawers.put(sound1id, handler);
    }

}
