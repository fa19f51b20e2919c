package com.alvovan.lib.video.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvovan.lib.R;

import java.util.Locale;

/**
 * Playback controls shown at the bottom of an anchor view: a play/pause button, the position, a
 * seek bar and the duration. It is shown for a few seconds at a time. Progress is kept on a
 * 0..1000 scale of the player's position in its duration.
 */
public class VideoControllerView extends FrameLayout
{
    private static final int DEFAULT_TIMEOUT = 3000;
    private static final int PROGRESS_MAX = 1000;

    public interface MediaPlayerControl
    {
        void errorOccurred();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        int getBufferPercentage();

        int getCurrentPosition();

        int getDuration();

        boolean isPlaying();

        void pause();

        void seekTo(int pos);

        void start();

        boolean isFullScreen();

        void toggleFullScreen();
    }

    private MediaPlayerControl mPlayer;
    private ViewGroup mAnchor;
    private ImageButton mPauseButton;
    private SeekBar mProgressBar;
    private TextView mCurrentTime;
    private TextView mEndTime;
    private boolean mShowing = false;
    private boolean mDragging = false;
    private int mWidth = LayoutParams.MATCH_PARENT;
    /** Written by setProgress, which may run on a worker thread. */
    private volatile int mProgress = 0;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mHideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            hide();
        }
    };

    public VideoControllerView(Context context)
    {
        super(context);
        View root = LayoutInflater.from(context).inflate(R.layout.media_controller, this, false);
        addView(root);

        mPauseButton = (ImageButton) root.findViewById(R.id.play_button);
        mPauseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mPlayer == null)
                {
                    return;
                }
                if (mPlayer.isPlaying())
                {
                    mPlayer.pause();
                }
                else
                {
                    mPlayer.start();
                }
                updatePausePlay();
                show(DEFAULT_TIMEOUT);
            }
        });

        mProgressBar = (SeekBar) root.findViewById(R.id.mediacontroller_progress);
        mProgressBar.setMax(PROGRESS_MAX);
        mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(SeekBar bar)
            {
                // Stays visible while dragging.
                show(0);
                mDragging = true;
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
            {
                if (!fromUser || mPlayer == null)
                {
                    return;
                }
                int position = (int) ((long) mPlayer.getDuration() * progress / PROGRESS_MAX);
                mPlayer.seekTo(position);
                mCurrentTime.setText(stringForTime(position));
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar)
            {
                mDragging = false;
                setProgress();
                updatePausePlay();
                show(DEFAULT_TIMEOUT);
            }
        });

        mCurrentTime = (TextView) root.findViewById(R.id.start_time);
        mEndTime = (TextView) root.findViewById(R.id.end_time);
        setVisibility(View.GONE);
    }

    /**
     * Moves the controls to the bottom of the given view. With null they stay detached, and show
     * does nothing until an anchor is set.
     */
    public void setAnchorView(ViewGroup view)
    {
        mAnchor = view;
        if (getParent() != null)
        {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (view != null)
        {
            view.addView(this, new FrameLayout.LayoutParams(mWidth, LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
    }

    public void setMediaPlayer(MediaPlayerControl player)
    {
        mPlayer = player;
        updatePausePlay();
    }

    /**
     * The controls take the width of the video.
     */
    public void setNewWidth(int width)
    {
        mWidth = width;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null)
        {
            params.width = width;
            setLayoutParams(params);
        }
    }

    public void show()
    {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * A timeout of 0 keeps the controls up until the next show.
     */
    private void show(int timeout)
    {
        if (mAnchor == null)
        {
            return;
        }
        if (!mShowing)
        {
            setProgress();
            setVisibility(View.VISIBLE);
            mShowing = true;
        }
        updatePausePlay();
        mHandler.removeCallbacks(mHideRunnable);
        if (timeout != 0)
        {
            mHandler.postDelayed(mHideRunnable, timeout);
        }
    }

    public void hide()
    {
        mHandler.removeCallbacks(mHideRunnable);
        setVisibility(View.GONE);
        mShowing = false;
    }

    /**
     * Reads the player's position, updates getProgress at once and the views on the UI thread.
     * Returns the position in ms. Nothing changes while the user drags the bar.
     */
    public int setProgress()
    {
        if (mPlayer == null || mDragging)
        {
            return 0;
        }
        final int position = mPlayer.getCurrentPosition();
        final int duration = mPlayer.getDuration();
        final int buffer = mPlayer.getBufferPercentage();
        if (duration > 0)
        {
            mProgress = (int) ((long) PROGRESS_MAX * position / duration);
        }
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mProgressBar.setProgress(mProgress);
                mProgressBar.setSecondaryProgress(buffer * PROGRESS_MAX / 100);
                mCurrentTime.setText(stringForTime(position));
                mEndTime.setText(stringForTime(duration));
            }
        });
        return position;
    }

    public int getProgress()
    {
        return mProgress;
    }

    private void updatePausePlay()
    {
        if (mPlayer == null)
        {
            return;
        }
        mPauseButton.setImageResource(mPlayer.isPlaying() ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
    }

    /**
     * For example 75000 ms gives "1:15" and 3725000 ms gives "1:02:05". Negative times (before
     * the clip start) show as "0:00".
     */
    private static String stringForTime(int timeMs)
    {
        int totalSeconds = Math.max(0, timeMs) / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
