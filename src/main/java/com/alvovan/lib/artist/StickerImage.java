package com.alvovan.lib.artist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.ImageView;

import com.alvovan.lib.R;
import com.alvovan.lib.common.ServerParams;

/**
 * An image placed on the artist picture. Type ServerParams.STICKER_SPRITE (0) is a movable
 * sticker of the sticker layer; any other type is drawn as the background by the artist view.
 */
public class StickerImage extends ImageView {

	private static final int TEXT_PADDING = 8;

	private final int mStickerType;

	public StickerImage(Context context, int type) {
		super(context);
		mStickerType = type;
	}

	/**
	 * A movable sticker showing the text, rendered once into the image at the default text size
	 * (integer artist_default_text_size, in sp).
	 */
	public StickerImage(Context context, String text) {
		this(context, ServerParams.STICKER_SPRITE);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				context.getResources().getInteger(R.integer.artist_default_text_size),
				context.getResources().getDisplayMetrics()));

		Paint.FontMetrics metrics = paint.getFontMetrics();
		int width = (int) Math.ceil(paint.measureText(text)) + 2 * TEXT_PADDING;
		int height = (int) Math.ceil(metrics.descent - metrics.ascent) + 2 * TEXT_PADDING;

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawText(text, TEXT_PADDING, TEXT_PADDING - metrics.ascent, paint);
		setImageBitmap(bitmap);
		setContentDescription(text);
	}

	public int getStickerType() {
		return mStickerType;
	}
}
