package com.alvovan.lib.repository.model;

import android.util.Pair;

import com.alvovan.lib.repository.model.loader.GameXmlRepresentation;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Business POJO Class for an activity of a photo: a reading page, a puzzle, a sound board or a
 * video. Its settings are the extended info map (keys "advance", "funMode", "showShape",
 * "ShapePuzzleTheme", and for videos "videoURL", "videoStart", "videoEnd", "originTransform").
 */
public class ActivityType extends Action {

    public enum PuzzleStyle {

        STYLE_3D("3D"),

        STYLE_FLAT("Flat");

        private String mMarker;

        PuzzleStyle(String marker) {
            mMarker = marker;
        }

        public String getMarker() {
            return mMarker;
        }
    }

    protected Map<String, Object> mExtendedInfoData;

    protected String mFolderPath;

    protected String mActivityIntroRecordingPath;

    protected boolean mReadingOnly;

    protected boolean mPuzzleMode;

    protected List<Shape> mShapes;

    protected Integer mOrder;

    public ActivityType() {
    }

    public Map<String, Object> getExtendedInfoData() {
        return mExtendedInfoData;
    }

    public void setExtendedInfoData(Map<String, Object> extendedInfoData) {
        mExtendedInfoData = extendedInfoData;
    }

    public String getFolderPath() {
        return mFolderPath;
    }

    public void setFolderPath(String folderPath) {
        mFolderPath = folderPath;
    }

    public String getActivityIntroRecordingPath() {
        return mActivityIntroRecordingPath;
    }

    public void setActivityIntroRecordingPath(String activityIntroRecordingPath) {
        mActivityIntroRecordingPath = activityIntroRecordingPath;
    }

    public boolean getReadingOnly() {
        return mReadingOnly;
    }

    public void setReadingOnly(boolean readingOnly) {
        mReadingOnly = readingOnly;
    }

    public void setPuzzleMode(boolean puzzleMode) {
        mPuzzleMode = puzzleMode;
    }

    @Override
    public boolean isPuzzleMode() {
        return mPuzzleMode;
    }

    @Override
    public List<Shape> getShapes() {
        return mShapes;
    }

    public void setShapes(List<Shape> shapes) {
        mShapes = shapes;
    }

    @Override
    public Integer getOrder() {
        return mOrder;
    }

    public void setOrder(Integer order) {
        mOrder = order;
    }

    @Override
    public String getAudioQuestionPath() {
        return mActivityIntroRecordingPath;
    }

    /**
     * A page that is neither reading, puzzle nor video is a sound board.
     */
    @Override
    public boolean isSoundFunMode() {
        return !mReadingOnly && !mPuzzleMode && !shouldPlayVideo();
    }

    @Override
    public boolean isFunMode() {
        return getBoolean("funMode", false);
    }

    @Override
    public boolean shouldShowShape() {
        return getBoolean("showShape", true);
    }

    /**
     * Only a reading page goes on when its recording ends; "advance" set means the player taps
     * to go on. Puzzles and sound boards wait for the player.
     */
    @Override
    public boolean shouldGoNextAfterQuestionFinishPlaying() {
        return mReadingOnly && !getBoolean("advance", false);
    }

    /**
     * A puzzle is scored; the other activities are not.
     */
    @Override
    public boolean shouldCountScore() {
        return mPuzzleMode;
    }

    /**
     * Only puzzles repeat their recording while the player waits.
     */
    @Override
    public boolean shouldRepeatQuestion() {
        return mPuzzleMode;
    }

    @Override
    public boolean shouldPlayVideo() {
        return getVideoURL() != null;
    }

    /**
     * 3D unless the "ShapePuzzleTheme" marker names another style.
     */
    public PuzzleStyle getPuzzleStyle() {
        Object marker = mExtendedInfoData != null ? mExtendedInfoData.get("ShapePuzzleTheme") : null;
        for (PuzzleStyle style : PuzzleStyle.values()) {
            if (style.getMarker().equals(marker)) {
                return style;
            }
        }
        return PuzzleStyle.STYLE_3D;
    }

    /**
     * The six values of the video's affine transform, kept as a JSON number array; null when
     * there is none.
     */
    public Double[] getAffineTransform() {
        Object transform = mExtendedInfoData != null ? mExtendedInfoData.get("originTransform") : null;
        return transform != null ? new Gson().fromJson((String) transform, Double[].class) : null;
    }

    public String getVideoURL() {
        return mExtendedInfoData != null ? (String) mExtendedInfoData.get("videoURL") : null;
    }

    /**
     * Start and end of the part of the video to play, in seconds; 0 stands for the start or the
     * end of the video.
     */
    public Pair<Float, Float> getVideoTimeFrame() {
        Number start = mExtendedInfoData != null ? (Number) mExtendedInfoData.get("videoStart") : null;
        Number end = mExtendedInfoData != null ? (Number) mExtendedInfoData.get("videoEnd") : null;
        return new Pair<Float, Float>(start != null ? start.floatValue() : 0f, end != null ? end.floatValue() : 0f);
    }

    /**
     * Complete with an intro recording on disk, with shapes to play or with a video.
     */
    @Override
    public boolean isCompleted() {
        return (mActivityIntroRecordingPath != null && new File(mActivityIntroRecordingPath).exists())
                || (mShapes != null && !mShapes.isEmpty()) || shouldPlayVideo();
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        Object value = mExtendedInfoData != null ? mExtendedInfoData.get(key) : null;
        return value != null ? (Boolean) value : defaultValue;
    }

    /**
     * Loads the points of every shape.
     */
    @Override
    protected LoadingTask createLoadingTask() {
        return new LoadingTask(this) {

            @Override
            protected State doInBackground(Void... params) {
                if (getShapes() != null) {
                    GameXmlRepresentation.setShapesForActivity(ActivityType.this);
                }
                return State.LOADED;
            }
        };
    }
}
