/*
 * Plays one video, named by the "video_id" argument, in a custom VideoView and acts as the control
 * source for that view's VideoControllerView. An optional range in seconds maps the controller's
 * timeline onto part of the clip: positions and durations given to the controller are shifted by
 * the range start, and seeks add it back. The range and affine transform must be set before
 * onViewCreated, which reads them. After preparation, a background thread polls the controller's
 * progress, pauses at the end and posts the completion listener through a Handler. A missing
 * argument or an error hides the video, shows a toast and also reports completion.
 */
package com.alvovan.lib.fragments;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.video.controller.VideoControllerView;
import com.alvovan.lib.views.VideoView;

public class VideoFragment extends Fragment implements VideoControllerView.MediaPlayerControl {
	private VideoView.IAlvoVanVideoViewRepresentation mVideoView;
	private Pair<Float, Float> mVideoRange = null;
	private Double[] affineTransform = null;
	private boolean shouldPlay = true;
	private Thread mTimeframeThread = null;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private VideoControllerView mVideoController;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = null;
		// Versions below Ice Cream Sandwich get their own layout.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            rootView = inflater.inflate(R.layout.video_fragment_23, container, false);
		} else {
			rootView = inflater.inflate(R.layout.video_fragment, container, false);
		}
		return rootView;
	}

	@SuppressLint("NewApi")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		VideoView complexVideoview = (VideoView) getView().findViewById(R.id.videoview);
		// The transform is copied only here, so a later setAffineTransform call does not reach the
		// view.
		complexVideoview.affineTransform = affineTransform;
		mVideoView = complexVideoview.getVideoView();

		Bundle arg = getArguments();
		if (arg != null) {
			String videoKey = arg.getString("video_id");
			if (videoKey == null || videoKey.isEmpty()) {
				errorOccurred();
			} else {
				mVideoView.setup(Uri.parse(videoKey), this, new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						// The polling thread only starts after preparation, so a video that never
						// prepares is never paused by it.
						mTimeframeThread = new Thread(runnable);
						mTimeframeThread.start();
						mVideoView.startVideoPlayback();
						// Seeks to 2 s before the range start; see seekToStart.
						seekToStart();
					}
				}, mOnCompletionListener, getStartMilliseconds());

			}
		} else {
			errorOccurred();
		}

		mVideoController = complexVideoview.getController();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mVideoView != null) {
			mVideoView.releaseAllocatedResources();
		}
		if (mTimeframeThread != null) {
			// The interrupt ends the polling loop without posting completion.
			mTimeframeThread.interrupt();
		}

	}

	@Override
	public void errorOccurred() {
		// The isAdded check matters because getResources and getActivity need a fragment that is
		// still attached.
		if ((mVideoView != null) && isAdded()) {
			mVideoView.hide();
			Log.e("mVideoView", "errorOccurred mVideoView " + mVideoView);
			Toast.makeText(getActivity(), getResources().getString(R.string.cant_play_video),
					Toast.LENGTH_SHORT).show();
			if (mOnCompletionListener != null) {
				// Completion is reported with a null player, as in the polling thread.
				mOnCompletionListener.onCompletion(null);
			}
		}
	}

	public void play() {
		Log.e("mVideoView", "play mVideoView " + mVideoView);
		shouldPlay = true;
		updateVideoState();
	}

	private void updateVideoState() {
		// Until the video is prepared, play and pause only record shouldPlay and change nothing.
		if (mVideoView != null && mVideoView.isVideoPrepeared()) {
			if (shouldPlay && !mVideoView.isPlaying()) {
				mVideoView.start();
			}
			if (!shouldPlay && mVideoView.isPlaying()) {
				mVideoView.pause();
			}
		}
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		// Example: with a range start of 5000 ms and the player at 7000 ms, the controller sees
		// 2000.
		return this.mVideoView.getCurrentPosition() - getStartMilliseconds();
	}

	@Override
	public int getDuration() {
		// Example: range (5.0, 12.5) gives 12500 - 5000 = 7500 ms.
		return getFinishMilliseconds() - getStartMilliseconds();
	}

	@Override
	public boolean isPlaying() {
		return this.mVideoView.isPlaying();
	}

	@Override
	public void pause() {
		shouldPlay = false;
		updateVideoState();

	}

	@Override
	public void seekTo(int pos) {
		mVideoView.seekTo(this.getStartMilliseconds() + pos);
	}

	@Override
	public void start() {
		mVideoView.start();
	}

	@Override
	public boolean isFullScreen() {
		return false;
	}

	@Override
	public void toggleFullScreen() {
	}

	public int getStartMilliseconds() {
		if (mVideoRange != null) {
			// A start of 0 and a missing range both mean the beginning; 1.5 becomes 1500 ms.
			if (mVideoRange.first != 0) {
				return (int) (mVideoRange.first * 1000);
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	public void seekToStart() {
		// Example: a start of 5000 seeks to 3000, and a start of 1500 gives -500, which is clamped
		// to 0.
		int startPos = (this.getStartMilliseconds() - 2000);
		if (startPos <= 0) {
			startPos = 0;
		}
		mVideoView.seekTo(startPos);
	}

	public int getFinishMilliseconds() {
		if (mVideoRange != null) {
			// An end of 0 means the video's own duration.
			if (mVideoRange.second != 0) {
				return (int) (mVideoRange.second * 1000);
			} else {
				return mVideoView.getDuration();
			}
		} else {
			return mVideoView.getDuration();
		}
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener mOnCompletionListener) {
		this.mOnCompletionListener = mOnCompletionListener;
		updateVideoState();
	}

	public void setVideoRange(Pair<Float, Float> videoRange) {
		this.mVideoRange = videoRange;
	}

	public Double[] getAffineTransform() {
		return affineTransform;
	}

	public void setAffineTransform(Double[] affineTransform) {
		this.affineTransform = affineTransform;
	}

	/**
	 * The Handler is bound to the thread that creates the fragment, and completion is posted back
	 * to that thread.
	 */
	Handler handler = new Handler();
	// Polls the controller progress until the clip's end, then pauses and reports completion
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			boolean wasInterrupted = false;
			while (true) {
				try {
					Thread.sleep(100);
					mVideoController.setProgress();
					// Stops once the controller's progress reaches 1000 or more.
					if (mVideoController.getProgress() >= 1000 || mVideoController.getProgress() > 1000) {
						break;
					}
				} catch (InterruptedException e) {
					wasInterrupted = true;
					break;
				}
			}
			if (mVideoView != null) {
				mVideoView.pause();
			}
			// Only an end reached by polling reports completion; an interrupt from onDestroy does
			// not.
			if (!wasInterrupted) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (mOnCompletionListener != null) {
							mOnCompletionListener.onCompletion(null);
						}
					}
				});
			}
		}
	};

}
