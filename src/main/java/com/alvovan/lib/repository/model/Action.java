package com.alvovan.lib.repository.model;

import com.alvovan.lib.repository.StateObservable;

import java.util.List;

/**
 * One step of a photo: a question or an activity. Actions are ordered by getOrder(); a null
 * order comes first.
 */
public abstract class Action extends StateObservable implements Comparable<Action> {

    public List<Point> getPoints() {
        return null;
    }

    public Integer getOrder() {
        return null;
    }

    public String getAudioQuestionPath() {
        return null;
    }

    public String getAudioRightAnswerPath() {
        return null;
    }

    public String getAudioWrongAnswerPath() {
        return null;
    }

    public boolean shouldCountScore() {
        return false;
    }

    public boolean isCompleted() {
        return false;
    }

    public List<Shape> getShapes() {
        return null;
    }

    public boolean isPuzzleMode() {
        return false;
    }

    public boolean isSoundFunMode() {
        return false;
    }

    public boolean isFunMode() {
        return false;
    }

    public boolean shouldShowShape() {
        return false;
    }

    /**
     * The index of the photo to go to after this action; -1 for the next one.
     */
    public Integer shouldLinkToOtherPhoto() {
        return -1;
    }

    public boolean shouldGoNextAfterQuestionFinishPlaying() {
        return false;
    }

    /**
     * A question is played again while the player waits.
     */
    public boolean shouldRepeatQuestion() {
        return true;
    }

    public boolean shouldPlayVideo() {
        return false;
    }

    @Override
    public int compareTo(Action another) {
        Integer order = getOrder();
        Integer anotherOrder = another.getOrder();
        if (order == null || anotherOrder == null) {
            return order == anotherOrder ? 0 : (order == null ? -1 : 1);
        }
        return order.compareTo(anotherOrder);
    }
}
