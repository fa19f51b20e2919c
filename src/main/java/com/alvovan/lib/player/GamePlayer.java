/*
 * Runs a page-by-page game over the album's ready photos, where each page holds a list of actions
 * (questions) and two index pairs track the action shown and the one that follows. It observes the
 * Game and its Album to learn when content has loaded, and is itself Observable: each state change
 * sets currentState, notifies observers and then resets it, so observers must read
 * getCurrentState() while they are being notified. startGame resets the indexes and triggers
 * PRE_SETUP/SETUP, and the view then calls transitionFinished, which picks the next indexes, posts
 * the score and plays the question. Answers from the view advance the indexes in
 * answerQuestionInternal, which either sets up the next question or finishes the game. Callbacks
 * from audioUtils drive SoundStatus, and a Handler replays the question at growing intervals until
 * the player acts.
 */
package com.alvovan.lib.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.audio.AudioPlayer;
import com.alvovan.lib.audio.MediaLibrary;
import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.views.PlayGameView;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

/**
 * This class is responsible for the game logic. It is observable, so PlayGameView should be
 * subscribed to it with addObserver(playGameView).
 * Observers are notified on every state change and query the current state with getCurrentState().
 */
public class GamePlayer extends Observable implements AudioPlayer.AudioUtilsListener, PlayGameView.PlayGameViewListener,
        Observer {

    private static final String TAG = "GamePlayer";
    /**
     * Added to the wait before each question replay. Starting from WAITING_START_TIME, the first
     * replay comes after 5000 ms, the next after 10000 ms, then 15000 ms, until initWaitingHandler
     * resets it.
     */
    private static final int WAITING_INCREACE_TIME = 5000;
    private static final int WAITING_START_TIME = 0;
    /**
     * Background music volume for normal pages; transitionFinished sets it to 0 on video pages.
     */
    private static final float BM_VOLUME = 0.14f;

    /**
     * Number of counted wrong answers before help replaces the wrong-answer sound. With 2, the
     * first and second wrong taps play a sound and lower the score, and the third shows help and
     * resets the counter to 0.
     */
    private static final int WRONG_ATTMEPS_BEFORE_HELP = 2;
    /**
     * Marks an index pair as unset: before the first setup for the current pair, and when no page
     * follows for the next pair.
     */
    private static final int UNDEFINED = -1;

    //View has to implement this behaviour
    public enum State {
        /**
         * Set for the length of a single notifyObservers call; observers read it back through
         * getCurrentState().
         */
        IDLE, CHANGE_RESULT, PRE_SETUP, SETUP, START_HELP, FINISH_HELP, MAKE_SCREENSHOT, HIGHLIGHT_SHAPES,
    }

    public enum GameState {
        NOT_STARTED, STARTED, PAUSED, FINISHED
    }

    /**
     * Tracks what audioUtils is playing. The PENDING values mark a follow-up that
     * handleSoundSwitchers runs once the current sound finishes.
     */
    public enum SoundStatus {
        IDLE, QUESTION_PLAYING, QUESTION_PENDING, RIGHT_ANSWER_PLAYING, RIGHT_ANSWER_PENDING, WRONG_ANSWER_PLAYING
    }

    /**
     * Callbacks for GamePlayer events
     */
    public interface GameEventsListener {
        void transitionStarted();

        void animationFinished();

        void gameFinshedWithResult(int bestResult, int perfectResult, Pair<Integer, Boolean> result);

        void playVideo(String videoId, Pair<Float, Float> videoTimeFrame, Double[] videoTransitionValues);

        void gameStarted();

        void animationStarted();
    }

    public interface OnPageChangedListener {
        void pageChanged(int currentPageIndex, int pagesCount);
    }

    public Game getGame() {
        return this.game;
    }

    private Game game; // Will be not null while game is playing.
    private Activity context;
    /**
     * Holds a value other than IDLE only during a notification, except CHANGE_RESULT, which
     * changeStateToPostResult leaves in place.
     */
    private State currentState = State.IDLE;
    private SoundStatus currentSoundStatus = SoundStatus.IDLE;
    private GameState gameState = GameState.NOT_STARTED;
    private ScoreCounter scoreCounter;
    private GameEventsListener listener;
    private OnPageChangedListener pageChangedListener;
    /**
     * Created with this as its listener, so its finish and error events reach
     * onMediaPlayerFinishPaying and onMediaPlayerError. The music and puzzle players are not
     * created with this.
     */
    private AudioPlayer audioUtils = AudioPlayer.create(this);
    private AudioPlayer audioPuzzleUtils = null;
    private AudioPlayer backgroundMusicPlayer = AudioPlayer.create(null);

    /**
     * Page and action on screen. While UNDEFINED, getCurrentPhoto and getCurrentAction fall back
     * to index 0.
     */
    private int currentPhotoIndex = UNDEFINED;
    private int currentActionIndex = UNDEFINED;

    /**
     * Page and action that follow the current one. They decide whether the progress dialog is
     * needed and where answerQuestionInternal moves to.
     */
    private int nextPhotoIndex = UNDEFINED;
    private int nextActionIndex = UNDEFINED;

    private ProgressDialog progressDialog;

    /**
     * Set by any player input. While true, shapes are not highlighted and the question is not
     * scheduled for replay; initWaitingHandler clears it.
     */
    private boolean actionPerformed = false;

    /**
     * Counts wrong answers on the current action; transitionFinished resets it for each new
     * action.
     */
    private int wrongAnswerCounter;

    private Handler currentWaitingHandler;

    /**
     * Posted by setupWaitingHandler. It replays the question, or highlights the shapes when the
     * question could not be started.
     */
    Runnable questionRun = new Runnable() {
        @Override
        public void run() {
            boolean questionPlayed = playCurrentQuestion();
            if (!questionPlayed) {
                highlightShapesIfNeeeded();
            }
        }
    };
    /**
     * At most one pending deferred answer. Any earlier thread is interrupted before a new one
     * starts.
     */
    private Thread answerWaitingThread;
    private int currentWaitingTime = WAITING_START_TIME;
    /**
     * While false, answers are deferred to answerWaitingThread and transitionFinished does not
     * play the question.
     */
    private boolean isNavigationClosed = true;
    /**
     * True once PRE_SETUP has been sent, or the right answer started while the next question was
     * ready. resume and startAudio use it to finish the answer instead of replaying the question.
     */
    private boolean isPresetupInProgress = false;
    /**
     * Set by goToPhoto and finilize and cleared by transitionFinished. While it is set, a waiting
     * answer thread exits without answering and startAudio does not play the question.
     */
    private boolean goToAnotherPage = false;
    /**
     * Reentrancy guard, so an observer reacting to PRE_SETUP cannot trigger a second PRE_SETUP
     * inside the first.
     */
    private boolean presetupNotFinished = false;
    /**
     * Whether music should be on; resumeMusic restarts the music only when it is true, so a
     * player-muted track stays off after resume.
     */
    boolean isBMPlaying = false;

    public GamePlayer(final Game game, Activity context) {
        if (game == null) {
            throw new IllegalArgumentException("You must provide game to GamePlayer");
        }
        if (context == null) {
            throw new IllegalArgumentException("You must provide context to GamePlayer");
        }
        this.context = context;
        this.game = game;
        // The Game notifies when it has loaded; update then hooks into the album.
        game.addObserver(this); // observe rest of game photos

        // A reused game already has its album, so update is called directly to run the same path a
        // load notification would. Otherwise update runs when prepareAsync finishes.
        if (game.getAlbum() != null) {
            // it is just a second game play run of exist game object
            update(game, null);
        } else {
            // first run
            game.prepareAsync();
        }

        scoreCounter = new ScoreCounter(game, context);
        setupBackgroundMusic();
    }

    private void setupBackgroundMusic() {
        // A file in the game's own "music" folder takes priority over the album's music. When the
        // folder has several files, the first entry returned by listFiles is used, and
        // File.listFiles does not guarantee any order.
        String customMusicPath = game.getPath() + "/music";
        String musicFilePath = "";
        File f = new File(customMusicPath);
        if (f.isDirectory()) {
            File[] listOfFiles = f.listFiles();
            if (listOfFiles != null && listOfFiles.length > 0) {
                musicFilePath = listOfFiles[0].getAbsolutePath();
            }
        }

        if (!musicFilePath.isEmpty()) {
            isBMPlaying = backgroundMusicPlayer.playSound(musicFilePath);
        } else {
            musicFilePath = game.getAlbum() != null ? game.getAlbum().getMusicFile() : null;
            isBMPlaying = MediaLibrary.playBackgroundMusic(backgroundMusicPlayer, musicFilePath, context);
        }
        Log.d(TAG, "musicFile= " + musicFilePath);
        // Volume and looping are applied after playback starts, on whichever path started it.
        backgroundMusicPlayer.setVolume(BM_VOLUME);
        backgroundMusicPlayer.setLooping(true);
    }

    public boolean isGameStarted() {
        // True for STARTED, PAUSED and FINISHED, so startGame never restarts a finished game.
        return gameState != GameState.NOT_STARTED;
    }

    public boolean isPhotoSelected(Photo photo) {
        return photo == getCurrentPhoto();
    }

    private Photo getCurrentPhoto() {
        Photo photo = null;
        try {
            // Any exception, such as a missing album or an out-of-range index, is swallowed and
            // yields null.
            photo = currentPhotoIndex == UNDEFINED ? game.getAlbum().getReadyPhotos().get(0) : game.getAlbum().getReadyPhotos().get(currentPhotoIndex);
        } catch (Exception e) {
        }
        return photo;
    }

    private Action getCurrentAction() {
        Action question = null;
        try {
            if (currentPhotoIndex == UNDEFINED) {
                // Before the first setup the action falls back to index 0. If there is no current
                // photo, the exception is caught and null is returned.
                question = getCurrentPhoto().getActionWithIndex(0);
            } else {
                question = getCurrentPhoto().getActionWithIndex(currentActionIndex);
            }
        } catch (Exception e) {
        }
        return question;
    }

    public Photo getNextPhoto() {
        Photo photo = null;
        try {
            // Null unless both next indexes are set. After the last action of the last page both
            // are UNDEFINED, so the readiness checks see no next question.
            photo =  nextPhotoIndex == UNDEFINED || nextActionIndex == UNDEFINED ? null : game.getAlbum().getReadyPhotos().get(nextPhotoIndex);
        } catch (Exception e) {
        }
        return photo;
    }

    public Action getNextAction() {
        Action action = null;
        try {
            action = nextPhotoIndex == UNDEFINED || nextActionIndex == UNDEFINED ? null : getNextPhoto().getActions().get(nextActionIndex);
        } catch (Exception e) {
        }
        return action;
    }

    /**
     * Jumps to the first action of a page. Until the page's transition finishes, goToAnotherPage
     * makes a pending answer-wait thread exit and stops startAudio from replaying the question.
     */
    public void goToPhoto(int index) {
        goToAnotherPage = true;
        nextPhotoIndex = index;
        nextActionIndex = 0;// start from first action of the slide
        Log.d(TAG, "GamePlayer goToPhoto " + nextPhotoIndex + " : " + nextActionIndex);
        // The page jump needs a fresh PRE_SETUP, so changeStateToSetup sends it again.
        isPresetupInProgress = false;

        // If the target page is loaded, setup starts now. Otherwise a progress dialog is shown,
        // and update(Album) runs the setup and animationStarted once the page loads.
        if (showProgressIfQuestionNotReadyYet()) {
            changeStateToSetup();
            if (listener != null) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.animationStarted();
                    }
                });
            }
        }

        // Current indexes move only after the SETUP notification, so that notification still sees
        // the old current page with the new next page.
        currentPhotoIndex = nextPhotoIndex;
        currentActionIndex = nextActionIndex;

        // Cancels any pending question replay and suppresses shape highlighting for the jumped-to
        // page.
        actionPerformed();

        notifyPageChanged();
    }

    private synchronized void answerQuestionInternal(boolean goToNextPhoto) {

        // The next-slide button (goToNextPhoto true) moves on without scoring the question.
        if (!goToNextPhoto) {
            scoreCounter.answerCurrentQuestion();
        }

        boolean haveNextAction = currentActionIndex + 1 < getCurrentPhoto().getActions().size();
        boolean haveNextPhoto = currentPhotoIndex + 1 < game.getAlbum().getReadyPhotos().size();

        boolean nextQuestion = false;

        // Example: on page 2 with 3 actions at action 0, a normal answer moves to 2:1. Pressing
        // the next-slide button takes the page branch instead, moving to 3:0 since nextActionIndex
        // is 1. At the last action with no link, setupNextIndexes left next at 3:0, so the page
        // branch moves to 3:0.
        if (haveNextAction && !goToNextPhoto) {
            currentActionIndex++;
            nextQuestion = true;
        } else if (haveNextPhoto) {
            currentActionIndex = 0;
            // A next action on this page (nextActionIndex > 0) is skipped for the following page.
            currentPhotoIndex = nextActionIndex > 0 ? currentPhotoIndex + 1 : nextPhotoIndex;

            // The next-slide path did not go through setupNextIndexes for the new page, so next is
            // synced to it and the readiness check below inspects the right page.
            if (goToNextPhoto) {
                nextActionIndex = currentActionIndex;
                nextPhotoIndex = currentPhotoIndex;
            }

            notifyPageChanged();
            nextQuestion = true;
        }

        // Stops the question sound so it does not run over the next question or the end-of-game
        // sound.
        if (currentSoundStatus == SoundStatus.QUESTION_PLAYING)
            audioUtils.pause();

        Log.d(TAG, "GamePlayer answerQuestionInternal " + currentPhotoIndex + " : " + currentActionIndex);

        if (nextQuestion) {
            if (showProgressIfQuestionNotReadyYet()) {
                changeStateToSetup();
            }
        } else {
            // Reached when there is no next action to take and no next page, including a
            // next-slide press on the last page.
            calculateResultsAndNotifyListener();
            playGameFinishedSound();
        }
    }

    private void answerCurrentQuestion(final boolean goToNextPhoto) {
        Log.d(TAG, "GamePlayer answerCurrentQuestion " + currentPhotoIndex + " : " + currentActionIndex);

        // With navigation already closed the answer runs at once on the UI thread; otherwise a
        // worker thread waits for it to close.
        if (isNavigationClosed()) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    answerQuestionInternal(goToNextPhoto);
                }
            });
        } else {
            // The interrupt makes the old thread return from sleep without answering, so only the
            // latest request is applied.
            if (answerWaitingThread != null) {
                answerWaitingThread.interrupt();
                answerWaitingThread = null;
            }

            // wait until the navigation is closed before answering
            answerWaitingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls every 30 ms. A page jump or finilize (goToAnotherPage) abandons the
                    // answer, because the page being answered is no longer current.
                    while (!isNavigationClosed()) {
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                        if (goToAnotherPage) {
                            return;
                        }
                    }

                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            answerQuestionInternal(goToNextPhoto);
                        }
                    });

                    answerWaitingThread = null;
                }
            });
            answerWaitingThread.start();
        }
    }

    /**
     * Runs after each transition to decide what follows the current action: the next action on the
     * page, else the first action of the next page, else nothing.
     */
    private void setupNextIndexes() {
        boolean hasNextAction = currentActionIndex + 1 < getCurrentPhoto().getActions().size();
        boolean hasNextPhoto = currentPhotoIndex + 1 < game.getAlbum().getReadyPhotos().size();
        // Unboxed in the comparison below, so a null link would throw there.
        Integer linkedPhotoIndex = getCurrentAction().shouldLinkToOtherPhoto();

        if (hasNextAction) {
            nextActionIndex = currentActionIndex + 1;
        } else if (hasNextPhoto) {
            nextActionIndex = 0;
            nextPhotoIndex = currentPhotoIndex + 1;
        } else {
            // no page
            nextActionIndex = UNDEFINED;
            nextPhotoIndex = UNDEFINED;
        }

        // Only links from 0 to Integer.MAX_VALUE - 1 override the sequential choice; UNDEFINED and
        // Integer.MAX_VALUE leave it. Example: at action 2 of 3 on page 1, next becomes 2:0, or
        // 4:0 if the action links to page 4.
        if (linkedPhotoIndex > UNDEFINED && linkedPhotoIndex < Integer.MAX_VALUE) {
            nextActionIndex = 0;
            nextPhotoIndex = linkedPhotoIndex;
        }
        Log.d(TAG, "GamePlayer setupNextIndexes " + nextPhotoIndex + " : " + nextActionIndex);
    }

    private void notifyPageChanged() {
        if (pageChangedListener != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The page number is 1-based: page index 0 of 5 is reported as 1 of 5.
                    pageChangedListener.pageChanged(currentPhotoIndex + 1, game.getAlbum().getReadyPhotos().size());
                }
            });
        }
    }

    private void playGameFinishedSound() {
        MediaLibrary.playLevelCompleted(audioUtils, context);
    }

    private void calculateResultsAndNotifyListener() {
        // Values are computed before posting, so the UI runnable only reads final locals.
        final Pair<Integer, Boolean> result = scoreCounter.calculateResults();
        final int bestResult = scoreCounter.bestResult();
        final int perfectResult = scoreCounter.perfectResult();
        if (listener != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.gameFinshedWithResult(bestResult, perfectResult, result);
                }
            });
        }
        // Cancels any replay and marks the game FINISHED, which makes resume skip playback and
        // keeps startGame from restarting.
        cancelWaitingHandler();
        changeStateToMakeScreenshot();
        gameState = GameState.FINISHED;
    }

    private void changeStateToMakeScreenshot() {
        currentState = State.MAKE_SCREENSHOT;
        setChanged();
        notifyObservers();
        currentState = State.IDLE;
    }

    /**
     * Releases the audio players, observers and dialog. After this call game, context and
     * scoreCounter are null, so the player cannot be used again.
     */
    public void finilize() {
        Log.d(TAG, "GamePlayer finilize");
        // Makes a waiting answer thread exit instead of posting to a context that is about to be
        // nulled.
        goToAnotherPage = true;
        // Removed first, so no view is notified while the player is being torn down.
        deleteObservers();
        cancelWaitingHandler();
        if (audioUtils != null) {
            audioUtils.finilize();
        }
        audioUtils = null;

        if (backgroundMusicPlayer != null) {
            backgroundMusicPlayer.finilize();
        }
        backgroundMusicPlayer = null;

        if (audioPuzzleUtils != null) {
            audioPuzzleUtils.finilize();
        }
        audioPuzzleUtils = null;

        if (game != null) {
            game.deleteObserver(this);
            if (game.getAlbum() != null) {
                game.getAlbum().deleteObserver(this);
            }
        }
        game = null;
        context = null;
        // Checked before progressDialog is nulled; a showing dialog is dismissed.
        if (isWaitingForQuestionLoad()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        scoreCounter = null;
    }

    private void resetGame() {
        // Current indexes are UNDEFINED while next is 0:0, so the readiness check looks at the
        // first question and getCurrentPhoto falls back to page 0.
        currentActionIndex = UNDEFINED;
        currentPhotoIndex = UNDEFINED;
        nextPhotoIndex = 0;
        nextActionIndex = 0;

        // Needs at least one ready page; otherwise getCurrentPhoto returns null and this line
        // throws.
        scoreCounter.setCurrentAction(getCurrentPhoto().getActionWithIndex(nextActionIndex));
        scoreCounter.resetScore();
        gameState = GameState.NOT_STARTED;
    }

    public void startGame() {
        if (!isGameStarted()) {
            Log.d(TAG, "GamePlayer startGame");
            ConnectionManager.playGameWithPK(game.metaInfo.storePk, context);

            resetGame();

            // Returns false while the first question is still loading; update(Album) then runs the
            // setup when it loads.
            if (showProgressIfQuestionNotReadyYet()) {
                changeStateToSetup();
            }

            notifyPageChanged();
            gameState = GameState.STARTED;
            if (listener != null) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.gameStarted();
                    }
                });
            }
        }
    }

    private void changeStateToSetup() {
        Log.d(TAG, "GamePlayer changeStateToSetup start");
        // Skipped when PRE_SETUP was already sent, for example by animationBalloonFinished.
        if (!isPresetupInProgress) {
            changeStateToPreSetup();
        }
        // The first setup after resetGame starts at page 0, action 0.
        if (currentPhotoIndex == UNDEFINED) {
            currentPhotoIndex = 0;
            currentActionIndex = 0;
        }
        // Clears pending or playing flags from the previous question so they do not carry over.
        currentSoundStatus = SoundStatus.IDLE;
        currentState = State.SETUP;
        setChanged();
        notifyObservers();
        currentState = State.IDLE;
        Log.d(TAG, "GamePlayer changeStateToSetup done");
    }

    private void changeStateToPreSetup() {
        // isPresetupInProgress is set before notifying, so a changeStateToSetup triggered
        // meanwhile does not send PRE_SETUP again.
        if (!presetupNotFinished) {
            presetupNotFinished = true;
            Log.d(TAG, "GamePlayer changeStateToPreSetup" + nextPhotoIndex + " : " + nextActionIndex);
            isPresetupInProgress = true;
            currentState = State.PRE_SETUP;
            setChanged();
            notifyObservers();
            currentState = State.IDLE;
            Log.d(TAG, "GamePlayer changeStateToPreSetup done");
            presetupNotFinished = false;
        }
    }

    private void changeStateToStartHelp() {
        Log.d(TAG, "GamePlayer changeStateToStartHelp");
        currentState = State.START_HELP;
        setChanged();
        notifyObservers();
        currentState = State.IDLE;
    }

    private void changeStateToFinishHelp() {
        Log.d(TAG, "GamePlayer changeStateToFinishHelp");
        currentState = State.FINISH_HELP;
        setChanged();
        notifyObservers();
        currentState = State.IDLE;
    }

    private void changeStateToPostResult() {
        Log.d(TAG, "GamePlayer changeStateToPostResult");
        currentState = State.CHANGE_RESULT;
        setChanged();
        // The current result is passed as notification data, unlike the other state changes.
        notifyObservers(scoreCounter.currentResult());
        currentState = State.CHANGE_RESULT;
    }

    private void changeStateToHighlightShapes() {
        Log.d(TAG, "GamePlayer changeStateToHighlightShapes");
        currentState = State.HIGHLIGHT_SHAPES;
        setChanged();
        notifyObservers();
        currentState = State.IDLE;
    }

    private void decreaceResult() {
        Log.d(TAG, "GamePlayer decreaceResult");
        // The result is posted only when the score counter reports a change.
        if (scoreCounter.decreaceResult()) {
            changeStateToPostResult();
        }
    }

    public void showHelp() {
        // Cancels the replay so it cannot start over the help sequence. The view's
        // currentQuestionHelpAnimationStarted continues it.
        cancelWaitingHandler();
        Log.d(TAG, "GamePlayer showHelp");
        changeStateToStartHelp();
    }

    /**
     * Returns true only if a new question sound started. Nothing happens before the first setup or
     * while the right answer is playing.
     */
    public boolean playCurrentQuestion() {
        boolean questionPlaying = false;
        if (currentPhotoIndex != UNDEFINED && currentSoundStatus != SoundStatus.RIGHT_ANSWER_PLAYING) {
            Log.d(TAG, "GamePlayer Audio playCurrentQuestion");
            String path = getCurrentAction().getAudioQuestionPath();
            Log.d(TAG, "playSound " + path);
            // Does not restart while anything is playing on audioUtils or a question is already
            // playing.
            if (path != null && !audioUtils.isPlaying() && currentSoundStatus != SoundStatus.QUESTION_PLAYING) {
                currentSoundStatus = SoundStatus.IDLE;
                questionPlaying = audioUtils.playSound(path);
            }


            if (questionPlaying) {
                currentSoundStatus = SoundStatus.QUESTION_PLAYING;
            } else {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                highlightShapesIfNeeeded();
                            }
                        }, 1000);

                        setupWaitingHandler();
                    }
                });
            }
        }
        return questionPlaying;
    }

    private boolean playCurrentRightAnswer() {
        boolean played = true;
        Log.d(TAG, "GamePlayer Audio playCurrentRightAnswer");

        // If the next question is ready, the page counts as finishing, so resume or startAudio
        // apply the answer instead of replaying the question.
        if (!isQuestionNotReadyYet()) {
            isPresetupInProgress = true;
        }
        // The action's own sound is tried first, then MediaLibrary's default good answer.
        String path = getCurrentAction().getAudioRightAnswerPath();
        if (path == null || !audioUtils.playSound(path)) {
            played = false;
        }
        if (!played) {
            // play default good answer
            played = MediaLibrary.playDefaultGoodAnswer(audioUtils, context);
        }
        // Set whether or not a sound started, so answerTheQuestion defers the answer to
        // RIGHT_ANSWER_PENDING.
        currentSoundStatus = SoundStatus.RIGHT_ANSWER_PLAYING;
        return played;
    }

    private boolean playCurrentWrongAnswer() {
        boolean wrongAnswerPlaying = false;

        // Repeated wrong taps during the wrong-answer sound are ignored and not counted.
        if (currentSoundStatus == SoundStatus.WRONG_ANSWER_PLAYING) {
            Log.d(TAG, "GamePlayer wrong answer already playing");
        } else {
            if (wrongAnswerCounter >= WRONG_ATTMEPS_BEFORE_HELP) {
                Log.d(TAG, "GamePlayer showHelp instead of wrong answer");
                showHelp();
                wrongAnswerCounter = 0;
                wrongAnswerPlaying = true;
            } else {
                wrongAnswerCounter++;
                // Only counted attempts lower the score; the attempt that shows help does not.
                decreaceResult();
                String path = getCurrentAction().getAudioWrongAnswerPath();
                if (path != null && audioUtils.playSound(path)) {
                    wrongAnswerPlaying = true;
                }
                if (!wrongAnswerPlaying) {
                    wrongAnswerPlaying = MediaLibrary.playDefaultWrongAnswer(audioUtils, context);
                }
                // Set even if no sound started; the status is cleared in handleSoundSwitchers when
                // audioUtils reports a finish or error.
                currentSoundStatus = SoundStatus.WRONG_ANSWER_PLAYING;
            }
        }
        return wrongAnswerPlaying;
    }

    @Override
    public void currentQuestionAnswered() {
        answerTheQuestion();
    }

    @Override
    public void currentQuestionWrongAnswered() {
        actionPerformed();
        playCurrentWrongAnswer();
    }

    @Override
    public void shapeTapped(ShapeState shape) {
        // Any tap counts as input, cancelling the replay and highlighting.
        actionPerformed();

        if (currentSoundStatus == SoundStatus.QUESTION_PLAYING) {
            stopAudio();
        }

        // A null shape still counts as input but leads nowhere.
        if (shape == null) {
            return;
        }

        int linkedPhoto = shape.getLinkedPhoto();

        // Negative links and links past the last page (Integer.MAX_VALUE among them) are ignored.
        if (linkedPhoto < 0 || linkedPhoto >= game.getAlbum().getReadyPhotos().size()) {
            return;
        }

        goToPhoto(linkedPhoto);
    }

    @Override
    public void currentQuestionRightAnswerAnimationStarted() {
        if (listener != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.animationStarted();
                }
            });
        }

        actionPerformed();
        // Sets RIGHT_ANSWER_PLAYING, so the following currentQuestionAnswered is held until this
        // sound ends.
        playCurrentRightAnswer();
    }

    public boolean isVoicePlaying() {
        return audioUtils.isPlaying();
    }

    /**
     * Answers the current question, or defers it until the right answer sound has finished.
     */
    private void answerTheQuestion() {
        // Example: the right-answer sound is playing, so the call only marks it pending. When the
        // sound ends, handleSoundSwitchers resets the status to IDLE and calls this again, which
        // then answers.
        if (currentSoundStatus == SoundStatus.RIGHT_ANSWER_PLAYING) {
            // prevent simultaneously sequences
            currentSoundStatus = SoundStatus.RIGHT_ANSWER_PENDING;
        } else {
            actionPerformed();
            answerCurrentQuestion(false);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Once the game is loaded, the album is observed and loaded, or handled at once if it is
        // already loaded.
        if (observable instanceof Game) {
            Game g = (Game) observable;
            if (g.isLoaded()) {
                g.getAlbum().addObserver(this);
                if (g.getAlbum().isLoaded()) {
                    update(g.getAlbum(), null);
                } else {
                    g.getAlbum().prepareAsync();
                }
            }
        }
        if (observable instanceof Album) {
            // Only a progress dialog shown while waiting for the next question is acted on here.
            // Dismissing it runs the deferred setup, animationStarted and page notification.
            if (getNextAction() != null && getNextAction().isLoaded()) {
                if (isWaitingForQuestionLoad()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                    changeStateToSetup();
                    if (listener != null) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.animationStarted();
                            }
                        });
                    }
                    notifyPageChanged();
                    Log.e(TAG, "GamePlayer Current Question is Loaded");
                }
            }
            Log.d(TAG, "GamePlayer Album notified changes");
        }
    }

    private boolean isWaitingForQuestionLoad() {
        return progressDialog != null;
    }

    /*
     * @return whether the question is ready, i.e. no progress dialog is shown
     */
    private boolean showProgressIfQuestionNotReadyYet() {
        boolean result = isQuestionNotReadyYet();
        if (result) {
            Log.e(TAG, "GamePlayer Show progress dialog. Waiting for question");
            // An existing dialog is reused and shown again rather than a second one being created.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
            }
            progressDialog.setCancelable(true);
            // Cancelling the wait leaves the screen through the activity's back handling.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    context.onBackPressed();
                    progressDialog = null;
                }
            });
            progressDialog.show();
        }
        return result ? false : true;
    }

    private boolean isQuestionNotReadyYet() {
        boolean result = false;

        // True only when a next action exists and the game or that action is still loading or not
        // loaded. With no next action, such as at the end of the game, it reports ready.
        if (getNextAction() != null && !(game.isLoaded() && getNextAction().isLoaded())) {
            // A loaded game whose next action failed to load is an error, not a wait.
            if (game.isLoaded() && getNextAction().isLoadingFailed()) {
                throw new IllegalStateException("You should check game before start it with broken questions");
            }

            boolean gameIsLoading = game.isLoading();
            boolean currentQuestionIsLoading = getNextAction().isLoading();
            boolean currentQuestionIsNotLoaded = getNextAction().isNotLoaded();

            if (gameIsLoading || currentQuestionIsLoading || currentQuestionIsNotLoaded) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Runs when audioUtils finishes a sound or fails on one that is not an answer sound. It
     * dispatches the deferred follow-up for the status that just ended.
     */
    private void handleSoundSwitchers() {
        SoundStatus tmpStatus = currentSoundStatus;
        // Reset before dispatching, so answerTheQuestion answers instead of deferring again.
        currentSoundStatus = SoundStatus.IDLE;

        if (tmpStatus == SoundStatus.RIGHT_ANSWER_PENDING) {
            answerTheQuestion();
        }
        if (tmpStatus == SoundStatus.QUESTION_PENDING) {
            // The question played during help has ended, so help is closed.
            changeStateToFinishHelp();
        }
        if (tmpStatus == SoundStatus.QUESTION_PLAYING) {
            // After the question, the action either advances by itself or highlights shapes and
            // lets a tap anywhere go to the next slide.
            if (getCurrentAction().shouldGoNextAfterQuestionFinishPlaying()) {
                answerCurrentQuestion(false);
            } else {
                highlightShapesIfNeeeded();
                setAllPageAsNextPageButton();
            }
        }
        // Schedules the next replay; it does nothing if the player has already acted.
        setupWaitingHandler();
    }


    private void setAllPageAsNextPageButton() {
        ((PlayGameActivity) context).playGameFrameLayout().setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                nextSlideClickled();
                ((PlayGameActivity) context).playGameFrameLayout().setOnClickListener(null);
            }
        });
    }

    private void highlightShapesIfNeeeded() {
        // Only highlights if the player has not acted since the last initWaitingHandler.
        if (getCurrentAction() != null && getCurrentAction().getShapes() != null && !actionPerformed)
            changeStateToHighlightShapes();
    }

    public State getCurrentState() {
        return currentState;
    }

    public void setListener(GameEventsListener listener) {
        this.listener = listener;
    }

    public void setPageChangedListener(OnPageChangedListener pagechangedListener) {
        this.pageChangedListener = pagechangedListener;
    }

    public boolean switchMusic() {
        Log.e(TAG, "GamePlayer switchMusic");
        // Toggles the music and returns whether it is now on; a failed resume reports false.
        if (backgroundMusicPlayer.isPlaying()) {
            isBMPlaying = false;
            backgroundMusicPlayer.pause();
        } else {
            isBMPlaying = backgroundMusicPlayer.resume();
        }
        return isBMPlaying;
    }

    private void actionPerformed() {
        cancelWaitingHandler();
        actionPerformed = true;
    }

    private void cancelWaitingHandler() {
        if (currentWaitingHandler != null) {
            currentWaitingHandler.removeCallbacks(questionRun);
            currentWaitingHandler = null;
        }
    }

    /**
     * Prepares the waiting logic for a newly shown question but posts nothing; setupWaitingHandler
     * does the posting after the question sound ends.
     */
    private void initWaitingHandler() {
        Log.e(TAG, "GamePlayer initWaitingHandlerr");
        cancelWaitingHandler();
        actionPerformed = false;
        currentWaitingTime = WAITING_START_TIME;
    }

    private void setupWaitingHandler() {
        cancelWaitingHandler();
        // Each scheduling adds 5000 ms, so repeated replays wait 5 s, 10 s, 15 s and so on.
        if (!actionPerformed && getCurrentAction().shouldRepeatQuestion()) {
            currentWaitingTime += WAITING_INCREACE_TIME;
            currentWaitingHandler = new Handler();
            currentWaitingHandler.postDelayed(questionRun, currentWaitingTime);
        }

    }

    @Override
    public void onMediaPlayerFinishPaying(AudioPlayer audioPlayer) {
        Log.e(TAG, "GamePlayer finished media player");
        handleSoundSwitchers();
    }

    @Override
    public void onMediaPlayerError(AudioPlayer audioPlayer, final Exception error) {

        // For answer sounds, MediaLibrary's default sound is tried and the status is kept, so its
        // finish still reaches handleSoundSwitchers. Any other failure is treated as a finished
        // sound.
        if (currentSoundStatus == SoundStatus.RIGHT_ANSWER_PLAYING) {
            MediaLibrary.playDefaultGoodAnswer(audioUtils, context);
        } else if (currentSoundStatus == SoundStatus.WRONG_ANSWER_PLAYING) {
            MediaLibrary.playDefaultWrongAnswer(audioUtils, context);
        } else {
            handleSoundSwitchers();
        }
        Log.e(TAG, "GamePlayer sound error", error);
    }

    @Override
    public void transitionStarted() {
        Log.d(TAG, "GamePlayer transitionStarted");
        if (listener != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.transitionStarted();
                }
            });
        }
    }

    @Override
    public void transitionFinished() {
        Log.d(TAG, "GamePlayer transitionFinished");

        if (listener != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.animationFinished();
                }
            });
        }

        // The transition has ended, so the page jump and presetup flags no longer apply.
        isPresetupInProgress = false;
        goToAnotherPage = false;
        setupNextIndexes();

        // Points scoring at the newly shown action, then posts the score for display.
        scoreCounter.setCurrentAction(getCurrentAction());
        changeStateToPostResult();
        wrongAnswerCounter = 0;
        boolean playVideo = getCurrentAction().shouldPlayVideo();
        if (playVideo) {
            // Assumes an action that asks for video is an ActivityType; the video id is extracted
            // from its URL for the listener.
            final ActivityType video = (ActivityType) getCurrentAction();
            final Double[] affineTransform = video.getAffineTransform();
            if (listener != null) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.playVideo(Utils.getYoutubeVideoId(video.getVideoURL()), video
                                .getVideoTimeFrame(), affineTransform);
                    }
                });
            }
        } else {
            // With navigation open the question is not played here.
            if (isNavigationClosed() && !playVideo) {
                playCurrentQuestion();
                initWaitingHandler();
            }
        }

        // Background music is muted on video pages and restored on others.
        if (getCurrentPhoto().getEngineType() == Photo.EngineType.VIDEO_ENGINE) {
            backgroundMusicPlayer.setVolume(0);
        } else {
            backgroundMusicPlayer.setVolume(BM_VOLUME);

        }
    }

    @Override
    public void currentQuestionHelpAnimationStarted() {
        // If the question plays, FINISH_HELP waits until it ends (QUESTION_PENDING). Otherwise
        // help finishes at once.
        boolean questionPending = playCurrentQuestion();
        if (!questionPending) {
            changeStateToFinishHelp();
        } else {
            currentSoundStatus = SoundStatus.QUESTION_PENDING;
        }
    }

    public void pause() {
        gameState = GameState.PAUSED;
        pauseMusic();
        if (audioUtils != null) {
            audioUtils.pause();
        }
        // Cancels the question replay while paused.
        actionPerformed();
    }

    public void resumeMusic() {
        // Only restarts music that was on before, not music the player switched off.
        if (backgroundMusicPlayer != null && isBMPlaying) {
            backgroundMusicPlayer.resume();
        }
    }

    public void pauseMusic() {
        if (backgroundMusicPlayer != null) {
            backgroundMusicPlayer.pause();
        }
    }

    public void resume() {
        Log.d(TAG, "GamePlayer resume");
        // A FINISHED game stays finished; only PAUSED returns to STARTED.
        if (gameState == GameState.PAUSED) {
            gameState = GameState.STARTED;
        }

        resumeMusic();

        if (gameState == GameState.FINISHED) {
            Log.d(TAG, "GamePlayer resume skipping because game finished");
        } else if (isPresetupInProgress) {
            answerCurrentQuestion(false);
            Log.d(TAG, "GamePlayer resume answerCurrentQuestion");
        } else {
            Log.d(TAG, "GamePlayer resume playCurrentQuestion");
            playCurrentQuestion();
            initWaitingHandler();
        }
    }

    public boolean isRetina() {
        return game != null && game.getAlbum() != null ? game.getAlbum().isRetina() : false;
    }

    public int getCurrentPhotoIndex() {
        return currentPhotoIndex;
    }

    public Pair<Integer, Integer> getQuestionInfoForPage(int pageIndex) {
        Photo photo = game.getAlbum().getReadyPhotos().get(pageIndex);
        // Example: 4 actions, 3 of which count for score, with 1 answered give (1, 3), shown as
        // "Q. 1/3".
        int answeredQuestion = scoreCounter.answeredQuestionsCount(photo.getActions());
        int questionsCount = 0;
        for (Action action : photo.getActions()) {
            if (action.shouldCountScore()) {
                questionsCount++;
            }
        }

        return new Pair<Integer, Integer>(answeredQuestion, questionsCount);
    }

    public String getPageActionDescription(int pageIndex) {
        Photo photo = game.getAlbum().getReadyPhotos().get(pageIndex);

        String s = null;

        // For an engine type not listed, s stays null.
        switch (photo.getEngineType()) {
            case QUESTION_ENGINE:
                Pair<Integer, Integer> questionInfo = getQuestionInfoForPage(pageIndex);
                s = "Q. " + String.valueOf(questionInfo.first) + "/" + String.valueOf
                        (questionInfo.second);
                break;
            case PUZZLE_ENGINE:
                s = "Puzzle";
                break;
            case VIDEO_ENGINE:
                s = "Video";
                break;
            case READING_ENGINE:
                s = "Reading";
                break;
            case SOUNDBOARD_ENGINE:
                s = "Soundboard";
                break;
        }
        return s;
    }

    public void stopAudio() {
        Log.d(TAG, "GamePlayer stopAudio");
        if (audioUtils != null) {
            audioUtils.pause();
        }

        cancelWaitingHandler();

        // A help sequence waiting for the question to end is closed here, because the stopped
        // question will not end on its own.
        if (currentSoundStatus == SoundStatus.QUESTION_PENDING) {
            changeStateToFinishHelp();
        }
    }

    public void startAudio() {
        // Nothing plays while waiting for a question to load or while paused.
        if (!isWaitingForQuestionLoad() && gameState != GameState.PAUSED) {
            final boolean soundIsOnAnswer = currentSoundStatus == SoundStatus
                    .RIGHT_ANSWER_PENDING || currentSoundStatus == SoundStatus
                    .RIGHT_ANSWER_PLAYING;
            // If the page was finishing on a right answer, that answer is replayed and marked
            // pending, so it is applied when the sound ends.
            if (isPresetupInProgress && soundIsOnAnswer) {
                playCurrentRightAnswer();
                currentSoundStatus = SoundStatus.RIGHT_ANSWER_PENDING;
            } else if (!goToAnotherPage) {
                Log.d(TAG, "GamePlayer startAudio");
                playCurrentQuestion();
                initWaitingHandler();
            }
        }
    }

    @Override
    public boolean shouldShowTransition() {
        // Only the first action of a page gets a page transition.
        return currentActionIndex == 0;
    }

    @Override
    public void animationBalloonFinished() {
        // PRE_SETUP is sent early only if the next question is ready, so the later
        // changeStateToSetup does not send it again.
        if (!isQuestionNotReadyYet()) {
            changeStateToPreSetup();
        }
    }

    public boolean isNavigationClosed() {
        return isNavigationClosed;
    }

    public void setNavigationClosed(boolean isNavigationClosed) {
        // Opening navigation defers answers and keeps transitionFinished from playing the question
        // until it is closed.
        this.isNavigationClosed = isNavigationClosed;
    }

    public void nextSlideClickled() {
        if (shouldShowNextSlideButton()) {
            actionPerformed();
            // Skips the rest of the page without scoring the current question.
            answerCurrentQuestion(true);
        }
    }

    public boolean shouldShowNextSlideButton() {
        return true;
    }

    public void videoDidFinishPlaying() {
        // A finished video counts as an answered question and is scored.
        answerCurrentQuestion(false);
    }

    @Override
    public void puzzleReleased(boolean result, boolean last) {
        // The score is reposted only when the counter reports a change.
        if (scoreCounter.puzzleReleased(result)) {
            changeStateToPostResult();
        }
        if (result) {
            actionPerformed();
            // A separate player is created on the first successful release, so puzzle sounds do
            // not replace the sound on audioUtils. The last piece plays the good-answer sound, and
            // other pieces play a snap.
            if (audioPuzzleUtils == null) {
                audioPuzzleUtils = AudioPlayer.create(null);
            }
            if (last) {
                MediaLibrary.playDefaultGoodAnswer(audioPuzzleUtils, context);
            } else {
                MediaLibrary.playSnapSound(audioPuzzleUtils, context);
            }
        }
    }

    @Override
    public void puzzleCompleted() {
        // A completed puzzle goes through the same path as a right answer, including deferral
        // while a right-answer sound is playing.
        currentQuestionAnswered();
    }
}
