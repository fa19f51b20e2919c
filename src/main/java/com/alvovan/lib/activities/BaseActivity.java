/*
 * Base fragment activity that loads a bold typeface from the assets, reads an analytics key from
 * the launching intent's extras, and reports the screen as shown each time it starts. Subclasses
 * supply the root view through parentView; that root is used to apply the typeface and, on
 * destroy, to strip drawables from the whole view tree. The key is passed on to later screens
 * through addFlurryKeyToIntent, and launchMainActivity opens the main activity class that the
 * subclass names.
 */
package com.alvovan.lib.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.testflightapp.lib.TestFlight;
import com.alvovan.lib.R;
import com.alvovan.lib.artist.StickerImage;
import com.alvovan.lib.utils.Utils;

public abstract class BaseActivity extends FragmentActivity {

	protected Typeface boldTypeface;

	public static final String FLURRY_KEY = "FLURRY_KEY";
	/**
	 * While this is null, onStart starts no analytics session. It is set from the intent extras in
	 * onCreate or through setFlurryKey.
	 */
	private String flurryKey = null;

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		this.boldTypeface = Typeface.createFromAsset(getAssets(), "font.ttf");

		// With no extras, the key keeps its current value.
		final Bundle args = getIntent().getExtras();
		if (args != null) {
			flurryKey = args.getString(FLURRY_KEY);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (flurryKey != null) {
			Log.e("FlurryAgent", "FlurryAgent onStartSession");
			FlurryAgent.onStartSession(this, flurryKey);
			FlurryAgent.setLogEnabled(true);
			// The event name comes from pageName; for example, a class MainActivity logs
			// "MainActivity shown".
			FlurryAgent.onEvent(pageName() + " shown");
			FlurryAgent.onPageView();
		}

		// This checkpoint is passed whether or not an analytics key is set.
		TestFlight.passCheckpoint(pageName() + " shown");
	}

	protected void updateViewWithTypeface() {
		Utils.setTypefaceToAllObject(parentView(), boldTypeface);
	}


	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	protected void setFlurryKey(String key) {
		Log.e("FlurryAgent", "FlurryAgent setFlurryKey " + key);
		this.flurryKey = key;
	}

	public void addFlurryKeyToIntent(Intent intent) {
		if (flurryKey != null) {
			intent.putExtra(FLURRY_KEY, flurryKey);
		}
	}

	protected String pageName() {
		return getClass().getSimpleName();
	}

	@Override
	public void startActivity(final Intent intent) {
		super.startActivity(intent);
	}

	public void defaultOverridePerndingTransition() {
	}

	public int getCurrentAnimation() {
		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display d = wm.getDefaultDisplay();
		final int orientation = d.getOrientation();

		// Stays -1 for rotations 0 and 180, which no resource id uses, so callers can tell that no
		// transition applies.
		int transitionResourceId = -1;

		switch (orientation) {
		case Surface.ROTATION_0:
			break;
		case Surface.ROTATION_90:
			transitionResourceId = R.anim.slide_right_to_left;
			break;
		case Surface.ROTATION_180:
			break;
		case Surface.ROTATION_270:
			transitionResourceId = R.anim.slide_left_to_right;
			break;
		}

		return transitionResourceId;
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy and walks the whole root given by parentView.
		unbindDrawables(parentView());
	}

	/**
	 * Depth first, clears the image and background drawables of each view. A StickerImage returns
	 * at once and keeps all of its drawables.
	 */
	private void unbindDrawables(final View view) {
		if (view instanceof ImageView) {
			if (view instanceof StickerImage) {
				return;
			}

			ImageView imageView = ((ImageView) view);
			imageView.setImageDrawable(null);
			imageView.setBackgroundDrawable(null);
		} else if (view instanceof ImageButton) {
			final ImageButton imageView = ((ImageButton) view);
			imageView.setImageDrawable(null);
			imageView.setBackgroundDrawable(null);
		}

		// Drops the drawable's callback so that it no longer points back to the view.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}

		view.setBackgroundDrawable(null);
		// AdapterView is skipped because its removeAllViews throws UnsupportedOperationException;
		// its children are therefore not visited.
		if (view instanceof ViewGroup && !(view instanceof AdapterView<?>)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}

			try {
				((ViewGroup) view).removeAllViews();
			} catch (final UnsupportedOperationException ex) {
				ex.printStackTrace();
			}
		}
	}

	public abstract ViewGroup parentView();

	protected void launchMainActivity() {
		// An empty bundle gives the intent nothing extra, but putExtras still gets a non-null
		// argument.
		Bundle noArgs = new Bundle();
		launchMainActivity(noArgs);
	}

	protected void launchMainActivity(Bundle args) {
		final Intent intent = new Intent(this, getMainActivityClass());
		intent.putExtras(args);
		startActivity(intent);
	}

	protected abstract Class<? extends BaseMainActivity> getMainActivityClass();
}
