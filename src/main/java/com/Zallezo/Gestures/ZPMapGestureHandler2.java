/*
 * Routes touches on a map view to pinch zoom and to tap, scroll and fling handlers, and reports
 * them all through OnMapGestureListener. The constructor installs its own touch listener on the
 * view. Events with more than one pointer go only to the ScaleGestureDetector, and single-pointer
 * events go to the GestureDetector. A short lock-out after multi-touch keeps a lifted pinch from
 * turning into a scroll. Zoom moves in 0.05 steps from the level the listener reports through
 * getCurrentZoom, within MIN_ZOOM_LEVEL..MAX_ZOOM_LEVEL, and the shared isScaleInProgress flag
 * lets a running pinch block scroll callbacks.
 */
package com.Zallezo.Gestures;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.Zallezo.Common.ZPApplication;

public class ZPMapGestureHandler2 {
    private static final boolean DEBUG = ZPApplication.isDebugMode();
    private static final String TAG = ZPMapGestureHandler2.class.getSimpleName();

    public static final int MIN_ZOOM_LEVEL = 1;
    public static final int MAX_ZOOM_LEVEL = 20;
    public static final int DEFAULT_ZOOM_LEVEL = 19;

    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;
    private final OnMapGestureListener mListener;
    private View mMapView;

    private boolean isScaleInProgress;


    static String getTag() {
        return TAG;
    }

    public ZPMapGestureHandler2(Context context, View mapView, OnMapGestureListener onMapGestureListener) {
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mListener = onMapGestureListener;
        mMapView = mapView;

        // Replaces any touch listener already set on the view; every event is consumed, and the
        // listener's onTouch is called first for each one.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            // 0 after a multi-touch event and 1 after a single-pointer one; -1 only before the
            // first event.
            int pointerState = -1;
        long multiTouchTime = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                mListener.onTouch();
                if (event.getPointerCount() > 1) {
                    mScaleGestureDetector.onTouchEvent(event);
                    pointerState = 0;
                    multiTouchTime = event.getEventTime();
                    return true;
                }

                // The first single-pointer event after a pinch is dropped, and later ones pass
                // only once more than 200 ms have gone since the last multi-touch event; a pinch
                // event at 1000 ms blocks single-pointer events up to 1200 ms.
                if (pointerState != 0 && (event.getEventTime() - multiTouchTime) > 200) {
                  mGestureDetector.onTouchEvent(event);
                }
                pointerState = 1;
                return true;
            }
        });

    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float mScaleFactor = 1.f;
        private float scaleValue = 0.f;

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            mScaleFactor *= scaleGestureDetector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));

            float currentZoom = mListener.getCurrentZoom();
            // Uses direction only, not size: a factor below 1 steps the reported zoom down by
            // 0.05, and anything else steps it up. Zoom 15 with factor 0.97 gives 14.95, and that
            // level itself is passed to onZoom.
            currentZoom = 1.0f > scaleGestureDetector.getScaleFactor() ? currentZoom - .05f : currentZoom + .05f;

            // Counts the steps in this gesture; once the count passes 1.0, after about 20 calls,
            // no more zoom is sent until onScaleBegin resets it. Levels outside 1..20 are dropped
            // as well.
            scaleValue += .05f;
            if (scaleValue <= 1.0f && (currentZoom >= MIN_ZOOM_LEVEL && currentZoom <= MAX_ZOOM_LEVEL)) {
                mListener.onZoom(currentZoom);
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            scaleValue = 0;
            // Shared with GestureListener.onScroll, which ignores scrolls while this is true.
            isScaleInProgress = true;

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            if (DEBUG) {
                Log.d(getTag(), "onScaleEnd");
            }
            isScaleInProgress = false;
            mListener.onZoomEnd();
        }
    }


    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        // event when double tap occurs
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (DEBUG) {
                Log.d(getTag(), "onDoubleTap()");
            }

            // The double tap is passed on only when the current zoom is within
            // MIN_ZOOM_LEVEL..MAX_ZOOM_LEVEL; it is consumed either way.
            if(mListener.getCurrentZoom() >= MIN_ZOOM_LEVEL && mListener.getCurrentZoom() <= MAX_ZOOM_LEVEL)
                mListener.onDoubleTap();

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!isScaleInProgress) {
                return mListener.onScroll(e1, e2, distanceX, distanceY);
            } else {
                // While a pinch runs, the scroll is reported as handled without reaching the
                // listener.
                return true;
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return mListener.onFling(e1, e2, velocityX, velocityY);
        }
    }

    public interface OnMapGestureListener {

        void onTouch();

        void onDoubleTap();

        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

        boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        void onZoom(float zoomDelta);

        void onZoomEnd();

        /**
         * Source of the level that onScale steps from and that onDoubleTap range-checks.
         */
        float getCurrentZoom();
    }
}
