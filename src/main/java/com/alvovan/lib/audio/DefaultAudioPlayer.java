/*
 * Plays one sound at a time through a single MediaPlayer that is created on first use, either from
 * the file at the inherited path (playSound) or from an asset descriptor (playAssetsSound). Both
 * routes set the data source, register this object as the prepared listener and call prepareAsync,
 * so playback only begins in onPrepared. Player errors and completion are passed on to the base
 * class's listener notifications. The control methods do nothing while no player exists. finilize
 * releases the player and drops the listener; a later play then builds a new player.
 */
package com.alvovan.lib.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class DefaultAudioPlayer extends AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private MediaPlayer player;
	private FileInputStream stream;

	protected DefaultAudioPlayer(AudioUtilsListener listener) {
		super(listener);
	}

	@Override
	public boolean pause() {
		boolean result = false;
		if (player != null) {
			player.pause();
			result = true;
		}
		return result;
	}

	@Override
	public boolean resume() {
		boolean result = false;
		if (player != null) {
			player.start();
			result = true;
		}
		return result;
	}

	@Override
	public void setVolume(float volume) {
		if (player != null) {
			player.setVolume(volume, volume);
		}
	}

	@Override
	public boolean isPlaying() {
		if (player != null) return player.isPlaying();
		return false;
	}

	@Override
	protected boolean playSound() {
		if (player != null) {
			// Resetting sends a used player back to the idle state, so setDataSource can be called
			// on it again.
			player.reset();
		}
		createMediaPlayerIfNeeded();
		boolean res = false;
		try {
			File file = new File(path);
			// The stream is kept in a field until onPrepared closes it, so its descriptor stays
			// open while prepareAsync runs. One left by a play that never prepared is closed first.
			closeStream();
			stream = new FileInputStream(file);
			// Offset 0 with the file's full length makes the whole file the playable range.
			player.setDataSource(stream.getFD(), 0, file.length());
			player.setOnPreparedListener(this);
			player.prepareAsync();
			res = true;
		} catch (Exception e) {
			e.printStackTrace();
			// Releasing and dropping the player makes the next call create a fresh one.
			player.release();
			player = null;
			closeStream();
			res = false;
		}
		return res;
	}

	private void closeStream() {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			stream = null;
		}
	}

	@Override
	boolean playAssetsSound(AssetFileDescriptor assetsFd) {
		if (assetsFd == null)
			return false;
		createMediaPlayerIfNeeded();
		try {
			FileDescriptor fileDescritor = assetsFd.getFileDescriptor();
			long startOffset = assetsFd.getStartOffset();
			long length = assetsFd.getLength();
			// The descriptor's offset and length pick out the asset's bytes inside its containing
			// file; the descriptor is not closed here.
			player.setDataSource(fileDescritor, startOffset, length);
			player.setOnPreparedListener(this);
			player.prepareAsync();
			return true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void createMediaPlayerIfNeeded() {
		// The error and completion listeners are attached once, at creation; the prepared listener
		// is set again on each play.
		if (player == null) {
			player = new MediaPlayer();
			player.setOnErrorListener(this);
			player.setOnCompletionListener(this);
			player.reset();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Closes the stream kept by the file route, if any, once the player no longer needs it to
		// prepare.
		closeStream();
		mp.start();
	}

	@Override
	public void finilize() {
		if (player != null) {
			player.reset();
			player.release();
		}
		player = null;
		listener = null;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		notifyListenerException(new Exception("what = " + what + " extra = " + extra));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion for it.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		notifyListenerFinished();
	}

	@Override
	void reset() {
		if (player != null) {
			player.reset();
		}
	}

	@Override
	public void setLooping(boolean loop) {
		if (player != null) {
			player.setLooping(loop);
		}
	}
}
