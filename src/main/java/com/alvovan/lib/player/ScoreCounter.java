package com.alvovan.lib.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Keeps the score of one play, counted in stars. Every action that counts toward the score is
 * worth STARS_PER_ACTION stars; each mistake on it costs one star, but an answered action always
 * gives at least MIN_STARS_PER_ACTION. The current result is what the current action is still
 * worth. The best score of each game is kept in the preferences, under the game's path.
 */
public class ScoreCounter {

    private static final String PREFERENCES_NAME = "ScoreCounter";
    private static final String BEST_RESULT_KEY = "best_result_";
    private static final int STARS_PER_ACTION = 3;
    private static final int MIN_STARS_PER_ACTION = 1;

    private final Game game;
    private final SharedPreferences preferences;
    /**
     * Actions are told apart by identity, so an action answered again is not counted twice.
     */
    private final Set<Action> answeredActions = Collections.newSetFromMap(new IdentityHashMap<Action, Boolean>());
    private Action currentAction;
    private int currentActionStars = STARS_PER_ACTION;
    private int score = 0;

    public ScoreCounter(Game game, Context context) {
        this.game = game;
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Setting the same action again keeps the stars it has left.
     */
    public void setCurrentAction(Action action) {
        if (action != currentAction) {
            currentAction = action;
            currentActionStars = STARS_PER_ACTION;
        }
    }

    public void resetScore() {
        score = 0;
        answeredActions.clear();
        currentActionStars = STARS_PER_ACTION;
    }

    /**
     * The current action's remaining stars go to the score, once per action.
     */
    public void answerCurrentQuestion() {
        if (isScored(currentAction) && answeredActions.add(currentAction)) {
            score += currentActionStars;
        }
    }

    /**
     * The stars the current action is still worth; 0 when it is not scored.
     */
    public Integer currentResult() {
        return isScored(currentAction) ? currentActionStars : 0;
    }

    /**
     * A mistake on the current action. True when it cost a star.
     */
    public boolean decreaceResult() {
        if (isScored(currentAction) && !answeredActions.contains(currentAction)
                && currentActionStars > MIN_STARS_PER_ACTION) {
            currentActionStars--;
            return true;
        }
        return false;
    }

    /**
     * A piece dropped in the wrong place counts as a mistake. True when it cost a star.
     */
    public boolean puzzleReleased(boolean isAnswerCorrect) {
        if (!isAnswerCorrect) {
            return decreaceResult();
        }
        return false;
    }

    /**
     * first is this play's score, second tells whether it beat the stored best, which is then
     * replaced.
     */
    public Pair<Integer, Boolean> calculateResults() {
        boolean newBest = score > bestResult();
        if (newBest) {
            preferences.edit().putInt(bestResultKey(), score).commit();
        }
        return new Pair<Integer, Boolean>(score, newBest);
    }

    public int bestResult() {
        return preferences.getInt(bestResultKey(), 0);
    }

    /**
     * All stars of all scored actions of the game's ready pages; 0 when nothing is scored.
     */
    public int perfectResult() {
        int count = 0;
        List<Photo> photos = game.getAlbum().getReadyPhotos();
        if (photos != null) {
            for (Photo photo : photos) {
                for (Action action : photo.getActions()) {
                    if (action.shouldCountScore()) {
                        count++;
                    }
                }
            }
        }
        return count * STARS_PER_ACTION;
    }

    public int answeredQuestionsCount(List<? extends Action> actions) {
        int count = 0;
        for (Action action : actions) {
            if (action.shouldCountScore() && answeredActions.contains(action)) {
                count++;
            }
        }
        return count;
    }

    private boolean isScored(Action action) {
        return action != null && action.shouldCountScore();
    }

    private String bestResultKey() {
        return BEST_RESULT_KEY + game.getPath();
    }
}
