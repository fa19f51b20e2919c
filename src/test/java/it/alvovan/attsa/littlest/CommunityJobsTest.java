/*
 * Runs the community features through the app's screens against a server seeded fresh by setUp and
 * reset by tearDown, and checks them by what the server logged and what the views show. The tests
 * share the server's request log, the LoginManager and ContentManager singletons, the player
 * instance and the default shared preferences. `logged` counts exact request lines, `icon` tells
 * which drawable resource an ImageView shows, and `checkPage` walks one link button of the login
 * dialog to its page popup and back. Server answers come back asynchronously, so the tests wait
 * for them with `waitFor` polling rather than asserting at once.
 */
package it.alvovan.attsa.littlest;

import static it.alvovan.attsa.littlest.AppScreens.DESCRIPTION;
import static it.alvovan.attsa.littlest.AppScreens.PARAMETERS;
import static it.alvovan.attsa.littlest.AppScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.common.Params;
import com.alvovan.lib.listeners.LoginStatusListener;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.StandInRunner;
import com.alvovan.lib.server.StandInServer;
import com.alvovan.lib.views.popups.NewsPopup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The community jobs through the app's screens, against the server stand-in: login from Like on
 * the finished popup, like and unlike, the album description and play count, the banner.
 */
@RunWith(StandInRunner.class)
@Config(qualifiers = "w1024dp-h768dp-xlarge-land-mdpi")
public class CommunityJobsTest {

	/**
	 * Built for each test by setUp. Tests read its request log, base URL and play counts, and
	 * `likeWithFailingToggle` switches it into failing for a while.
	 */
	private StandInServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = AppScreens.seededServer();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.reset();
	}

	/**
	 * Counts log entries that equal the request exactly, with no prefix match. One wrong-password
	 * attempt after two locally refused ones must give 1 for "POST /community/api/login".
	 */
	private int logged(String request) {
		int count = 0;
		for (String line : server.getRequestLog()) {
			count += line.equals(request) ? 1 : 0;
		}
		return count;
	}

	/**
	 * Returns the resource id the view's drawable was created from, so icons can be compared with
	 * R.drawable ids instead of bitmaps.
	 */
	private static int icon(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Opens the login dialog through Like and taps one of its link buttons. The dialog must close,
	 * and a NewsPopup must show the given heading string and load the given URL. The popup is then
	 * closed, and the method waits until it is detached so that the next call or tap starts with
	 * no page on top.
	 */
	private void checkPage(PlayActivity play, int button, String url, int heading) throws Exception {
		play.findViewById(R.id.likeButton).performClick();
		AppScreens.loginDialog().findViewById(button).performClick();
		// The clicks post their work to the main looper, so it is drained before the dialog and
		// popup are inspected.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		final NewsPopup page = AppScreens.popup(play.parentView(), NewsPopup.class);
		assertEquals(context.getString(heading), ((TextView) page.findViewById(R.id.newsTextView)).getText().toString());
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.news_web_view)).getLastLoadedUrl());
		page.findViewById(R.id.doneButton).performClick();
		waitFor(() -> page.getParent() == null);
	}

	@Test
	public void likeWhileLoggedOutLogsInAndThenLikes() throws Exception {
		// A one-element array so the anonymous listener can count onLogin calls. Only the
		// successful login may count, so 1 is expected at the end.
		final int[] logins = {0};
		LoginManager.getInstance().registerListener(new LoginStatusListener() {
			@Override
			public void onLogin() {
				logins[0]++;
			}

			@Override
			public void onLogout() {
			}
		});
		// Start screen, then the play intent built from it, then the play screen whose finished
		// popup holds the Like button.
		final PlayActivity play = AppScreens.playScreen(AppScreens.play(AppScreens.startScreen(new Intent())));
		final ImageView like = (ImageView) AppScreens.finishedPopup(play).findViewById(R.id.likeButton);

		// Both links open the page popup with the server base URL, a community path and PARAMETERS
		// appended.
		checkPage(play, R.id.joinBtn, server.getBaseUrl() + "community/register/" + PARAMETERS, R.string.register);
		checkPage(play, R.id.forgotPasswordBtn, server.getBaseUrl() + "community/password/recover/" + PARAMETERS, R.string.forget_password);

		like.performClick();
		final AlertDialog dialog = AppScreens.loginDialog();
		final EditText name = (EditText) dialog.findViewById(R.id.loginUserName);
		final EditText password = (EditText) dialog.findViewById(R.id.loginPassword);
		final View login = dialog.findViewById(R.id.loginBtn);
		// A five-character password and an empty name are both refused with this same toast, and
		// the count at the next login request shows neither reached the server.
		final String invalid = context.getString(R.string.missingOrInvalidParameters);
		name.setText("anna");
		password.setText("12345");
		login.performClick();
		assertEquals(invalid, ShadowToast.getTextOfLatestToast());
		name.setText("");
		password.setText("secret");
		// Clears the previous toast so this assertion cannot pass on the first refusal's message.
		ShadowToast.reset();
		login.performClick();
		assertEquals(invalid, ShadowToast.getTextOfLatestToast());

		name.setText("anna");
		password.setText("wrong1");
		login.performClick();
		waitFor(() -> context.getString(R.string.loginError).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, logged("POST /community/api/login"));
		// A wrong password leaves the dialog open and the user logged out.
		assertTrue(dialog.isShowing());
		assertFalse(LoginManager.getInstance().isLoggedIn());

		password.setText("secret");
		login.performClick();
		// The Like tapped while logged out is carried out after the login. The wait ends only once
		// the fetched profile shows album "1" liked and two profile POSTs are logged.
		waitFor(() -> ContentManager.getInstance().getProfile() != null
				&& ContentManager.getInstance().getProfile().isAlbumLiked("1") && logged("POST /community/api/profile/") == 2);
		assertFalse(dialog.isShowing());
		assertEquals(1, logins[0]);
		// A successful login stores the account under SHARED_PREF_KEY_ACCOUNT in the default
		// preferences.
		assertNotNull(PreferenceManager.getDefaultSharedPreferences(context).getString(Params.SHARED_PREF_KEY_ACCOUNT, null));
		assertEquals(R.drawable.like_score_post, icon(like));
	}

	@Test
	public void loginAnsweredAfterTheScreenWasLeftClosesTheDialog() throws Exception {
		// Built with an ActivityController instead of a helper so the test can pause and stop the
		// screen while the login request is in flight.
		final ActivityController<PlayActivity> screen = Robolectric.buildActivity(PlayActivity.class, AppScreens.play(AppScreens.startScreen(new Intent()))).setup();
		AppScreens.finishedPopup(screen.get()).findViewById(R.id.likeButton).performClick();
		final AlertDialog dialog = AppScreens.loginDialog();
		((EditText) dialog.findViewById(R.id.loginUserName)).setText("anna");
		((EditText) dialog.findViewById(R.id.loginPassword)).setText("secret");
		dialog.findViewById(R.id.loginBtn).performClick();
		// The screen leaves the foreground and saves its state before the login answer arrives;
		// the dialog must still be closed once the login completes.
		screen.pause().stop().saveInstanceState(new Bundle());
		waitFor(LoginManager.getInstance()::isLoggedIn);
		assertFalse(dialog.isShowing());
	}

	/** Taps Like and lets the server fail from the moment the profile has been answered. */
	private void likeWithFailingToggle(View like) throws Exception {
		like.performClick();
		final long end = System.currentTimeMillis() + 10000;
		// Polls until the main looper has work queued after the tap, for at most 10 seconds. The
		// failure is switched on only then, so the profile answer has come in while the server
		// still worked.
		while (shadowOf(Looper.getMainLooper()).isIdle()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		server.setFailing(true);
		// Cleared so the wait below ends on the toast produced by the failing request, not on an
		// older one.
		ShadowToast.reset();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// Working again, so later taps in the test succeed.
		server.setFailing(false);
	}

	@Test
	public void likeTogglesFromTheFreshProfile() throws Exception {
		AppScreens.logIn("anna", "secret");
		final ImageView like = (ImageView) AppScreens.finishedPopup(AppScreens.playScreen(AppScreens.play(AppScreens.startScreen(new Intent()))))
				.findViewById(R.id.likeButton);
		// Icon before any Like; a failed like must leave it unchanged.
		final int icon = icon(like);

		likeWithFailingToggle(like);
		assertEquals(context.getString(R.string.likeError), ShadowToast.getTextOfLatestToast());
		assertEquals(icon, icon(like));

		// Liked from elsewhere: the next Like reads the fresh profile and unlikes.
		AppScreens.waitForSuccess(listener -> ContentManager.getInstance().likeAlbum(listener, "1"));
		likeWithFailingToggle(like);
		assertEquals(context.getString(R.string.unlikeError), ShadowToast.getTextOfLatestToast());

		// With the server working, the tap unlikes: the icon becomes like2 and the profile no
		// longer lists album "1".
		like.performClick();
		waitFor(() -> icon(like) == R.drawable.like2 && !ContentManager.getInstance().getProfile().isAlbumLiked("1"));

		// Tapping again likes, with the like_score_post icon and album "1" back in the profile.
		like.performClick();
		waitFor(() -> icon(like) == R.drawable.like_score_post && ContentManager.getInstance().getProfile().isAlbumLiked("1"));
	}

	@Test
	public void theAppsGameGetsItsDescriptionAndItsPlaysAreCounted() throws Exception {
		final MainActivity start = AppScreens.startScreen(new Intent());
		// Opening the start screen fetches the description for the player's game; it is read by
		// reflection from the field "fullDescription". No play of game 1 is counted yet.
		waitFor(() -> DESCRIPTION.equals(ReflectionHelpers.getField(AlvoVanPlayer.getInstance().getGame(), "fullDescription")));
		assertEquals(0, server.getPlayCount(1));

		AppScreens.playScreen(AppScreens.play(start));
		// Reaching the play screen counts exactly one play of game 1 on the server.
		waitFor(() -> server.getPlayCount(1) == 1);
	}

	@Test
	public void aDescriptionAnsweredAfterTheGameWasClearedGoesToThatGame() throws Exception {
		AppScreens.startScreen(new Intent());
		final Game game = AlvoVanPlayer.getInstance().getGame();
		// The description is cleared and the same Game object is set back before finilize is
		// called. The description answer must still land in that object even though the player was
		// finalized.
		game.setFullDescription(null);
		AlvoVanPlayer.getInstance().setGame(game);
		AlvoVanPlayer.getInstance().finilize();
		waitFor(() -> DESCRIPTION.equals(ReflectionHelpers.getField(game, "fullDescription")));
	}

	@Test
	public void bannerLoadsTheBannerPageWithTheAppParameters() throws Exception {
		final MainActivity start = AppScreens.startScreen(new Intent());
		// The banner WebView is taken as the first child of banner_frame_layout.
		final WebView banner = (WebView) ((ViewGroup) start.findViewById(R.id.banner_frame_layout)).getChildAt(0);
		assertEquals(server.getBaseUrl() + "store/albums/list/android/" + PARAMETERS, shadowOf(banner).getLastLoadedUrl());
	}

	@Test
	public void aBannerPageThatFailedIsNotTakenAsLoaded() throws Exception {
		final WebView banner = AlvoVanPlayer.getInstance().getBannerWebView();
		final WebViewClient client = shadowOf(banner).getWebViewClient();
		// An error is reported and then the same URL finishes, in that order. A finish that
		// follows an error must not mark the banner as loaded.
		client.onReceivedError(banner, WebViewClient.ERROR_HOST_LOOKUP, "offline", shadowOf(banner).getLastLoadedUrl());
		client.onPageFinished(banner, shadowOf(banner).getLastLoadedUrl());
		assertFalse(AlvoVanPlayer.getInstance().isBannerLoaded());
	}
}
