/*
 * Models one photo page: an image file, a lazily decoded thumbnail, and either a list of questions
 * or a list of activities, with observers told whenever either list is replaced. getImage decodes
 * the full image in two passes, first reading only its bounds and then decoding at a sample size
 * chosen by Utils. The loading task prepares each question in turn, then each activity, blocking
 * on each one through waitLoadingTaskToFinish and reporting progress per question. getActions
 * prefers activities when there are any, and isReady and getActionWithIndex read through those
 * lists. setEngineType should run before setActivities, because activities take their reading and
 * puzzle flags from the engine type at the moment they are set.
 */
package com.alvovan.lib.repository.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Business POJO Class for Photo item.
 */
public class Photo extends StateObservable implements Comparable<Photo> {

    protected String folderPath;

    protected String imagePath;

    protected String thumbImagePath;

    protected Bitmap thumbImage;

    protected List<Question> questions;

    protected List<ActivityType> mActivities;

    protected Integer order;

    protected EngineType mEngineType;

    /**
     * Scans every EngineType for a marker equal to the given one. A null or unmatched marker
     * yields null.
     */
    private EngineType getEngineTypeByMarker(String engineMarker) {
        EngineType result = null;
        if (engineMarker != null) {
            for (EngineType engineType : EngineType.values()) {
                if (engineMarker.equals(engineType.getEngineTypeMarker())) {
                    result = engineType;
                }
            }
        }

        return result;
    }

    public boolean isPhotoWithActivities() {
        return mActivities != null && !mActivities.isEmpty();
    }

    /**
     * When no engine type is set or the marker did not match, this stores QUESTION_ENGINE and
     * returns it, so later reads see the same value. setActivities reads the field directly, so a
     * null there sets neither the reading nor the puzzle flag.
     */
    public EngineType getEngineType() {
        if (mEngineType == null) {
            mEngineType = EngineType.QUESTION_ENGINE;
        }
        return mEngineType;
    }

    public void setEngineType(String engineType) {
        mEngineType = getEngineTypeByMarker(engineType);
    }

    public void setActivities(List<ActivityType> activities) {
        // Passing the same list instance again does nothing and sends no notification. A new list
        // must not be null, since its items are looped over.
        if (mActivities != activities) {
            mActivities = activities;
            for (ActivityType activityType : activities) {
                // The flags come from the current mEngineType, so a later setEngineType does not
                // update activities that are already set.
                activityType.setReadingOnly(mEngineType == EngineType.READING_ENGINE);
                activityType.setPuzzleMode(mEngineType == EngineType.PUZZLE_ENGINE);
            }
            this.setChanged();
            this.notifyObservers(activities);
        }
    }

    public List<? extends ActivityType> getActivities() {
        return mActivities;
    }

    public List<? extends Question> getQuestions() {
        return this.questions;
    }

    public void setQuestions(List<Question> questions) {
        // Like setActivities, the check is by identity, so the same list instance gives no
        // notification. Null is accepted here.
        if (this.questions != questions) {
            this.questions = questions;
            this.setChanged();
            this.notifyObservers(questions);
        }
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Load image of photo
     */
    public Pair<Bitmap, Point> getImage(final int requestedWidth, final int requestedHeight) {
        Bitmap image = null;
        // imagePath must be set before this call. A missing file returns null rather than a pair,
        // and the pair's Point is whatever Utils returns as the scale.
        File imgFile = new File(imagePath);
        if (imgFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();

            Log.d("Bitmap", "Bitmap load game image");

            // Set just bound to true in order to prevent the java to load the bitmap into a memory
            options.inJustDecodeBounds = true;

            // In this bounds-only pass the decoder fills outWidth and outHeight and returns no
            // bitmap.
            BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);

            Pair<Integer, Point> sampleSizeAndScale = Utils.calculateInSampleSize(options, requestedWidth, requestedHeight);
            // The decoder shrinks each side by this factor: with 4, a 4000x3000 image decodes to
            // about 1000x750.
            options.inSampleSize = sampleSizeAndScale.first;

            // This must be reset, or the second decode would also return only bounds.
            options.inJustDecodeBounds = false;

            // The decode can still return null for an unreadable file, so the pair's bitmap may be
            // null.
            image = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
            return new Pair<>(image, sampleSizeAndScale.second);
        }
        return null;
    }


    public void setThumbImagePath(String thumbImagePath) {
        this.thumbImagePath = thumbImagePath;
    }

    public String getThumbImagePath() {
        return thumbImagePath;
    }

    public Bitmap getThumbImage(int densityDPI) {
        // The first non-null result is cached, so a later call with another density gets the same
        // bitmap. A null result, from no path or a missing file, is retried on every call.
        if (null == thumbImage) {
            thumbImage = loadThumbImage(densityDPI);
        }
        return thumbImage;
    }

    private Bitmap loadThumbImage(int densityDPI) {
        Bitmap image = null;
        if (null != thumbImagePath) {
            Log.d("Bitmap", "Bitmap load thumb image");
            File imgFile = new File(thumbImagePath);
            if (imgFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The bitmap is scaled by densityDPI / 160: with 320 each side is doubled.
                options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
                options.inTargetDensity = densityDPI;
                options.inScaled = true;
                image = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
            }
        }
        return image;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    @Override
    public int compareTo(Photo another) {
        // sort by order ascending
        return getOrder().compareTo(another.getOrder());
    }

    @Override
    protected LoadingTask createLoadingTask() {
        return new LoadingTask(this) {

            @Override
            protected State doInBackground(Void... params) {

                Log.d("Photo", "doInBackground " + getImagePath());

                // With no questions and no activities the task reports LOADED.
                State result = State.LOADED;

                int i = 0;
                if (getQuestions() != null) {
                    int total = getQuestions().size();
                    for (Question question : getQuestions()) {
                        Log.d("Photo", "pre question loop " + question.getName());
                        LoadingTask lt = question.prepareAsync();
                        Log.d("Photo", "question loop " + question.getName());
                        result = waitLoadingTaskToFinish(lt);
                        // The first question that fails stops the question loop, but the
                        // activities below still run.
                        if (result != State.LOADED) {
                            break;
                        }
                        // Progress is reported before i is incremented, so with 4 questions it
                        // goes 0, 0.25, 0.5, 0.75.
                        publishProgress(((float) i) / total);
                        i++;
                    }
                }

                if (getActivities() != null) {
                    for (ActivityType activityType : getActivities()) {
                        LoadingTask lt = activityType.prepareAsync();
                        // Each activity's state replaces result, so when activities exist the
                        // returned state is the last activity's.
                        result = waitLoadingTaskToFinish(lt);
                    }
                }

                return result;
            }
        };
    }

    /**
     * Blocks the calling thread until the task ends. An interruption or an exception thrown inside
     * the task both map to LOADING_FAILED.
     */
    protected State waitLoadingTaskToFinish(LoadingTask lt) {
        State result;
        try {
            result = lt.get();
        } catch (InterruptedException e) {
            result = State.LOADING_FAILED;
            e.printStackTrace();
        } catch (ExecutionException e) {
            result = State.LOADING_FAILED;
            e.printStackTrace();
        }

        return result;
    }

    private Question getQuestionWithIndex(int index) {
        Question result = null;
        List<? extends Question> questions = this.getQuestions();
        // An index past the end or a null list gives null.
        if (questions != null && questions.size() > index) {
            result = questions.get(index);
        }
        return result;
    }

    private ActivityType getActivityWithIndex(int index) {
        ActivityType result = null;
        List<? extends ActivityType> activities = this.getActivities();
        if (activities != null && activities.size() > index) {
            result = activities.get(index);
        }
        return result;
    }

    public Action getActionWithIndex(int index) {
        // Questions are looked up first, so when both lists are present an index that fits the
        // questions never reaches the activities.
        Action result = getQuestionWithIndex(index);
        if (result == null) {
            result = getActivityWithIndex(index);
        }

        return result;
    }

    public List<? extends Action> getActions() {
        // A non-empty activity list takes precedence. Otherwise the questions are returned, which
        // may be null.
        if (isPhotoWithActivities()) {
            return this.getActivities();
        } else {
            return this.getQuestions();
        }
    }

    public boolean isReady() {
        if (getActions() != null) {
            // Ready as soon as any action is completed
            for (Action question : getActions()) {
                if (question.isCompleted()) {
                    return true;
                }
            }
        }

        return false;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    /**
     * Each engine type carries the string marker that setEngineType matches against.
     */
    public enum EngineType {

        READING_ENGINE("R"),

        SOUNDBOARD_ENGINE("A"),

        VIDEO_ENGINE("V"),

        QUESTION_ENGINE(""),

        PUZZLE_ENGINE("P");

        private String mEngineMarker;

        EngineType(String marker) {
            mEngineMarker = marker;
        }

        public String getEngineTypeMarker() {
            return mEngineMarker;
        }
    }
}
