/*
 * Models one question: a name, outline points, a shape-image path, three audio recording paths and
 * an order, with the audio getters mapped onto Action. Its loading task parses the points from XML
 * on a background thread through PointsFastLoadFromXml, and it counts as loaded only when that
 * parse returns a list. A question is complete once its question recording and its shape image
 * both exist on disk, and every question counts toward the score.
 */
package com.alvovan.lib.repository.model;

import android.util.Log;

import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.repository.model.loader.PointsFastLoadFromXml;

import java.io.File;
import java.util.List;

/**
 * Business POJO Class for Question item.
 */

public class Question extends Action {

    protected String name;

    protected List<Point> points;

    protected String shapePath;

    protected String shapeImagePath;

    protected String answerRecordingPath;

    protected String questionsRecordingPath;

    protected String wrongRecordingPath;

    protected Integer order;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public List<Point> getPoints() {
        return points;
    }

    public void setPoints(List<Point> points) {
        this.points = points;
    }

    public String getShapePath() {
        return shapePath;
    }

    public void setShapePath(String shapePath) {
        this.shapePath = shapePath;
    }

    public String getAnswerRecordingPath() {
        return answerRecordingPath;
    }

    public void setAnswerRecordingPath(String answerRecordingPath) {
        this.answerRecordingPath = answerRecordingPath;
    }

    public String getQuestionsRecordingPath() {
        return questionsRecordingPath;
    }

    public void setQuestionsRecordingPath(String questionsRecordingPath) {
        this.questionsRecordingPath = questionsRecordingPath;
    }

    public String getWrongRecordingPath() {
        return wrongRecordingPath;
    }

    public void setWrongRecordingPath(String wrongRecordingPath) {
        this.wrongRecordingPath = wrongRecordingPath;
    }

    @Override
    protected LoadingTask createLoadingTask() {
        return new LoadingTask(this) {

            @Override
            protected State doInBackground(Void... params) {
                Log.d("Question", "doInBackground");

                // THREAD_PRIORITY_BACKGROUND (10) plus THREAD_PRIORITY_MORE_FAVORABLE (-1) gives
                // priority 9, a little above plain background.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

                long runtime = System.currentTimeMillis();
                Log.d("Question", "Loading points strated");
                PointsFastLoadFromXml points = new PointsFastLoadFromXml();
                // This replaces any points set earlier through setPoints, including with null when
                // the parse fails.
                Question.this.points = points.fastLoadInfoFromQuestion(Question.this);
                runtime = System.currentTimeMillis() - runtime;
                Log.d("Question", "Loading points finished: " + runtime);

                // A null result from the loader is the only thing that marks the load as failed.
                return Question.this.points != null ? State.LOADED : State.LOADING_FAILED;
            }
        };
    }

    @Override
    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    @Override
    public String getAudioQuestionPath() {
        return this.getQuestionsRecordingPath();
    }

    @Override
    public String getAudioRightAnswerPath() {
        return this.getAnswerRecordingPath();
    }

    @Override
    public String getAudioWrongAnswerPath() {
        return this.getWrongRecordingPath();
    }

    @Override
    public boolean shouldCountScore() {
        return true;
    }

    public String getShapeImagePath() {
        return shapeImagePath;
    }

    public void setShapeImagePath(final String shapeImagePath) {
        this.shapeImagePath = shapeImagePath;
    }

    @Override
    public boolean isCompleted() {
        return haveRecording() && haveAnswerShape();
    }

    public boolean haveAnswerShape() {
        // The file is checked on each call, so the result changes as files are created or deleted.
        return shapeImagePath != null && new File(shapeImagePath).exists();
    }

    public boolean haveRecording() {
        return questionsRecordingPath != null && new File(questionsRecordingPath).exists();
    }

    @SuppressWarnings("unused")
    public boolean haveAnswerRecording() {
        return answerRecordingPath != null && new File(answerRecordingPath).exists();
    }

    @SuppressWarnings("unused")
    public boolean haveWrongRecording() {
        return wrongRecordingPath != null && new File(wrongRecordingPath).exists();
    }
}
