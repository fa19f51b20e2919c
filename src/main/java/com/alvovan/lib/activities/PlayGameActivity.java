/*
 * Runs one play session of a Game. The Game is looked up in Repository under the intent's
 * GAME_PATH and wrapped in a GamePlayer. The screen lays out the game area and a slide-in page
 * menu inside a PlayHorizontalScrollView, and answers GamePlayer events by toggling scrolling, the
 * next-slide button, a video fragment and the end-of-game popup. The scroll listener attaches the
 * page list, its shadows and a dim overlay only while the menu is at least partly open, fading
 * them by scroll offset against THRESHOLD, which setupWidth derives on first measure. Pausing
 * comes from onPause and screen-off broadcasts; resuming goes through a modal dialog whose button
 * calls resume. finilize releases and nulls the player, views and adapter, so several late
 * callbacks check gamePlayer or popup for null first.
 */
package com.alvovan.lib.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.alvovan.lib.R;
import com.alvovan.lib.fragments.VideoFragment;
import com.alvovan.lib.listeners.LoginStatusListener;
import com.alvovan.lib.listeners.ShareListener;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.UiManager;
import com.alvovan.lib.particle.ScaledImageCache;
import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.BookCoverType;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.utils.OnSwipeTouchListener;
import com.alvovan.lib.utils.ShareUtils;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.views.HorizontalScrollView;
import com.alvovan.lib.views.PlayGameView;
import com.alvovan.lib.views.PlayHorizontalScrollView;
import com.alvovan.lib.views.popovers.PopoverView;
import com.alvovan.lib.views.popups.GameFinishedPopup;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

/**
 * Abstract: subclasses must supply nextGame. Receives the end popup's next, like, share and exit
 * actions, and login results that replay a like or share interrupted by a login dialog.
 */
public abstract class PlayGameActivity extends NewsActivity implements GameFinishedPopup.GameFinishedPopupListener,
		LoginStatusListener {

	/**
	 * Records which end-popup action opened the login dialog, so onLogin can repeat that action
	 * afterwards.
	 */
	private static enum LoginFlowType {
		LOGIN_FOR_LIKE, LOGIN_FOR_SHARE
	};

	private static final String ANALYTICS_BUTTON_HELP = "ButtonHelp";
	private static final String ANALYTICS_BUTTON_HOME = "ButtonHome";
	private static final String ANALYTICS_BUTTON_MUTE = "ButtonMute";
	private static final String ANALYTICS_BUTTON_SELECTED_PAGE = "ButtonSelectedPage";
	private static final String ANALYTICS_PLAY_STARTED = "PlayStarted";
	private static final String ANALYTICS_PLAY_STARTED_KEY_COMPLETED = "PlayCompleted";

	private static final String ANALYTICS_CATEGORY = "Player_";

	private static final String ANALYTICS_END_SCREEN_BUTTON_NEXT = "EndScreen_ButtonNext";
	private static final String ANALYTICS_END_SCREEN_BUTTON_SHARE = "EndScreen_ButtonShare";
	private static final String ANALYTICS_END_SCREEN_BUTTON_LIKE = "EndScreen_ButtonLike";
	private static final String ANALYTICS_END_SCREEN_BUTTON_HOME = "EndScreen_ButtonHome";
	private static final String LOG_TAG = PlayGameActivity.class.getSimpleName();

	/**
	 * Used by ScrollGestureDetector.onFling. A fling counts only when it travels more than 50 px
	 * horizontally at more than 300 px/s and drifts no more than 250 px vertically.
	 */
	private static final int SWIPE_MIN_DISTANCE = 50;
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;

	private static final int SWIPE_MAX_OFF_PATH = 250;

	private PlayHorizontalScrollView scrollView;
	private ListView pagesListView;
	private ImageView pagesShadowTop;
	private ImageView pagesShadowBottom;
	private RelativeLayout menuRelativeLayout;

	private PlayGameView background;
	private TextView pageTextView;
	private ImageView playGameImageView;
	private RelativeLayout playGameFrameLayout;
	private View playGameDimView;
	private VideoFragment videoFragment;
	private View touchDisabligView;
	private GameFinishedPopup popup;
	private ViewGroup areaLinearLayout;
	private GamePlayer gamePlayer;
	/**
	 * Holds the help, back and music buttons, added by their setup methods; onGameEnds fades out
	 * and hides each one.
	 */
	private List<View> fadeOutOnFinish = new ArrayList<View>();
	/**
	 * While true, the next onResume skips the pause dialog and clears the flag. It is set in
	 * onCreate, and again before ad clicks, likes and shares, which can take the user away from
	 * the screen.
	 */
	private boolean firstTimeResume = true;
	/**
	 * True from onPause to onResume; scrollChanged will not restart the video while it is set.
	 */
	private boolean isPaused = false;
	private ViewGroup bannerframe;
	/**
	 * Read from the PREVIEW_MODE extra. In preview mode, closing does not launch the main
	 * activity, sharing is ignored, and the popup is told of the mode.
	 */
	private boolean previewMode = false;
	private ViewGroup parentView;
	private ImageButton nextSlideButton;
	private GestureDetector gestureDetector;

	private Animation fadein, fadeout;

	public static final String GAME_PATH = "GAME_PATH";
	public static final String PREVIEW_MODE = "PREVIEW_MODE";
	private String gamePath;
	private PopoverView mLoginPopover;

	public static final String GAME_STORE_PK="game_store_pk";

	public static final String VIDEO_ID_PARAMETER_KEY ="video_id";

	/**
	 * Scroll offset in pixels over which the menu fades out. It starts at 200; setupWidth replaces
	 * it with the menu width minus the game rect's left edge.
	 */
	float THRESHOLD = 200;

	@Override
	public ViewGroup parentView() {
		return parentView;
	}

	/**
	 * One row per ready photo. Both frame drawables are decoded once per adapter and shared by all
	 * rows.
	 */
	private class PagesAdapter extends ArrayAdapter<Photo> {

		BitmapDrawable frame;
		BitmapDrawable selectedFrame;

		public PagesAdapter(Context context, List<Photo> objects) {
			// getView is overridden and inflates its own layout, so the adapter's built-in
			// inflation from these ids is never reached.
			super(context, -1, -1, objects);

			Log.d("Bitmap", "Bitmap creating frames for table");
			frame = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.frame));
			selectedFrame = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.frame_selcted));

		}

		/**
		 * Loaded once per adapter, and applied only when a row is first inflated, since recycled
		 * rows keep their typeface.
		 */
		Typeface normaltypeface = Typeface.createFromAsset(getAssets(), "font-medium.ttf");

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (parent == null || gamePlayer == null) {
				return null;
			}

			View view = convertView;
			PageViewWrapper wrapper;

			// Row holder pattern: a new row is inflated and its child views cached in a
			// PageViewWrapper tag, while a recycled row reuses its tag.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.page_item, null);

				wrapper = new PageViewWrapper(view);
				Utils.setTypefaceToAllObject(view, normaltypeface);
				view.setTag(wrapper);
			} else {
				wrapper = (PageViewWrapper) view.getTag();
			}

			final Photo photo = getItem(position);
			final boolean selected = gamePlayer.isPhotoSelected(photo);

			// The thumbnail is chosen by screen density and set as the background. The image
			// drawable is cleared, so the touch tint below acts on the visible thumbnail.
			wrapper.pageImageView.setBackgroundDrawable(new BitmapDrawable(photo.getThumbImage(getContext().getResources().getDisplayMetrics().densityDpi)));
			wrapper.pageImageView.setImageDrawable(null);
			// The row for the photo GamePlayer reports as selected gets the selected frame and
			// white text; the other rows get the plain frame and blue text.
			wrapper.frameView.setBackgroundDrawable(selected ? selectedFrame : frame);
			wrapper.pageTextView.setTextColor(selected ? Color.WHITE : 0xFF0FA6DB);
			wrapper.questionTextView.setTextColor(!selected ? 0xFF0FA6DB : Color.WHITE);
			// Labels are one-based: position 0 shows "P. 1".
			wrapper.pageTextView.setText("P. " + (position + 1));
			wrapper.questionTextView.setText(gamePlayer.getPageActionDescription(position));

			// Tapping the row jumps to that page; notifyDataSetChanged redraws the rows so the
			// selected frame moves to the new page.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					goPage(position);
					notifyDataSetChanged();

				}
			});

			// Consumes every event on the thumbnail by returning true, so the row click listener
			// is not reached from there. The thumbnail darkens while pressed and navigates only if
			// the finger lifts inside it.
			wrapper.pageImageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						// Overlays black at alpha 25 of 255, about 10%, on the thumbnail only.
						v.getBackground().setColorFilter(Color.argb(25, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
						v.invalidate();
						break;
					}
					case MotionEvent.ACTION_UP: {
						v.getBackground().clearColorFilter();
						Rect r = new Rect();
						v.getHitRect(r);
						v.invalidate();

						// getX/getY are relative to the view, and getHitRect is in parent
						// coordinates. Adding left and top converts the lift point; for a view at
						// left 20, a lift at x 30 tests 50 against the rect.
						if (r.contains((int) event.getX() + v.getLeft(), (int) event.getY() + v.getTop())) {
							goPage(position);
							notifyDataSetChanged();
						}

						v.invalidate();
						break;
					}
					case MotionEvent.ACTION_CANCEL: {
						v.getBackground().clearColorFilter();
						v.invalidate();
						break;
					}
					}
					return true;
				}
			});
			return view;
		}
	}

	/**
	 * Posted 50 ms after a scroll finishes on pre-Ice Cream Sandwich devices. It drops the
	 * snapshot image, puts the live game view back on top with the dim view over it, and raises
	 * the popup above both when it is showing.
	 */
	Runnable showBackgroundRunnbale = new Runnable() {

		@Override
		public void run() {
			Log.v("OnScrollListener", "OnScrollListener showBackgroundRunnbale");
			playGameFrameLayout.removeView(playGameImageView);
			playGameImageView.setImageBitmap(null);
			background.bringToFront();
			playGameDimView.bringToFront();
			scrollView.requestLayout();
			updateNextButtonVisibility(false);
			if (popupShown()) {
				Log.v("OnScrollListener", "OnScrollListener popup.bringToFront()");
				popup.bringToFront();
			}
		}
	};

	/**
	 * Attached 500 ms after setupViews. inWork pairs each snapshot taken in scrollStarted with one
	 * restore in scrollFinished.
	 */
	private PlayHorizontalScrollView.OnScrollListener scrollListener = new PlayHorizontalScrollView.OnScrollListener() {
		Handler handler = new Handler();

		Runnable hideBackgroundRunnable = new Runnable() {

			@Override
			public void run() {
				Log.v("OnScrollListener", "OnScrollListener hideBackgroundRunnable");
				background.clearAnimation();
				playGameFrameLayout.removeView(background);
				playGameDimView.bringToFront();
				scrollView.requestLayout();
			}
		};

		boolean inWork = false;

		@Override
		public void scrollStarted() {
			// Below Ice Cream Sandwich, the live view is swapped for a bitmap of its current frame
			// during a scroll. The bitmap uses the same layout params, drawing is paused, and the
			// live view is removed 50 ms later. On newer versions nothing happens here and inWork
			// stays false.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (!inWork) {
					inWork = true;
					Log.v("PlayHorizontalScrollView", "PlayHorizontalScrollView scrollStarted");
					playGameImageView.setImageBitmap(null);
					playGameImageView.setImageBitmap(background.renderCurrentFrame());
					playGameImageView.setLayoutParams(background.getLayoutParams());
					if (playGameImageView.getParent() == null) {
						playGameFrameLayout.addView(playGameImageView);
					}
					playGameDimView.bringToFront();
					background.pauseDrawing();
					scrollView.requestLayout();

					// Cancelling both pending runnables stops a show queued by an earlier finish
					// from undoing this hide.
					handler.removeCallbacks(hideBackgroundRunnable);
					handler.removeCallbacks(showBackgroundRunnbale);

					handler.postDelayed(hideBackgroundRunnable, 50);
				}
			}
		}

		@Override
		public void scrollFinished() {
			// Scroll events that arrive after finilize or a broken-game exit are ignored.
			if (gamePlayer == null) {
				return;
			}
			// Re-enabling scrolling and switching audio happen on every finish. The block below
			// runs only after a snapshot was taken in scrollStarted.
			enableScrollView();
			handleScrollFinishedAudioEvent();
			if (inWork) {
				inWork = false;
				Log.v("PlayHorizontalScrollView", "PlayHorizontalScrollView scrollFinished");

				// A closed menu detaches the list, shadows and dim view; an open one attaches any
				// that are missing, matching what scrollChanged does at zero and non-zero alpha.
				if (scrollView.isClosed()) {

					if (pagesListView.getParent() != null) {
						menuRelativeLayout.removeView(pagesListView);
						Log.d("ListView", "Removed-2");
					}
					if (pagesShadowTop.getParent() != null) {
						menuRelativeLayout.removeView(pagesShadowTop);
					}
					if (pagesShadowBottom.getParent() != null) {
						menuRelativeLayout.removeView(pagesShadowBottom);
					}
					if (playGameDimView.getParent() != null) {
						playGameFrameLayout.removeView(playGameDimView);
					}
				} else {
					if (pagesListView.getParent() == null) {
						menuRelativeLayout.addView(pagesListView);
						Log.d("ListView", "Added-2");
					}
					if (pagesShadowTop.getParent() == null) {
						menuRelativeLayout.addView(pagesShadowTop);
					}
					if (pagesShadowBottom.getParent() == null) {
						menuRelativeLayout.addView(pagesShadowBottom);
					}
					if (playGameDimView.getParent() == null) {
						playGameFrameLayout.addView(playGameDimView);
					}
				}

				if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					background.resumeDrawing(true);
					if (background.getParent() == null) {
						// Re-added at index 0, under its siblings, until showBackgroundRunnbale
						// brings it forward 50 ms later.
						playGameFrameLayout.addView(background, 0);
					}
					handler.removeCallbacks(hideBackgroundRunnable);
					handler.removeCallbacks(showBackgroundRunnbale);
					handler.postDelayed(showBackgroundRunnbale, 50);
				}
				bringNextButtonToFront();
				playGameDimView.bringToFront();
				scrollView.requestLayout();
				// If the end popup is up, scrolling is locked again after the enable above. Both
				// calls run in order when made on the UI thread.
				if (popupShown()) {
					disableScrollView();
				}
			}
		}

		@Override
		public void autoScrollStarted() {
			disableScrollView();
		}

		// l is the horizontal scroll offset. alpha = max(0, (THRESHOLD - l) / THRESHOLD); with
		// THRESHOLD 200, l = 50 gives 0.75 and any l of 200 or more gives 0, which detaches the
		// menu views.
		@Override
		public void scrollChanged(int l, int t, int oldl, int oldt) {
			if (pagesListView == null || playGameDimView == null || playGameFrameLayout == null)
				return;
			float alpha = Math.max(0f, (THRESHOLD - l) / THRESHOLD);
			if (alpha > 0) {
				if (pagesListView.getParent() == null) {
					menuRelativeLayout.addView(pagesListView);
					Log.d("ListView", "Added-1");
				}
				if (pagesShadowTop.getParent() == null) {
					menuRelativeLayout.addView(pagesShadowTop);
				}
				if (pagesShadowBottom.getParent() == null) {
					menuRelativeLayout.addView(pagesShadowBottom);
				}
				if (playGameDimView.getParent() == null) {
					playGameFrameLayout.addView(playGameDimView);
				}

				// A visible menu pauses the video. Once the menu is fully hidden, the video
				// restarts only when neither the pause dialog nor the paused state is in effect.
				if (videoFragment != null) {
					videoFragment.pause();
				}

				// A zero-length animation with fillAfter keeps the given alpha applied to each
				// menu view after it ends.
				AlphaAnimation alphaMenu = new AlphaAnimation(alpha, alpha);
				alphaMenu.setDuration(0);
				alphaMenu.setFillAfter(true);
				Log.d("ListView", "alpha " + alpha + " l=" + l);
				pagesListView.startAnimation(alphaMenu);
				pagesShadowTop.startAnimation(alphaMenu);
				pagesShadowBottom.startAnimation(alphaMenu);
				playGameDimView.startAnimation(alphaMenu);
			} else {
				if (pagesListView.getParent() != null) {
					menuRelativeLayout.removeView(pagesListView);
					Log.d("ListView", "Removed-1");
				}

				if (pagesShadowTop.getParent() != null) {
					menuRelativeLayout.removeView(pagesShadowTop);
				}
				if (pagesShadowBottom.getParent() != null) {
					menuRelativeLayout.removeView(pagesShadowBottom);
				}
				if (playGameDimView.getParent() != null) {
					playGameFrameLayout.removeView(playGameDimView);
				}
				if (videoFragment != null && pauseDialog == null && !isPaused) {
					videoFragment.play();
				}
			}
		}
	};

	/**
	 * Receives Flurry ad callbacks; only a click and a received ad take action here.
	 */
	FlurryAdListener listener = new FlurryAdListener() {

		@Override
		public void onAdClicked(String adSpace) {
			// With the popup up, the return from the ad consumes firstTimeResume instead of
			// showing the pause dialog. The dim overlay fades in and scrolling is locked.
			if (popupShown()) {
				firstTimeResume = true;
			}
			disableScrollView();
			if (playGameDimView.getParent() == null) {
				playGameFrameLayout.addView(playGameDimView);
			}
			playGameDimView.startAnimation(fadein);
		}

		@Override
		public void onAdClosed(String adSpace) {
		}

		@Override
		public void onAdOpened(String adSpace) {
		}

		@Override
		public void onApplicationExit(String adSpace) {
		}

		@Override
		public void onRenderFailed(String adSpace) {
		}

		@Override
		public void onVideoCompleted(String adSpace) {
		}

		@Override
		public boolean shouldDisplayAd(String adSpace, FlurryAdType adType) {
			return true;
		}

		@Override
		public void spaceDidFailToReceiveAd(String adSpace) {
		}

		@Override
		public void spaceDidReceiveAd(final String adSpace) {
			// Displays the ad into bannerframe on the UI thread, whatever thread delivers the
			// callback.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					FlurryAds.displayAd(PlayGameActivity.this, adSpace, bannerframe);
				}
			});
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("PlayGameActivity", "onCreate");

		// Registered before super.onCreate, and unregistered in onDestroy.
		initializeReceiver();

		super.onCreate(savedInstanceState);

		mContext = this;

		gamePath = getIntent().getStringExtra(GAME_PATH);
		previewMode = getIntent().getBooleanExtra(PREVIEW_MODE, false);

		parentView = (ViewGroup) getLayoutInflater().inflate(R.layout.play_game_layout, null);

		setContentView(parentView);

		// setupViews must run first, since the later setup methods use its fields. setupGamePlayer
		// must also precede them, because the popup and page list read the game from gamePlayer.
		setupViews();
		setupGamePlayer();
		// Without a repository or a game path, setupGamePlayer has finished the activity.
		if (gamePlayer == null) {
			return;
		}
		// setupWidth reads the first ready photo, so a game with none cannot be shown. The dialog
		// closes the activity on OK or cancel, and gamePlayer is nulled so onPostResume never
		// starts the game.
		if (gamePlayer.getGame().getAlbum().getReadyPhotos() == null || gamePlayer.getGame().getAlbum().getReadyPhotos().isEmpty()) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setCancelable(true);
			dialog.setMessage("This game is broken");
			dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					closeActivity();
				}
			});

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					closeActivity();
				}
			});
			dialog.create().show();
			gamePlayer = null;
			return;
		}
		background.setGamePlayer(gamePlayer);
		setupHelpButton();
		setupExitButton();
		setupPageButton();
		setupSwitchMusicButton();
		setupPopover();

		// The game's cover type picks both the window background color and the scroll view's
		// background.
		BookCoverType.Type coverType = BookCoverType.typeWithInt(gamePlayer.getGame().getCoverType());
		parentView.setBackgroundColor(BookCoverType.colorForType(coverType));
		BookCoverType.setBackgroundResource(scrollView, coverType);

		// Sizes depend on the real scroll view size, so setupWidth runs once, on the first measure
		// pass.
		scrollView.setMeasureListener(new HorizontalScrollView.OnMeasureListener() {

			@Override
			public void measureInvoked(boolean firstTime, int widthMeasureSpec, int heightMeasureSpec) {
				if (firstTime) {
					setupWidth(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
				}
			}
		});

		firstTimeResume = true;

		initScrollButtons();

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event){
		// Views receive every event first. The value returned is the gesture detector's, whatever
		// the views did with the event, or false when onCreate returned before creating it.
		super.dispatchTouchEvent(event);
		return gestureDetector != null && gestureDetector.onTouchEvent(event);
	}

	/**
	 * Finds the views. The snapshot image, the dim view, the page list and its shadows start
	 * detached; the fields keep them, and the scroll listeners re-add them as needed.
	 */
	private void setupViews() {
		scrollView = (PlayHorizontalScrollView) findViewById(R.id.swipeLeftScrollView);
		menuRelativeLayout = (RelativeLayout) findViewById(R.id.menuRelativeLayout);
		areaLinearLayout = (ViewGroup) findViewById(R.id.areaLinearLayout);

		background = (PlayGameView) findViewById(R.id.background_player_layout);
		playGameFrameLayout = (RelativeLayout) findViewById(R.id.play_frame_layout);
		playGameImageView = (ImageView) findViewById(R.id.play_game_image_view);
		playGameFrameLayout.removeView(playGameImageView);
		playGameDimView = findViewById(R.id.play_game_dim_view);
		playGameFrameLayout.removeView(playGameDimView);
		pageTextView = (TextView) findViewById(R.id.page_text_view);
		if (Utils.isLargeScreen(this)) {
			pageTextView.setTextSize(pageTextView.getTextSize() * 1.15f);
		}
		pagesListView = (ListView) findViewById(R.id.pages_list_view);
		pagesShadowTop = (ImageView) findViewById(R.id.pages_shadow_top);
		pagesShadowBottom = (ImageView) findViewById(R.id.pages_shadow_bottom);
		menuRelativeLayout.removeView(pagesListView);
		menuRelativeLayout.removeView(pagesShadowTop);
		menuRelativeLayout.removeView(pagesShadowBottom);

		// A touch on the dim overlay closes the menu and is consumed, so nothing underneath
		// receives it.
		playGameDimView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				scrollView.closeNavigation();
				return true;
			}
		});

		nextSlideButton = (ImageButton) findViewById(R.id.next_slide_button);
		// A tap, a left swipe or an upward swipe all advance the slide; a right swipe does
		// nothing.
		nextSlideButton.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public void onSwipeTop() {
				goNext();
			}

			@Override
			public void onSwipeRight() {
			}

			@Override
			public void onSwipeLeft() {
				goNext();
			}

			@Override
			public void onClick() {
				goNext();
			}

			private void goNext() {
				// Disabled at once, so repeated taps cannot advance twice.
				// updateNextButtonVisibility enables it again when it next shows.
				nextSlideButton.setEnabled(false);
				if (gamePlayer != null) {
					gamePlayer.nextSlideClickled();
				}
			}
		});

		bannerframe = (ViewGroup) findViewById(R.id.bannerframe);

		touchDisabligView = findViewById(R.id.touch_disabling_view);
		// Swallows every touch. disableScrollView makes it visible, and enableScrollView sets it
		// to GONE.
		touchDisabligView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		fadein = AnimationUtils.loadAnimation(this, R.anim.fadein);
		fadeout = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		// When a fadeout animation ends, the game view and then the next button are brought to the
		// front.
		fadeout.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				background.bringToFront();
				bringNextButtonToFront();
			}
		});

		// Until the listener is attached 500 ms later, scroll events are not passed to
		// scrollListener.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				scrollView.setScrollListener(scrollListener);
			}
		}, 500);
	}

	public View playGameFrameLayout() {
		return playGameFrameLayout;
	}

	/**
	 * Lifting a finger on scrollingButton toggles the menu. Returning false lets the button's own
	 * touch handling run too.
	 */
	private void initScrollButtons() {
		View.OnTouchListener scrollTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					runAction();
				}
				return false;
			}

			private void runAction() {
				if (!scrollView.isClosed()) {
					scrollView.closeNavigation();
				} else {
					scrollView.openNavigation();
				}
			}
		};
		findViewById(R.id.scrollingButton).setOnTouchListener(scrollTouchListener);

		// onDown returns true so GestureDetector keeps tracking the gesture and can report a
		// fling. It is fed every touch through dispatchTouchEvent.
		class ScrollGestureDetector extends GestureDetector.SimpleOnGestureListener{
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
			@SuppressLint("NewApi")
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					if(scrollView.isScrollable()){
						try {
							// A fling that moves more than 250 px vertically is not treated as a
							// horizontal swipe.
							if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
								return false;
							Log.d("Left Swipe", String.format("value = %f", findViewById(R.id.additionalTouchDetectingView).getX()));
							// A leftward fling closes the menu; a rightward one opens it only if
							// it starts left of additionalTouchDetectingView. For example, start x
							// 600, end 500 at velocity -800 gives 100 > 50 and 800 > 300, so the
							// menu closes.
							if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
								Log.d("Left Swipe", "Left Swipe");
								scrollView.closeNavigation();
							} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
									&& e1.getX() < findViewById(R.id.additionalTouchDetectingView).getX()) {
								Log.d("Right Swipe", "Right Swipe");
								scrollView.openNavigation();
							} else {
								Log.d("Not Swipe", " SWIPE_MIN_DISTANCE or SWIPE_THRESHOLD_VELOCITY");
							}
						} catch (Exception e) {
							// nothing
						}
					}
				}
				// Always returns false, so the gesture detector never reports an event as handled.
				return false;
			}
		}
		gestureDetector = new GestureDetector(this, new ScrollGestureDetector());
	}

	/**
	 * Screen-off pauses play. Screen-on asks for the pause dialog, which is not shown when the
	 * popup is up or a dialog already exists.
	 */
	BroadcastReceiver mReceiver = new ScreenReceiver();

	class ScreenReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				Log.v("PlayGameActivity", "ACTION_SCREEN_OFF");
				pause();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				Log.v("PlayGameActivity", "ACTION_SCREEN_ON");
				showPauseDialog();
			}
		}

	}

	private void initializeReceiver(){
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mReceiver, filter);
	}

	/**
	 * Derives the layout from the measured size. For example, at density 2 the menu is 500 px and
	 * the padding 10 px, so a 1280x800 window fits the game into 1280x780. If gameRect spans left
	 * 100 to right 1180, THRESHOLD = 400 and the scrolling area is 1680 wide.
	 */
	private void setupWidth(int w, int h) {
		Log.d("setupWidth", "w: " + w + " h: " + h);
		int widthMenu = (int) Utils.convertDpToPixel(250, this);
		int padding = (int) Utils.convertDpToPixel(5, this);

		Rect windowRect = new Rect(0, 0, w, h - padding * 2);
		Rect gameRect = gamePlayer.getGame().gameAspectFit(windowRect);

		int widthGameArea = gameRect.width();

		THRESHOLD = widthMenu - gameRect.left;
		int widthFull = w + (int) THRESHOLD;

		// The popup is as wide as the whole area, and its content begins THRESHOLD pixels in.
		popup.setPadding((int) THRESHOLD, 0, 0, 0);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthFull, ViewGroup.LayoutParams.MATCH_PARENT);
		areaLinearLayout.setLayoutParams(params);

		findViewById(R.id.pattern_fill_view).setBackgroundResource(R.drawable.tt_pattern);

		RelativeLayout.LayoutParams backgroundParams = (RelativeLayout.LayoutParams) background.getLayoutParams();
		backgroundParams.width = widthGameArea;
		backgroundParams.height = gameRect.height();
		background.setLayoutParams(backgroundParams);

		playGameDimView.setLayoutParams(backgroundParams);

		// onCreate has already checked that the list of ready photos is not empty. The first
		// photo, decoded at the game size, is shown as the foreground, and a puzzle-engine photo
		// also gets the loading dialog.
		Photo firstPhoto = gamePlayer.getGame().getAlbum().getReadyPhotos().get(0);

		Bitmap photo0Bitmap = firstPhoto.getImage(backgroundParams.width, backgroundParams.height).first;
		background.setForeground(new BitmapDrawable(getResources(), photo0Bitmap));
		if(firstPhoto.getEngineType() == Photo.EngineType.PUZZLE_ENGINE){
			background.showLoadingProgressDialog();
		}

		RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(widthFull, ViewGroup.LayoutParams.MATCH_PARENT);
		popup.setLayoutParams(popupParams);
		popup.prepare();

		FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(widthMenu, ViewGroup.LayoutParams.MATCH_PARENT);
		menuRelativeLayout.setLayoutParams(menuParams);

		touchDisabligView.setLayoutParams(menuParams);

		View rightView = findViewById(R.id.right_side_image_view);
		RelativeLayout.LayoutParams rightViewParams = (RelativeLayout.LayoutParams) rightView.getLayoutParams();
		// The right-side view fills from the game's right edge to the window edge; in the example
		// above, 1280 - 1180 = 100 px.
		rightViewParams.width = w - gameRect.right;
		rightView.setLayoutParams(rightViewParams);
	}

	@Override
	protected void onPause() {
		Log.d("PlayGameActivity", "PlayGameActivity onPause" );
		super.onPause();
		// Pauses the player, drawing and video, but shows no dialog; onResume decides whether one
		// is needed.
		isPaused = true;
		pause();
	}

	@Override
	protected void onResume() {
		isPaused = false;
		Log.v("PlayGameActivity", "PlayGameActivity onResume" );
		FlurryAgent.onEvent("PlayGameActivity shown");
		FlurryAgent.onPageView();
		super.onResume();

		// The menu is closed on every resume.
		if (scrollView != null) {
			scrollView.closeNavigation();
		}

		// A showing popup is made visible and raised again, with drawing resumed and scrolling
		// locked behind it.
		if (popupShown()) {
			Log.d("PlayGameActivity", "PlayGameActivity popupShown");
			popup.setVisibility(View.VISIBLE);
			popup.bringToFront();
			if (background != null) {
				background.resumeDrawing(true);
			}
			disableScrollView();
		}

		//Show pause dialog for all cases except first time resumed
		if (firstTimeResume) {
			firstTimeResume = false;
		} else {
			showPauseDialog();
		}

	}

	/**
	 * Before the game has started, it waits for the next layout pass and scrolls to the right end.
	 * The game starts 100 ms later. The listener removes itself, so this runs once per
	 * registration.
	 */
	@Override
	protected void onPostResume() {
		Log.v("PlayGameActivity", "PlayGameActivity onPostResume" );
		super.onPostResume();
		if (gamePlayer != null && !gamePlayer.isGameStarted()) {
			scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					scrollView.fullScroll(View.FOCUS_RIGHT);
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							if(gamePlayer != null){
								gamePlayer.startGame();
								FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_PLAY_STARTED);
							}
						}
					}, 100);
					scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}

		if (!showInGameAd()) {
			schelduleInGameAds();
		}
	}

	/**
	 * Re-posts itself every 15 seconds until showInGameAd returns true. It stops scheduling once
	 * gamePlayer is null when a repost is due.
	 */
	private void schelduleInGameAds() {
		if (gamePlayer != null) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (!showInGameAd()) {
						schelduleInGameAds();
					}
				}
			}, 15 * 1000);
		}
	}

	private boolean showInGameAd() {
		return false;

	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v("PlayGameActivity", "onStop");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// finilize runs before super.onDestroy, and the receiver registered in onCreate is
		// released last.
		finilize();
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	/**
	 * Releases the game. Scrolling is locked first, then the adapter is detached and the game view
	 * and player are finalized and nulled. Nulling popup makes popupShown false and skips the
	 * delayed popup in onGameEnds. A second call skips everything already nulled.
	 */
	private void finilize() {
		Log.v("PlayGameActivity", "PlayGameActivity finilize" );
		disableScrollView();
		if (scrollView != null) {
			scrollView.finilize();
		}
		if (pagesListView != null) {
			pagesListView.setAdapter(null);
		}
		pagesListView = null;

		if (background != null) {
			background.finilize();
		}
		background = null;
		
			if(gamePlayer != null){
				gamePlayer.finilize();
			}
		gamePlayer = null;
		popup = null;
		System.gc();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.wtf("PlayGameActivity", "PlayGameActivity onSaveInstanceState");
	}

	/**
	 * A missing repository or game path finishes the activity and leaves gamePlayer null. A path
	 * whose item is not a Game throws IllegalArgumentException out of onCreate.
	 */
	private void setupGamePlayer() {
		if (Repository.getInstance() == null) {
			Log.e("PlayGameActivity", "PlayGameActivity for some reason Repository is null");
			finish();
			return;
		}
		if (gamePath == null) {
			Log.e("PlayGameActivity", "PlayGameActivity for some reason gamePath is null");
			finish();
			return;
		}

		Object gameObject = Repository.getInstance().getItem(gamePath);

		if (gameObject == null || !Game.class.isInstance(gameObject)) {
			throw new IllegalArgumentException("You must provide valid game GAME_PATH to Intent: " + gamePath);
		}

		Game game = (Game) gameObject;
		gamePlayer = new GamePlayer(game, this);

		// Maps GamePlayer events onto the ad, next-button, scrolling, video and popup state.
		gamePlayer.setListener(new GamePlayer.GameEventsListener() {

			@Override
			public void gameStarted() {
			}

			@Override
			public void animationStarted() {
				Log.d("GameEventsListener", "GameEventsListener animationStarted");
				hideAd();
				updateNextButtonVisibility(true);
			}

			@Override
			public void playVideo(String videoId, Pair<Float, Float> timeframeFloat, Double[] affineTransform) {
				// Each transform entry is multiplied by the view's path scale: scale 0.5 turns
				// [2,0,0,2,100,40] into [1,0,0,1,50,20]. A null transform yields six null entries.
				float scale = background.getPathScale();
				Double[] newTransform = new Double[6];
				if (affineTransform != null) {
					for (int j = 0; j < affineTransform.length; j++) {
						newTransform[j] = affineTransform[j] * scale;
					}
				}
				initializeVideo(videoId, timeframeFloat, newTransform);
			}

			@Override
			public void animationFinished() {
				Log.d("GameEventsListener", "GameEventsListener animationFinished");
				enableScrollView();
				showAd();
				updateNextButtonVisibility(false);
			}

			@Override
			public void transitionStarted() {
				// Scrolling is locked during transitions only on Ice Cream Sandwich and newer;
				// animationFinished unlocks it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					disableScrollView();
				}
				hideVideo();
				updateNextButtonVisibility(true);
			}

			@Override
			public void gameFinshedWithResult(int stars, int starsSum, Pair<Integer, Boolean> rank) {
				hideVideo();
				updateNextButtonVisibility(true);
				// The popup receives the result before onGameEnds fades the controls out and later
				// shows it.
				popup.setup(stars, starsSum, rank);
				onGameEnds();
			}
		});

	}

	/**
	 * Builds the banner's rectangle from its layout edges, and requests an ad only when the
	 * current question does not lie under it.
	 */
	protected void showAd() {
		View bannerFrameLayout = findViewById(R.id.bannerframeLayout);
		Rect r = new Rect(bannerFrameLayout.getLeft(), bannerFrameLayout.getTop(), bannerFrameLayout.getRight(), bannerFrameLayout.getBottom());
		if (background != null && !background.getIsCurrentQuestionUnderBanner(r)) {
			showInGameAd();
		}
	}

	protected void hideAd() {
	}

	/**
	 * Runs on the UI thread. Scrolling is locked, and the touch-absorbing view, sized to the menu
	 * in setupWidth, covers the menu area on top.
	 */
	private void disableScrollView() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				scrollView.setScrollingEnabled(false);
				scrollView.requestDisallowInterceptTouchEvent(true);
				touchDisabligView.setVisibility(View.VISIBLE);
				touchDisabligView.bringToFront();
			}
		});
	}

	/**
	 * Unlocks scrolling and hides the touch blocker. With the menu open, the rows are redrawn so
	 * the highlight follows the current photo, and the list scrolls when that photo is off screen;
	 * with rows 3..7 visible and photo 9 current, it scrolls to 9.
	 */
	private void enableScrollView() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				scrollView.setScrollingEnabled(true);
				scrollView.requestDisallowInterceptTouchEvent(false);
				touchDisabligView.setVisibility(View.GONE);
				if (!scrollView.isClosed() && pagesListView != null) {
					Log.d("ListView", "Accessed-1");
					((PagesAdapter) pagesListView.getAdapter()).notifyDataSetChanged();
					if (pagesListView.getFirstVisiblePosition() > gamePlayer.getCurrentPhotoIndex() || pagesListView.getLastVisiblePosition() <= gamePlayer.getCurrentPhotoIndex()) {
						pagesListView.smoothScrollToPosition(gamePlayer.getCurrentPhotoIndex());
					}
				}
			}
		});
	}

	/**
	 * Registered in fadeOutOnFinish; a tap asks the player to show help.
	 */
	private void setupHelpButton() {
		View button = findViewById(R.id.help_button);
		fadeOutOnFinish.add(button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_BUTTON_HELP);
				gamePlayer.showHelp();
			}
		});
	}

	private void setupExitButton() {
		View button = findViewById(R.id.back_button);
		Utils.makeButtonSelectable(button);
		fadeOutOnFinish.add(button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_BUTTON_HOME);
				closeActivity();
			}
		});
	}

	/**
	 * The page label shows "current/total" on each change. The list adapter is built from the
	 * game's ready photos, looked up again through gamePath.
	 */
	private void setupPageButton() {
		if(gamePlayer != null){
			gamePlayer.setPageChangedListener(new GamePlayer.OnPageChangedListener() {
				@Override
				public void pageChanged(int newPageNum, int maxPages) {
					pageTextView.setText(newPageNum + "/" + maxPages);
				}
			});

			Game game = Repository.getInstance().getItem(gamePath);

			List<Photo> readyPhotos = game.getAlbum().getReadyPhotos();
			pagesListView.setAdapter(new PagesAdapter(this, readyPhotos));
		}

	}

	/**
	 * Needs gamePlayer to be set, since the popup is given its game.
	 */
	private void setupPopover() {
		popup = (GameFinishedPopup) findViewById(R.id.popup);
		popup.setPreviewMode(previewMode);
		popup.setListener(this);
		popup.setGame(gamePlayer.getGame());
	}

	private void setupSwitchMusicButton() {
		final ImageButton button = (ImageButton) findViewById(R.id.switch_music_button);
		Utils.makeButtonSelectable(button);
		fadeOutOnFinish.add(button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_BUTTON_MUTE);
				// Toggles music in the player and mirrors the returned state on the button.
				boolean result = gamePlayer.switchMusic();
				// A true result means music now plays; the no-music icon shows it is off.
				// makeButtonSelectable is applied again after the background changes.
				button.setBackgroundResource(result ? R.drawable.music_btn : R.drawable.no_music_btn);
				Utils.makeButtonSelectable(button);
			}
		});
	}

	/**
	 * Non-null while the pause dialog is showing; this blocks a second dialog, and resume clears
	 * it.
	 */
	AlertDialog pauseDialog = null;
	static Configuration oldConfig;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (oldConfig == null) {
			oldConfig = newConfig;
		}
		// Always hand the first configuration received to the superclass

		super.onConfigurationChanged(oldConfig);
	}

	/**
	 * Stops the player, game drawing and video; none of these are released, so resume can restart
	 * them.
	 */
	public void pause() {
		if (gamePlayer != null) {
			gamePlayer.pause();
		}
		if (background != null) {
			background.pauseDrawing();
		}
		if (videoFragment != null) {
			videoFragment.pause();
		}
	}

	/**
	 * Undoes pause: restarts the player and drawing, dismisses the dialog, closes the menu,
	 * restarts the video, removes the dim overlay and unlocks scrolling.
	 */
	public void resume() {
		if (gamePlayer != null) {
			gamePlayer.resume();
		}
		if (background != null) {
			background.resumeDrawing(true);
		}
		if (pauseDialog != null) {
			pauseDialog.dismiss();
		}
		pauseDialog = null;
		if (scrollView != null) {
			scrollView.closeNavigation();
		}
		if (videoFragment != null) {
			videoFragment.play();
		}
		if (playGameDimView != null && playGameFrameLayout != null) {
			playGameFrameLayout.removeView(playGameDimView);
		}
		enableScrollView();
	}

	protected void goPage(int i) {
		FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_BUTTON_SELECTED_PAGE);
		// The menu is closed before the player jumps, so the chosen page shows straight away.
		scrollView.closeNavigation();
		gamePlayer.goToPhoto(i);
	}

	private void showPauseDialog() {
		if (popupShown()) {
			return;
		}
		if (pauseDialog != null) {
			return;
		}
		// Not cancelable, so only the Resume button, through resume, leaves the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Game paused").setPositiveButton("Resume", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				resume();
			}
		}).setCancelable(false);

		pauseDialog = builder.show();
	}

	@Override
	public void onGameExit() {
		FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_END_SCREEN_BUTTON_HOME);
		closeActivity();
	}

	/**
	 * Outside preview mode it returns to the main activity. finilize releases the game before
	 * finish.
	 */
	private void closeActivity() {
		if (!previewMode) {
			launchMainActivity();
		}

		finilize();
		this.finish();
	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}

	@Override
	public void onGameLike(final View view) {
		FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_END_SCREEN_BUTTON_LIKE);

		// When logged in, a fresh profile is fetched and the like is toggled by whether the album
		// is already liked; a failed fetch does nothing. Otherwise the action and view are stored,
		// and onLogin calls this method again after login.
		if (LoginManager.getInstance().isLoggedIn()) {

			ContentManager.getInstance().getProfileFromServer(new RequestListener() {
				@Override
				public void onRequestSucceed(Object data) {
					if (ContentManager.getInstance().getProfile().isAlbumLiked(gamePlayer.getGame().metaInfo.storePk)) {
						unlikeAlbum(view);
					} else {
						likeGame(view);
					}
				}

				@Override
				public void onRequestFailed(String errorMessage) {
				}

				@Override
				public void onRequestGetsVolleyError(VolleyError error) {
				}
			});

		} else {
			mLoginType = LoginFlowType.LOGIN_FOR_LIKE;
			mSelectedView = view;
			LoginManager.getInstance().showLoginDialog(this);
		}
		firstTimeResume = true;
	}

	/**
	 * On success the button shows the unliked icon and the profile is fetched again; either
	 * failure shows the unlike error toast.
	 */
	private void unlikeAlbum(final View view) {
		ContentManager.getInstance().unlikeAlbum(new RequestListener() {
			@Override
			public void onRequestSucceed(Object data) {
				((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.like2));

				updateProfileDataFromServer();
			}

			@Override
			public void onRequestFailed(String errorMessage) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.unlikeError), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onRequestGetsVolleyError(VolleyError error) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.unlikeError), Toast.LENGTH_LONG).show();
			}
		}, gamePlayer.getGame().metaInfo.storePk);
	}

	/**
	 * On success the button shows the liked icon and the profile is fetched again; either failure
	 * shows the like error toast.
	 */
	private void likeGame(final View view) {
		ContentManager.getInstance().likeAlbum(new RequestListener() {
			@Override
			public void onRequestSucceed(Object data) {
				((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.like_score_post));

				updateProfileDataFromServer();
			}

			@Override
			public void onRequestFailed(String errorMessage) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.likeError), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onRequestGetsVolleyError(VolleyError error) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.likeError), Toast.LENGTH_LONG).show();
			}
		}, gamePlayer.getGame().metaInfo.storePk);
	}

	/**
	 * Fetches the profile again after a like change, logging the outcome.
	 */
	private void updateProfileDataFromServer() {
		ContentManager.getInstance().getProfileFromServer(new RequestListener() {
			@Override
			public void onRequestSucceed(Object data) {
				Log.d(LOG_TAG,"Update profile data");
			}

			@Override
			public void onRequestFailed(String errorMessage) {
				Log.e(LOG_TAG, "failed to update profile data");
			}

			@Override
			public void onRequestGetsVolleyError(VolleyError error) {
				Log.e(LOG_TAG, "failed to update profile data");
			}
		});
	}

	@Override
	public void onGameNext() {
		FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_END_SCREEN_BUTTON_NEXT);
		Bundle extras = new Bundle();
		// The next item's store key is passed to the main activity under GAME_STORE_PK.
		extras.putString(GAME_STORE_PK, Repository.getInstance().getNextItem(gamePath).metaInfo.storePk);
		launchMainActivity(extras);
		finish();
		finilize();
	}

	@Override
	public void onGameShare(final View view) {
		if (!previewMode) {
			FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_END_SCREEN_BUTTON_SHARE);
			shareGame(view);
			firstTimeResume = true;
		}
	}

	/**
	 * Routes ShareUtils callbacks. A needed login stores a pending share for onLogin, a needed
	 * upload opens the save popup, and a progress dialog is shown while the description loads.
	 */
	private void shareGame(final View view) {
		ShareUtils.shareGame(this, Repository.getInstance().getItem(gamePath), new ShareListener() {
			@Override
			public void onLoginNeeded() {
				mLoginType = LoginFlowType.LOGIN_FOR_SHARE;
				mSelectedView = view;
				LoginManager.getInstance().showLoginDialog(mContext);
			}

			@Override
			public void onUploadToServerNeeded() {
				UiManager.getInstance().showSaveGamePopup(mContext, parentView, gamePlayer.getGame());
			}

			@Override
			public void onGetDescriptionStart() {
				mProgressDialog = new ProgressDialog(mContext);
				mProgressDialog.setMessage(getResources().getText(R.string.loading_label));
				mProgressDialog.show();
			}

			@Override
			public void onGetDescriptionFinished() {
				// Relies on onGetDescriptionStart having created mProgressDialog.
				mProgressDialog.cancel();
			}
		});
	}

	/**
	 * Starts the balloons, fades and hides each registered control, and shows the popup after the
	 * fade; a 500 ms fade shows it at 600 ms.
	 */
	public void onGameEnds() {
		FlurryAgent.logEvent(ANALYTICS_CATEGORY + ANALYTICS_PLAY_STARTED_KEY_COMPLETED);
		background.startEmittingBaloons();
		Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		for (View view : fadeOutOnFinish) {
			view.startAnimation(fadeOut);
			view.setVisibility(View.GONE);
		}
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// popup is null if finilize ran during the delay, and then nothing is shown.
				if (popup != null) {
					Utils.setTypefaceToAllObject(popup, boldTypeface);
					popup.show();
					disableScrollView();
					showAd();
				}
			}
		}, fadeOut.getDuration() + 100);

	}

	/**
	 * False after finilize and whenever the popup reports itself hidden.
	 */
	public boolean popupShown() {
		return popup != null && popup.isPopupShown();
	}

	/**
	 * Tells the player whether the menu is closed; audio plays only while the menu is closed and
	 * stops while it is open.
	 */
	private void handleScrollFinishedAudioEvent() {
		gamePlayer.setNavigationClosed(scrollView.isClosed());
		if (scrollView.isClosed()) {
			gamePlayer.startAudio();
		} else {
			gamePlayer.stopAudio();
		}

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d("onLowMemory", "onLowMemory");
		ScaledImageCache.purgeCache();
	}

	@Override
	protected boolean shouldShowNews() {
		return false;
	}

	//HELPERS
	private void updateNextButtonVisibility(boolean forceDisableNextButton) {
		// With forceDisableNextButton true the button is hidden; otherwise the player decides.
		// Only VISIBLE-to-INVISIBLE and INVISIBLE-to-VISIBLE changes are made, and a GONE button
		// is left alone. Showing fades the button in and enables it.
		if (nextSlideButton == null || gamePlayer == null) {
			return;
		}

		boolean shouldShowNextSlideButton = false;

		if (!forceDisableNextButton) {
			shouldShowNextSlideButton = gamePlayer.shouldShowNextSlideButton();
		}

		nextSlideButton.clearAnimation();

		if (!shouldShowNextSlideButton && nextSlideButton.getVisibility() == View.VISIBLE) {
			nextSlideButton.setVisibility(View.INVISIBLE);
			nextSlideButton.setEnabled(false);
		} else if (shouldShowNextSlideButton && nextSlideButton.getVisibility() == View.INVISIBLE) {
			nextSlideButton.setVisibility(View.VISIBLE);
			nextSlideButton.startAnimation(fadein);
			nextSlideButton.setEnabled(true);
		}

		bringNextButtonToFront();
	}

	/**
	 * After bringToFront changes the child order, the parent's requestLayout makes the new
	 * stacking take effect.
	 */
	private void bringNextButtonToFront() {
		if (nextSlideButton != null) {
			nextSlideButton.bringToFront();
			nextSlideButton.getParent().requestLayout();
		}
	}

	@SuppressLint("NewApi")
	private void initializeVideo(final String videoID, final Pair<Float, Float> timeframe, final Double[] affineTransform){
		// Starts a video only when an id is given, the fragment container exists and no video is
		// already showing.
		if(videoID != null){
			if(findViewById(R.id.fragment_container) != null){
				if( videoFragment == null) {
					// Resolves the stream URL off the UI thread. Network and encoding errors leave
					// the result null.
					AsyncTask<String,String,Uri> asyncTask = new AsyncTask<String, String, Uri>() {
						@Override
						protected Uri doInBackground(String... params) {
							Uri returnObject = null;

							if(params.length >= 1 && params[0] instanceof  String){
								try {
									returnObject = Uri.parse(Utils.calculateYouTubeUrl(Utils.getYoutubeQuality(PlayGameActivity.this),true,params[0]));
								} catch (ClientProtocolException e) {
									e.printStackTrace();
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

							return returnObject;
						}

						@Override
						protected void onPostExecute(Uri uri) {
							super.onPostExecute(uri);
							// finilize has run if the screen was closed while the URL was resolved.
							if (gamePlayer == null) {
								return;
							}

							videoFragment = new VideoFragment();
							videoFragment.setVideoRange(timeframe);
							videoFragment.setAffineTransform(affineTransform);

							Bundle bundle = new Bundle();

							// A null URI leaves the fragment without a video_id argument.
							if(uri != null){
								bundle.putString(VIDEO_ID_PARAMETER_KEY,uri.toString());
							}

							videoFragment.setArguments(bundle);
							videoFragment.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									hideVideo();
									if (gamePlayer != null) {
										gamePlayer.videoDidFinishPlaying();
									}
								}
							});
							// The URL may arrive after the screen was left and its state saved.
							getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, videoFragment).commitAllowingStateLoss();
							scrollView.animateToSide();
							//Pause if scrollView closed
							if (scrollView.isClosed()) {
								videoFragment.pause();
							}

						}
					};

					// On Honeycomb and newer, execute runs tasks one at a time, so the thread pool
					// is requested explicitly.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoID);
					}
					else {
						asyncTask.execute(videoID);
					}
				}
			}
		}
	}

	/**
	 * Removes the fragment and nulls the field, so the next playVideo event can create a new one.
	 */
	private void hideVideo()
	{
		if ( videoFragment != null )
		{
			getSupportFragmentManager().beginTransaction().remove(videoFragment).commitAllowingStateLoss();
			scrollView.animateToSide();
			videoFragment = null;
		}
	}
	//Login fields
	private LoginFlowType mLoginType;
	/**
	 * The view handed to the like or share action, kept so onLogin can repeat that action with it.
	 */
	private View mSelectedView;

	//Login listener methods
	@Override
	public void onLogin() {
		// Repeats the action that opened the login dialog, using the view stored with it.
		switch(mLoginType){
			case LOGIN_FOR_LIKE:
				onGameLike(mSelectedView);
				break;
			case LOGIN_FOR_SHARE:
				shareGame(mSelectedView);
				break;
			default:
				break;
		}
	}

	@Override
	public void onLogout() {
	}

	protected abstract void nextGame();

	/**
	 * Caches the child views of a page row so recycled rows skip repeated findViewById calls.
	 */
	private static class PageViewWrapper {
		ImageView pageImageView;
		TextView pageTextView;
		TextView questionTextView;
		View frameView;

		PageViewWrapper(View source) {
			pageImageView = (ImageView) source.findViewById(R.id.page_image_view);
			pageTextView = (TextView) source.findViewById(R.id.page_text_view);
			questionTextView = (TextView) source.findViewById(R.id.question_text_view);
			frameView = source.findViewById(R.id.frame_relative_layout);
		}
	}

	//ProgressDialog
	private Activity mContext;
	/**
	 * Created when a share starts loading its description and cancelled when loading finishes.
	 */
	private ProgressDialog mProgressDialog;

}
