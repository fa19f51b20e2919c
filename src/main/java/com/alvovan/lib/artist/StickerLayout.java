package com.alvovan.lib.artist;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The layer of movable stickers over the artist view. A new sticker is centred. A touch on the
 * drawing area grabs the topmost sticker under the finger: one finger moves it, two fingers scale
 * it by the change of their distance.
 */
public class StickerLayout extends RelativeLayout implements View.OnTouchListener {

	private static final float MIN_SCALE = 0.2f;
	private static final float MAX_SCALE = 5f;

	private OnStartAnimationListener mOnStartAnimationListener;
	private View mTouchedSticker;
	private float mLastX;
	private float mLastY;
	private float mStartDistance;
	private float mStartScale;

	public StickerLayout(Context context) {
		super(context);
	}

	public StickerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnStartAnimationListener(OnStartAnimationListener listener) {
		mOnStartAnimationListener = listener;
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_IN_PARENT);
		child.setLayoutParams(params);
	}

	/**
	 * The event may come from the drawing area around this layer, so its points are moved into
	 * this layer's coordinates first. Every touch is consumed, so the end of the gesture is always
	 * reported to the listener.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int[] source = new int[2];
		int[] own = new int[2];
		v.getLocationOnScreen(source);
		getLocationOnScreen(own);
		float offsetX = source[0] - own[0];
		float offsetY = source[1] - own[1];

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (mOnStartAnimationListener != null) {
				mOnStartAnimationListener.onUserTouchEvent(MotionEvent.ACTION_DOWN);
			}
			mTouchedSticker = stickerAt(event.getX() + offsetX, event.getY() + offsetY);
			if (mTouchedSticker != null) {
				mTouchedSticker.bringToFront();
			}
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (mTouchedSticker != null && event.getPointerCount() == 2) {
				mStartDistance = distance(event);
				mStartScale = mTouchedSticker.getScaleX();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchedSticker == null) {
				break;
			}
			if (event.getPointerCount() >= 2 && mStartDistance > 0) {
				float scale = mStartScale * distance(event) / mStartDistance;
				scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
				mTouchedSticker.setScaleX(scale);
				mTouchedSticker.setScaleY(scale);
			} else if (event.getPointerCount() == 1) {
				mTouchedSticker.setTranslationX(mTouchedSticker.getTranslationX() + event.getX() - mLastX);
				mTouchedSticker.setTranslationY(mTouchedSticker.getTranslationY() + event.getY() - mLastY);
				mLastX = event.getX();
				mLastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger left on the screen goes on moving the sticker from where it is now.
			mStartDistance = 0;
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(remaining);
			mLastY = event.getY(remaining);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchedSticker = null;
			mStartDistance = 0;
			if (mOnStartAnimationListener != null) {
				mOnStartAnimationListener.onUserTouchEvent(MotionEvent.ACTION_UP);
			}
			break;
		}
		return true;
	}

	/**
	 * The topmost child whose moved and scaled frame holds the point, or null.
	 */
	private View stickerAt(float x, float y) {
		Rect frame = new Rect();
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			child.getHitRect(frame);
			if (child.getVisibility() == VISIBLE && frame.contains((int) x, (int) y)) {
				return child;
			}
		}
		return null;
	}

	private static float distance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
