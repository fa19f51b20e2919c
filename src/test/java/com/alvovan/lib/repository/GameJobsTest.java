/*
 * Exercises the game model end to end under Robolectric: loading a folder written by GameFolders
 * through Repository, failing on a truncated plist, creating and saving a new MutableGame and
 * reading it back, and editing an existing game. Each test writes or saves a folder under
 * SettingsWrapper.DESTINATION_FOLDER, starts background loading, then polls with
 * GameFolders.await, which idles the main looper between checks so state changes posted there are
 * delivered. setUp initialises SettingsWrapper before each test. recordStates attaches its
 * observer before prepareAsync is called, so every State notification lands in the list in the
 * order it was sent.
 */
package com.alvovan.lib.repository;

import static com.alvovan.lib.repository.GameFolders.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.alvovan.lib.repository.StateObservable.State;
import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Photo.EngineType;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Question;
import com.alvovan.lib.repository.model.mutable.MutableGame;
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
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import xmlwise.Plist;

/**
 * The three jobs of the game model: load a game folder, create and save a game, edit a game.
 */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {

    /**
     * The Robolectric application, used for SettingsWrapper.init and passed to each save call.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SettingsWrapper.init(context);
    }

    /**
     * Returns a live list that fills as notifications arrive, so tests compare it only after await
     * has returned.
     */
    private static List<State> recordStates(Observable observable) {
        final List<State> states = new ArrayList<State>();
        observable.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Notifications whose argument is not a State, null included, are ignored and
                // leave the list unchanged.
                if (arg instanceof State) {
                    states.add((State) arg);
                }
            }
        });
        return states;
    }

    @Test
    public void loadsGameFolderThroughRepository() throws Exception {
        // The folder's photo files are written in reverse order: photo0 has order 1 and photo1 has
        // order 0.
        String path = GameFolders.writeFarmGame("farm");
        final Game game = Repository.getInstance().getItem(path);
        // The repository hands back a game that is not loaded yet; the load begins with
        // prepareAsync below.
        assertTrue(game.isNotLoaded());
        // The observer is attached before prepareAsync so that the LOADING notification is
        // captured too.
        List<State> states = recordStates(game);

        game.prepareAsync(true);
        // Game and album are polled together because the album reports its own loaded state apart
        // from the game.
        await(() -> game.isLoaded() && game.getAlbum().isLoaded());

        // Exactly two states in this order: one LOADING, then one LOADED, with no repeats.
        assertEquals(Arrays.asList(State.LOADING, State.LOADED), states);
        assertEquals("Farm", game.getName());
        assertEquals(Integer.valueOf(3), game.getCoverType());
        Album album = game.getAlbum();
        // Photos come back sorted by order: photo1 (order 0, marker "P") is first and photo0
        // (order 1, marker "") is second.
        Photo puzzle = album.getPhotos().get(0);
        Photo questions = album.getPhotos().get(1);
        assertEquals(EngineType.PUZZLE_ENGINE, puzzle.getEngineType());
        assertEquals(EngineType.QUESTION_ENGINE, questions.getEngineType());
        // The photo's folder path is resolved against the game folder's absolute path.
        assertEquals(path + "/photo0", questions.getFolderPath());

        // Questions are sorted by order, so dog (order 1) comes before cow (order 2) although cow
        // was written first.
        Question dog = questions.getQuestions().get(0);
        assertEquals("dog", dog.getName());
        assertEquals("cow", questions.getQuestions().get(1).getName());
        // Dog's shape was written with x = 10 as {0, 10, 20} and {1, 30, 40}, so its second point
        // has type 1 at (30, 40).
        assertEquals(2, dog.getPoints().size());
        Point second = dog.getPoints().get(1);
        assertEquals(1, second.getType());
        assertEquals(30f, second.getX(), 0);
        assertEquals(40f, second.getY(), 0);

        // The puzzle flags come from the extended-info plist: funMode true, showShape false, and
        // ShapePuzzleTheme "Flat" mapping to STYLE_FLAT.
        ActivityType activity = puzzle.getActivities().get(0);
        assertTrue(activity.isPuzzleMode());
        assertTrue(activity.isFunMode());
        assertFalse(activity.shouldShowShape());
        assertEquals(ActivityType.PuzzleStyle.STYLE_FLAT, activity.getPuzzleStyle());
        assertEquals(2, album.getReadyPhotos().size());
    }

    @Test
    public void brokenPlistEndsInLoadingFailed() throws Exception {
        // The plist breaks off after its first key, so parsing it cannot succeed.
        File folder = new File(SettingsWrapper.DESTINATION_FOLDER, "broken");
        folder.mkdirs();
        FileWriter writer = new FileWriter(new File(folder, "albumModal.plist"));
        writer.write("<plist><dict><key>name</key>");
        writer.close();
        final Game game = Repository.getInstance().getItem(folder.getAbsolutePath());
        List<State> states = recordStates(game);

        game.prepareAsync(true);
        await(game::isLoadingFailed);

        // A failed load reports LOADING and then LOADING_FAILED, with no LOADED in between.
        assertEquals(Arrays.asList(State.LOADING, State.LOADING_FAILED), states);
    }

    @Test
    public void createsSavesAndLoadsBackANewGame() throws Exception {
        MutableGame game = MutableGame.createNewGame();
        MutablePhoto photo = game.getAlbum().addPhotoFromBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        MutableQuestion question = photo.addQuestion();
        // The file is created empty at the path the question offers before it is reported as
        // recorded.
        String recording = question.getFutureQuestionRecordingPath();
        new FileWriter(recording).close();
        question.questionRecordedSuccesfully(recording);
        question.setPoints(Arrays.asList(new Point(0, 1.5f, 2.5f), new Point(1, 3f, 4f)));
        question.saveShapeImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        game.setName("My game");

        game.save(context);

        String path = game.getPath();
        // A new game is given its own folder inside the destination folder.
        assertTrue(path.startsWith(SettingsWrapper.DESTINATION_FOLDER + "/"));
        assertTrue(new File(path, "shareImage.png").exists());
        Map<?, ?> saved = (Map<?, ?>) Plist.loadObject(new File(path, "albumModal.plist"));
        Map<?, ?> savedPhoto = (Map<?, ?>) ((List<?>) saved.get("photos")).get(0);
        Map<?, ?> savedQuestion = (Map<?, ?>) ((List<?>) savedPhoto.get("questions")).get(0);
        // Paths are stored relative to the game folder: the image as photo0/image.jpg and the
        // question's files under photo0/question0.
        assertEquals("photo0/image.jpg", savedPhoto.get("filePathImage"));
        assertEquals("photo0/question0/question.aac", savedQuestion.get("filePathQuestionRecording"));
        assertEquals("photo0/question0/shape.plist", savedQuestion.get("filePathShape"));

        // createOrUpdateGame reads the saved folder and registers the game, which the last
        // assertion checks through getItems.
        final Game loaded = Repository.getInstance().createOrUpdateGame(path);
        await(() -> loaded.isLoaded() && loaded.getAlbum().isLoaded());
        assertEquals("My game", loaded.getName());
        assertEquals(game.getCoverType(), loaded.getCoverType());
        Photo loadedPhoto = loaded.getAlbum().getPhotos().get(0);
        assertEquals(EngineType.QUESTION_ENGINE, loadedPhoto.getEngineType());
        // The loaded photo resolves to the same image path that the mutable photo saved.
        assertEquals(photo.getImagePath(), loadedPhoto.getImagePath());
        // The first point set above, (1.5, 2.5), survives the save and reload unchanged.
        Point point = loadedPhoto.getQuestions().get(0).getPoints().get(0);
        assertEquals(1.5f, point.getX(), 0);
        assertEquals(2.5f, point.getY(), 0);
        assertEquals(1, loaded.getAlbum().getReadyPhotos().size());
        assertTrue(Repository.getInstance().getItems().contains(loaded));
    }

    @Test
    public void savesANewGameWithoutPhotos() throws Exception {
        // A game with no photos still saves an albumModal.plist that holds its name.
        MutableGame game = MutableGame.createNewGame();
        game.setName("Empty");
        game.save(context);
        Map<?, ?> saved = (Map<?, ?>) Plist.loadObject(new File(game.getPath(), "albumModal.plist"));
        assertEquals("Empty", saved.get("name"));
    }

    @Test
    public void editsAGameAndSavesItBack() throws Exception {
        String path = GameFolders.writeFarmGame("farm");
        final MutableGame game = MutableGame.editGameWithPath(path);
        // editGameWithPath starts loading at once, so the game is already loading when it returns.
        assertTrue(game.isLoading());

        await(() -> game.getAlbum() != null && game.isLoaded());
        assertEquals(2, game.getAlbum().getPhotos().size());
        assertEquals(Integer.valueOf(3), game.getCoverType());
        // A freshly loaded copy counts as unchanged; setName sets the changed flag and save clears
        // it again.
        assertFalse(game.isGameChanged());

        game.setName("Zoo");
        assertTrue(game.isGameChanged());
        game.save(context);
        assertFalse(game.isGameChanged());

        // Saving an edited game writes back into its original folder.
        assertEquals(path, game.getPath());
        Map<?, ?> saved = (Map<?, ?>) Plist.loadObject(new File(path, "albumModal.plist"));
        assertEquals("Zoo", saved.get("name"));
        // Photos are saved in loaded order, so index 1 is photo0 (order 1); it keeps its relative
        // .png path and both of its questions.
        Map<?, ?> savedPhoto = (Map<?, ?>) ((List<?>) saved.get("photos")).get(1);
        assertEquals("photo0/image.png", savedPhoto.get("filePathImage"));
        assertEquals(2, ((List<?>) savedPhoto.get("questions")).size());
    }

    @Test
    public void anEditedGameIsBuiltOnce() throws Exception {
        final MutableGame game = MutableGame.editGameWithPath(GameFolders.writeFarmGame("farm"));
        // The album must be present and loaded before its observers are counted below.
        await(() -> game.getAlbum() != null && game.isLoaded());
        // nothing is left to build the mutable album again over the user's edits
        assertEquals(0, game.getSuperAlbum().countObservers());
    }
}
