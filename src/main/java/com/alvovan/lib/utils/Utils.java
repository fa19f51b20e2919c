package com.alvovan.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.repository.model.BookCoverType;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.server.common.ServerUrls;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	private static final String TAG = "Utils";

	private static final String PREFERENCES = "AlvoVanSettings";
	private static final String GOOD_GRAPHICS_QUALITY_KEY = "goodGraphicsQuality";

	/**
	 * The video qualities the server knows, best first.
	 */
	private static final List<String> YOUTUBE_QUALITIES = Arrays.asList("hd", "medium", "small");

	private static final Pattern YOUTUBE_ID = Pattern.compile("(?:[?&]v=|youtu\\.be/|/embed/|/v/)([A-Za-z0-9_-]+)");

	private static final int COVER_WIDTH = 512;
	private static final int COVER_HEIGHT = 384;
	private static final int COVER_MARGIN = 24;
	private static final int COVER_TEXT_HEIGHT = 64;

	/**
	 * Where a pressed button shrinks to.
	 */
	public enum SelectableMode {
		CENTER,
		LEFT_BOTTOM
	}

	/**
	 * Sets the typeface of every text view in the tree.
	 */
	public static void setTypefaceToAllObject(View view, Typeface typeface) {
		if (view instanceof TextView) {
			((TextView) view).setTypeface(typeface);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setTypefaceToAllObject(group.getChildAt(i), typeface);
			}
		}
	}

	public static float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static float pixelsToSp(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().scaledDensity;
	}

	private static int screenSize(Context context) {
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	public static boolean isLargeScreen(Context context) {
		return screenSize(context) == Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isExtraLargeScreen(Context context) {
		return screenSize(context) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public static boolean isScreenLargerThanNormal(Context context) {
		return screenSize(context) > Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}

	public static void makeButtonSelectable(View view) {
		makeButtonSelectable(view, SelectableMode.CENTER);
	}

	/**
	 * While pressed, the view shrinks a little towards its centre or its bottom-left corner and
	 * fades. Clicks still reach the view's click listener.
	 */
	public static void makeButtonSelectable(View view, final SelectableMode mode) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setPivotX(mode == SelectableMode.LEFT_BOTTOM ? 0 : v.getWidth() / 2f);
						v.setPivotY(mode == SelectableMode.LEFT_BOTTOM ? v.getHeight() : v.getHeight() / 2f);
						v.setScaleX(0.9f);
						v.setScaleY(0.9f);
						v.setAlpha(0.7f);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.setScaleX(1f);
						v.setScaleY(1f);
						v.setAlpha(1f);
						break;
					default:
						break;
				}
				return false;
			}
		});
	}

	/**
	 * The image view's picture darkens while it is pressed.
	 */
	public static ImageView getDimmedImageView(ImageView imageView) {
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					view.setColorFilter(Color.argb(100, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					view.clearColorFilter();
				}
				return false;
			}
		});
		return imageView;
	}

	/**
	 * Good quality (anti-aliased drawing) unless the player switched it off.
	 */
	public static boolean isGoodGraphicsQualitySelected(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(GOOD_GRAPHICS_QUALITY_KEY, true);
	}

	public static void setGoodGraphicsQualitySelected(Context context, boolean selected) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putBoolean(GOOD_GRAPHICS_QUALITY_KEY, selected);
		editor.apply();
	}

	/**
	 * HD on screens larger than normal, medium on the others.
	 */
	public static String getYoutubeQuality(Context context) {
		return isScreenLargerThanNormal(context) ? "hd" : "medium";
	}

	/**
	 * Asks the server for the stream URL of the video in the quality. With fallback, the lower
	 * qualities are asked in turn when the server has none in this one.
	 */
	public static String calculateYouTubeUrl(String quality, boolean fallback, String videoId) throws IOException {
		int index = Math.max(0, YOUTUBE_QUALITIES.indexOf(quality));
		while (true) {
			try {
				return requestVideoUrl(YOUTUBE_QUALITIES.get(index), videoId);
			} catch (IOException e) {
				if (!fallback || index + 1 >= YOUTUBE_QUALITIES.size()) {
					throw e;
				}
				Log.d(TAG, "No " + YOUTUBE_QUALITIES.get(index) + " video, trying a lower quality");
				index++;
			}
		}
	}

	private static String requestVideoUrl(String quality, String videoId) throws IOException {
		URL url = new URL(ServerUrls.SERVER_BASE_URL + "video/info?video_id=" + URLEncoder.encode(videoId, "UTF-8")
				+ "&quality=" + URLEncoder.encode(quality, "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("Video info request failed with " + code + " for " + videoId);
			}
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			try {
				return JsonParser.parseReader(reader).getAsJsonObject().get("url").getAsString();
			} finally {
				reader.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The id in a YouTube link (watch?v=, youtu.be/, /embed/, /v/); a string that is no link is
	 * taken as the id itself.
	 */
	public static String getYoutubeVideoId(String url) {
		if (url == null) {
			return null;
		}
		Matcher matcher = YOUTUBE_ID.matcher(url);
		return matcher.find() ? matcher.group(1) : url;
	}

	/**
	 * Both sides are scaled: 1024x768 at 1.25 becomes 1280x960.
	 */
	public static Bitmap resizedBitmapToScale(Bitmap bitmap, float scale) {
		int width = Math.round(bitmap.getWidth() * scale);
		int height = Math.round(bitmap.getHeight() * scale);
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Decodes the picture and turns it upright as its EXIF orientation says.
	 */
	public static Bitmap getRotatedBitmapFromFile(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return null;
		}
		int degrees = 0;
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degrees = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degrees = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degrees = 270;
			}
		} catch (IOException e) {
			Log.e(TAG, "Can't read the orientation of " + path, e);
		}
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * The file behind a gallery or file URI.
	 */
	public static String getRealPathFromURI(Uri uri, Context context) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path != null ? path : uri.getPath();
	}

	/**
	 * Enables or disables the group and every view in it.
	 */
	public static void setViewGroupEnabled(ViewGroup group, boolean enabled) {
		group.setEnabled(enabled);
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup) {
				setViewGroupEnabled((ViewGroup) child, enabled);
			} else {
				child.setEnabled(enabled);
			}
		}
	}

	/**
	 * The largest power of two that keeps the decoded image at least the requested size, and the
	 * full size of the image (the space its shape points are in) as a point.
	 */
	public static Pair<Integer, Point> calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int width = options.outWidth;
		int height = options.outHeight;
		int inSampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return new Pair<Integer, Point>(inSampleSize, new Point(Point.POINT_MOVE_TO, width, height));
	}

	/**
	 * The share image of a game: the photo on the colour of the book cover, with the name below.
	 * Null without a photo or when its image cannot be read.
	 */
	public static Bitmap generateCoverFromPhoto(Photo photo, Context context, String name, Integer coverType) {
		if (photo == null) {
			return null;
		}
		Pair<Bitmap, Point> image = photo.getImage(COVER_WIDTH, COVER_HEIGHT);
		if (image == null || image.first == null) {
			return null;
		}
		Bitmap cover = Bitmap.createBitmap(COVER_WIDTH, COVER_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cover);
		canvas.drawColor(BookCoverType.colorForType(BookCoverType.typeWithInt(coverType)));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(image.first, null, new Rect(COVER_MARGIN, COVER_MARGIN, COVER_WIDTH - COVER_MARGIN,
				COVER_HEIGHT - COVER_TEXT_HEIGHT), paint);
		if (name != null) {
			Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(Color.BLACK);
			textPaint.setTextSize(COVER_TEXT_HEIGHT / 2f);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "font.ttf"));
			canvas.drawText(name, COVER_WIDTH / 2f, COVER_HEIGHT - COVER_TEXT_HEIGHT / 3f, textPaint);
		}
		return cover;
	}

	/**
	 * Deletes the file, or the folder with everything in it.
	 */
	public static void deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		if (!file.delete()) {
			Log.e(TAG, "Can't delete " + file);
		}
	}
}
