package it.alvovan.attsa.littlest;

import static it.alvovan.attsa.littlest.AppScreens.DESCRIPTION;
import static it.alvovan.attsa.littlest.AppScreens.PARAMETERS;
import static it.alvovan.attsa.littlest.AppScreens.popup;
import static it.alvovan.attsa.littlest.AppScreens.sharedText;
import static it.alvovan.attsa.littlest.AppScreens.started;
import static it.alvovan.attsa.littlest.AppScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.MarketActivity;
import com.alvovan.lib.common.Params;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.UploadCenter;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.StandInRunner;
import com.alvovan.lib.server.StandInServer;
import com.alvovan.lib.server.common.ServerUrls;
import com.alvovan.lib.views.popups.NewsPopup;
import com.alvovan.lib.views.popups.SaveGamePopup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sharing, uploading, the share menu, more games and news through the app's screens, against the
 * server stand-in.
 */
@RunWith(StandInRunner.class)
@Config(qualifiers = "w1024dp-h768dp-xlarge-land-mdpi")
public class ShareJobsTest {

	/**
	 * The toast shown when save is pressed, or the save popup is asked for, before the publish
	 * options have arrived; two tests expect it as the first answer.
	 */
	private static final String OPTIONS_TOAST = "Publish options are not loaded. Please try again later...";

	private StandInServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = AppScreens.seededServer();
		context = RuntimeEnvironment.getApplication();
		// The publish options are loaded once per process.
		ReflectionHelpers.setStaticField(UploadCenter.class, "sInstance", null);
	}

	@After
	public void tearDown() {
		server.reset();
	}

	/**
	 * The last URL handed to the web view, as recorded by Robolectric's shadow.
	 */
	private static String loadedUrl(WebView webView) {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/**
	 * The store page is the first child of the market screen's content frame.
	 */
	private static WebView marketPage(MarketActivity market) {
		return (WebView) ((ViewGroup) market.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void shareFromTheFinishedPopupLogsInThenOffersTheGame() throws Exception {
		final PlayActivity play = AppScreens.playScreen(AppScreens.play(AppScreens.startScreen(new Intent())));
		final View share = AppScreens.finishedPopup(play).findViewById(R.id.shareButton);

		share.performClick();
		// No user is logged in yet, so share asks for a login first.
		final AlertDialog login = AppScreens.loginDialog();
		((EditText) login.findViewById(R.id.loginUserName)).setText("anna");
		((EditText) login.findViewById(R.id.loginPassword)).setText("secret");
		login.findViewById(R.id.loginBtn).performClick();
		// The shared text is the game's description, a newline, then the store page of pk 1.
		assertEquals(DESCRIPTION + "\n" + server.getBaseUrl() + "store/1", sharedText());
		ProgressDialog progress = null;
		// Keeps the last progress dialog among those shown, the one that covered the share
		// request, to check it was dismissed.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			progress = dialog instanceof ProgressDialog ? (ProgressDialog) dialog : progress;
		}
		assertEquals(context.getString(R.string.loading_label), shadowOf(progress).getMessage().toString());
		assertFalse(progress.isShowing());

		// Without a description the store page alone is offered.
		server.setFailing(true);
		share.performClick();
		assertEquals(server.getBaseUrl() + "store/1", sharedText());
	}

	@Test
	public void uploadFromAShareGivesTheGameItsStorePk() throws Exception {
		// Logged in beforehand, so share goes straight to the save popup.
		AppScreens.logIn("anna", "secret");
		final MainActivity start = AppScreens.startScreen(new Intent());
		// A copy of the game without a store pk, which makes share offer an upload instead of a
		// link.
		final String path = AppScreens.copyWithoutStorePk("unsent");
		start.goPlay(path);
		final PlayActivity play = AppScreens.playScreen(started(PlayActivity.class));
		final View share = AppScreens.finishedPopup(play).findViewById(R.id.shareButton);

		share.performClick();
		final SaveGamePopup save = popup(play.parentView(), SaveGamePopup.class);
		assertEquals("Find the circle", ((TextView) save.findViewById(R.id.albumName)).getText().toString());
		final View saveButton = save.findViewById(R.id.save_button);
		saveButton.performClick();
		// The first press comes before the publish options have loaded and only toasts; after the
		// wait the second press shows the categories and the third uploads.
		assertEquals(OPTIONS_TOAST, ShadowToast.getTextOfLatestToast());
		waitFor(() -> UploadCenter.getInstance().isPublishOptionsLoaded());
		saveButton.performClick();
		final ListView categories = (ListView) save.findViewById(R.id.list_view);
		// The category checked at first is Animals.
		assertEquals("Animals", categories.getItemAtPosition(categories.getCheckedItemPosition()));

		saveButton.performClick();
		waitFor(() -> save.getParent() == null);
		assertEquals("Your game is uploaded.", ShadowToast.getTextOfLatestToast());
		// The new pk 2 is in the repository's copy and also in a Game read afresh from its folder.
		assertEquals("2", Repository.getInstance().getItem(path).metaInfo.storePk);
		assertEquals("2", new Game(path).metaInfo.storePk);
		assertTrue(server.getUploadedFiles(2).contains("photo1/image.png"));

		share.performClick();
		// After the upload the share text is built from the album name, page count, user and
		// category.
		assertEquals("Find the circle, a game of 2 pages by anna in Animals.\n" + server.getBaseUrl() + "store/2", sharedText());
	}

	@Test
	public void shareMenuSharesTheAppsGameAndBackClosesIt() throws Exception {
		final MainActivity start = AppScreens.startScreen(new Intent());
		// The share menu needs the app's game loaded.
		waitFor(() -> AlvoVanPlayer.getInstance().getGame().isLoaded());
		final View button = start.findViewById(R.id.share_and_feedback_button);
		button.performClick();
		final PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		((ViewGroup) menu.getContentView().findViewById(R.id.tracks)).getChildAt(0).performClick();
		assertEquals("Find the circle\n" + ServerUrls.DOWNLOAD_APP_LANDING_PAGE, sharedText());
		assertFalse(menu.isShowing());

		button.performClick();
		assertTrue(menu.isShowing());
		// Back closes an open menu without finishing the screen, and no exit toast appears.
		start.onBackPressed();
		assertFalse(menu.isShowing());
		assertFalse(start.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void moreGamesOpensTheStoreAndNextOpensItOnTheNextGame() throws Exception {
		final MainActivity start = AppScreens.startScreen(new Intent());
		start.findViewById(R.id.market_button).performClick();
		MarketActivity market = AppScreens.show(MarketActivity.class, started(MarketActivity.class));
		// A bare store URL with the parameters when no game is named.
		assertEquals(server.getBaseUrl() + "store/" + PARAMETERS, loadedUrl(marketPage(market)));

		final PlayActivity play = AppScreens.playScreen(AppScreens.play(start));
		AppScreens.finishedPopup(play).findViewById(R.id.nextButton).performClick();
		final Intent next = started(MainActivity.class);
		// Next from the finished popup starts the start screen with store pk 1, and the market it
		// opens lands on store/1.
		assertEquals("1", next.getStringExtra(Params.GAME_STORE_PK));
		AppScreens.show(MainActivity.class, next);
		market = AppScreens.show(MarketActivity.class, started(MarketActivity.class));
		assertEquals(server.getBaseUrl() + "store/1" + PARAMETERS, loadedUrl(marketPage(market)));
	}

	@Test
	public void newsShowsOnTheStartScreenButNotOnThePlayScreen() throws Exception {
		final String news = server.getBaseUrl() + "news/";
		final Intent launch = new Intent().putExtra(Params.SHOW_NEWS_KEY, true).putExtra(Params.NEWS_URL, news);
		final MainActivity start = AppScreens.startScreen(launch);
		final NewsPopup popup = popup(start.parentView(), NewsPopup.class);
		assertEquals(context.getString(R.string.news), ((TextView) popup.findViewById(R.id.newsTextView)).getText().toString());
		assertEquals(news, loadedUrl((WebView) popup.findViewById(R.id.news_web_view)));
		popup.findViewById(R.id.doneButton).performClick();
		waitFor(() -> popup.getParent() == null);

		// The same news extras on the play intent bring no news popup on the play screen.
		final PlayActivity play = AppScreens.playScreen(AppScreens.play(start).putExtras(launch));
		assertNull(popup(play.parentView(), NewsPopup.class));
	}

	/** Connection, publish options, login, then a game with no store pk gets the save popup. */
	@Test
	public void startScreenChecksBeforeOfferingUpload() throws Exception {
		// Each check below opens the start screen again with the unsent game and looks for the
		// save popup.
		AppScreens.startScreen(new Intent());
		// As the creator hands back a game it has saved, loaded.
		final Game game = Repository.getInstance().getItem(AppScreens.copyWithoutStorePk("unsent"));
		game.prepareAsync();
		waitFor(game::isLoaded);
		final Intent unsent = new Intent(context, MainActivity.class).putExtra(BaseMainActivity.POPULATE_GAME_KEY, game.getPath());
		final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo network = connectivity.getActiveNetworkInfo();

		// Without a network the save popup is refused with a connection toast.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertNull(popup(AppScreens.show(MainActivity.class, unsent).parentView(), SaveGamePopup.class));
		assertEquals("No internet connection...", ShadowToast.getTextOfLatestToast());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		assertNull(popup(AppScreens.show(MainActivity.class, unsent).parentView(), SaveGamePopup.class));
		// With a network but publish options still loading, the options toast comes instead.
		assertEquals(OPTIONS_TOAST, ShadowToast.getTextOfLatestToast());
		waitFor(() -> UploadCenter.getInstance().isPublishOptionsLoaded());

		ShadowToast.reset();
		// Options loaded but nobody logged in: no popup and no toast.
		assertNull(popup(AppScreens.show(MainActivity.class, unsent).parentView(), SaveGamePopup.class));
		assertNull(ShadowToast.getTextOfLatestToast());

		AppScreens.logIn("anna", "secret");
		final Intent uploaded = new Intent(context, MainActivity.class).putExtra(BaseMainActivity.POPULATE_GAME_KEY,
				AlvoVanPlayer.getInstance().getGame().getPath());
		// The app's own game already has a store pk, so it gets no save popup even when logged in.
		assertNull(popup(AppScreens.show(MainActivity.class, uploaded).parentView(), SaveGamePopup.class));
		final SaveGamePopup save = popup(AppScreens.show(MainActivity.class, unsent).parentView(), SaveGamePopup.class);
		assertEquals("Find the circle", ((TextView) save.findViewById(R.id.albumName)).getText().toString());
	}
}
