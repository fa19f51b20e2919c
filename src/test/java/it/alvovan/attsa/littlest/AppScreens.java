package it.alvovan.attsa.littlest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.managers.LoginManager;

import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.repository.SettingsWrapper;
import com.alvovan.lib.server.StandInServer;
import com.alvovan.lib.utils.graphics.GameGraphicsState;
import com.alvovan.lib.views.PlayGameView;
import com.alvovan.lib.views.popups.BasePopup;
import com.alvovan.lib.views.popups.GameFinishedPopup;
import com.android.volley.VolleyError;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Brings up the app's screens as the program joins them: the launcher to the start screen, Play to
 * the play screen, the end of the game to its finished popup. Waits run the main looper on
 * Robolectric's clock while Volley and AsyncTasks work on real threads.
 */
public class AppScreens {

	/** The shipped game's description on the stand-in, and the parameters the app adds to its URLs. */
	public static final String DESCRIPTION = "Find the circle on each page.";
	public static final String PARAMETERS = "?bundle_id=it.alvovan.attsa.littlest&ver=1.0&client=Android";

	/** The stand-in, emptied, knowing the user anna and the shipped game (its store pk is 1). */
	public static StandInServer seededServer() throws Exception {
		final StandInServer server = StandInServer.start();
		server.reset();
		server.addUser("anna", "secret");
		server.addAlbum("Find the circle", DESCRIPTION);
		return server;
	}

	/** Runs the main looper 10 ms at a time until the condition holds (10 s of real time at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(2);
		}
	}

	/** Waits for the next screen the app starts and checks it is the given one. */
	public static Intent started(Class<? extends Activity> screen) throws Exception {
		final Intent[] intent = {null};
		waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), intent[0].getComponent().getClassName());
		return intent[0];
	}

	public static <T extends Activity> T show(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The launcher installs the shipped game (store pk 1), hands it to the app and opens the start screen. */
	public static MainActivity startScreen(Intent launch) throws Exception {
		show(SplashScreenActivity.class, launch.setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class));
		return show(MainActivity.class, started(MainActivity.class));
	}

	/** Play on the start screen opens the play screen when the game has loaded. */
	public static Intent play(MainActivity start) throws Exception {
		start.findViewById(R.id.play_right_button).performClick();
		return started(PlayActivity.class);
	}

	/** The play screen runs until its game has started. */
	public static PlayActivity playScreen(Intent intent) throws Exception {
		final PlayActivity play = show(PlayActivity.class, intent);
		waitFor(() -> player(play).isGameStarted());
		return play;
	}

	/** When the first page is ready, the player ends the game (3 of 3 stars) and the finished popup comes up. */
	public static GameFinishedPopup finishedPopup(PlayActivity play) throws Exception {
		final PlayGameView view = (PlayGameView) play.findViewById(R.id.background_player_layout);
		waitFor(() -> ReflectionHelpers.<GameGraphicsState>getField(view, "graphicsState").isReady());
		final GamePlayer.GameEventsListener listener = ReflectionHelpers.getField(player(play), "listener");
		listener.gameFinshedWithResult(3, 3, new Pair<Integer, Boolean>(3, false));
		final GameFinishedPopup popup = (GameFinishedPopup) play.findViewById(R.id.popup);
		waitFor(popup::isPopupShown);
		return popup;
	}

	private static GamePlayer player(PlayActivity play) {
		return ReflectionHelpers.getField(play, "gamePlayer");
	}

	/** Logs in as the given user without the dialog. */
	public static void logIn(String name, String password) throws Exception {
		waitForSuccess(listener -> LoginManager.getInstance().login(name, password, listener));
	}

	/** Sends a request with a listener (a LoginListener serves any request) and waits until it succeeds. */
	public static void waitForSuccess(Consumer<LoginListener> request) throws Exception {
		final boolean[] done = {false};
		request.accept(new LoginListener() {
			@Override
			public void onRequestSucceed(Object data) {
				done[0] = true;
			}

			@Override
			public void onRequestFailed(String errorMessage) {
			}

			@Override
			public void onRequestGetsVolleyError(VolleyError error) {
			}
		});
		waitFor(() -> done[0]);
	}

	/** The login dialog on screen. */
	public static AlertDialog loginDialog() {
		shadowOf(Looper.getMainLooper()).idle();
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(dialog.findViewById(R.id.loginUserName));
		return dialog;
	}

	/** The popup of the given class shown on the screen's root, or null. */
	public static <T extends BasePopup> T popup(ViewGroup parent, Class<T> type) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			final View child = parent.getChildAt(i);
			if (type.isInstance(child) && ((BasePopup) child).isPopupShown()) {
				return type.cast(child);
			}
		}
		return null;
	}

	/** Waits for Android's share chooser and returns the text it offers. */
	public static String sharedText() throws Exception {
		final Intent[] intent = {null};
		waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_CHOOSER, intent[0].getAction());
		return ((Intent) intent[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	/** A copy of the installed shipped game that was never uploaded: no metaInfo.plist, no store pk. */
	public static String copyWithoutStorePk(String name) throws Exception {
		final Path from = new File(SettingsWrapper.DESTINATION_FOLDER, SplashScreenActivity.SHIPPED_GAME).toPath();
		final Path to = new File(SettingsWrapper.DESTINATION_FOLDER, name).toPath();
		final List<Path> files;
		try (Stream<Path> walk = Files.walk(from)) {
			files = walk.collect(Collectors.toList());
		}
		for (Path file : files) {
			if (!file.endsWith("metaInfo.plist")) {
				Files.copy(file, to.resolve(from.relativize(file)));
			}
		}
		return to.toString();
	}
}
