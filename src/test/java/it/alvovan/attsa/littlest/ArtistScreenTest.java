package it.alvovan.attsa.littlest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovan.lib.activities.ImageFromWebActivity;
import com.alvovan.lib.activities.MarketActivity;
import com.alvovan.lib.artist.StickerGridFragment;
import com.alvovan.lib.artist.StickerImage;
import com.alvovan.lib.artist.StickerListFragment;
import com.alvovan.lib.push.IntentReceiver;
import com.alvovan.lib.server.StandInRunner;
import com.alvovan.lib.server.StandInServer;
import com.alvovan.lib.shelf.GameCreatorGridAdapter;
import com.viewpagerindicator.GuideActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The jobs of the artist screen (deep links through the start, the artist tools, Done for a new
 * game and for the creator's add cell, the push notification), then its rules: deep-link routing,
 * Back closing the grid before the list, the guide shown once. Robolectric's legacy graphics
 * (any machine): pictures keep their sizes and are written as real PNG and JPEG files.
 */
@RunWith(StandInRunner.class)
@Config(qualifiers = "w1024dp-h768dp-xlarge-land-mdpi")
public class ArtistScreenTest {

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every media source reports a 300 ms duration and no preparation delay, so any player
		// that the screens set up can prepare without a per-file entry.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				return new ShadowMediaPlayer.MediaInfo(300, 0);
			}
		});
	}

	@Test
	public void webSearchLinkOpensTheArtistOnTheSearchAndAddsTheChosenImage() throws Exception {
		startWith("example.deeplink://web_search/cat");
		// The splash opens the start screen and the start screen opens the artist; the artist then
		// starts the guide and the web search, in that order.
		PaintActivity paint = launch(PaintActivity.class);
		nextStarted(GuideActivity.class);
		Intent search = nextStarted(ImageFromWebActivity.class);
		assertEquals("cat", search.getStringExtra("ARTIST_SEARCH_KEY"));

		final ImageFromWebActivity web = Robolectric.buildActivity(ImageFromWebActivity.class, search).setup().get();
		final GridView results = (GridView) web.findViewById(com.alvovan.lib.R.id.gridview);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return results.getAdapter() != null && results.getChildCount() > 0;
			}
		});
		assertEquals(6, results.getAdapter().getCount());
		results.performItemClick(results.getChildAt(0), 0, 0);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return web.isFinishing();
			}
		});
		int stickers = paint.mStickerView.getChildCount();
		// Hands the search screen's result back to the artist, as Android would when the search
		// screen finishes; one sticker is added, 256 px wide.
		shadowOf(paint).receiveResult(search, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		assertEquals(stickers + 1, paint.mStickerView.getChildCount());
		assertEquals(256, lastSticker(paint).getWidth());
	}

	@Test
	public void artistToolsAddStickersPhotosAndTexts() throws Exception {
		final PaintActivity paint = newPaint(true);
		nextStarted(GuideActivity.class);

		// Stickers: the pack list, a pack's grid, a movable sticker, then a background.
		int children = paint.mStickerView.getChildCount();
		ListView packs = openPackList(paint);
		openPack(paint, packs, 0);
		clickFirstSticker(paint);
		assertEquals(children + 1, paint.mStickerView.getChildCount());
		// A sticker from the first pack is a movable sticker, of type 0.
		assertEquals(0, ((StickerImage) paint.mStickerView.getChildAt(children)).getStickerType());
		paint.onBackPressed();
		idle();
		// The list fragment is found again after Back, because Back closed only the grid.
		openPack(paint, (ListView) frame(paint).getView().findViewById(com.alvovan.lib.R.id.stickerPackList), 1);
		clickFirstSticker(paint);
		// A picture from the second pack becomes the background rather than a sticker, so the
		// sticker count stays at children + 1.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ReflectionHelpers.getField(paint.mArtistView, "mBackground") != null;
			}
		});
		assertEquals(children + 1, paint.mStickerView.getChildCount());

		// Camera and gallery photos, halved over 700 px.
		click(paint, com.alvovan.lib.R.id.artist_camera);
		// null accepts any class, because the camera and gallery intents carry an action and no
		// component.
		Intent camera = nextStarted(null);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The photo is written where the camera intent asked for it; 1000 px is over 700, so it
		// arrives halved to 500.
		writeImage(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 1000, 800);
		shadowOf(paint).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertEquals(500, lastSticker(paint).getWidth());
		click(paint, com.alvovan.lib.R.id.artist_gallery);
		Intent gallery = nextStarted(null);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(paint).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		// Robolectric's media store gives every picked image as 100x100.
		assertEquals(100, lastSticker(paint).getWidth());

		// Texts in turn.
		String[] texts = {"Hello!", "Once upon a time", "The End", "Well done!", "Hello!"};
		// Each Text click adds the next caption, and the fifth click wraps round to the first.
		for (String text : texts) {
			click(paint, com.alvovan.lib.R.id.artist_text);
			assertEquals(text, paint.mStickerView.getChildAt(paint.mStickerView.getChildCount() - 1).getContentDescription());
		}

		// Share: the picture as a JPEG through the chooser.
		click(paint, com.alvovan.lib.R.id.artist_share_picture);
		// Moves the clock a full second so that delayed share work can run before the chooser is
		// looked for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent chooser = nextStarted(null);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", share.getType());
		FileInputStream jpeg = new FileInputStream(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// A JPEG file begins with the bytes 0xFF 0xD8.
		assertEquals(0xFF, jpeg.read());
		assertEquals(0xD8, jpeg.read());
		jpeg.close();

		// Help shows the guide again.
		click(paint, com.alvovan.lib.R.id.artist_help);
		assertEquals(GuideActivity.GuideType.TYPE_ARTIST, nextStarted(GuideActivity.class).getSerializableExtra(GuideActivity.EXTRA_GUIDE_TYPE));

		// Offline: stickers and search only tell so.
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how Robolectric reports being offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		for (int button : new int[] {com.alvovan.lib.R.id.artist_stickers, com.alvovan.lib.R.id.artist_search}) {
			// The toasts are cleared so that each button is checked against its own toast.
			ShadowToast.reset();
			click(paint, button);
			assertEquals(app.getString(com.alvovan.lib.R.string.no_network_connection_toast), ShadowToast.getTextOfLatestToast());
		}
		// Neither button opened a panel or a screen while offline.
		assertNull(frame(paint));
		assertNothingStarted();

		// Trash asks first.
		click(paint, com.alvovan.lib.R.id.artist_trash);
		AlertDialog discard = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(com.alvovan.lib.R.string.discard_artist), shadowOf(discard).getTitle());
		// The negative answer only closes the dialog; the positive answer further on finishes the
		// screen.
		answerDiscard(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(discard.isShowing());
		assertFalse(paint.isFinishing());
		click(paint, com.alvovan.lib.R.id.artist_trash);
		answerDiscard(DialogInterface.BUTTON_POSITIVE);
		assertTrue(paint.isFinishing());
	}

	@Test
	public void doneGivesThePictureToTheCreator() throws Exception {
		// A new game: the creator opens with the picture as its first photo.
		PaintActivity paint = newPaint(true);
		nextStarted(GuideActivity.class);
		click(paint, com.alvovan.lib.R.id.artist_text);
		click(paint, com.alvovan.lib.R.id.artist_done);
		assertTrue(paint.isFinishing());
		Intent creatorIntent = nextStarted(CreatorActivity.class);
		assertPicture(creatorIntent.getData());
		CreatorActivity creator = Robolectric.buildActivity(CreatorActivity.class, creatorIntent).setup().get();
		idle();
		// The creator's grid ends with the add cell, so size minus one counts the photos.
		assertEquals(1, photos(creator).size() - 1);

		// The creator's add cell: the picture comes back as the next photo.
		Intent artistIntent = addCell(creator);
		assertFalse(artistIntent.getBooleanExtra("newGame", true));
		paint = Robolectric.buildActivity(PaintActivity.class, new Intent(artistIntent)).setup().get();
		click(paint, com.alvovan.lib.R.id.artist_done);
		assertTrue(paint.isFinishing());
		// When the artist is opened from the creator, Done returns a result instead of starting a
		// new creator.
		assertNothingStarted();
		assertEquals(Activity.RESULT_OK, shadowOf(paint).getResultCode());
		assertPicture(shadowOf(paint).getResultIntent().getData());
		// Delivers the artist's result to the creator, as Android would on its return.
		shadowOf(creator).receiveResult(artistIntent, Activity.RESULT_OK, shadowOf(paint).getResultIntent());
		idle();
		assertEquals(2, photos(creator).size() - 1);

		// Discarded there, nothing comes back.
		artistIntent = addCell(creator);
		paint = Robolectric.buildActivity(PaintActivity.class, new Intent(artistIntent)).setup().get();
		click(paint, com.alvovan.lib.R.id.artist_trash);
		answerDiscard(DialogInterface.BUTTON_POSITIVE);
		assertTrue(paint.isFinishing());
		// When the picture is discarded the result is a cancel, and the creator keeps its two
		// photos.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(paint).getResultCode());
		shadowOf(creator).receiveResult(artistIntent, Activity.RESULT_CANCELED, shadowOf(paint).getResultIntent());
		idle();
		assertEquals(2, photos(creator).size() - 1);
	}

	@Test
	public void aFailedSaveKeepsThePicture() throws Exception {
		PaintActivity paint = newPaint(false);
		click(paint, com.alvovan.lib.R.id.artist_text);
		// A plain file named Artist takes the place of the folder, so Done cannot save.
		new File(app.getFilesDir(), "Artist").createNewFile(); // the pictures folder cannot be made
		click(paint, com.alvovan.lib.R.id.artist_done);
		assertFalse(paint.isFinishing());
		assertEquals("Can't save image on your device", ShadowToast.getTextOfLatestToast());
		// The sticker view is still inside its frame, so the picture on screen is left as it was.
		assertEquals(paint.mPicFrame, paint.mStickerView.getParent());
	}

	@Test
	public void aCameraPhotoArrivesAfterTheScreenIsRecreated() throws Exception {
		ActivityController<PaintActivity> controller = Robolectric.buildActivity(PaintActivity.class,
				new Intent(app, PaintActivity.class).putExtra("newGame", true)).setup();
		nextStarted(GuideActivity.class);
		click(controller.get(), com.alvovan.lib.R.id.artist_camera);
		Intent camera = nextStarted(null);
		writeImage(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 400, 300);
		// recreate destroys the screen and builds it again; the photo at the same path must still
		// arrive, at 400 px, which is under 700 and so not halved.
		PaintActivity paint = controller.recreate().get();
		shadowOf(paint).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertEquals(400, lastSticker(paint).getWidth());
	}

	@Test
	public void openingAPushStartsTheSplash() throws Exception {
		// The package is set so that the broadcast reaches the app's own receiver.
		app.sendBroadcast(new Intent(IntentReceiver.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName()));
		idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashScreenActivity.class.getName(), started.getComponent().getClassName());
		Robolectric.buildActivity(SplashScreenActivity.class, started).setup();
		// Takes the start screen that the splash started, so no intent is left over.
		launch(MainActivity.class);
	}

	// ---- the rules ----

	@Test
	public void deepLinksAreRoutedByTheirAction() throws Exception {
		String news = StandInServer.start().getBaseUrl() + "news";
		// The %20 in the link comes through as a space in the market search.
		MainActivity main = startWith("example.deeplink://market_search/farm%20animals");
		assertEquals("farm animals", nextStarted(MarketActivity.class).getStringExtra(MarketActivity.MARKET_ARGS_KEY));
		startWith("example.deeplink://appstore_popup/12");
		assertEquals("12", nextStarted(MarketActivity.class).getStringExtra(MarketActivity.MARKET_ARGS_KEY));

		// Everything after the action is the page URL, which the start screen loads in its news
		// view without starting a screen.
		main = startWith("example.deeplink://news/" + news);
		WebView page = (WebView) main.findViewById(com.alvovan.lib.R.id.news_web_view);
		assertEquals(news, shadowOf(page).getLastLoadedUrl());
		assertEquals("News", ((TextView) main.findViewById(com.alvovan.lib.R.id.newsTextView)).getText().toString());
		assertNothingStarted();

		// A creation pack opens the artist on that pack's stickers.
		startWith("example.deeplink://creation_pack/2");
		final PaintActivity paint = launch(PaintActivity.class);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return frame(paint) instanceof StickerGridFragment;
			}
		});
		assertEquals("Backgrounds", ((TextView) frame(paint).getView().findViewById(com.alvovan.lib.R.id.item_title)).getText().toString());
		assertEquals(View.GONE, paint.findViewById(com.alvovan.lib.R.id.artistProgressCoverLayout).getVisibility());
		// The guide is started after the artist, so it is taken last here.
		nextStarted(GuideActivity.class);

		// A bad pack number and an unknown action start the app as usual.
		for (String link : new String[] {"example.deeplink://creation_pack/two", "example.deeplink://recipes/2"}) {
			main = startWith(link);
			idle();
			assertFalse(main.isFinishing());
			assertNothingStarted();
		}
	}

	@Test
	public void aPackLinkToNoPackLeavesTheArtistUsable() throws Exception {
		startWith("example.deeplink://creation_pack/9");
		final View cover = launch(PaintActivity.class).findViewById(com.alvovan.lib.R.id.artistProgressCoverLayout);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return cover.getVisibility() == View.GONE;
			}
		});
	}

	@Test
	public void backClosesTheGridBeforeTheList() throws Exception {
		PaintActivity paint = newPaint(true);
		// Two texts make more than one sticker, which is what makes Back ask before discarding
		// further on.
		click(paint, com.alvovan.lib.R.id.artist_text);
		click(paint, com.alvovan.lib.R.id.artist_text);
		openPack(paint, openPackList(paint), 0);
		View arrow = paint.findViewById(com.alvovan.lib.R.id.left_arrow);
		// The left arrow shows while the grid is open and hides again when both panels are closed.
		assertEquals(View.VISIBLE, arrow.getVisibility());
		paint.onBackPressed();
		idle();
		assertTrue(frame(paint) instanceof StickerListFragment);
		paint.onBackPressed();
		idle();
		assertNull(frame(paint));
		assertEquals(View.GONE, arrow.getVisibility());
		assertFalse(paint.isFinishing());
		// With the panels closed and more than one sticker, Back asks before discarding.
		paint.onBackPressed();
		idle();
		assertEquals(app.getString(com.alvovan.lib.R.string.discard_artist),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle());
		assertFalse(paint.isFinishing());
	}

	@Test
	public void backAsksBeforeDiscardingWhenNoPanelWasOpened() throws Exception {
		PaintActivity paint = newPaint(true);
		click(paint, com.alvovan.lib.R.id.artist_text);
		click(paint, com.alvovan.lib.R.id.artist_text);
		paint.onBackPressed();
		idle();
		assertFalse(paint.isFinishing());
		assertEquals(app.getString(com.alvovan.lib.R.string.discard_artist),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void theGuideShowsOnTheFirstOpenOnly() throws Exception {
		newPaint(true);
		assertEquals(GuideActivity.GuideType.TYPE_ARTIST, nextStarted(GuideActivity.class).getSerializableExtra(GuideActivity.EXTRA_GUIDE_TYPE));
		// Neither a second open nor a later new game shows the guide again.
		newPaint(false);
		newPaint(true);
		assertNothingStarted();
	}

	// ---- the screens ----

	/** Starts the app from the launcher with the link as data, up to the start screen. */
	MainActivity startWith(String link) throws Exception {
		// The app's own launcher intent, with the link as its data, is what the splash reads.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launcher.setData(Uri.parse(link));
		Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup();
		return launch(MainActivity.class);
	}

	/**
	 * The guide that a first open starts is left in the queue; the caller must take it or must
	 * expect it.
	 */
	PaintActivity newPaint(boolean newGame) {
		Intent intent = new Intent(app, PaintActivity.class).putExtra("newGame", newGame);
		return Robolectric.buildActivity(PaintActivity.class, intent).setup().get();
	}

	/** Started screens not looked at yet, oldest first. */
	final List<Intent> started = new ArrayList<Intent>();

	/** Waits for the next started screen, which must be of the class (any with null), and returns its intent. */
	Intent nextStarted(final Class<?> screen) throws Exception {
		// Drains Robolectric's queue on every poll, so intents started while waiting are caught as
		// well.
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Robolectric hands out the newest first.
				List<Intent> newer = new ArrayList<Intent>();
				Intent intent;
				while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
					newer.add(0, intent);
				}
				// Newer intents go after the ones already waiting, so the list stays oldest first.
				started.addAll(newer);
				return !started.isEmpty();
			}
		});
		// The oldest intent is taken; if it is of the wrong class the assertion fails rather than
		// skipping it.
		Intent intent = started.remove(0);
		if (screen != null) {
			assertEquals(screen.getName(), intent.getComponent().getClassName());
		}
		return intent;
	}

	void assertNothingStarted() {
		// Both the local list and Robolectric's own queue must be empty.
		assertTrue(started.isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Brings up the next started screen. */
	<T extends Activity> T launch(Class<T> screen) throws Exception {
		return Robolectric.buildActivity(screen, nextStarted(screen)).setup().get();
	}

	static ListView openPackList(PaintActivity paint) throws Exception {
		click(paint, com.alvovan.lib.R.id.artist_stickers);
		assertTrue(frame(paint) instanceof StickerListFragment);
		final ListView packs = (ListView) frame(paint).getView().findViewById(com.alvovan.lib.R.id.stickerPackList);
		await(new Callable<Boolean>() {
			public Boolean call() {
				// At least two rows are needed, because the tests open packs 0 and 1.
				return packs.getAdapter() != null && packs.getChildCount() > 1;
			}
		});
		return packs;
	}

	static void openPack(PaintActivity paint, final ListView packs, final int position) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return packs.getAdapter() != null && packs.getChildCount() > position;
			}
		});
		// The position is also passed as the row id; openPack waits until that row exists before
		// clicking.
		packs.performItemClick(packs.getChildAt(position), position, position);
		idle();
		assertTrue(frame(paint) instanceof StickerGridFragment);
	}

	static void clickFirstSticker(PaintActivity paint) throws Exception {
		final GridView grid = (GridView) frame(paint).getView().findViewById(com.alvovan.lib.R.id.stickerPackGridView);
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the first cell's image has been decoded into a bitmap, so the click
				// picks up a loaded sticker.
				return grid.getChildCount() > 0
						&& ((ImageView) grid.getChildAt(0).findViewById(com.alvovan.lib.R.id.stickerGridItemImageView)).getDrawable() instanceof BitmapDrawable;
			}
		});
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		idle();
	}

	/** The sticker panel shown, or null. */
	static Fragment frame(PaintActivity paint) {
		Fragment panel = paint.getSupportFragmentManager().findFragmentById(com.alvovan.lib.R.id.frame_stickerList);
		// A fragment can still be in the manager after it has been removed, so only an added one
		// counts as a shown panel.
		return panel != null && panel.isAdded() ? panel : null;
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static Bitmap lastSticker(PaintActivity paint) {
		ImageView sticker = (ImageView) paint.mStickerView.getChildAt(paint.mStickerView.getChildCount() - 1);
		return ((BitmapDrawable) sticker.getDrawable()).getBitmap();
	}

	/** Taps the creator's add cell and returns the artist screen's intent. */
	Intent addCell(Activity creator) throws Exception {
		List<View> cells = photos(creator);
		((GameCreatorGridAdapter.PhotoViewWrapper) cells.get(cells.size() - 1).getTag()).imageView.performClick();
		return nextStarted(PaintActivity.class);
	}

	static void answerDiscard(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	/** The creator's grid cells, the add cell last. */
	static List<View> photos(Activity creator) {
		List<View> cells = new ArrayList<View>();
		collectCells(creator.findViewById(com.alvovan.lib.R.id.movable_grid), cells);
		return cells;
	}

	private static void collectCells(View view, List<View> cells) {
		// A view tagged with a PhotoViewWrapper is one cell and is not searched further; other
		// view groups are searched depth first, so the cells come out in layout order.
		if (view.getTag() instanceof GameCreatorGridAdapter.PhotoViewWrapper) {
			cells.add(view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectCells(((ViewGroup) view).getChildAt(i), cells);
			}
		}
	}

	static void assertPicture(Uri uri) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Only the bounds are decoded: the saved picture is always checked to be 2048 by 1536,
		// whatever stickers it holds.
		BitmapFactory.decodeFile(uri.getPath(), options);
		assertEquals(2048, options.outWidth);
		assertEquals(1536, options.outHeight);
	}

	static File writeImage(String path, int width, int height) throws Exception {
		File file = new File(path);
		// The camera's output folder may not exist yet.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// A blank ARGB_8888 bitmap is written as PNG; for PNG the quality value has no effect.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	static void idle() {
		// Runs the tasks that are due now without moving the clock, unlike await.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, its clock too, until the condition holds (10 s at most). */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each round moves Robolectric's clock 10 ms and sleeps 5 ms of real time so that
			// background threads can progress; after 10 s of real time the assertion fails.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
	}
}
