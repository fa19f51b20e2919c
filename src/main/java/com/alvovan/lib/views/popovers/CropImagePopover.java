/*
 * Builds and shows the crop popover, then wires one Matrix that maps photo pixels to image-view
 * coordinates and that every handler shares. A posted runnable sets its starting fit, the pinch
 * detector and the one-finger drag handler both post-multiply it, and Done inverts it. frameRect
 * gives the frame in the same image-view coordinates, so the frame and the photo can be compared
 * through that matrix. Cancel and Done both dismiss the popover, but only Done can reach the
 * listener.
 */
package com.alvovan.lib.views.popovers;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.utils.Utils;

/**
 * Popover that lets the user move (one finger) and zoom (two fingers) a photo under a fixed 4:3
 * frame. Done hands the part of the photo inside the frame to the listener.
 */
public class CropImagePopover {

    public interface CropImageListener {
        public void imageCropped(Bitmap croppedBitmap);
    }

    /**
     * Returns the popover already on screen; the listener is called at most once, from Done, and
     * only when the frame overlaps the photo.
     */
    public static PopoverView showPopover(final BaseActivity activity, ViewGroup fullScreenView, View view, final Bitmap photo, final CropImageListener listener) {

        final PopoverView popoverView = new PopoverView(activity, R.layout.crop_resize_layout);

        // Content of 320 by 280 dp, converted to pixels for the popover.
        popoverView.setContentSizeForViewInPopover(new Point((int) Utils.convertDpToPixel(320, activity), (int) Utils.convertDpToPixel(280, activity)));

        // Direction mask 15 sets all four arrow bits (1, 2, 4, 8), so any side may be used, and
        // the two -1 values let the popover place the frame itself.
        popoverView.showPopoverFromRectInViewGroup(fullScreenView, PopoverView.getFrameForView(view, -1, -1), 15, true, -1, -1);

        final ImageView imageView = (ImageView) popoverView.findViewById(R.id.image_view_touch);
        final View frameView = popoverView.findViewById(R.id.foreground_image_view);
        final Matrix matrix = new Matrix();
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageBitmap(photo);

        // Once the frame has its size, the photo is scaled to cover it and centred on it.
        frameView.post(new Runnable() {
            @Override
            public void run() {
                RectF frame = frameRect(imageView, frameView);
                // Taking the larger ratio makes the photo cover the frame with no gap; a 400x300
                // frame over an 800x400 photo gives max(0.5, 0.75) = 0.75, so the photo becomes
                // 600x300.
                float scale = Math.max(frame.width() / photo.getWidth(), frame.height() / photo.getHeight());
                matrix.setScale(scale, scale);
                // Centres the scaled photo on the frame; continuing the example with the frame at
                // the origin, x = 200 - 300 = -100 and y = 150 - 150 = 0.
                matrix.postTranslate(frame.centerX() - photo.getWidth() * scale / 2, frame.centerY() - photo.getHeight() * scale / 2);
                imageView.setImageMatrix(matrix);
            }
        });

        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scaling about the focus point keeps the spot between the fingers still, and
                // post-multiplying keeps earlier moves and zooms.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                imageView.setImageMatrix(matrix);
                return true;
            }
        });

        imageView.setOnTouchListener(new View.OnTouchListener() {
            float lastX;
            float lastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector sees every event first, so isInProgress below already reflects this
                // one.
                scaleDetector.onTouchEvent(event);
                // Only single-finger moves outside a pinch drag, so a zoom does not also pan the
                // photo.
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    imageView.setImageMatrix(matrix);
                }
                // Recorded on every event, ACTION_DOWN included, so the first move measures from
                // where the finger landed.
                lastX = event.getX();
                lastY = event.getY();
                // Consuming every event keeps the later move events coming to this listener.
                return true;
            }
        });

        popoverView.findViewById(R.id.cancel_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without calling the listener.
                popoverView.dissmissPopover(true);
            }
        });

        popoverView.findViewById(R.id.done_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The frame, mapped back into photo pixels and kept inside the photo.
                Matrix inverse = new Matrix();
                matrix.invert(inverse);
                RectF area = frameRect(imageView, frameView);
                inverse.mapRect(area);
                Rect crop = new Rect();
                // Rounds the mapped frame to whole photo pixels.
                area.round(crop);
                // Clips to the photo and skips the listener when nothing overlaps; an area of
                // (-10, 5, 300, 230) on a 200x200 photo becomes (0, 5, 200, 200).
                if (crop.intersect(0, 0, photo.getWidth(), photo.getHeight())) {
                    listener.imageCropped(Bitmap.createBitmap(photo, crop.left, crop.top, crop.width(), crop.height()));
                }
                popoverView.dissmissPopover(true);
            }
        });

        return popoverView;
    }

    /**
     * The frame's bounds in the image view's coordinates (both share a parent).
     */
    private static RectF frameRect(View imageView, View frameView) {
        // Subtracting the image view's left and top moves the frame from parent coordinates into
        // the image view's own.
        return new RectF(frameView.getLeft() - imageView.getLeft(), frameView.getTop() - imageView.getTop(),
                frameView.getRight() - imageView.getLeft(), frameView.getBottom() - imageView.getTop());
    }
}
