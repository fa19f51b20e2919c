package com.alvovan.lib.audio;

import android.content.res.AssetFileDescriptor;

/**
 * Plays one sound at a time and reports its end or its failure to an optional listener.
 * DefaultAudioPlayer does the playing; create() is the way to get one.
 */
public abstract class AudioPlayer {

	public interface AudioUtilsListener {
		void onMediaPlayerFinishPaying(AudioPlayer audioPlayer);

		void onMediaPlayerError(AudioPlayer audioPlayer, Exception e);
	}

	protected AudioUtilsListener listener;
	protected String path;

	protected AudioPlayer(AudioUtilsListener listener) {
		this.listener = listener;
	}

	/**
	 * The listener may be null, as for background music.
	 */
	public static AudioPlayer create(AudioUtilsListener listener) {
		return new DefaultAudioPlayer(listener);
	}

	/**
	 * Remembers the file and starts it. True means playback started or was queued.
	 */
	public boolean playSound(String path) {
		this.path = path;
		return playSound();
	}

	public abstract boolean pause();

	public abstract boolean resume();

	public abstract void setVolume(float volume);

	public abstract boolean isPlaying();

	protected abstract boolean playSound();

	abstract boolean playAssetsSound(AssetFileDescriptor assetsFd);

	public abstract void finilize();

	abstract void reset();

	public abstract void setLooping(boolean loop);

	protected void notifyListenerException(Exception e) {
		if (listener != null) {
			listener.onMediaPlayerError(this, e);
		}
	}

	protected void notifyListenerFinished() {
		if (listener != null) {
			listener.onMediaPlayerFinishPaying(this);
		}
	}
}
