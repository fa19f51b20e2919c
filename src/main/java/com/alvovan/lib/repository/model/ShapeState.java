/*
 * Tracks the runtime state of one draggable puzzle shape: its hit-test polygon, bitmaps, sounds
 * and a two-element offset that starts at the shape's stored translation. Touch calls move the
 * offset, and endTouch accepts the drop when the offset is near zero, then marks the shape
 * answered. The animations rewrite the same offset every 10 ms from a Handler. The offset is
 * created lazily, so getTranslate, setTouchDownPoint or an animation must run before touchMove or
 * the scaled containsPoint reads it.
 */
package com.alvovan.lib.repository.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.util.Pair;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.alvovan.lib.utils.Polygon;

import java.util.List;

public class ShapeState {
	
	/**
	 * Holds the interpolation between two offsets. It is never started on a view; animate steps it
	 * by hand and overwrites the delay and duration set in the constructor.
	 */
	public class TransformationChangeAnimation extends Animation {
		/**
		 * Progress from 0 to 1, advanced by animate only after the delay has run out.
		 */
		float time = 0; 
		/**
		 * Remaining delay in milliseconds, counted down by 10 on each tick in animate.
		 */
		int timeBeforeStart = 1000;
		
		double startX, startY, finishX, finishY;
		
		public TransformationChangeAnimation(Context context, double startX,
				double startY, double finishX, double finishY) {
			super();
			this.startX = startX;
			this.startY = startY;
			this.finishX = finishX;
			this.finishY = finishY;
			
			setInterpolator(context, android.R.anim.accelerate_decelerate_interpolator);
			
			setStartOffset(timeBeforeStart);
			
			setDuration(600);
		}
		
		/**
		 * Writes the interpolated offset straight into the outer shape's offset array and ignores
		 * the Transformation, which is why animate can pass null. Example: start (100,0), finish
		 * (0,0) and interpolatedTime 0.25 give (75,0).
		 */
		@Override
	    protected void applyTransformation(float interpolatedTime, Transformation t) {
			double left = startX + (finishX - startX) * interpolatedTime;
			
			double top = startY + (finishY - startY) * interpolatedTime;
			
			ShapeState.this.mCurrentTransform[0] = left;
			
			ShapeState.this.mCurrentTransform[1] = top;
		}
	}

	private Polygon mPolygon;

	private Shape mShape;
	private Bitmap mShapeBitmap;
	private Bitmap mShapeSpotBitmap;
	/**
	 * Current x and y offset in unscaled units. It stays null until initTransformIfNeeded copies
	 * the shape's stored translation.
	 */
	private double[] mCurrentTransform;
	private Point mTopLeftPoint = new Point(-1, 0, 0);
	private Point mBottomRightPoint = new Point(-1, 0, 0);
	/**
	 * Previous finger position during a drag, so each move adds only the change since the last
	 * event.
	 */
	private Point lastTouchPoint = null;
	
	private Integer mSound1ID;
	private Integer mSound2ID;
	
	/**
	 * Lengths in milliseconds read through MediaPlayer. They stay null if the player could not be
	 * created.
	 */
	private Integer sound1Duration;
	private Integer sound2Duration;
	
	private boolean isAnswered = false;
	
	/**
	 * Returns the sound's length in ms so callers can wait for it, or -1 when no sound was loaded.
	 * It returns null if the sound loaded but its length could not be read.
	 */
	public Integer playSound1(SoundPool mSoundPool) {
		if (mSound1ID != null) {
			mSoundPool.play(mSound1ID, 1, 1, 1, 0, 1);
			return sound1Duration;
		}
		return -1;
	}
	public Integer playSound2(SoundPool mSoundPool) {
		if (mSound2ID != null) {
			mSoundPool.play(mSound2ID, 1, 1, 1, 0, 1);
			return sound2Duration;
		}
		return -1;
	}

	/**
	 * Loads each recording into the pool, and opens it separately with MediaPlayer only to read
	 * its length, releasing the player at once. SoundPool.load returns the ID while the sample is
	 * still being decoded in the background.
	 */
	public void loadSoundsToPool(SoundPool mSoundPool, Context context) {
		
		if (mShape.getFilePathFirstRecording() != null) {
			mSound1ID = mSoundPool.load(mShape.getFilePathFirstRecording(), 1);
			
			MediaPlayer player = MediaPlayer.create(context, Uri.parse(mShape.getFilePathFirstRecording()));
			if (player != null) {
				sound1Duration = player.getDuration();
				player.release();
			}
			
		}
		
		if (mShape.getFilePathSecondRecording() != null) {
			mSound2ID = mSoundPool.load(mShape.getFilePathSecondRecording(), 1);
			
			MediaPlayer player = MediaPlayer.create(context, Uri.parse(mShape.getFilePathSecondRecording()));
			if (player != null) {
				sound2Duration = player.getDuration();
				player.release();
			}
		}
		
	}

	public ShapeState(Shape shape) {
		mShape = shape;
	}
	
	/**
	 * Checks the point against the polygon shifted by the current scaled offset.
	 * Answered shapes never match.
	 */
	public boolean containsPoint(int x, int y, float scale) {
		if (mPolygon == null) return false;
		
		if (isAnswered) return false;
		
		// The offset is stored unscaled, so it is scaled to screen units before being taken off
		// the touch point. Example: offset (100,-40), scale 2 and touch (250,50) are tested at
		// (50,130).
		int newX = (int) (x - (mCurrentTransform[0] * (scale)));
		int newY = (int) (y - (mCurrentTransform[1] * (scale)));
		
		return mPolygon.contains(newX, newY);
	}
	
	/**
	 * Checks the point against the untransformed polygon.
	 */
	public boolean containsPoint(int x, int y) {
		if (mPolygon == null) return false;

		return mPolygon.contains(x,y);
	}

	public Bitmap getShapeBitmap() {
		return mShapeBitmap;
	}

	public void setShapeBitmap(Bitmap shapeBitmap) {
		this.mShapeBitmap = shapeBitmap;
	}

	public Point getTopLeftPoint() {
		return mTopLeftPoint;
	}

	public Point getBottomRightPoint() {
		return mBottomRightPoint;
	}

	public void setPolygon(Polygon mPolygon) {
		this.mPolygon = mPolygon;
	}

	public List<Point> getPoints() {
		return mShape.getPoints();
	}

	public int getIndex() {
		return mShape.getOrder();
	}

	public int getLinkedPhoto() {
		return mShape.getLinkedPhoto();
	}

	public boolean isFlat() {
		return mShape.isFlat();
	}
	
	public Integer getSound1ID() {
		return mSound1ID;
	}
	
	public double[] getTranslate() {
		initTransformIfNeeded();
		
		return mCurrentTransform;
	}
	
	public void setTouchDownPoint(float xLocation, float yLocation) {
		initTransformIfNeeded();
		lastTouchPoint = new Point(-1,xLocation, yLocation);
	}
	public void touchMove(float xLocation, float yLocation) {
		if (lastTouchPoint == null) {
			lastTouchPoint = new Point(-1,xLocation, yLocation);
		}
		
		// Example: last point (10,10) and new point (15,7) give a delta of (-5,3), so the offset
		// grows by (5,-3) and the shape follows the finger.
		float deltaX = lastTouchPoint.getX() - xLocation;
		float deltaY = lastTouchPoint.getY() - yLocation;

		mCurrentTransform[0] -= deltaX;
		mCurrentTransform[1] -= deltaY;

		lastTouchPoint.setX(xLocation);
		lastTouchPoint.setY(yLocation);
	}
	public boolean endTouch(boolean isMoved, Context context) {
		lastTouchPoint = null;
		
		// A successful drop starts the snap animation and sets isAnswered at once, before the
		// animation ends, so the scaled containsPoint stops matching immediately.
		if (isCurrentTransformAcceptable()) {
			startRightAnswerAnimation(context);
			isAnswered = true;
			return true;
		} else {
			if (isMoved) {
				startTurnBackAnimation(context);
			}
			return false;
		}
	}
	private boolean isCurrentTransformAcceptable() {
		// Sums the absolute offsets instead of taking straight-line distance. Example: (30,40)
		// sums to 70 and is accepted; (50,40) sums to 90 and is rejected.
		if (Math.abs(mCurrentTransform[0]) + Math.abs(mCurrentTransform[1]) < 80) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Animates the shape from its correct position to its current offset.
	 */
	public void startHelpAnimation(Context context) {
		initTransformIfNeeded();
		
		double startX = 0.0d; 
		double startY = 0.0d;
		double finishX = mCurrentTransform[0]; 
		double finishY = mCurrentTransform[1];
		
		// Starting at zero shows the correct spot first. During the 1000 ms delay each tick
		// applies interpolation 0, so the shape is held there before it slides out.
		animate(context, startX, startY, finishX, finishY, 1000, 600);
	}

	/**
	 * Moves the shape back to its original offset, taking longer the farther it is.
	 */
	public void startTurnBackAnimation(Context context) {
		initTransformIfNeeded();
		
		double startX = mCurrentTransform[0]; 
		double startY = mCurrentTransform[1];
		Pair<Double, Double> originTransform = mShape.getTranslate();
		double finishX = originTransform.first; 
		double finishY = originTransform.second;
		
		double distance = Math.abs(startX) + Math.abs(startY);
		double distanceFinish = Math.abs(finishX) + Math.abs(finishY);
		
		// Scales 600 ms by the distance left relative to the origin's distance. Example: at
		// (30,40) with origin (100,-40), 70/140*600 = 300 ms. An origin at (0,0) takes 600 ms.
		int duration = distanceFinish > 0 ? (int) ((distance / distanceFinish) * 600) : 600;
		
		animate(context, startX, startY, finishX, finishY, 0, duration);
	}

	/**
	 * Quickly moves the shape into its correct position.
	 */
	public void startRightAnswerAnimation(Context context) {
		initTransformIfNeeded();
		
		double startX = mCurrentTransform[0]; 
		double startY = mCurrentTransform[1];
		// Zero offset is the correct position, the same point that isCurrentTransformAcceptable
		// measures against.
		double finishX = 0;
		double finishY = 0;
		
		int delay = 0;
		int duration = 80;
		
		animate(context, startX, startY, finishX, finishY, delay, duration);
	}
	
	private void animate(Context context, double startX,
			double startY, double finishX, double finishY, int delay, int duration) {
		
		// The Handler binds to the calling thread's Looper, so animate must be called from a
		// thread that has one, such as the UI thread.
		final Handler mHandler = new Handler();
		
		final TransformationChangeAnimation anim = new TransformationChangeAnimation(context,
				startX, 
				startY, 
				finishX, 
				finishY);
		anim.setDuration(duration);
		anim.timeBeforeStart = delay;
		
		// Fraction of progress per 10 ms tick. Example: 600 ms gives 1/60 per tick, about 60 ticks
		// after the delay.
		final float animStep = 10.0f / (float) anim.getDuration();
		
		// steps the animation manually every 10 ms until it completes
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				if (anim.timeBeforeStart > 0) {
					anim.timeBeforeStart -= 10;
				} else {
					anim.time += animStep;
				}
				
				// Runs on every tick, including during the delay. There time stays 0, so the
				// offset is held at the start values.
				anim.applyTransformation(anim.getInterpolator().getInterpolation(anim.time), null);
				
				// Stops rescheduling once progress reaches 1. Animations started on the same shape
				// are not cancelled, so all of them write the same offset array.
				if (anim.time >= 1) {}
				else {
					mHandler.postDelayed(this, 10);
				}
			}
		}, 10);
	}

	/**
	 * Copies the stored translation only once; later calls keep the moved offset.
	 */
	private void initTransformIfNeeded() {
		if (mCurrentTransform == null) {
			Pair<Double, Double> originTransform = mShape.getTranslate();
			
			mCurrentTransform = new double[] {originTransform.first.doubleValue(), originTransform.second.doubleValue()};
		}
	}
	public Bitmap getShapeSpotBitmap() {
		return mShapeSpotBitmap;
	}
	public void setShapeSpotBitmap(Bitmap shapeSpotBitmap) {
		this.mShapeSpotBitmap = shapeSpotBitmap;
	}
	public boolean isAnswered() {
		return isAnswered;
	}
}
