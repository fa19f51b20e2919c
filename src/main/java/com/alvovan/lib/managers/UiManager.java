package com.alvovan.lib.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.views.popups.SaveGamePopup;
import com.viewpagerindicator.GuideActivity;

/**
 * Screens and popups that several activities open: the save (upload) popup and the guides.
 */
public class UiManager {

	private static final String PREFERENCES_NAME = "UiManager";
	private static final String GUIDE_SHOWN_PREFIX = "guide_shown_";

	private static UiManager instance;

	private final Context mContext;

	private UiManager(Context context) {
		mContext = context;
	}

	public static void init(Context context) {
		instance = new UiManager(context);
	}

	public static UiManager getInstance() {
		return instance;
	}

	/**
	 * The popup covers the whole parent view and is taken out of it when it disappears.
	 */
	public void showSaveGamePopup(Activity activity, ViewGroup parentView, Game game) {
		final SaveGamePopup popup = new SaveGamePopup(activity, null);
		popup.prepare();
		popup.addTo(parentView);
		popup.showWithGame(game);
	}

	/**
	 * Opens the guide of the given type the first time it is asked for; later only when forced.
	 */
	public void showGuide(Activity activity, GuideActivity.GuideType type, boolean force) {
		SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String key = GUIDE_SHOWN_PREFIX + type.name();
		if (force || !preferences.getBoolean(key, false)) {
			preferences.edit().putBoolean(key, true).commit();
			Intent guide = new Intent(activity, GuideActivity.class);
			guide.putExtra(GuideActivity.EXTRA_GUIDE_TYPE, type);
			activity.startActivity(guide);
		}
	}
}
