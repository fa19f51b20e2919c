package com.alvovan.lib.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * The sounds that come with the library, kept in the assets' sounds folder, and the album's
 * background music. Each call plays on the given player, replacing what it played before.
 */
public class MediaLibrary {

	private static final String TAG = "MediaLibrary";

	private static final String GOOD_ANSWER_SOUND = "sounds/good_answer.wav";
	private static final String WRONG_ANSWER_SOUND = "sounds/wrong_answer.wav";
	private static final String LEVEL_COMPLETED_SOUND = "sounds/level_completed.wav";
	private static final String SNAP_SOUND = "sounds/snap.wav";

	/**
	 * The music is a file path or, when no such file exists, a path inside the assets. Nothing
	 * plays for an empty name.
	 */
	public static boolean playBackgroundMusic(AudioPlayer player, String musicFile, Context context) {
		if (musicFile == null || musicFile.length() == 0) {
			return false;
		}
		if (new File(musicFile).isFile()) {
			return player.playSound(musicFile);
		}
		return playAssetsSound(player, musicFile, context);
	}

	public static boolean playLevelCompleted(AudioPlayer player, Context context) {
		return playAssetsSound(player, LEVEL_COMPLETED_SOUND, context);
	}

	public static boolean playDefaultGoodAnswer(AudioPlayer player, Context context) {
		return playAssetsSound(player, GOOD_ANSWER_SOUND, context);
	}

	public static boolean playDefaultWrongAnswer(AudioPlayer player, Context context) {
		return playAssetsSound(player, WRONG_ANSWER_SOUND, context);
	}

	public static boolean playSnapSound(AudioPlayer player, Context context) {
		return playAssetsSound(player, SNAP_SOUND, context);
	}

	/**
	 * The player is reset first, so a player that already holds a sound can take a new one.
	 */
	private static boolean playAssetsSound(AudioPlayer player, String assetPath, Context context) {
		AssetFileDescriptor fd;
		try {
			fd = context.getAssets().openFd(assetPath);
		} catch (IOException e) {
			Log.e(TAG, "Can't open sound " + assetPath, e);
			return false;
		}
		player.reset();
		return player.playAssetsSound(fd);
	}
}
