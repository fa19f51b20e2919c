package com.alvovan.lib.artist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * The bottom layer of the artist picture: white until a background sticker is chosen, then that
 * sticker's image stretched over the whole view.
 */
public class ArtistView extends View {

	private static final String TAG = "ArtistView";

	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect mFrame = new Rect();
	private Bitmap mBackground;

	public ArtistView(Context context) {
		super(context);
	}

	public ArtistView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The sticker's image is scaled to this view's size on a worker thread and drawn once ready.
	 * Before layout the image is kept at its own size and stretched when drawn.
	 */
	public void setAsyncBackgroundSticker(StickerImage sticker) {
		Drawable drawable = sticker.getDrawable();
		if (!(drawable instanceof BitmapDrawable)) {
			Log.e(TAG, "Background sticker has no image");
			return;
		}
		final Bitmap source = ((BitmapDrawable) drawable).getBitmap();
		final int width = getWidth();
		final int height = getHeight();
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				if (width == 0 || height == 0) {
					return source;
				}
				return Bitmap.createScaledBitmap(source, width, height, true);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				mBackground = result;
				invalidate();
			}
		}.execute();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		if (mBackground != null) {
			mFrame.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(mBackground, null, mFrame, mPaint);
		}
	}
}
