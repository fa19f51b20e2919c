package com.alvovan.lib.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;

import com.alvovan.lib.R;
import com.alvovan.lib.particle.DirectMotionParticle;
import com.alvovan.lib.particle.DirectMotionParticleSystem;
import com.alvovan.lib.particle.ScaledImageCache;
import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.graphics.GameGraphicsState;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

/**
 * Shows the game. It observes the GamePlayer and drives one live GameGraphicsState: PRE_SETUP
 * prepares the next page's state on a worker thread, SETUP swaps it in on the UI thread (waiting
 * for the preparation if needed), and the other states are handed to the live state. Answer events
 * of the state are passed on to the GamePlayer through PlayGameViewListener.
 */
public class PlayGameView extends ParticleSystemView implements Observer, GameGraphicsState.GameAnswerListener
{
    private static final String TAG = "PlayGameView";
    private static final int[] BALLOONS = { R.drawable.ballon_blue, R.drawable.ballon_green, R.drawable.ballon_red,
            R.drawable.ballon_yellow };
    private static final int ANSWER_BALLOONS_COUNT = 6;
    private static final int EMITTING_INTERVAL = 300;

    public interface PlayGameViewListener
    {
        void currentQuestionAnswered();

        void currentQuestionWrongAnswered();

        void shapeTapped(ShapeState shape);

        void currentQuestionRightAnswerAnimationStarted();

        void transitionStarted();

        void transitionFinished();

        void currentQuestionHelpAnimationStarted();

        boolean shouldShowTransition();

        void animationBalloonFinished();

        void puzzleReleased(boolean result, boolean last);

        void puzzleCompleted();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private final GameGraphicsState graphicsState = new GameGraphicsState();
    private GamePlayer gamePlayer;
    private PlayGameViewListener listener;
    private ProgressDialog progressDialog;

    /** The action shown by the live state. */
    private Action currentAction;
    /** The action whose state is being prepared, null when none is. */
    private Action preparingAction;
    /** A prepared state that no SETUP has asked for yet, and its action. */
    private GameGraphicsState preparedState;
    private Action preparedAction;
    /** The action a SETUP is waiting for, null when none is. */
    private Action awaitedAction;

    private boolean firstStateShown = false;
    private boolean gameFinished = false;
    private boolean answerBalloonsFlying = false;
    private boolean emittingBalloons = false;
    private boolean finalized = false;

    public PlayGameView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setGamePlayer(GamePlayer gamePlayer)
    {
        this.gamePlayer = gamePlayer;
        this.listener = gamePlayer;
        gamePlayer.addObserver(this);
    }

    /**
     * The player resets most states to IDLE right after notifying, and moves its indices right
     * after SETUP, so the state and the next page are read here and the work is posted to the UI
     * thread.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        GamePlayer player = (GamePlayer) observable;
        switch (player.getCurrentState())
        {
            case PRE_SETUP:
            {
                final Photo photo = player.getNextPhoto();
                final Action action = player.getNextAction();
                if (action != null)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // A late PRE_SETUP (the balloons may outlast the answer sound) can name
                            // the page just shown or being prepared; SETUP prepares any page it
                            // still needs.
                            if (action != currentAction && action != preparingAction)
                            {
                                prepareState(photo, action);
                            }
                        }
                    });
                }
                break;
            }
            case SETUP:
            {
                final Photo photo = player.getNextPhoto();
                final Action action = player.getNextAction();
                if (action != null)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setupState(photo, action);
                        }
                    });
                }
                break;
            }
            case START_HELP:
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startHelp();
                    }
                });
                break;
            case FINISH_HELP:
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        graphicsState.finishHelpAnimation();
                    }
                });
                break;
            case HIGHLIGHT_SHAPES:
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        graphicsState.highlightAllShapes();
                    }
                });
                break;
            case CHANGE_RESULT:
            {
                final int result = (Integer) data;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        graphicsState.setResult(result, true);
                    }
                });
                break;
            }
            case MAKE_SCREENSHOT:
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        makeScreenshot();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Posted work is dropped once the view is finalized.
     */
    private void runOnUiThread(final Runnable runnable)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!finalized)
                {
                    runnable.run();
                }
            }
        });
    }

    /**
     * The page image is decoded at the view's size on a worker thread, and the state is then built
     * by GameGraphicsState on another one.
     */
    private void prepareState(final Photo photo, final Action action)
    {
        Log.d(TAG, "PlayGameView prepareState " + action);
        preparingAction = action;
        final int width = getWidth();
        final int height = getHeight();
        final boolean retina = gamePlayer.isRetina();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Pair<Bitmap, Point> image = photo.getImage(width, height);
                GameGraphicsState.prepareStateAsync(new GameGraphicsState.OnPreparedListener()
                {
                    @Override
                    public void onPrepeared(final GameGraphicsState newstate)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                statePrepared(action, newstate);
                            }
                        });
                    }
                }, image, action.getPoints(), PlayGameView.this, retina, action);
            }
        }).start();
    }

    private void statePrepared(Action action, GameGraphicsState state)
    {
        if (preparingAction == action)
        {
            preparingAction = null;
        }
        if (awaitedAction == action)
        {
            awaitedAction = null;
            showState(action, state);
        }
        else
        {
            // Kept until a SETUP asks for this action; a later preparation replaces it.
            preparedState = state;
            preparedAction = action;
        }
    }

    private void setupState(Photo photo, Action action)
    {
        if (preparedState != null && preparedAction == action)
        {
            GameGraphicsState state = preparedState;
            preparedState = null;
            preparedAction = null;
            showState(action, state);
        }
        else
        {
            awaitedAction = action;
            // The player may skip PRE_SETUP (it marks pre-setup in progress while the right answer
            // plays), so the state is prepared here when nothing is under way for this action.
            if (preparingAction != action)
            {
                prepareState(photo, action);
            }
        }
    }

    private void showState(Action action, GameGraphicsState state)
    {
        Log.d(TAG, "PlayGameView showState " + action);
        currentAction = action;
        if (!firstStateShown)
        {
            // The first page's photo, set as foreground by the activity, covers the view until the
            // first state is live.
            firstStateShown = true;
            setForeground(null);
            dismissProgressDialog();
        }
        if (listener != null)
        {
            listener.transitionStarted();
        }
        graphicsState.swapGraphicsStates(state);
    }

    /**
     * Help shows the answer when the action has one. Otherwise the shapes are highlighted. In both
     * cases the player is told, so it replays the question.
     */
    private void startHelp()
    {
        if (!graphicsState.isReady() || listener == null)
        {
            return;
        }
        List<Point> points = currentAction.getPoints();
        if (points != null && !points.isEmpty())
        {
            if (graphicsState.startHelpAnimation())
            {
                listener.currentQuestionHelpAnimationStarted();
            }
        }
        else
        {
            graphicsState.highlightAllShapes();
            listener.currentQuestionHelpAnimationStarted();
        }
    }

    /**
     * The last frame becomes the background and the game state is no longer drawn, so the end of
     * the game stays frozen under the balloons and the popup.
     */
    private void makeScreenshot()
    {
        Bitmap screenshot = renderCurrentFrame();
        gameFinished = true;
        setBackgroundImage(screenshot);
    }

    @Override
    protected void doDraw(Canvas canvas, int ms)
    {
        if (!gameFinished)
        {
            graphicsState.draw(canvas, ms);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Until the first state is live (and after the game ends) touches are left to the parent.
        if (!gameFinished && graphicsState.isReady())
        {
            return graphicsState.onTouchEvent(event);
        }
        return false;
    }

    public Bitmap renderCurrentFrame()
    {
        return renderCurrentFrame(true);
    }

    public void showLoadingProgressDialog()
    {
        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getResources().getText(R.string.loading_label));
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    private void dismissProgressDialog()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public float getPathScale()
    {
        return graphicsState.pathScale;
    }

    public boolean getIsCurrentQuestionUnderBanner(Rect banner)
    {
        return graphicsState.getIsCurrentQuestionUnderBanner(banner);
    }

    /**
     * Balloons rise from the bottom edge every EMITTING_INTERVAL ms until finilize.
     */
    public void startEmittingBaloons()
    {
        if (!emittingBalloons)
        {
            emittingBalloons = true;
            handler.post(balloonEmitter);
        }
    }

    private final Runnable balloonEmitter = new Runnable()
    {
        @Override
        public void run()
        {
            if (emittingBalloons)
            {
                addBalloon(random.nextInt(Math.max(1, getWidth())), getHeight() + getHeight() / 14f);
                handler.postDelayed(this, EMITTING_INTERVAL);
            }
        }
    };

    private void addBalloon(float centerX, float centerY)
    {
        int height = Math.max(1, getHeight() / 7);
        Bitmap image = ScaledImageCache.getScaledImage(getResources(), BALLOONS[random.nextInt(BALLOONS.length)], height);
        DirectMotionParticle balloon = DirectMotionParticleSystem.createRisingParticle(image,
                new android.graphics.Point(getWidth(), getHeight()), centerX, centerY);
        balloon.setRotating(false);
        addParticle(balloon);
    }

    /**
     * Runs whenever a particle leaves the view; once the right-answer balloons are all gone the
     * player is told, so it can prepare the next page early.
     */
    private final Runnable balloonsDisappearListener = new Runnable()
    {
        @Override
        public void run()
        {
            if (answerBalloonsFlying && !isParticlesAlive())
            {
                answerBalloonsFlying = false;
                if (listener != null)
                {
                    listener.animationBalloonFinished();
                }
            }
        }
    };

    public void finilize()
    {
        Log.d(TAG, "PlayGameView finilize");
        finalized = true;
        emittingBalloons = false;
        handler.removeCallbacksAndMessages(null);
        pauseDrawing();
        setOnParticleDisapperListener(null);
        removeAllParticles();
        dismissProgressDialog();
        if (gamePlayer != null)
        {
            gamePlayer.deleteObserver(this);
        }
        gamePlayer = null;
        listener = null;
        preparedState = null;
        preparedAction = null;
        awaitedAction = null;
        preparingAction = null;
    }

    // GameGraphicsState callbacks

    public boolean shouldShowTransition()
    {
        return listener != null && listener.shouldShowTransition();
    }

    @Override
    public void transitionFinished()
    {
        if (listener != null)
        {
            listener.transitionFinished();
        }
    }

    @Override
    public void rightAnswer(Point point)
    {
        if (listener != null)
        {
            listener.currentQuestionRightAnswerAnimationStarted();
        }
        answerBalloonsFlying = true;
        for (int i = 0; i < ANSWER_BALLOONS_COUNT; i++)
        {
            addBalloon(point.getIntX(), point.getIntY());
        }
        setOnParticleDisapperListener(balloonsDisappearListener);
    }

    @Override
    public void rightAnswerAnimationFinished()
    {
        if (listener != null)
        {
            listener.currentQuestionAnswered();
        }
    }

    /**
     * Only the first wrong touch of a gesture asks for the sound; the others are not reported.
     */
    @Override
    public void wrongAnswer(Point point, boolean playSound)
    {
        if (playSound && listener != null)
        {
            listener.currentQuestionWrongAnswered();
        }
    }

    /**
     * Touches during the right-answer animation are ignored.
     */
    @Override
    public void tapWhileAnimating(Point point)
    {
    }

    public void shapeTapped(ShapeState shape)
    {
        if (listener != null)
        {
            listener.shapeTapped(shape);
        }
    }

    @Override
    public void puzzleReleased(boolean isAnswerCorrect, Point point, boolean finished)
    {
        if (listener != null)
        {
            listener.puzzleReleased(isAnswerCorrect, finished);
        }
    }

    @Override
    public void puzzleCompleted(Point point)
    {
        if (listener != null)
        {
            listener.puzzleCompleted();
        }
    }
}
