package com.alvovan.lib.artist;

/**
 * Told by the sticker layer when a touch on the drawing area starts (MotionEvent.ACTION_DOWN) and
 * ends (MotionEvent.ACTION_UP).
 */
public interface OnStartAnimationListener {
	void onUserTouchEvent(int action);
}
