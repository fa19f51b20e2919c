/*
 * Base for the start screen, which inflates the subclass layout as its root and replaces the
 * analytics key with the one the subclass supplies. It wires buttons for play, market, like, share
 * and quality. Play requests go through goPlay, which can first use gameNotLoaded to check the
 * game and album state in the Repository, start preparing them, show a progress dialog and
 * register Observers that call goPlay again once loading is done or report a failure. When play
 * starts, the play activity opens with the game path and the analytics key, and this activity
 * finishes. A Handler drives a decorative particle loop that pauses and resumes with the
 * lifecycle, and back presses go to an open popup first, then to the share window, and finally to
 * a double-press exit.
 */
package com.alvovan.lib.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.alvovan.lib.R;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.particle.DirectMotionParticle;
import com.alvovan.lib.particle.DirectMotionParticleSystem;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.UploadCenter;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.utils.ShareUtils;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.views.ParticleSystemView;
import com.alvovan.lib.views.popovers.SharePanel;
import com.alvovan.lib.views.popups.BasePopup;
import com.alvovan.lib.views.popups.SaveGamePopup;

import java.util.Observable;
import java.util.Observer;

import net.londatiga.android.QuickAction;

public abstract class BaseMainActivity extends NewsActivity {

	protected static final String ANALYTICS_PLAY_STARTED = "StartScreen_PlayStarted";
	protected static final String ANALYTICS_MORE_GAMES = "StartScreen_MoreGamesButton";
	protected static final String ANALYTICS_LIKE_BUTTON = "StartScreen_LikeButton";
	protected static final String ANALYTICS_ALVOVAN_DOWNLOAD = "StartScreen_DownloadAlvoVan";


	/**
	 * Time window, in milliseconds, for the second back press that exits the activity.
	 */
	private static final int BACK_DELAY = 3000;
	private boolean doubleBackToExitPressedOnce = false;
	Toast exitToast;
	
	private QuickAction shareWindow;

	private ViewGroup parentView;

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; the result becomes the content view and the root that
		// parentView returns.
		parentView = (ViewGroup) inflater.inflate(layoutForActivity(), null, false);
		setContentView(parentView);
		// Runs after BaseActivity.onCreate, so the subclass key replaces any key taken from the
		// intent. Because this happens before onStart, the session starts with that key, and a
		// null key starts no session.
		super.setFlurryKey(getFlurryKey());
	}

	protected abstract int layoutForActivity();

	@Override
	public ViewGroup parentView() {
		return parentView;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The dialog exists between resume and pause, and past a pause while it shows, so that
		// goPlay can still dismiss it. goPlay checks it for null before dismissing.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		resumeParticles();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!progressDialog.isShowing()) {
			progressDialog = null;
		}
		pauseParticles();
	}

	public abstract void openMarket(String args);

	/** Method calls a relayout of the activity's view */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		parentView().forceLayout();
	}

	/**
	 * Extras that handleIntentArgs reads: the first holds a game path to offer the save popup for,
	 * and the second holds a path whose next item gets played.
	 */
	public static final String POPULATE_GAME_KEY = "POPULATE_GAME_KEY";
	public static final String NEXT_GAME_ACTION = "NEXT_GAME_ACTION";

	// ////////////////////////////////////////
	// ========== Specific Behavior ==========
	// ////////////////////////////////////////

	abstract protected void gameLoadingFailed(Game game);

	protected void handleIntentArgs(final Bundle args) {
		if (args == null) { return; }

		final String gameToPopulate = args.getString(POPULATE_GAME_KEY);
		if (gameToPopulate != null) {
			Game game = Repository.getInstance().getItem(gameToPopulate);
			// Only games whose metaInfo.storePk is null get the save popup.
			if (game.metaInfo.storePk == null) {
				showSaveGamePopup(game);
			}
		}

		String nextGameAction = args.getString(NEXT_GAME_ACTION);
		if (nextGameAction != null) {
			Game nextGame = Repository.getInstance().getNextItem(nextGameAction);
			// goPlay can finish this activity.
			goPlay(nextGame.getPath());
		}
	}

	protected void setupMarketButton(final int id) {
		final View button = findViewById(id);
		Utils.makeButtonSelectable(button);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				visitMarket();
			}
		});
	}

	protected abstract Class<? extends MarketActivity> marketActivityClass();

	protected void setupPlayButton(final int id) {
		final View button = findViewById(id);
		Utils.makeButtonSelectable(button);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goPlay(getGamePath());
			}
		});
	}

	protected void setupPlayWithCoverButton(final int id, final Bitmap coverImage) {
		final ImageView button = (ImageView) findViewById(id);
		Utils.getDimmedImageView(button);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goPlay(getGamePath());
			}
		});

		button.setImageBitmap(coverImage);
	}
	
	protected abstract String getGamePath();

	protected void setupLikeButton(final int id) {
		final View button = findViewById(id);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareUtils.visitFacebookPage(BaseMainActivity.this);
				FlurryAgent.logEvent(getFluryPrefix() + BaseMainActivity.ANALYTICS_LIKE_BUTTON);
			}
		});
	}

	protected void setupShareButton(final int id) {
		final View button = findViewById(id);
		Utils.makeButtonSelectable(button, Utils.SelectableMode.LEFT_BOTTOM);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goShareMenu(button);
			}
		});
		// The share panel is built here, so goShareMenu needs either this setup or
		// setupSharePopupWindow to have run first.
		setupSharePopupWindow();
	}

	protected void setupSharePopupWindow() {
		shareWindow = SharePanel.quickActionMenu(this, sharePanelClass());
	}

	protected abstract String getFluryPrefix();

	protected Class<? extends SharePanel> sharePanelClass() {
		return SharePanel.class;
	}

	public void goPlay(final String gamePath) {
		// Returns when the activity is finishing, so late observer callbacks do nothing. It also
		// returns when gameNotLoaded hands the wait to observers that call goPlay again later.
		if (isFinishing() || gameNotLoaded(gamePath)) { return; };
		
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		final Intent i = new Intent(this, playActivityClass());
		i.putExtra("GAME_PATH", gamePath);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.addFlurryKeyToIntent(i);
		FlurryAgent.logEvent(getFluryPrefix() + BaseMainActivity.ANALYTICS_PLAY_STARTED);
		this.startActivity(i);
		// Finishes only after the play activity has been started.
		BaseMainActivity.this.finish();
	}

	/**
	 * Starts loading the game and its album when they are not ready yet and
	 * plays the game once loading completes.
	 * @param gamePath
	 * @return
	 * <br/>
	 * <b>false</b> - in case everything just OK, no need to load it.
	 */
	private boolean gameNotLoaded(final String gamePath) {
		// When the subclass waits for neither stage, no state is checked and the method returns
		// false, so play starts at once.
		if (waitUntilFullGameLoaded() || waitUntilFirstQuestionLoaded()) {

			final Game game = Repository.getInstance().getItem(gamePath);
			final boolean isAlbumPresented = game.getAlbum() != null;
			boolean isAlbumLoaded = isAlbumPresented && game.getAlbum().isLoaded();
			boolean isAlbumLoadingFailed = isAlbumPresented && game.getAlbum().isLoadingFailed();
			// A missing album counts as not loaded, but never as loaded, loading or failed.
			boolean isAlbumNotLoaded = isAlbumPresented ? game.getAlbum().isNotLoaded() : true;
			boolean isAlbumLoading = isAlbumPresented && game.getAlbum().isLoading();

			// Example: a game that is loaded with a loaded album returns false, and goPlay goes on
			// to start playing.
			if (game.isLoaded() && isAlbumLoaded) {
				return false;
			}else if (game.isLoadingFailed() || isAlbumLoadingFailed) {
				gameLoadingFailed(game);
				return true;
			}else if (game.isNotLoaded() || isAlbumNotLoaded) {
				game.prepareAsync(true);
				// Computed again because prepareAsync can start the album loading.
				isAlbumLoading = isAlbumPresented && game.getAlbum().isLoading();
			}

			if (game.isLoading()) {
				// In first-question mode, play starts as soon as the album has at least one ready
				// photo, without waiting.
				if (waitUntilFirstQuestionLoaded() && isAlbumPresented && game.getAlbum().getReadyPhotos().size() > 0) { return false; }

				// The game observer starts play once both are loaded, or reports a failure, or
				// hands over to an album observer while the album loads. It removes itself in each
				// of those cases and otherwise waits for the next notification.
				game.addObserver(new Observer() {

					public void update(Observable observable, Object data) {
						final Game gm = (Game) observable;
						
						final boolean isAlbumPresented = gm.getAlbum() != null;
						boolean isAlbumLoaded = isAlbumPresented && gm.getAlbum().isLoaded();
						boolean isAlbumLoadingFailed = isAlbumPresented && gm.getAlbum().isLoadingFailed();
						boolean isAlbumLoading = isAlbumPresented && gm.getAlbum().isLoading();

						if (gm.isLoaded() && isAlbumLoaded) {
							BaseMainActivity.this.goPlay(gamePath);
							observable.deleteObserver(this);
						}else if (gm.isLoadingFailed() || isAlbumLoadingFailed) {
							gameLoadingFailed(gm);
							observable.deleteObserver(this);
						}else if (isAlbumLoading) {
							observable.deleteObserver(this);
							gm.getAlbum().addObserver(new Observer() {
								public void update(Observable observable, Object data) {
									Album album = (Album) observable;
									// In first-question mode, the first ready photo is enough to
									// start play.
									if (waitUntilFirstQuestionLoaded() && album.getReadyPhotos().size() > 0) {
										goPlay(gamePath);
										observable.deleteObserver(this);
										return;
									}
									if (album.isLoadingFailed()) {
										gameLoadingFailed(gm);
										observable.deleteObserver(this);
									}else if (album.isLoaded()) {
										goPlay(gamePath);
										observable.deleteObserver(this);
									}
								}
							});
						}
					}
				});
				// The dialog stays up while loading is awaited; goPlay dismisses it when play
				// starts.
				progressDialog.show();
			} else if (isAlbumLoading) {
				// This path also covers albums whose loading was already under way before this call.
				// While the game loads, its observer above waits for the album instead.
				if (waitUntilFirstQuestionLoaded() && game.getAlbum().getReadyPhotos().size() > 0) { return false; }
				
				game.getAlbum().addObserver(new Observer() {
					public void update(Observable observable, Object data) {
						Album album = (Album) observable;
						if (album.isLoadingFailed()) {
							gameLoadingFailed(game);
							observable.deleteObserver(this);
						}else if (album.isLoaded()) {
							goPlay(gamePath);
							observable.deleteObserver(this);
						}
					}
				});
				progressDialog.show();
			}
			// True is returned even when neither branch registered an observer; goPlay then does
			// nothing more.
			return true;
		}
		return false;
	}

	protected abstract boolean waitUntilFullGameLoaded();
	
	protected abstract boolean waitUntilFirstQuestionLoaded();

	protected void goShareMenu(View button) {
		shareWindow.show(button);
	}

	@Override
	public void onBackPressed() {

		// Handled in order: an open popup first (hidden unless it consumes the press), then the
		// share window, then the exit check.
		if ((currentPopup != null) && (currentPopup.isPopupShown() == true)) {
			if (currentPopup.onBackPressed() == false) {
				currentPopup.hide();
			}
		}else if ((shareWindow != null) && (shareWindow.isShowing())) {
			shareWindow.dismiss();
		}else {
			// A second press within BACK_DELAY closes the activity after the hook runs.
			if (doubleBackToExitPressedOnce) {
				if (exitToast != null) {
					exitToast.cancel();
				}
				activityClosingByBackPressed();
				super.onBackPressed();
				return;
			}

			this.doubleBackToExitPressedOnce = true;
			exitToast = Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_LONG);
			exitToast.show();

			// After 3000 ms the flag resets and the toast reference is dropped, so a later press
			// starts the two-press sequence over.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					exitToast = null;
					doubleBackToExitPressedOnce = false;
				}
			}, BACK_DELAY);
		}
	}

	/**
	 * Called when the user clicks the back button twice to leave, just
	 * before the activity closes.
	 * */
	protected void activityClosingByBackPressed() {
	}

	protected abstract Class<? extends PlayGameActivity> playActivityClass();

	protected void setupChangeQualityButton(int id) {
		final View button = findViewById(id);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchQuality();
			}
		});
	}

	protected void switchQuality() {
		// Flips the stored graphics-quality preference.
		Utils.setGoodGraphicsQualitySelected(this, !Utils.isGoodGraphicsQualitySelected(this));
	}

	// ///////////////////////
	// Particle System Handling
	// ///////////////////////

	private ParticleSystemView particleView;

	protected void setupParticleSystemView(int id) {
		particleView = (ParticleSystemView) findViewById(id);
		particleView.bringSurfaceToFront();
		// On screens no larger than normal, the image is halved; for example, 200x100 becomes
		// 100x50.
		this.particleImage = BitmapFactory.decodeResource(getResources(), R.drawable.airplane);

		if (!Utils.isScreenLargerThanNormal(this)) {
			this.particleImage = Bitmap.createScaledBitmap(particleImage, particleImage.getWidth() / 2, particleImage.getHeight() / 2, true);
		}

		setupParticleHandler();
	}

	protected Bitmap getScaledImage(Bitmap bmp) {
		Log.d("Bitmap", "Bitmap gets scaled background");
		// Scaled to the display's full width and height, without keeping the aspect ratio.
		return Bitmap.createScaledBitmap(bmp, getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight(), true);
	}

	/**
	 * Returns a background Bitmap. If you override this function in your
	 * activity, then this setting will be used.
	 * */
	protected Bitmap getBackgroundImage() {
		// Displays wider than 960 pixels get the large background.
		final int drawableId = getWindowManager().getDefaultDisplay().getWidth() > 960 ? R.drawable.bg_main_large : R.drawable.bg_main;
		final Bitmap bmp = BitmapFactory.decodeResource(getResources(), drawableId);
		final Bitmap result = getScaledImage(bmp);
		// Recycles the source only when scaling made a new bitmap, because the result can be the
		// source itself.
		if (result != bmp) {
			bmp.recycle();
		}
		return result;
	}

	private Handler particleHandler = new Handler();
	private boolean particlesPaused = false;
	private Bitmap particleImage;

	/** Reset particle handler to start particles */
	public void setupParticleHandler() {
		if (particleView != null) {
			particleHandler.removeCallbacks(particleAddRunnable);
			// Removing callbacks first leaves one pending start, and the first particle appears
			// after 5000 ms.
			particleHandler.postDelayed(particleAddRunnable, 5000);
		}
	}

	/**
	 * Adds a particle only when none is alive. After 1000 ms, unless emitting has been paused or
	 * stopped meanwhile, it registers itself as the disappear listener, so the next particle
	 * appears when the current one leaves.
	 */
	private Runnable particleAddRunnable = new Runnable() {
		@Override
		public void run() {
			if (particlesPaused == false) {
				if (particleView.isParticlesAlive() == false) {
					// The bounding box uses the view's size at the moment the runnable runs.
					final Point boundingBox = new Point(particleView.getWidth(), particleView.getHeight());
					DirectMotionParticle newParticle = DirectMotionParticleSystem.createHorizontalParticle(particleImage, boundingBox);
					newParticle.setRotating(false);
					particleView.addParticle(newParticle);
				}

				particleHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (particlesPaused == false) {
							particleView.setOnParticleDisapperListener(particleAddRunnable);
						}
					}
				}, 1000);
			}
		}
	};

	protected void pauseParticles() {
		if (particleView != null) {
			// The flag also stops the delayed listener registration that is already posted, and
			// removeCallbacks cancels a pending start.
			particlesPaused = true;
			particleHandler.removeCallbacks(particleAddRunnable);
			particleView.pauseDrawing();
		}
	}

	protected void resumeParticles() {
		if (particleView != null) {
			// Drawing resumes before the flag clears, and the next particle is scheduled again
			// with the 5000 ms delay.
			particleView.resumeDrawing(true);
			particlesPaused = false;
			setupParticleHandler();
		}
	}

	/**
	 * Works like a pause, but drawing goes on and the given listener replaces the add runnable, so
	 * the caller hears when the current particle leaves and no new one follows.
	 */
	protected void stopEmittingParticles(Runnable particleDisappearListener) {
		if (particleView != null) {
			particlesPaused = true;
			particleHandler.removeCallbacks(particleAddRunnable);
			particleView.setOnParticleDisapperListener(particleDisappearListener);
		}
	}

	protected ParticleSystemView getParticleSystemView() {
		return particleView;
	}

	private BasePopup currentPopup;

	public void showSaveGamePopup(final Game game) {

		// Three gates run in order: connectivity, then publish options (whose load starts here,
		// with a request to retry), then login. A user who is not logged in sees nothing.
		if (!ConnectionManager.isConnectedToInternet(this)) {
			Toast.makeText(this, "No internet connection...", Toast.LENGTH_SHORT).show();
			return;
		}

		if (!UploadCenter.getInstance().isPublishOptionsLoaded()) {
			Toast.makeText(this, "Publish options are not loaded. Please try again later...", Toast.LENGTH_SHORT).show();
			UploadCenter.getInstance().loadPublishOptions(this);
			return;
		}

		if (LoginManager.getInstance().isLoggedIn()) {
			final SaveGamePopup sgPopup = new SaveGamePopup(this, null);
			sgPopup.prepare();
			// The typeface is applied before the popup joins the view tree.
			Utils.setTypefaceToAllObject(sgPopup, boldTypeface);

			// MATCH_PARENT for width and height, so the popup covers the whole root.
			parentView().addView(sgPopup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			sgPopup.setListener(new BasePopup.PopupListener() {

				@Override
				public void popupDidDisappear(BasePopup popup) {
					// Removing the popup and clearing currentPopup lets later back presses fall
					// through to the share window and exit handling.
					parentView().removeView(popup);
					currentPopup = null;
				}

				@Override
				public void popupDidAppear(BasePopup popup) {
				}
			});
			// Set before showing, so that a back press during the show reaches the popup.
			currentPopup = sgPopup;
			sgPopup.showWithGame(game);
		}
	}

	// ////////////////////////////////////////
	// ========== Managing lifecycle =========
	// ////////////////////////////////////////

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void visitMarket() {
		ShareUtils.visitMarket(this, marketActivityClass());
		FlurryAgent.logEvent(getFluryPrefix() + BaseMainActivity.ANALYTICS_MORE_GAMES);
	}

	protected abstract String getFlurryKey();
}
