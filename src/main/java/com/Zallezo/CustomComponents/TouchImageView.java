/*
 * Shows a drawable through an image matrix that starts fitted and centred. A pinch or a double tap
 * zooms it between 1x and 4x of that fit, and a drag pans it once it is zoomed in. Every touch
 * goes to both a scale detector and a gesture detector. Their callbacks change mMatrix with
 * post-operations and then call applyMatrix, which finds where the drawable's bounds now land and
 * shifts them back into place. fitImage resets the matrix and mScale together, and runs on each
 * new drawable and each size change.
 */
package com.Zallezo.CustomComponents;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView for looking at a picture: it fits the image, zooms with a pinch or a double tap, and
 * pans a zoomed image with a drag. All of it goes through the image matrix, which is fitted
 * again whenever a new image is set.
 */
public class TouchImageView extends ImageView {

    /**
     * The limits are relative to the fitted size, not to the drawable's pixels. A double tap at
     * the fitted size goes to 2.5x; a double tap at any larger zoom goes back to 1x.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private Matrix mMatrix;
    /**
     * Zoom relative to the fitted image; 1 is fitted.
     */
    private float mScale = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplying by the detector's per-event factor builds up the pinch, and zoomTo
                // clamps the product.
                zoomTo(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // onDown must return true, or GestureDetector drops the rest of the gesture and no
                // scroll or double tap arrives.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning is off at the fitted scale, where applyMatrix would centre the image
                // again anyway.
                if (mScale > MIN_SCALE) {
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomTo(mScale > MIN_SCALE ? MIN_SCALE : DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }
        });
        // Fits any drawable set during the constructor, since setImageDrawable skips fitting while
        // mMatrix is still null.
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Also called from ImageView's constructor, before init.
        if (mMatrix != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The view is zero-sized until layout, and fitImage only resets the matrix then, so each
        // new size needs a fresh fit.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Returning true keeps the following events of the gesture coming to this view.
        return true;
    }

    /**
     * Whole image in view, centred.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Every refit drops the zoom back to the fitted level.
        mScale = MIN_SCALE;
        mMatrix.reset();
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            float dw = drawable.getIntrinsicWidth();
            float dh = drawable.getIntrinsicHeight();
            // The smaller ratio keeps the whole image inside the view. A 2000x1000 image in a
            // 1000x1000 view scales by 0.5 to 1000x500, then moves down (1000 - 500) / 2 = 250.
            float scale = Math.min(getWidth() / dw, getHeight() / dh);
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate((getWidth() - dw * scale) / 2, (getHeight() - dh * scale) / 2);
        }
        setImageMatrix(mMatrix);
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        // The clamped target becomes a relative factor because postScale multiplies the current
        // matrix. At 2x, a pinch asking for 5x clamps to 4 and scales by 2 about the focus.
        float newScale = Math.max(MIN_SCALE, Math.min(scale, MAX_SCALE));
        float factor = newScale / mScale;
        mScale = newScale;
        mMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    /**
     * Keeps the image centred on an axis where it is smaller than the view, and its edges at
     * the view's edges where it is larger.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // mapRect turns the drawable's bounds into where they are now drawn in the view.
            mMatrix.mapRect(rect);
            mMatrix.postTranslate(correction(rect.left, rect.right, getWidth()),
                    correction(rect.top, rect.bottom, getHeight()));
        }
        setImageMatrix(mMatrix);
    }

    private static float correction(float start, float end, float viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            // A smaller image is shifted so that its start lands at half the spare space. A
            // 500-wide image starting at 100 in a 1000-wide view moves by 250 - 100 = 150.
            return (viewSize - size) / 2 - start;
        }
        // A larger image cannot gap at both edges at once, so only one of these shifts can apply.
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
