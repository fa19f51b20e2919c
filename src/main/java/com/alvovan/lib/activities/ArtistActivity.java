/*
 * Runs a picture editor where the user layers stickers, photos from the camera, the gallery or a
 * web search, and text over a 4:3 drawing area, then saves or shares a screenshot of the frame.
 * onCreate inflates the layout, restores the pending camera file URI, finds the views and wires
 * the buttons, and only then acts on any deep link extra. Picked images come back through
 * onActivityResult and are added as sprite stickers to mStickerView. Sticker panels are fragments
 * that share one container: the stickers button opens them, and touches or other buttons close
 * them. Done scales the frame to 2048x1536, saves it, then either opens the subclass's game
 * creator or returns the file as this activity's result.
 */
package com.alvovan.lib.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alvovan.lib.R;
import com.alvovan.lib.artist.ArtistView;
import com.alvovan.lib.artist.OnStartAnimationListener;
import com.alvovan.lib.artist.OnStickerAddedListener;
import com.alvovan.lib.artist.StickerGridFragment;
import com.alvovan.lib.artist.StickerImage;
import com.alvovan.lib.artist.StickerLayout;
import com.alvovan.lib.artist.StickerListFragment;
import com.alvovan.lib.artist.utils.ArtistUtils;
import com.alvovan.lib.common.ServerParams;
import com.alvovan.lib.listeners.StickerLoaderListener;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.UiManager;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.entities.StickerPack;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.utils.DeepLink;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.utils.Utils;
import com.viewpagerindicator.GuideActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own listener for sticker additions, drawing-area touches, sticker-layer
 * animation callbacks and button clicks, so all of these paths share the fields below.
 */
@SuppressLint("NewApi")
public abstract class ArtistActivity extends BaseActivity implements OnStickerAddedListener,
		View.OnTouchListener, OnStartAnimationListener, View.OnClickListener {

	private static final String TAG = "ArtistActivity";
	private static final String LOG_TAG = ArtistActivity.class.getSimpleName();
//	Intent Extras
	public static final String EXTRA_NEW_GAME = "newGame";
	/**
	 * Carries a parcelable DeepLink that handleDeepLinks reads once, during onCreate.
	 */
	public static final String EXTRA_DEEP_LINK = "deeplink";
	/**
	 * Key under which mOutputFileUri is kept in the saved instance state bundle.
	 */
	private static final String EXTRA_OUTPUT_FILE_URI = "outputFileUri";

	/**
	 * These codes tell onActivityResult which picker the returned data belongs to.
	 */
	protected static final int GALLERY_CAPTURE_IMAGE_REQUEST_CODE = 200;
	protected static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
	protected static final int WEB_CAPTURE_IMAGE_REQUEST_CODE = 300;
	/**
	 * Final pixel size of the saved picture; 2048/1536 reduces to the 4:3 ratio given by
	 * WIDTH_RATIO and HEIGHT_RATIO.
	 */
	public static final int desiredWidth = 2048;
	public static final int desiredHeight = 1536;
	public static final int WIDTH_RATIO = 4;
	public static final int HEIGHT_RATIO = 3;
	/**
	 * Frame whose drawing cache is captured by both the done and share actions.
	 */
	public RelativeLayout mPicFrame;

	private ImageView mStickersBtn;
	private ImageView mCameraBtn;
	private ImageView mGalleryBtn;
	private ImageView mTrashBtn;
	private StickerListFragment mStickerListFragment;
	private StickerGridFragment mStickerGridFragment;
	private ImageView mHelpBtn;
	public Button mDoneButton;
	private LinearLayout mProgressCoverLayout;
	private ImageView mTextBtn;
	private ImageView mShareArtistPictureBtn;
	private ImageView mWebSearch;
	public StickerLayout mStickerView;
	public ArtistView mArtistView;
	/**
	 * Both animations keep their end state, so the done button stays dimmed from touch down until
	 * fromAlpha runs on touch up.
	 */
	private AlphaAnimation toAlpha;
	private AlphaAnimation fromAlpha;

	/**
	 * Set just before the camera is launched and read when its result arrives; it is also written
	 * to the saved state in case the activity is recreated in between.
	 */
	private Uri mOutputFileUri;
	/**
	 * Grows by one on each addText call and picks which default string the new text sticker gets.
	 */
	private int counter = 0;
	/**
	 * From EXTRA_NEW_GAME; true sends the saved picture to the game creator, false returns it to
	 * the caller as a result.
	 */
	private boolean isNewGame = false;
	private Context mContext;
	private LinearLayout.LayoutParams mDrawingAreaLayoutParams;

	private LinearLayout mDrawingAreaLayout;
	private DeepLink mDeepLink;
	private ImageView mStickersArrow;
	/**
	 * Subclasses name the activity that receives the saved picture when a new game is being made.
	 */
	protected abstract Class<? extends BaseActivity> getGameCreatorActivityClass();
	/**
	 * Root view inflated in onCreate and handed out by parentView().
	 */
	private ViewGroup parentView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		parentView = (ViewGroup) inflater.inflate(R.layout.artist_activity_layout, null, false);
		setContentView(parentView);

		isNewGame = getIntent().getBooleanExtra(EXTRA_NEW_GAME, false);
		if (savedInstanceState != null) {
			mOutputFileUri = savedInstanceState.getParcelable(EXTRA_OUTPUT_FILE_URI);
		}
		// initViews has to run first: setBtns makes mDoneButton selectable, and handleDeepLinks
		// shows mProgressCoverLayout, and both fields are only assigned in initViews.
		initViews();
		setBtns();
		handleDeepLinks();
	}

	/**
	 * The camera's output file outlives a recreation of the screen while the camera app is open.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(EXTRA_OUTPUT_FILE_URI, mOutputFileUri);
	}

	/**
	 * A creation-pack link keeps the progress cover up while the pack list loads; showStickerPack
	 * hides it again in each of its callbacks. A web-search link hides the cover because another
	 * activity opens on top.
	 */
	private void handleDeepLinks() {
		mDeepLink = getIntent().getParcelableExtra(EXTRA_DEEP_LINK);
		if(mDeepLink != null) {
			mProgressCoverLayout.setVisibility(View.VISIBLE);
			switch (mDeepLink.getAction()) {
				case CREATION_PACK:
					mProgressCoverLayout.setVisibility(View.VISIBLE);
					// The last path segment must be a decimal pack key: a URI ending in "/17"
					// opens pack 17. A non-numeric segment makes Integer.parseInt throw
					// NumberFormatException.
					int stickerPackPk = Integer.parseInt(mDeepLink.getUri().getLastPathSegment());
					showStickerPack(stickerPackPk);
					break;
				case WEB_SEARCH:
					mProgressCoverLayout.setVisibility(View.GONE);
					String searchKey = mDeepLink.getUri().getLastPathSegment();
					webSearch(searchKey);
					break;
				default: break;
			}
		}

	}

	@Override
	public ViewGroup parentView(){
		return parentView;
	}

	/**
	 * Sizes the drawing area to 4:3 from the device height. The division happens first, so a
	 * height of 722 gives 240 * 4 = 960 rather than 962.
	 */
	private void setLayoutParams() {
		int height = UiUtils.getDeviceMetrics(this).getHeight();
		int width = (height / 3) * 4;
		int screenSize = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screenSize <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			mDrawingAreaLayoutParams = new LinearLayout.LayoutParams(width, height);
			mDrawingAreaLayout = (LinearLayout) findViewById(R.id.artistDrawingArea);
			mDrawingAreaLayout.setLayoutParams(mDrawingAreaLayoutParams);
		} else {
			// On screens larger than normal, the height loses 16 density units and gains 8-unit
			// margins above and below. At a ratio of 2 that is 32 px shorter with 16 px margins,
			// while the width is still computed from the full height.
			mDrawingAreaLayoutParams = new LinearLayout.LayoutParams(width, (int) (height - (16 * deviceDensityRatio())));
			mDrawingAreaLayoutParams.setMargins(0, (int) (8 * deviceDensityRatio()), 0, (int) (8 * deviceDensityRatio()));
			mDrawingAreaLayout = (LinearLayout) findViewById(R.id.artistDrawingArea);
			mDrawingAreaLayout.setLayoutParams(mDrawingAreaLayoutParams);
		}
	}

	/**
	 * Maps the density bucket to a scale factor. Any bucket not listed leaves the result at 0, so
	 * the large-screen branch then gets no shrink and no margins.
	 */
	private float deviceDensityRatio() {
		float current = 0;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			current = 1.5f;
			break;
		case DisplayMetrics.DENSITY_LOW:
			current = 0.75f;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			current = 1f;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			current = 2f;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			current = 3f;
			break;
		}
		return current;
	}

	private void initViews() {
		// This must come before the touch listener is set below, because it is what assigns
		// mDrawingAreaLayout.
		setLayoutParams();
		mArtistView = (ArtistView) findViewById(R.id.artistView);
		mStickerView = (StickerLayout) findViewById(R.id.stickerView);
		mDoneButton = (Button) findViewById(R.id.artist_done);
		mPicFrame = (RelativeLayout) findViewById(R.id.artist_pic_frame);
		mProgressCoverLayout = (LinearLayout) findViewById(R.id.artistProgressCoverLayout);

		mStickerView.setOnStartAnimationListener(this);
		toAlpha = new AlphaAnimation(1f, 0.5f);
		toAlpha.setDuration(200);
		toAlpha.setFillAfter(true);
		fromAlpha = new AlphaAnimation(0.5f, 1f);
		fromAlpha.setDuration(200);
		fromAlpha.setFillAfter(true);
		// Touches on the drawing area reach onTouch, which forwards them to the sticker layer.
		mDrawingAreaLayout.setOnTouchListener(this);
		UiManager.getInstance().showGuide(this, GuideActivity.GuideType.TYPE_ARTIST, false);
	}

	/**
	 * Clears the background's drawable callback and drops all children. If the view is not a
	 * ViewGroup, the cast throws and the exception is only printed.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);
		try {
			((ViewGroup) view).removeAllViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Captures the frame, scales it to the target size and saves it. A save that throws or returns
	 * null shows a toast and keeps the user on the screen.
	 */
	@SuppressWarnings("deprecation")
	private void addActivity() {
		ProgressDialog progressDialog = ProgressDialog.show(this, "", "");
		System.gc();
		mPicFrame.setDrawingCacheEnabled(true);
		// The drawing cache renders the frame together with every sticker and text view laid over
		// it.
		Bitmap bigScreenShot = mPicFrame.getDrawingCache();
		System.gc();
		// The capture is stretched to exactly 2048x1536 whatever the frame's own size, and the
		// full-size cache is recycled once the copy exists.
		Bitmap screenShot = Bitmap.createScaledBitmap(bigScreenShot, desiredWidth, desiredHeight,
				false);
		bigScreenShot.recycle();
		mPicFrame.setDrawingCacheEnabled(false);

		File savedFile;
		try {
			savedFile = ArtistUtils.saveBitmapToFile(this, screenShot, ArtistUtils.SaveImageType.OTHER);
			screenShot.recycle();
		} catch (Exception e) {
			e.printStackTrace();
			progressDialog.dismiss();
			Toast.makeText(this, "Can't save image on your device", Toast.LENGTH_LONG).show();
			return;
		}
		progressDialog.dismiss();

		if (savedFile == null) {
			Toast.makeText(this, "Can't save image on your device", Toast.LENGTH_LONG).show();
			return;
		}
		// Views are emptied only after the file is safely written, just before this activity
		// finishes.
		unbindDrawables(mPicFrame);

		if (isNewGame) {
			Intent startGame = new Intent(ArtistActivity.this, getGameCreatorActivityClass());
			startGame.setData(Uri.fromFile(savedFile));
			startActivity(startGame);
			finish();
		} else {
			// The launching intent is reused, so any extras it carried go back to the caller
			// together with the file URI.
			Intent resultIntent = getIntent();
			resultIntent.setData(Uri.fromFile(savedFile));
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}

	private void setBtns() {
		mStickersBtn = (ImageView) findViewById(R.id.artist_stickers);
		mCameraBtn = (ImageView) findViewById(R.id.artist_camera);
		mGalleryBtn = (ImageView) findViewById(R.id.artist_gallery);
		mWebSearch = (ImageView) findViewById(R.id.artist_search);
		mTextBtn = (ImageView) findViewById(R.id.artist_text);
		mShareArtistPictureBtn = (ImageView) findViewById(R.id.artist_share_picture);
		mTrashBtn = (ImageView) findViewById(R.id.artist_trash);
		mHelpBtn = (ImageView) findViewById(R.id.artist_help);

		Utils.makeButtonSelectable(mShareArtistPictureBtn);
		Utils.makeButtonSelectable(mDoneButton);

		mStickersBtn.setOnClickListener(this);
		mCameraBtn.setOnClickListener(this);
		mTextBtn.setOnClickListener(this);
		mGalleryBtn.setOnClickListener(this);
		mWebSearch.setOnClickListener(this);
		mTrashBtn.setOnClickListener(this);
		mShareArtistPictureBtn.setOnClickListener(this);
		mHelpBtn.setOnClickListener(this);
		mDoneButton.setOnClickListener(this);
		// This arrow is shown while the sticker list is open and hidden whenever a panel closes.
		mStickersArrow = (ImageView) findViewById(R.id.left_arrow);

	}

	/**
	 * Confirming finishes the screen, and when not in new-game mode it first sets RESULT_CANCELED.
	 * Cancelling only closes the dialog.
	 */
	private void showDiscardDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Log.d(TAG, "Intent Class: " + getIntent().getComponent().flattenToString());
		builder.setTitle(R.string.discard_artist);
		builder.setMessage(R.string.discard_artist_text);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isNewGame) {
					finish();
				} else {
					Intent resultIntent = getIntent();
					setResult(RESULT_CANCELED, resultIntent);
					finish();
				}
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Only RESULT_OK is handled; cancelled pickers add nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bitmap = null;
		if (resultCode == RESULT_OK) {
			if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
				// This reads the file the camera wrote to, at the URI stored before launch or
				// restored in onCreate.
				bitmap = Utils.getRotatedBitmapFromFile(mOutputFileUri.getPath());
				StickerImage image = new StickerImage(this, ServerParams.STICKER_SPRITE);
				// Images over 700 px on either side are halved: 1600x1200 becomes 800x600, while
				// 700x500 is added as is.
				if (bitmap.getWidth() > 700 || bitmap.getHeight() > 700) {
					image.setImageBitmap(Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2,
							bitmap.getHeight() / 2, false));
				} else {
					image.setImageBitmap(bitmap);
				}
				mStickerView.addView(image);

			} else if (requestCode == GALLERY_CAPTURE_IMAGE_REQUEST_CODE) {
				Uri chosenImageUri = data.getData();

				try {

					bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), chosenImageUri);

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A failed load leaves bitmap null, so the user gets a toast instead of an empty
				// sticker.
				if (bitmap != null) {
					StickerImage image = new StickerImage(this, ServerParams.STICKER_SPRITE);
					if (bitmap.getWidth() > 700 || bitmap.getHeight() > 700) {
						image.setImageBitmap(Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2,
								bitmap.getHeight() / 2, false));
					} else {
						image.setImageBitmap(bitmap);
					}
					mStickerView.addView(image);
				} else {
					Toast.makeText(this, "Some error was occurred while loading image",	Toast.LENGTH_SHORT).show();
				}
			} else if(requestCode == WEB_CAPTURE_IMAGE_REQUEST_CODE){

				// The web picker returns a string URI in an extra, not in the intent's data. That
				// image is added without the 700 px halving.
				Uri selectedImage =  Uri.parse((String) data.getExtras().get(ImageFromWebActivity.EXTRA_DATA));

				bitmap = Utils.getRotatedBitmapFromFile(Utils.getRealPathFromURI(selectedImage, this));

				StickerImage image = new StickerImage(this, ServerParams.STICKER_SPRITE);
				image.setImageBitmap(bitmap);
				mStickerView.addView(image);

			}
		}

	}

	/**
	 * Sprites become movable views on the sticker layer; stickers of any other type are loaded as
	 * the drawing's background.
	 */
	@Override
	public void onStickerImageAdded(StickerImage sticker) {
		if(sticker.getStickerType()==ServerParams.STICKER_SPRITE){
			mStickerView.addView(sticker);
		}
		else{
			mArtistView.setAsyncBackgroundSticker(sticker);
		}

	}

	/**
	 * Touch down on any part of the screen that is not consumed closes the sticker panels and dims
	 * the done button; touch up restores it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			closeOpenFragments();
			mDoneButton.startAnimation(toAlpha);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			mDoneButton.startAnimation(fromAlpha);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Whether the event counts as consumed is decided entirely by the sticker layer.
		return mStickerView.onTouch(v, event);
	}

	public void hideStickersArrow() {
		mStickersArrow.setVisibility(View.GONE);
	}

	/**
	 * Back first pops a visible panel, since panels are added with a back stack entry. With no
	 * panel showing, a sticker layer holding more than one child asks before discarding; otherwise
	 * the screen closes normally.
	 */
	@Override
	public void onBackPressed() {
		if (mStickerListFragment != null) {
			if (mStickerGridFragment != null && mStickerGridFragment.isVisible()) {
				super.onBackPressed();
			} else if (mStickerListFragment.isVisible()) {
				mStickersArrow.setVisibility(View.GONE);
				super.onBackPressed();
			} else {
				if (mStickerView.getChildCount() > 1) {
					showDiscardDialog();
				} else {
					if (mStickerListFragment.isVisible()) {
						mStickersArrow.setVisibility(View.GONE);
					}
					super.onBackPressed();
				}
			}
		} else if (mStickerView.getChildCount() > 1) {
			showDiscardDialog();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onUserTouchEvent(int action) {
		if (action == MotionEvent.ACTION_DOWN) {
			closeOpenFragments();
			mDoneButton.startAnimation(toAlpha);
		} else if (action == MotionEvent.ACTION_UP) {
			mDoneButton.startAnimation(fromAlpha);
		}
	}

	/**
	 * Closes at most one panel per call, checking the grid before the list. Each panel's child
	 * back stack is popped before the fragment itself is removed.
	 */
	private void closeOpenFragments() {
		if (mStickerGridFragment != null && mStickerGridFragment.isAdded()
				&& mStickerGridFragment.isVisible()) {
				mStickerGridFragment.getChildFragmentManager().popBackStackImmediate();
				getSupportFragmentManager().beginTransaction().remove(mStickerGridFragment).commit();
				mStickersArrow.setVisibility(View.GONE);
		}
		else if (mStickerListFragment != null && mStickerListFragment.isAdded()
				&& mStickerListFragment.isVisible()) {
				mStickerListFragment.getChildFragmentManager().popBackStackImmediate();
				getSupportFragmentManager().beginTransaction().remove(mStickerListFragment).commit();
				mStickersArrow.setVisibility(View.GONE);
		}
	}

	/**
	 * The point is in the drawing area's own coordinates, for example (480, 360) for a 960x720
	 * area. Both values are 0 before layout.
	 */
	public Point getScreenMidPoint(){

		int mid_x=mDrawingAreaLayout.getWidth()/2;
		int mid_y=mDrawingAreaLayout.getHeight()/2;
		return new Point(mid_x, mid_y);

	}

	@Override
	public void onClick(View v) {

		int viewId = v.getId();

		if (viewId == R.id.artist_stickers)
		{
			// The stickers button toggles the panel, and a loading error closes whatever was
			// opened.
			if (stickerPanelsClosed())
			{
				showStickers(new StickerLoaderListener()
				{
					@Override
					public void onLoadingError()
					{
						closeOpenFragments();
					}
				});
			}
			else
			{
				closeOpenFragments();
			}
		}
		else
		{
			if (viewId == R.id.artist_camera)
			{
				takePhotoFromCamera();
			}
			else if (viewId == R.id.artist_text)
			{
				addText();
			}
			else if (viewId == R.id.artist_gallery)
			{
				takePhotoFromGallery();
			}
			else if (viewId == R.id.artist_search)
			{
				webSearch("");
			}
			else if (viewId == R.id.artist_trash)
			{
				showDiscardDialog();
			}
			else if (viewId == R.id.artist_share_picture)
			{
				shareArtistPicture();
			}
			else if (viewId == R.id.artist_help)
			{
				UiManager.getInstance().showGuide(this, GuideActivity.GuideType.TYPE_ARTIST, true);
			}
			else if (viewId == R.id.artist_done)
			{
				addActivity();
			}
			// Every other button closes the panels after its action, including after done.
			closeOpenFragments();
		}

	}

	private boolean stickerPanelsClosed()
	{
		boolean result = true;
		if (mStickerGridFragment != null && mStickerGridFragment.isVisible())
			result = false;
		if (mStickerListFragment != null && mStickerListFragment.isVisible())
			result = false;
		return result;
	}

	/**
	 * Needs a network connection; without one, the user only gets a toast. A new list fragment is
	 * built on every call and shown in frame_stickerList with a back stack entry, so Back removes
	 * it.
	 */
	private void showStickers(StickerLoaderListener stickerLoaderListener)
	{

		if (ConnectionManager.isConnectedToInternet(this))
		{
			mStickersArrow.setVisibility(View.VISIBLE);
			mStickerListFragment = new StickerListFragment(stickerLoaderListener);

			if (mStickerListFragment.isAdded())
			{
				if (mStickerListFragment.isVisible())
				{
					getSupportFragmentManager().beginTransaction().remove(mStickerListFragment).commit();
					mStickersArrow.setVisibility(View.GONE);
				}
				else
				{
					getSupportFragmentManager().beginTransaction().addToBackStack(null)
							.setCustomAnimations(R.anim.card_slide_in, R.anim.card_slide_out)
							.replace(R.id.frame_stickerList, mStickerListFragment).commit();
				}
			}
			else
			{
				getSupportFragmentManager().beginTransaction().addToBackStack(null)
						.setCustomAnimations(R.anim.card_slide_in, R.anim.card_slide_out)
						.add(R.id.frame_stickerList, mStickerListFragment).commit();
			}
		}
		else
		{
			Toast.makeText(this, getResources().getString(R.string.no_network_connection_toast), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The grid takes the list's place in the shared container and is put on the back stack, so
	 * Back goes back to the list. A grid that is already showing is removed instead, which makes
	 * this a toggle.
	 */
	public void showStickerGridFragment(StickerGridFragment stickerGridFragment)
	{
		this.mStickerGridFragment = stickerGridFragment;
		if (mStickerGridFragment.isAdded())
		{
			if (mStickerGridFragment.isVisible())
			{
				getSupportFragmentManager().beginTransaction().remove(mStickerGridFragment).commit();
				mStickersArrow.setVisibility(View.GONE);
			}
			else{
				getSupportFragmentManager().beginTransaction().addToBackStack(null)
						.setCustomAnimations(R.anim.fadein, R.anim.fadeout)
						.replace(R.id.frame_stickerList, mStickerGridFragment).commit();
			}
		}
		else{
			getSupportFragmentManager().beginTransaction().addToBackStack(null)
					.setCustomAnimations(R.anim.fadein, R.anim.fadeout)
					.replace(R.id.frame_stickerList, mStickerGridFragment).commit();
		}
	}

	/**
	 * The stickers toolbar passes an empty key and a deep link passes its own. The chosen image
	 * comes back under WEB_CAPTURE_IMAGE_REQUEST_CODE.
	 */
	private void webSearch(String searchKey) {

		if(ConnectionManager.isConnectedToInternet(this)) {
			Intent webPickerIntent = new Intent(this, ImageFromWebActivity.class);
			webPickerIntent.putExtra(ImageFromWebActivity.EXTRA_SEARCH_KEY, searchKey);
			startActivityForResult(webPickerIntent, WEB_CAPTURE_IMAGE_REQUEST_CODE);
		} else {
			Toast.makeText(this, getResources().getString(R.string.no_network_connection_toast), Toast.LENGTH_SHORT).show();
		}
	}

	private void shareArtistPicture() {

		// The click sound's player frees itself when playback completes.
		MediaPlayer player = MediaPlayer.create(this, R.raw.camera_click);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();

		mProgressCoverLayout.setVisibility(View.VISIBLE);
		Handler handler = new Handler();
		// The capture runs one second later on this thread, while the progress cover is showing.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				mPicFrame.setDrawingCacheEnabled(true);
				// The cache bitmap is copied before the cache is disabled, so the copy still holds
				// the pixels afterwards.
				Bitmap screenShot = Bitmap.createBitmap(mPicFrame.getDrawingCache());
				mPicFrame.setDrawingCacheEnabled(false);

				File savedFile;
				try {
					savedFile = ArtistUtils.saveBitmapToFile(mContext, screenShot,
							ArtistUtils.SaveImageType.SHARING);
				} catch (Exception e) {
					e.printStackTrace();
					// handled below as a file that could not be made
					savedFile = null;
				}

				if (savedFile != null) {
					Log.i("File", savedFile.getAbsolutePath());
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("image/jpeg");
					// The share sheet gets a file URI typed as JPEG, and the cover is hidden once
					// the chooser starts.
					share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(savedFile));
					startActivity(Intent.createChooser(share, "Share Image"));
					mProgressCoverLayout.setVisibility(View.INVISIBLE);
				} else {
					mProgressCoverLayout.setVisibility(View.INVISIBLE);
					Toast.makeText(ArtistActivity.this, "Error creating screenshot file",Toast.LENGTH_LONG).show();
				}
			}
		}, 1000);
	}

	private void addText() {

		String[] defaultStrings = {getResources().getString(R.string.default_string1),getResources().getString(R.string.default_string2),getResources().getString(R.string.default_string3),getResources().getString(R.string.default_string4)};
		// The strings rotate in order: the first call uses string1, the fourth uses string4 and
		// the fifth uses string1 again.
		StickerImage image = new StickerImage(this, defaultStrings[counter++ % defaultStrings.length]);
		mStickerView.addView(image);
	}

	private void takePhotoFromGallery() {

		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, GALLERY_CAPTURE_IMAGE_REQUEST_CODE);
	}

	private void takePhotoFromCamera() {

		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The URI is stored before launch because the camera writes to this file and returns no
		// bitmap in its result.
		mOutputFileUri = Uri.fromFile(ArtistUtils.getCameraOutputFile());

		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
		startActivityForResult(cameraIntent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
	}

	/**
	 * Fetches the whole pack list and opens a grid for each pack whose key matches. If nothing
	 * matches, no panel opens, but the cover is still hidden.
	 */
	private void showStickerPack(final int stickerPackPk) {
		ContentManager.getInstance().getStickerPackList(new RequestListener() {
			@Override
			public void onRequestSucceed(Object object) {
				// The success payload is cast unchecked to a list of sticker packs.
				ArrayList<StickerPack> stickerPackArrayList = (ArrayList<StickerPack>)object;
				for(StickerPack stickerPack : stickerPackArrayList) {
					if(stickerPack.getPk() == stickerPackPk) {
						StickerGridFragment stickerGridFragment = new StickerGridFragment(stickerPack);
						showStickerGridFragment(stickerGridFragment);
					}
				}
				mProgressCoverLayout.setVisibility(View.GONE);
			}

			@Override
			public void onRequestFailed(String errorMessage) {
				Log.e(LOG_TAG, getString(R.string.serverError) + " : " + errorMessage);
				Toast.makeText(getApplicationContext(), getString(R.string.serverError), Toast.LENGTH_LONG).show();
				mProgressCoverLayout.setVisibility(View.GONE);
			}

			@Override
			public void onRequestGetsVolleyError(VolleyError error) {
				Log.e(LOG_TAG, getString(R.string.connectionLayerError) + " : " + error.getMessage());
				Toast.makeText(getApplicationContext(), getString(R.string.connectionError), Toast.LENGTH_LONG).show();
				mProgressCoverLayout.setVisibility(View.GONE);
			}
		});
	}
}
