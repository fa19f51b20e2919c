package com.alvovan.lib.artist.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files of the artist screen.
 */
public class ArtistUtils {

	private static final String FOLDER_NAME = "Artist";

	/**
	 * OTHER: a finished picture for the game creator, a PNG in the app's own files. SHARING: a
	 * JPEG in the public pictures folder, where the app that it is shared with can read it.
	 */
	public enum SaveImageType {
		OTHER,
		SHARING
	}

	public static File saveBitmapToFile(Context context, Bitmap bitmap, SaveImageType type) throws IOException {
		File folder;
		String name;
		Bitmap.CompressFormat format;
		if (type == SaveImageType.SHARING) {
			folder = publicFolder();
			name = "share_" + System.currentTimeMillis() + ".jpg";
			format = Bitmap.CompressFormat.JPEG;
		} else {
			folder = new File(context.getFilesDir(), FOLDER_NAME);
			name = "picture_" + System.currentTimeMillis() + ".png";
			format = Bitmap.CompressFormat.PNG;
		}
		if (!folder.isDirectory() && !folder.mkdirs()) {
			return null;
		}

		File file = new File(folder, name);
		FileOutputStream out = new FileOutputStream(file);
		try {
			if (!bitmap.compress(format, 90, out)) {
				return null;
			}
		} finally {
			out.close();
		}
		return file;
	}

	/**
	 * A new file name in the public pictures folder for the camera to write its photo to.
	 */
	public static File getCameraOutputFile() {
		File folder = publicFolder();
		folder.mkdirs();
		return new File(folder, "camera_" + System.currentTimeMillis() + ".jpg");
	}

	private static File publicFolder() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER_NAME);
	}
}
