package com.alvovan.lib.player;

import static com.alvovan.lib.repository.GameFolders.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.repository.GameFolders;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.SettingsWrapper;
import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.views.popups.GameFinishedPopup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.alvovan.attsa.littlest.MainActivity;
import it.alvovan.attsa.littlest.PlayActivity;
import xmlwise.Plist;

/**
 * The rules play rests on: score and stars, wrong answers and help, the page that comes next
 * (order, links, skipping), and waiting for the game to load.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayRulesTest {

    private Activity activity;
    /** What the player told its views: SETUP as "page/question", results, help, the end. */
    private final List<String> events = new ArrayList<String>();
    private final List<String> pages = new ArrayList<String>();

    @Before
    public void setUp() {
        SettingsWrapper.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every sound lasts 100 ms except the questions, which outlast the test.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"))).toString();
            } catch (IOException e) {
                return fd.toString();
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(
                ReflectionHelpers.<String>getField(dataSource, "dataSource").endsWith(".aac") ? 3600000 : 100, 0));
    }

    @Test
    public void scoreCountsRemainingStarsOnceAndKeepsTheBest() throws Exception {
        Game game = loadedGame("score", 2, 1);
        List<? extends Action> first = game.getAlbum().getReadyPhotos().get(0).getActions();
        Action second = game.getAlbum().getReadyPhotos().get(1).getActions().get(0);
        ScoreCounter counter = new ScoreCounter(game, activity);
        assertEquals(9, counter.perfectResult());

        // Each mistake costs a star, down to one; a mistake after the answer costs nothing.
        counter.setCurrentAction(first.get(0));
        assertTrue(counter.decreaceResult());
        assertTrue(counter.decreaceResult());
        assertFalse(counter.decreaceResult());
        assertEquals(Integer.valueOf(1), counter.currentResult());
        counter.answerCurrentQuestion();
        counter.answerCurrentQuestion();
        assertFalse(counter.decreaceResult());
        // Setting the same action again keeps its stars; a new action is worth three.
        counter.setCurrentAction(first.get(0));
        assertEquals(Integer.valueOf(1), counter.currentResult());
        counter.setCurrentAction(second);
        counter.answerCurrentQuestion();
        assertEquals(1, counter.answeredQuestionsCount(first));
        assertEquals(Pair.create(4, true), counter.calculateResults());
        assertEquals(4, counter.bestResult());

        // A lower play keeps the best; a new counter of the same game reads it back.
        ScoreCounter again = new ScoreCounter(game, activity);
        again.setCurrentAction(second);
        again.answerCurrentQuestion();
        assertEquals(Pair.create(3, false), again.calculateResults());
        assertEquals(4, again.bestResult());
    }

    @Test
    public void finishedPopupStarsFollowTheShareOfThePerfectScore() throws Exception {
        Game game = loadedGame("stars", 1);
        // Perfect gives three stars, half or more two, less one; an unscored game hides the result.
        assertEquals(Arrays.asList(true, true), stars(game, 6, 6));
        assertEquals(Arrays.asList(true, false), stars(game, 3, 6));
        assertEquals(Arrays.asList(false, false), stars(game, 2, 6));
        GameFinishedPopup unscored = popup(game, 0, 0, false);
        assertEquals(View.INVISIBLE, unscored.findViewById(R.id.result_layout).getVisibility());
        assertEquals("", ((TextView) unscored.findViewById(R.id.bestTextView)).getText().toString());
        // A new best says so.
        GameFinishedPopup best = popup(game, 5, 6, true);
        assertEquals(activity.getString(R.string.best_score_ever), ((TextView) best.findViewById(R.id.wellDoneTextView)).getText().toString());
        assertEquals("5", ((TextView) best.findViewById(R.id.resultTextView)).getText().toString());
    }

    @Test
    public void wrongAnswersCostTwoStarsThenEveryThirdShowsHelp() throws Exception {
        GamePlayer player = startedPlayer(loadedGame("wrong", 1, 1));
        for (int i = 0; i < 5; i++) {
            player.currentQuestionWrongAnswered();
            idle(200);
        }
        assertEquals(Arrays.asList("0/q0", "result 3", "result 2", "result 1", "help"), events);

        // Two wrong answers are pending help, but the next question counts from zero again.
        player.currentQuestionAnswered();
        idle(200);
        player.transitionFinished();
        events.clear();
        player.currentQuestionWrongAnswered();
        assertEquals(Arrays.asList("result 2"), events);
    }

    @Test
    public void nextPageFollowsOrderSkipsAndLinks() throws Exception {
        GamePlayer player = startedPlayer(loadedGame("links", 2, 1, 1));
        // A second question of the same page comes before the next page.
        player.currentQuestionAnswered();
        idle(200);
        player.transitionFinished();
        assertEquals("0/q1", events.get(events.size() - 2));
        // Next slide skips the page's remaining question without scoring it.
        player.nextSlideClickled();
        idle(200);
        player.transitionFinished();
        assertEquals("1/q0", events.get(events.size() - 2));
        assertEquals("Q. 1/2", player.getPageActionDescription(0));
        assertEquals(Arrays.asList("1/3", "2/3"), pages);

        // A shape's link goes to that page; a negative link or Integer.MAX_VALUE is no link.
        events.clear();
        player.shapeTapped(linkedShape(-1));
        player.shapeTapped(linkedShape(Integer.MAX_VALUE));
        idle(200);
        assertEquals(Arrays.asList(), events);
        player.shapeTapped(linkedShape(2));
        idle(200);
        player.transitionFinished();
        assertEquals("2/q0", events.get(0));
        assertEquals("3/3", pages.get(pages.size() - 1));

        // The last page's answer ends the game: the first question's three stars and these three.
        player.currentQuestionAnswered();
        idle(200);
        assertEquals("finished 6 of 12", events.get(events.size() - 1));
    }

    @Test
    public void anAnswerWaitingForTheMenuAfterALinkedPageGoesOn() throws Exception {
        GamePlayer player = startedPlayer(loadedGame("waiting", 1, 1, 1));
        player.shapeTapped(linkedShape(1));
        idle(200);
        player.transitionFinished();
        // Answered while the pages menu is open, the answer counts once the menu closes.
        player.setNavigationClosed(false);
        player.currentQuestionAnswered();
        Thread.sleep(100);
        player.setNavigationClosed(true);
        await(() -> events.contains("2/q0"));
    }

    @Test
    public void nextSlideLeavesAPageOfSeveralQuestionsAndEndsOnTheLast() throws Exception {
        GamePlayer player = startedPlayer(loadedGame("slides", 2, 1));
        player.nextSlideClickled();
        idle(200);
        player.transitionFinished();
        assertEquals("1/q0", events.get(events.size() - 2));
        assertEquals(Arrays.asList("1/2", "2/2"), pages);
        player.nextSlideClickled();
        idle(200);
        assertEquals("finished 0 of 9", events.get(events.size() - 1));
    }

    @Test
    public void aGameNotLoadedYetPlaysOnceLoaded() throws Exception {
        final Game game = Repository.getInstance().getItem(writeGame("unloaded", 1));
        GamePlayer player = new GamePlayer(game, activity);
        await(() -> game.isLoaded() && game.getAlbum().isLoaded());
        player.startGame();
        assertEquals(0, player.getCurrentPhotoIndex());
    }

    @Test
    public void playWaitsForLoadingAndRefusesAGameWithoutReadyPhotos() throws Exception {
        // While the album still loads, play starts at once if the app waits only for a ready
        // page, and waits for the whole album otherwise.
        Game loading = loadedGame("loading", 1, 1);
        loading.getAlbum().setLoading();
        FirstPageMain eager = Robolectric.buildActivity(FirstPageMain.class).setup().get();
        eager.goPlay(loading.getPath());
        assertTrue(eager.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.goPlay(loading.getPath());
        assertFalse(main.isFinishing());
        loading.getAlbum().setLoaded();
        assertTrue(main.isFinishing());

        // A game whose pages have no questions is broken; Ok goes back to the start screen.
        Game empty = loadedGame("empty", 0);
        PlayActivity broken = Robolectric.buildActivity(PlayActivity.class,
                new Intent().putExtra(PlayGameActivity.GAME_PATH, empty.getPath())).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This game is broken", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(broken.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(broken).getNextStartedActivity().getComponent().getClassName());
    }

    /** The start screen of an app that plays as soon as the first page is ready. */
    public static class FirstPageMain extends MainActivity {
        @Override
        protected boolean waitUntilFullGameLoaded() {
            return false;
        }

        @Override
        protected boolean waitUntilFirstQuestionLoaded() {
            return true;
        }
    }

    // ---- helpers ----

    /** Started as the play screen starts it, with the first page shown. */
    private GamePlayer startedPlayer(Game game) throws Exception {
        final GamePlayer player = new GamePlayer(game, activity);
        player.addObserver((observable, data) -> {
            switch (player.getCurrentState()) {
                case SETUP:
                    int page = game.getAlbum().getReadyPhotos().indexOf(player.getNextPhoto());
                    events.add(page + "/" + ((com.alvovan.lib.repository.model.Question) player.getNextAction()).getName());
                    break;
                case CHANGE_RESULT:
                    events.add("result " + data);
                    break;
                case START_HELP:
                    events.add("help");
                    break;
                default:
                    break;
            }
        });
        player.setPageChangedListener((page, count) -> pages.add(page + "/" + count));
        player.setListener(new GamePlayer.GameEventsListener() {
            public void transitionStarted() {
            }

            public void animationFinished() {
            }

            public void gameFinshedWithResult(int best, int perfect, Pair<Integer, Boolean> result) {
                events.add("finished " + result.first + " of " + perfect);
            }

            public void playVideo(String videoId, Pair<Float, Float> timeFrame, Double[] transform) {
            }

            public void gameStarted() {
            }

            public void animationStarted() {
            }
        });
        player.startGame();
        idle(100);
        player.transitionFinished();
        return player;
    }

    private static ShapeState linkedShape(int page) {
        Shape shape = new Shape();
        shape.setExtendedInfo(Plist.toPlist(GameFolders.map("linkToPage", page)));
        return new ShapeState(shape);
    }

    /** Whether the second and the third star stay. */
    private List<Boolean> stars(Game game, int result, int perfect) throws Exception {
        GameFinishedPopup popup = popup(game, result, perfect, false);
        return Arrays.asList(popup.findViewById(R.id.star2ImageView).getAnimation() == null,
                popup.findViewById(R.id.star3ImageView).getAnimation() == null);
    }

    private GameFinishedPopup popup(Game game, int result, int perfect, boolean best) throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final GameFinishedPopup popup = new GameFinishedPopup(screen, null);
        screen.setContentView(popup);
        popup.setGame(game);
        popup.prepare();
        popup.setup(result, perfect, Pair.create(result, best));
        popup.show();
        idle(2000);
        return popup;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Game loadedGame(String name, int... questionsPerPage) throws Exception {
        final Game game = Repository.getInstance().getItem(writeGame(name, questionsPerPage));
        game.prepareAsync(true);
        await(() -> game.isLoaded() && game.getAlbum().isLoaded());
        return game;
    }

    /** A game with the given number of questions on each page, in folder name of the games folder. */
    private static String writeGame(String name, int... questionsPerPage) throws IOException {
        File game = new File(SettingsWrapper.DESTINATION_FOLDER, name);
        List<Object> photos = new ArrayList<Object>();
        for (int p = 0; p < questionsPerPage.length; p++) {
            String folder = "photo" + p;
            List<Object> questions = new ArrayList<Object>();
            for (int q = 0; q < questionsPerPage[p]; q++) {
                String shape = folder + "/q" + q + ".plist";
                GameFolders.writePoints(new File(game, shape), new float[] {0, 10, 10}, new float[] {1, 30, 10}, new float[] {1, 20, 30});
                questions.add(GameFolders.map("Name", "q" + q, "order", q, "filePathShape", shape,
                        "filePathShapeImage", GameFolders.file(game, folder + "/q" + q + ".png"),
                        "filePathQuestionRecording", GameFolders.file(game, folder + "/q" + q + ".aac")));
            }
            photos.add(GameFolders.map("filePathImage", GameFolders.file(game, folder + "/image.png"),
                    "filePathImageThumb", folder + "/thumb.png", "engineType", "", "order", p, "folderPath", folder,
                    "questions", questions));
        }
        Plist.storeObject(GameFolders.map("name", name, "coverType", 0, "isRetina", 0, "folderPath", name, "photos", photos),
                new File(game, "albumModal.plist").getPath());
        return game.getAbsolutePath();
    }
}
