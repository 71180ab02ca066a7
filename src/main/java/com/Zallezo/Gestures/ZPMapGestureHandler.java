/*
 * Turns pinch gestures into signed map zoom steps with animation durations. The owner passes each
 * touch event to onTouch, which feeds a ScaleGestureDetector. Its private listener reads the
 * current camera zoom from the GoogleMap on every callback and maps the pinch factor onto a zoom
 * window above that zoom. It reports gesture begin, each step and gesture end to
 * OnMapGestureListener. No camera call is made here, so the listener alone receives the steps.
 */
package com.Zallezo.Gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.google.android.gms.maps.GoogleMap;

public class ZPMapGestureHandler {
    ScaleGestureDetector scaleDetector;
    OnMapGestureListener listener;
    GoogleMap map;

    public ZPMapGestureHandler(Context context, OnMapGestureListener listener, GoogleMap map)
    {
        scaleDetector = new ScaleGestureDetector(context, new ZPScaleListener());

        this.listener = listener;
        this.map = map;
    }

    /**
     * Returns true for every event, whether or not a pinch is in progress.
     */
    public boolean onTouch( MotionEvent event)
    {
        // listen for pinch zoom start
        scaleDetector.onTouchEvent(event);
        return true;
    }

    private class ZPScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        private float MAP_SCALE_INC_FACTOR = 1.5f;      // max 1.5 Extra jump in zoom level possible
        private float MIN_PINCH_SCALE = 1.0f;
        private float MAX_PINCH_SCALE = 3.0f;
        /**
         * Cap on the zoom distance used for one step; it is also the divisor that scales a step to
         * MAX_ANIM_DURATION.
         */
        private float MAX_ALLOWED_SCALE = 0.25f;
        private int MAX_ANIM_DURATION = 30;
        private int MIN_ANIM_DURATION = 5;
        /**
         * Added to the capped distance, so even a tiny pinch change gives a step of at least 0.1
         * when zooming in and 0.15 when zooming out.
         */
        private float ZOOMIN_JUMP_FACTOR = 0.1f;
        private float ZOOMOUT_JUMP_FACTOR = 0.15f;

        private float mMinMapScale;
        private float mMaxMapScale;

        private boolean mIsZoomingIn = true;
        /**
         * Scale factor captured in onScaleBegin; onScale compares every later factor in the
         * gesture against it and does not update it.
         */
        private float mPrevScaleFactor = 0.0f;

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {

            // The window is rebuilt from the camera on each call, so it follows whatever zoom the
            // listener has already applied: from the current zoom to 1.5 above it.
            mMinMapScale = map.getCameraPosition().zoom;
            mMaxMapScale = mMinMapScale + MAP_SCALE_INC_FACTOR;

            float scaleDiffFactor = scaleGestureDetector.getScaleFactor() - mPrevScaleFactor;
            mIsZoomingIn = (scaleDiffFactor > 0);


            // A difference of exactly zero leaves mIsZoomingIn false but sends nothing.
            if(Math.abs(scaleDiffFactor) > 0) {

                // let's calculate the zoom of the map using the scaleFactor information that is provided to the OnScale method.
                // the scale factor is normalized between MIN_PINCH_SCALE and MAX_PINCH_SCALE

                float currScaleFactor   = scaleGestureDetector.getScaleFactor();
                float scaleRangeSpan    = MAX_PINCH_SCALE - MIN_PINCH_SCALE;
                float mapScaleRangeSpan = mMaxMapScale - mMinMapScale;
                // Linear map of the pinch range 1.0..3.0 onto the window: with camera zoom 10 and
                // factor 1.2, 10 + 0.2 * 1.5 / 2 = 10.15. Factors below 1.0 land below the current
                // zoom.
                float normalizedMapScale = mMinMapScale + ((currScaleFactor - MIN_PINCH_SCALE) * mapScaleRangeSpan) / scaleRangeSpan;

                float currCameraZoomDelta = (float)Math.abs(map.getCameraPosition().zoom - normalizedMapScale);
                // In the example |10 - 10.15| = 0.15, which is under the 0.25 cap.
                currCameraZoomDelta = currCameraZoomDelta > MAX_ALLOWED_SCALE ? MAX_ALLOWED_SCALE : currCameraZoomDelta;

                // Signed step passed as onZoom's zoomDelta: 0.15 + 0.1 = 0.25 when zooming in, or
                // -(distance + 0.15) when zooming out.
                float zoomInDuration = mIsZoomingIn ? ((currCameraZoomDelta + ZOOMIN_JUMP_FACTOR)) :
                        (currCameraZoomDelta + ZOOMOUT_JUMP_FACTOR) * -1;

                // Scales the step's size against the cap: 0.25 * 30 / 0.25 = 30. Math.abs drops
                // the sign of zoom-out steps, and MIN_ANIM_DURATION replaces a result that
                // truncates to zero.
                int animDuration = Math.abs((int)(((zoomInDuration * MAX_ANIM_DURATION)/ MAX_ALLOWED_SCALE)));
                if (animDuration <= 0) {
                    animDuration = MIN_ANIM_DURATION;
                }

                listener.onZoom(zoomInDuration, animDuration);
            }


            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {

            // Baseline for the zoom direction, set once per gesture.
            mPrevScaleFactor = scaleGestureDetector.getScaleFactor();

            mMinMapScale = map.getCameraPosition().zoom;
            mMaxMapScale = mMinMapScale + MAP_SCALE_INC_FACTOR;

            listener.onZoomStarted();

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

            listener.onZoomEnded();
        }
    }

    public interface OnMapGestureListener {

        public void onZoom(float zoomDelta, int duration);

        public void onZoomStarted();

        public void onZoomEnded();
    }
}
