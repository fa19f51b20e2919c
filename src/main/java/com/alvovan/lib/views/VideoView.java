/*
 * Hosts video playback in a FrameLayout by adding one child that implements
 * IAlvoVanVideoViewRepresentation. On API 14 and up the child is a TextureView that drives its own
 * MediaPlayer; below that it is a subclass of the platform VideoView. Both children write the
 * outer mController field, so the controller the frame shows on touch is whichever one the child
 * built last. Callers call setup first. The TextureView variant creates its player only once its
 * surface is available and releases it when the surface is destroyed, so playback calls before
 * then either do nothing or need the player to exist. The public affineTransform, if set before
 * the first video size report, positions and scales the texture view.
 */
package com.alvovan.lib.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.alvovan.lib.video.controller.VideoControllerView;

import java.io.IOException;

public class VideoView extends FrameLayout implements View.OnTouchListener
{
    /**
     * Shared by both child implementations, which replace it in their init and setup paths;
     * onTouch and startVideoPlayback use whichever instance is current.
     */
    private VideoControllerView mController;
    private IAlvoVanVideoViewRepresentation mVideoView;
    /**
     * Read once per setup, at the first video size change of the TextureView variant. Indices 0
     * and 3 scale the width and height, and indices 4 and 5 give the horizontal and vertical
     * offsets. Arrays shorter than six fall back to fit-to-view sizing.
     */
    public Double[] affineTransform;

    public IAlvoVanVideoViewRepresentation getVideoView()
    {
        return mVideoView;
    }

    public VideoControllerView getController()
    {
        return mController;
    }

    public VideoView(Context context)
    {
        super(context);
        init();
    }

    public VideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        // The TextureView variant needs API 14 (ICE_CREAM_SANDWICH); older devices get the
        // VideoView-based one. Both are cast to View below, so each implementation must also be a
        // View.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            mVideoView = new AlvoVanTextureView(getContext());
        }
        else
        {
            mVideoView = new AlvoVanVideoView(getContext());
        }

        addView((View) mVideoView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Only ACTION_DOWN toggles playback, so one tap flips the state once, not once per move or
        // up event. The controller is shown for every event. Returning false leaves the event
        // unconsumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            if (mVideoView.isPlaying())
            {
                mVideoView.pause();
            }
            else
            {
                mVideoView.start();
            }
        }

        mController.show();
        return false;
    }

    /**
     * This interface represents a video view for a AlvoVan card. It
     * will handle all content related things on the video view and will
     * represent the same end results as a AlvoVan card on mobile devices.
     */
    public interface IAlvoVanVideoViewRepresentation
    {
        /**
         * Will be called when a video should play.
         */
        public void startVideoPlayback();

        /**
         * This method will tell you if the video is prepared
         * for playing.
         *
         * @return true for play ready, otherwise false
         */
        public boolean isVideoPrepeared();

        /**
         * Will set up the video view for playing.
         *
         * @param videoUri                The video uri
         * @param mediaPlayerControl      The player that will trigger the video's play/pause
         * @param preparedListener        Listener for the prepeared callback
         * @param onCompletionListener    Listener for the on completion callback
         * @param startPosition           start point of the video
         */
        public void setup(Uri videoUri, VideoControllerView.MediaPlayerControl mediaPlayerControl,
                          MediaPlayer.OnPreparedListener preparedListener,
                          MediaPlayer.OnCompletionListener onCompletionListener,
                          int startPosition);

        /**
         * This method will release all allocated resources (if there any.)
         */
        public void releaseAllocatedResources();

        /**
         * Will hide this view from display.
         */
        public void hide();

        /**
         * Will tell you if the video is playing or not.
         *
         * @return true for a playing video, otherwise false.
         */
        public boolean isPlaying();

        /**
         * Will pause the video.
         */
        public void pause();

        /**
         * Will start playing the video.
         */
        public void start();

        /**
         * Will return you the video's duration.
         */
        public int getDuration();

        /**
         * Will return the current position the video is in.
         */
        public int getCurrentPosition();

        /**
         * Will seek the video to a location.
         *
         * @param pos The video position to be in.
         */
        public void seekTo(int pos);
    }

    /**
     * This class is dedicated to the video view that is implemented
     * with the standard video view
     */
    private class AlvoVanVideoView extends android.widget.VideoView implements IAlvoVanVideoViewRepresentation
    {
        /**
         * Kept so the error listener installed in setup reports to the control from the most
         * recent setup call.
         */
        private VideoControllerView.MediaPlayerControl mPlayerControl;

        public AlvoVanVideoView(Context context)
        {
            super(context);
            init();
        }

        public AlvoVanVideoView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            init();
        }

        public AlvoVanVideoView(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
            init();
        }

        private void init()
        {
            if (!isInEditMode())
            {
                // The surface is placed above the window, and touches on it go to the outer
                // onTouch for play and pause toggling.
                setZOrderOnTop(true);
                setOnTouchListener(VideoView.this);
                setupVideoController();
            }
        }

        private void setupVideoController()
        {
            mController = new VideoControllerView(getContext());
            mController.setAnchorView((ViewGroup) getParent());
            mController.show();
        }

        @Override
        public void releaseAllocatedResources()
        {
            // not relevant in normal video view.
        }

        @Override
        public void startVideoPlayback()
        {
            mController.show();
            start();
        }

        @Override
        public boolean isVideoPrepeared()
        {
            // This variant reports ready purely on visibility; it does not check the player's
            // prepared state.
            return getVisibility() == View.VISIBLE;
        }

        @Override
        public void setup(Uri uri, final VideoControllerView.MediaPlayerControl mediaPlayerControl, MediaPlayer.OnPreparedListener onPreparedListener,
                          MediaPlayer.OnCompletionListener onCompletionListener, int position)
        {
            setVideoURI(uri);

            setOnCompletionListener(onCompletionListener);
            setOnPreparedListener(onPreparedListener);
            mPlayerControl = mediaPlayerControl;

            // Returning true marks the error as handled by this listener, which reports it through
            // errorOccurred when a control is set.
            setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    if (mPlayerControl != null)
                    {
                        mPlayerControl.errorOccurred();
                    }
                    return true;
                }
            });

            // Each setup call creates a new controller bound to the given MediaPlayerControl and
            // anchored to this view's parent.
            mController = new VideoControllerView(getContext());
            mController.setMediaPlayer(mediaPlayerControl);
            mController.setAnchorView((ViewGroup) getParent());
        }

        @Override
        public void hide()
        {
            // GONE also removes the view from layout, and isVideoPrepeared then returns false.
            setVisibility(View.GONE);
        }
    }

    @SuppressLint("NewApi")
    private class AlvoVanTextureView extends TextureView implements IAlvoVanVideoViewRepresentation,
            MediaPlayer.OnBufferingUpdateListener
    {
        /**
         * Null until onSurfaceTextureAvailable runs and again after releaseAllocatedResources.
         * isPlaying, pause, start and isVideoPrepeared check for that; getCurrentPosition,
         * getDuration, seekTo and startVideoPlayback expect the player to exist.
         */
        private MediaPlayer mMediaPlayer;
        private Surface mSurface;
        private VideoControllerView.MediaPlayerControl mPlayerControl;

        /**
         * Refers to this view so the nested surface and size listeners can read its size, layout
         * params and parent.
         */
        private AlvoVanTextureView mLocalContext;

        public AlvoVanTextureView(Context context)
        {
            super(context);
            init();
        }

        public AlvoVanTextureView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            init();
        }

        public AlvoVanTextureView(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
            init();
        }

        private void init()
        {
            if (!isInEditMode())
            {
                setOnTouchListener(VideoView.this);
                setupVideoController();
                mLocalContext = this;
            }
        }

        private void setupVideoController()
        {
            mController = new VideoControllerView(getContext());
            mController.setAnchorView((ViewGroup) getParent());
            mController.show();
        }

        @Override
        public void releaseAllocatedResources()
        {
            // The player is released before its Surface, and both fields are nulled, so calling
            // this again does nothing and the null checks elsewhere see no player.
            if (mMediaPlayer != null)
            {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            if (mSurface != null)
            {
                mSurface.release();
                mSurface = null;
            }
        }

        @Override
        public void startVideoPlayback()
        {
            // The controller is re-anchored here because the one created in
            // onSurfaceTextureAvailable gets a media player but no anchor view.
            mController.setAnchorView((ViewGroup) getParent());
            mController.show();
            mMediaPlayer.start();
        }

        @Override
        public int getCurrentPosition()
        {
            return mMediaPlayer.getCurrentPosition();
        }

        @Override
        public int getDuration()
        {
            return mMediaPlayer.getDuration();
        }

        @Override
        public boolean isPlaying()
        {
            // A missing player counts as not playing, so onTouch starts playback, which is then
            // ignored until the surface exists.
            return mMediaPlayer != null && mMediaPlayer.isPlaying();
        }

        @Override
        public void pause()
        {
            if (mMediaPlayer != null)
            {
                mMediaPlayer.pause();
            }
        }

        @Override
        public void seekTo(int pos)
        {
            mMediaPlayer.seekTo(pos);
        }

        @Override
        public void start()
        {
            // the player only exists once the surface is available
            if (mMediaPlayer != null)
            {
                mMediaPlayer.start();
            }
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent)
        {
        }

        @Override
        public boolean isVideoPrepeared()
        {
            // Ready means a player exists and the view is visible. resize makes the view visible
            // only after the first video size report, so both conditions hold only from then on.
            return mMediaPlayer != null && getVisibility() == View.VISIBLE;
        }

        @Override
        public void setup(final Uri uri, final VideoControllerView.MediaPlayerControl mediaPlayerControl, final MediaPlayer.OnPreparedListener onPreparedListener,
                          final MediaPlayer.OnCompletionListener onCompletionListener, int position)
        {
            // The controller is bound now, but the player itself is deferred to the surface
            // listener. Each setup call installs a new listener, with its own resized flag.
            mPlayerControl = mediaPlayerControl;
            mController.setMediaPlayer(mediaPlayerControl);
            setSurfaceTextureListener(new SurfaceTextureListener()
            {
                // Limits resize to the first size report per setup, so later size changes never
                // move or rescale the view.
                private boolean resized = false;

                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
                {
                    mSurface = new Surface(surface);

                    try
                    {
                        // Each available surface gets a fresh player wired to the uri and
                        // callbacks captured by this setup call; prepareAsync returns at once, and
                        // preparation is reported through onPreparedListener.
                        mMediaPlayer = new MediaPlayer();
                        mMediaPlayer.setDataSource(getContext(), uri);
                        mMediaPlayer.setSurface(mSurface);

                        mMediaPlayer.prepareAsync();

                        mMediaPlayer.setOnBufferingUpdateListener(AlvoVanTextureView.this);
                        mMediaPlayer.setOnCompletionListener(onCompletionListener);
                        mMediaPlayer.setOnPreparedListener(onPreparedListener);

                        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
                        {
                            @Override
                            public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
                            {
                                // The TextureView's current size is passed as the area to fit into
                                // when no usable affineTransform is set.
                                int newWidth = mLocalContext.getWidth();
                                int newHeight = mLocalContext.getHeight();
                                resize(width, height, newWidth, newHeight);
                            }
                        });

                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // As in the other variant, returning true consumes the error after
                        // reporting it through errorOccurred.
                        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
                        {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra)
                            {
                                if (mPlayerControl != null)
                                {
                                    mPlayerControl.errorOccurred();
                                }
                                return true;
                            }
                        });

                        // Replaces the shared controller with one bound to the same control but
                        // not yet anchored; startVideoPlayback anchors and shows it.
                        mController = new VideoControllerView(getContext());
                        mController.setMediaPlayer(mediaPlayerControl);
                    }
                    catch (IllegalArgumentException e)
                    {
                        // Each failure path, whether creating the data source or setting up the
                        // player, reports through errorOccurred and logs the stack trace. The
                        // player field may then hold a player that was never prepared.
                        if (mPlayerControl != null)
                        {
                            mPlayerControl.errorOccurred();
                        }
                        e.printStackTrace();
                    }
                    catch (SecurityException e)
                    {
                        if (mPlayerControl != null)
                        {
                            mPlayerControl.errorOccurred();
                        }
                        e.printStackTrace();
                    }
                    catch (IllegalStateException e)
                    {
                        if (mPlayerControl != null)
                        {
                            mPlayerControl.errorOccurred();
                        }
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        if (mPlayerControl != null)
                        {
                            mPlayerControl.errorOccurred();
                        }
                        e.printStackTrace();
                    }

                }

                private void resize(int videoWidth, int videoHeight, int newWidth, int newHeight)
                {
                    if (!resized)
                    {
                        resized = true;

                        int horOffset = 0;
                        int verOffset = 0;

                        Double[] af = affineTransform;
                        if (af != null && af.length >= 6)
                        {
                            float baseViewWidth = 527;
                            // The base height keeps the video's aspect ratio at the fixed base
                            // width. Example: for a 1600x900 video, height = 527 / 1.777… =
                            // 296.4375. With af[0] = af[3] = 2 the view becomes 1054x592 after int
                            // truncation.
                            float baseViewHeight = baseViewWidth / ((float) videoWidth / videoHeight);

                            // offset
                            verOffset = af[5].intValue();
                            horOffset = af[4].intValue();

                            newWidth = (int) (baseViewWidth * VideoView.this.affineTransform[0]);
                            newHeight = (int) (baseViewHeight * af[3]);
                        }
                        else
                        {
                            // Fit-inside scaling divides by the larger ratio so both sides fit.
                            // Example: a 1920x1080 video in a 960x960 view gives ratios 2 and
                            // 1.125, so the video is sized to 960x540.
                            float widthRatio = (float) videoWidth / (float) newWidth;
                            float heightRatio = (float) videoHeight / (float) newHeight;

                            float ratio = Math.max(widthRatio, heightRatio);
                            newWidth = (int) (videoWidth / ratio);

                            newHeight = (int) (videoHeight / ratio);
                        }

                        // Assumes this view sits directly in a FrameLayout whose parent is a
                        // RelativeLayout; the casts fail for any other hierarchy.
                        FrameLayout.LayoutParams videoLayoutParams = (FrameLayout.LayoutParams) mLocalContext.getLayoutParams();
                        FrameLayout videoFrame = (FrameLayout) mLocalContext.getParent();
                        RelativeLayout rootPageView = (RelativeLayout) videoFrame.getParent();

                        videoLayoutParams.width = newWidth;
                        videoLayoutParams.height = newHeight;

                        RelativeLayout.LayoutParams videoFrameMrg = (RelativeLayout.LayoutParams) videoFrame.getLayoutParams();
                        // Centres the frame in the root page and then shifts it by the offsets.
                        // Example: a 1000x1000 root with a 960x540 video gives topMargin 230 and
                        // leftMargin 20 before offsets.
                        videoFrameMrg.topMargin = verOffset + (rootPageView.getHeight() - newHeight) / 2;
                        videoFrameMrg.leftMargin = horOffset + (rootPageView.getWidth() - newWidth) / 2;

                        // The controller is told the final width so it can match the resized
                        // video.
                        mController.setNewWidth(newWidth);

                        // The view stays visible from here on, which is one of the two conditions
                        // isVideoPrepeared checks; requestLayout applies the new size and margins.
                        mLocalContext.setVisibility(View.VISIBLE);
                        mLocalContext.requestLayout();
                    }
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
                {
                    // The player and its Surface go with the surface, and returning true lets the
                    // TextureView release the SurfaceTexture. A new surface gets a new player.
                    releaseAllocatedResources();
                    return true;
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
                {
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface)
                {
                }
            });

            // Routes touches on the texture to the outer onTouch again; init already did so, but
            // this keeps the toggle in place after setup.
            setOnTouchListener(VideoView.this);
        }

        @Override
        public void hide()
        {
            // Hiding does not release the player or surface; that happens only in
            // releaseAllocatedResources or when the surface is destroyed.
            setVisibility(View.GONE);
        }
    }
}
