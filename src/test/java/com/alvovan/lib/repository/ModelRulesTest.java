/*
 * Checks the model rules the game jobs depend on, mostly on objects built in memory: how engine
 * markers choose an engine and set activity flags, how questions and shapes sort by order, how
 * activities are found by index, how photos and questions load through prepareAsync, and how
 * MutableAlbum and MutablePhoto track changes until they are saved. Loading tests poll with
 * GameFolders.await until isLoading turns false and then check the final state. setUp initialises
 * SettingsWrapper before each test, since the change-detection test builds its paths from
 * SettingsWrapper.DESTINATION_FOLDER.
 */
package com.alvovan.lib.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Photo.EngineType;
import com.alvovan.lib.repository.model.Question;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.mutable.MutableAlbum;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.repository.model.mutable.MutableQuestion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules the game jobs rest on: engine markers, ordering, change detection.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Before
    public void setUp() {
        SettingsWrapper.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a bare Question with only its order set; a null order is allowed and used to test how
     * unordered items sort.
     */
    private static Question question(Integer order) {
        Question question = new Question();
        question.setOrder(order);
        return question;
    }

    @Test
    public void engineMarkersChooseTheEngineAndTheActivityFlags() {
        Photo photo = new Photo();
        // The markers pair with the engines below by index: "R" reading, "A" soundboard, "V"
        // video, "" question, "P" puzzle; the unknown "X" and null both fall back to the question
        // engine.
        String[] markers = {"R", "A", "V", "", "P", "X", null};
        EngineType[] engines = {EngineType.READING_ENGINE, EngineType.SOUNDBOARD_ENGINE, EngineType.VIDEO_ENGINE,
                EngineType.QUESTION_ENGINE, EngineType.PUZZLE_ENGINE, EngineType.QUESTION_ENGINE, EngineType.QUESTION_ENGINE};
        for (int i = 0; i < markers.length; i++) {
            // The same Photo is reused, so each marker replaces the engine set by the one before.
            photo.setEngineType(markers[i]);
            assertEquals(engines[i], photo.getEngineType());
        }

        // Activities set on a photo already marked "R" come out reading-only, with puzzle mode and
        // sound fun mode off.
        photo.setEngineType("R");
        ActivityType activity = new ActivityType();
        photo.setActivities(new ArrayList<ActivityType>(Arrays.asList(activity)));
        assertTrue(activity.getReadingOnly());
        assertFalse(activity.isPuzzleMode());
        assertFalse(activity.isSoundFunMode());

        // A new photo has no engine until an action is added, and loses it with its last action.
        MutablePhoto mutable = new MutableAlbum().addPhotoFromBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // A photo made from a bitmap starts with a null engine; adding a puzzle activity sets
        // PUZZLE_ENGINE, and removing its only, empty activity sets it back to null.
        assertNull(mutable.getEngineType());
        mutable.addPuzzleActivity();
        assertEquals(EngineType.PUZZLE_ENGINE, mutable.getEngineType());
        assertTrue(mutable.getActivities().get(0).isPuzzleMode());
        mutable.removeEmptyActions();
        assertNull(mutable.getEngineType());
        assertTrue(mutable.getActivities().isEmpty());
    }

    @Test
    public void actionsSortByOrderWithUnorderedFirst() {
        // Sorting orders 2, null, 1 gives null, 1, 2, because a question without an order goes
        // first.
        List<Question> questions = new ArrayList<Question>(Arrays.asList(question(2), question(null), question(1)));
        Collections.sort(questions);
        assertNull(questions.get(0).getOrder());
        assertEquals(Integer.valueOf(1), questions.get(1).getOrder());
        assertEquals(Integer.valueOf(2), questions.get(2).getOrder());
    }

    @Test
    public void shapesWithAndWithoutOrderSort() {
        // A shape without an order sorts before an ordered one; assertSame checks that the same
        // object ends up second.
        Shape ordered = new Shape();
        ordered.setOrder(1);
        List<Shape> shapes = new ArrayList<Shape>(Arrays.asList(new Shape(), ordered));
        Collections.sort(shapes);
        assertSame(ordered, shapes.get(1));
    }

    @Test
    public void activitiesAreFoundByTheirIndex() {
        Photo photo = new Photo();
        ActivityType second = new ActivityType();
        photo.setActivities(new ArrayList<ActivityType>(Arrays.asList(new ActivityType(), second)));
        assertSame(second, photo.getActionWithIndex(1));
        photo.setActivities(new ArrayList<ActivityType>());
        // On an empty list, an out-of-range index gives null instead of throwing.
        assertNull(photo.getActionWithIndex(0));
    }

    @Test
    public void aPhotoOfActivitiesWithoutQuestionsLoads() throws Exception {
        // A photo holding one activity and no questions still finishes in the loaded state.
        final Photo photo = new Photo();
        photo.setActivities(new ArrayList<ActivityType>(Arrays.asList(new ActivityType())));
        photo.prepareAsync();
        GameFolders.await(() -> !photo.isLoading());
        assertTrue(photo.isLoaded());
    }

    @Test
    public void aQuestionWhosePointsCannotBeReadFailsToLoad() throws Exception {
        final Question question = question(0);
        // Nothing creates the folder "none", so the shape's points cannot be read and the question
        // ends up failed rather than loaded.
        question.setShapePath(SettingsWrapper.DESTINATION_FOLDER + "/none/q0.plist");
        question.prepareAsync();
        GameFolders.await(() -> !question.isLoading());
        assertTrue(question.isLoadingFailed());
    }

    @Test
    public void changesAreDetectedUntilSaved() throws Exception {
        File dir = new File(SettingsWrapper.DESTINATION_FOLDER, "game");
        Photo photo = new Photo();
        photo.setFolderPath(dir + "/photo0");
        photo.setQuestions(new ArrayList<Question>(Arrays.asList(question(0))));
        photo.setActivities(new ArrayList<ActivityType>());
        // The MutableAlbum copy is built from the album and then filled with its photos, both
        // relative to the same game folder.
        Album album = new Album("Farm", new ArrayList<Photo>(Arrays.asList(photo)), false);
        MutableAlbum copy = new MutableAlbum(album, dir.getPath());
        copy.fillPhotosWith(album, dir.getPath());

        assertFalse(copy.isAlbumChanged());
        // Setting the name it already has is not counted as a change; only a different name is.
        copy.setName("Farm");
        assertFalse(copy.isAlbumChanged());
        copy.setName("Zoo");
        assertTrue(copy.isAlbumChanged());

        MutablePhoto mutablePhoto = copy.getPhotos().get(0);
        assertFalse(mutablePhoto.isPhotoChanged());
        MutableQuestion mutableQuestion = mutablePhoto.getQuestions().get(0);
        // The answer file is created empty at the offered path before it is reported as recorded,
        // and that marks the photo as changed.
        String recording = mutableQuestion.getFutureAnswerRecordingPath();
        new FileWriter(recording).close();
        mutableQuestion.answerRecordedSuccesfully(recording);
        assertTrue(mutablePhoto.isPhotoChanged());
        // save clears the photo's changed flag.
        mutablePhoto.save();
        assertFalse(mutablePhoto.isPhotoChanged());

        // An added question that gets nothing recorded is dropped again; a recorded one stays.
        mutablePhoto.addQuestion();
        assertEquals(2, mutablePhoto.getQuestions().size());
        mutablePhoto.removeEmptyActions();
        assertEquals(Arrays.asList(mutableQuestion), mutablePhoto.getQuestions());
        // Because one recorded question remains, the photo keeps the question engine.
        assertEquals(EngineType.QUESTION_ENGINE, mutablePhoto.getEngineType());
    }
}
