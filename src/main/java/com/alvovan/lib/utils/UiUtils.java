/*
 * Two small view helpers: one returns the display of an activity's window manager, the other hides
 * the soft keyboard of the window a given view belongs to.
 */
package com.alvovan.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class UiUtils {

	/**
	 * The display the activity is shown on.
	 */
	public static Display getDeviceMetrics(Activity activity) {
		return activity.getWindowManager().getDefaultDisplay();
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
