package it.alvovan.attsa.littlest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.audio.AudioPlayer;
import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.repository.GameFolders;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.SettingsWrapper;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.server.StandInRunner;
import com.alvovan.lib.views.ParticleSystemView;
import com.alvovan.lib.views.PlayGameView;
import com.alvovan.lib.views.PlayHorizontalScrollView;
import com.alvovan.lib.views.popups.GameFinishedPopup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The three jobs of the app run from the launcher with its shipped game (two pages, one circle
 * question each): the start, playing the game to its end, and the controls while playing.
 */
@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-xlarge-land-mdpi")
public class PlayJobsTest {

	private static final int SOUND_MS = 300;

	private Application app;
	/** Brings up started screens in turn while the main looper runs, as the start command does. */
	private final Start host = new Start();
	/** Sounds played, as "folder/file", and the background music apart. */
	private final List<String> sounds = new ArrayList<String>();
	private final List<String> music = new ArrayList<String>();
	/** What the game player told its views: star results (Integer) and START_HELP. */
	private final List<Object> events = new ArrayList<Object>();
	/** Whether the last Play waited for the game behind a progress dialog. */
	private boolean loadingShown;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A sound opened by descriptor is named by the file behind it; assets lie inside the
		// resource package, told apart by their offset.
		final Map<Long, String> assets = new HashMap<Long, String>();
		for (String folder : new String[] {"sounds", "music"}) {
			for (String name : app.getAssets().list(folder)) {
				final AssetFileDescriptor asset = app.getAssets().openFd(folder + "/" + name);
				assets.put(asset.getStartOffset(), folder + "/" + name);
				asset.close();
			}
		}
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				final int number = ReflectionHelpers.getField(fd, "fd");
				final String file = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number)).toString();
				return file.endsWith(".wav") ? file : assets.get(offset);
			} catch (Exception e) {
				return fd.toString();
			}
		});
		// Background music loops; it is made too long to come round during a test.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			final String[] parts = ReflectionHelpers.<String>getField(dataSource, "dataSource").split("/");
			final String sound = parts[parts.length - 2] + "/" + parts[parts.length - 1];
			(sound.startsWith("music/") ? music : sounds).add(sound);
			return new ShadowMediaPlayer.MediaInfo(sound.startsWith("music/") ? 3600000 : SOUND_MS, 0);
		});
	}

	@Test
	public void splashThenStartScreenAndBackTwiceCloses() throws Exception {
		host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		assertTrue(host.front() instanceof SplashScreenActivity);
		assertNotNull(host.front().findViewById(R.id.installingProgressBarLayout));

		final MainActivity main = waitFor(MainActivity.class);
		for (int id : new int[] {R.id.play_right_button, R.id.market_button, R.id.share_and_feedback_button, R.id.full_alvovan_button}) {
			assertTrue(main.findViewById(id).isShown());
		}
		assertEquals(AlvoVanPlayer.version, ((TextView) main.findViewById(R.id.version_text_view)).getText().toString());
		assertFalse(AlvoVanPlayer.version.isEmpty());
		assertSame(AlvoVanPlayer.getInstance().getBannerWebView(), ((ViewGroup) main.findViewById(R.id.banner_frame_layout)).getChildAt(0));
		// The airplane comes 5 s after the start screen shows.
		final ParticleSystemView particles = (ParticleSystemView) main.findViewById(R.id.particle_system_view);
		stepUntil(particles::isParticlesAlive);

		main.onBackPressed();
		assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void airplaneStoppedRightAfterItCameTellsWhenItHasLeft() throws Exception {
		final MainActivity main = startScreen();
		stepUntil(((ParticleSystemView) main.findViewById(R.id.particle_system_view))::isParticlesAlive);
		final boolean[] left = {false};
		ReflectionHelpers.callInstanceMethod(BaseMainActivity.class, main, "stopEmittingParticles",
				ClassParameter.from(Runnable.class, (Runnable) () -> left[0] = true));
		stepUntil(() -> left[0]);
	}

	/** The display is as large as the background picture, 64 x 48. */
	@Test
	@Config(qualifiers = "w64dp-h48dp-land-mdpi")
	public void startScreenDrawsOnADisplayTheSizeOfItsBackground() throws Exception {
		final View screen = startScreen().getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void playPressedAgainWhileLoadingOpensOnePlayScreen() throws Exception {
		final View button = startScreen().findViewById(R.id.play_right_button);
		button.performClick();
		ShadowDialog.getLatestDialog().cancel();
		button.performClick();
		waitFor(PlayActivity.class);
		run(1000);
		assertEquals(1, host.screens.stream().filter(screen -> screen.get() instanceof PlayActivity).count());
	}

	@Test
	public void playAnswersEveryPageThenFinishedPopup() throws Exception {
		final PlayActivity play = play(startScreen());
		assertTrue(loadingShown);
		final PlayGameView game = (PlayGameView) play.findViewById(R.id.background_player_layout);

		// Three taps outside the circle: two wrong answers cost a star each, the third shows help.
		for (int i = 0; i < 3; i++) {
			tap(game, 2, 2);
			run(500);
		}
		assertEquals(Arrays.asList("photo0/question0.wav", "photo0/wrong0.wav", "photo0/wrong0.wav", "photo0/question0.wav"), sounds);
		assertEquals(Arrays.<Object>asList(2, 1, GamePlayer.State.START_HELP), events);

		tapShape(game, 0);
		assertTrue(zoomAnimating(game));
		stepUntil(() -> "2/2".equals(text(play, R.id.page_text_view)));
		// The next page comes with the curl; its question plays when the curl has ended.
		stepUntil(() -> curlRunning(game));
		stepUntil(() -> sounds.contains("photo1/question0.wav"));
		assertFalse(curlRunning(game));

		tapShape(game, 1);
		final GameFinishedPopup popup = (GameFinishedPopup) play.findViewById(R.id.popup);
		stepUntil(popup::isPopupShown);
		assertEquals(Arrays.asList("photo0/answer0.wav", "photo1/question0.wav", "photo1/answer0.wav", "sounds/level_completed.wav"),
				sounds.subList(4, sounds.size()));
		// The second page starts again at three stars.
		assertEquals(Arrays.<Object>asList(2, 1, GamePlayer.State.START_HELP, 3), events);
		// 1 + 3 stars of 6: two stars, the third fades.
		assertEquals("4", text(popup, R.id.resultTextView));
		assertEquals("Best: 4 Perfect: 6", text(popup, R.id.bestTextView));
		assertNotNull(popup.findViewById(R.id.star3ImageView).getAnimation());
		assertEquals(null, popup.findViewById(R.id.star2ImageView).getAnimation());

		// Next goes back to the start screen, which then shows the next game in the market.
		popup.findViewById(R.id.nextButton).performClick();
		assertTrue(play.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuNextSlideHelpMusicAndPause() throws Exception {
		final PlayActivity play = play(startScreen());

		// The next-slide button skips the first page without scoring it.
		final View nextSlide = play.findViewById(R.id.next_slide_button);
		tap(nextSlide, 5, 5);
		stepUntil(() -> sounds.contains("photo1/question0.wav"));
		assertEquals("2/2", text(play, R.id.page_text_view));

		// The scrolling button opens the pages menu.
		final PlayHorizontalScrollView scrollView = (PlayHorizontalScrollView) play.findViewById(R.id.swipeLeftScrollView);
		tap(play.findViewById(R.id.scrollingButton), 5, 5);
		stepUntil(() -> play.findViewById(R.id.pages_list_view) != null && !scrollView.isClosed());
		final ListView pages = (ListView) play.findViewById(R.id.pages_list_view);
		stepUntil(() -> pages.getChildCount() == 2);
		for (int i = 0; i < 2; i++) {
			final View row = pages.getChildAt(i);
			assertEquals("P. " + (i + 1), text(row, R.id.page_text_view));
			assertEquals("Q. 0/1", text(row, R.id.question_text_view));
			assertTrue(((BitmapDrawable) row.findViewById(R.id.page_image_view).getBackground()).getBitmap() != null);
		}
		// A tap on the first row goes back to that page and closes the menu.
		pages.getChildAt(0).performClick();
		stepUntil(() -> sounds.lastIndexOf("photo0/question0.wav") > 0 && scrollView.isClosed());
		assertEquals("1/2", text(play, R.id.page_text_view));

		// Scrolling to the left edge opens the menu too.
		scrollView.scrollTo(0, 0);
		stepUntil(() -> play.findViewById(R.id.pages_list_view) != null);
		scrollView.closeNavigation();
		run(1000);

		events.clear();
		play.findViewById(R.id.help_button).performClick();
		assertEquals(Arrays.<Object>asList(GamePlayer.State.START_HELP), events);

		// The music button stops and restarts the album's music, and its icon follows.
		final GamePlayer player = ReflectionHelpers.getField(play, "gamePlayer");
		final AudioPlayer musicPlayer = ReflectionHelpers.getField(player, "backgroundMusicPlayer");
		assertEquals(Arrays.asList("music/meadow.wav"), music);
		assertTrue(musicPlayer.isPlaying());
		final View musicButton = play.findViewById(R.id.switch_music_button);
		musicButton.performClick();
		assertFalse(musicPlayer.isPlaying());
		assertTrue(shows(musicButton, R.drawable.no_music_btn));
		assertFalse(shows(musicButton, R.drawable.music_btn));
		musicButton.performClick();
		assertTrue(musicPlayer.isPlaying());
		assertTrue(shows(musicButton, R.drawable.music_btn));

		// Coming back to the game shows it paused until Resume.
		final ActivityController<? extends Activity> screen = host.screens.get(host.screens.size() - 1);
		screen.pause().stop();
		screen.restart().resume().postResume();
		final AlertDialog paused = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(paused.isShowing());
		assertEquals("Game paused", shadowOf(paused).getTitle().toString());
		assertEquals("Resume", paused.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		paused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step(app);
		assertFalse(paused.isShowing());

		play.onBackPressed();
		assertStartScreenComesBack(play);
	}

	@Test
	public void homeButtonAndFinishedPopupExitReturnToStartScreen() throws Exception {
		PlayActivity play = play(startScreen());
		play.findViewById(R.id.back_button).performClick();
		final MainActivity main = assertStartScreenComesBack(play);

		// The game is loaded now: Play plays at once. Skipping both pages ends it with no stars:
		// one star shows.
		play = play(main);
		assertFalse(loadingShown);
		final View nextSlide = play.findViewById(R.id.next_slide_button);
		tap(nextSlide, 5, 5);
		stepUntil(() -> sounds.contains("photo1/question0.wav"));
		tap(nextSlide, 5, 5);
		final GameFinishedPopup popup = (GameFinishedPopup) play.findViewById(R.id.popup);
		stepUntil(popup::isPopupShown);
		assertEquals("0", text(popup, R.id.resultTextView));
		assertNotNull(popup.findViewById(R.id.star2ImageView).getAnimation());
		popup.findViewById(R.id.exitButton).performClick();
		assertStartScreenComesBack(play);
	}

	@Test
	public void playScreenWindowIsActive() throws Exception {
		// Android's post-resume step makes the resumed screen's window the active one.
		assertTrue(play(startScreen()).getWindow().isActive());
	}

	@Test
	public void playWithoutGameCloses() throws Exception {
		host.launch(new Intent(app, PlayActivity.class));
		assertTrue(host.front().isFinishing());
	}

	@Test
	public void brokenGameSurvivesTouchesAndClosesWhenItsDialogIsCancelled() throws Exception {
		// A game whose only page has nothing to do.
		final File folder = new File(SettingsWrapper.DESTINATION_FOLDER, "broken");
		final Game game = Repository.getInstance().getItem(GameFolders.writeGame("broken", GameFolders.page(folder, 0, "R")));
		game.prepareAsync(true);
		GameFolders.await(() -> game.isLoaded() && game.getAlbum().isLoaded());
		host.launch(new Intent(app, PlayActivity.class).putExtra(PlayGameActivity.GAME_PATH, game.getPath()));
		final Activity play = host.front();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This game is broken", shadowOf(dialog).getMessage().toString());
		tap(play.getWindow().getDecorView(), 500, 400);
		dialog.cancel();
		host.step(app);
		assertTrue(play.isFinishing());
	}

	// ---- The app as the launcher runs it ----

	private MainActivity startScreen() throws Exception {
		host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		return waitFor(MainActivity.class);
	}

	/** Play, then the game's first question plays. */
	private PlayActivity play(MainActivity main) throws Exception {
		sounds.clear();
		main.findViewById(R.id.play_right_button).performClick();
		loadingShown = ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing();
		final PlayActivity play = waitFor(PlayActivity.class);
		final GamePlayer player = ReflectionHelpers.getField(play, "gamePlayer");
		player.addObserver((observable, data) -> {
			final GamePlayer.State state = ((GamePlayer) observable).getCurrentState();
			if (state == GamePlayer.State.CHANGE_RESULT) {
				events.add(data);
			} else if (state == GamePlayer.State.START_HELP) {
				events.add(state);
			}
		});
		stepUntil(() -> sounds.contains("photo0/question0.wav"));
		run(SOUND_MS + 200);
		events.clear();
		return play;
	}

	private MainActivity assertStartScreenComesBack(Activity left) throws Exception {
		assertTrue(left.isFinishing());
		return waitFor(MainActivity.class);
	}

	/** Taps the middle of the page's question shape, in the game view's pixels. */
	private void tapShape(PlayGameView game, int page) {
		final String path = AlvoVanPlayer.getInstance().getGame().getPath();
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = 0, maxY = 0;
		for (Point point : Repository.getInstance().getItem(path).getAlbum().getReadyPhotos().get(page).getActions().get(0).getPoints()) {
			minX = Math.min(minX, point.getX());
			maxX = Math.max(maxX, point.getX());
			minY = Math.min(minY, point.getY());
			maxY = Math.max(maxY, point.getY());
		}
		tap(game, (minX + maxX) / 2 * game.getPathScale(), (minY + maxY) / 2 * game.getPathScale());
	}

	private static void tap(View view, float x, float y) {
		final long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static boolean zoomAnimating(PlayGameView game) {
		final Object state = ReflectionHelpers.getField(game, "graphicsState");
		final Object zoom = ReflectionHelpers.getField(state, "animationHandler");
		return zoom != null && ReflectionHelpers.<Boolean>callInstanceMethod(zoom, "isAnimating");
	}

	private static boolean curlRunning(PlayGameView game) {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(game, "graphicsState"), "curlAnimationHandler") != null;
	}

	private boolean shows(View view, int drawable) {
		return ((BitmapDrawable) view.getBackground()).getBitmap().sameAs(((BitmapDrawable) app.getResources().getDrawable(drawable)).getBitmap());
	}

	private static String text(Object parent, int id) {
		final View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	// ---- Screens: started activities come up in turn while the main looper runs ----

	@SuppressWarnings("unchecked")
	private <T extends Activity> T waitFor(Class<T> screenClass) throws Exception {
		stepUntil(() -> screenClass.isInstance(host.front()));
		return (T) host.front();
	}

	private void stepUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			assertTrue("timed out", i < 600);
			host.step(app);
		}
	}

	private void run(long millis) throws Exception {
		for (long t = 0; t < millis; t += Start.STEP_MS) {
			host.step(app);
		}
	}
}
