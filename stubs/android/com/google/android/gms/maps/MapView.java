// Stand-in for Google Maps' MapView (the Play services app can't run here): a plain view that
// draws no tiles, only a background for the map type, a grid of the tile edges, the markers and
// the device's location; it pans on a drag and zooms on a pinch or a double tap.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * The view tree: this FrameLayout holds the drawing surface and, over it, a RelativeLayout of
 * the controls: the zoom buttons (a ZoomControls, id 1, bottom right) and the my-location button
 * (an ImageButton, id 2, top right; RelativeLayout.LayoutParams). So
 * {@code findViewById(1).getParent()} is that RelativeLayout and its {@code findViewById(2)} the
 * button, as the map screens expect; both exist from creation on, shown or not.
 */
public class MapView extends FrameLayout {

    static final int ZOOM_CONTROLS_ID = 1;
    static final int MY_LOCATION_BUTTON_ID = 2;
    private static final int CONTROL_MARGIN_DP = 12;

    private final GoogleMap mMap;
    private final Surface mSurface;
    private final ZoomControls mZoomControls;
    private final ImageButton mMyLocationButton;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMap = new GoogleMap(this);
        int margin = Math.round(CONTROL_MARGIN_DP * getResources().getDisplayMetrics().density);

        mSurface = new Surface(context);
        addView(mSurface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        RelativeLayout controls = new RelativeLayout(context);
        mZoomControls = new ZoomControls(context);
        mZoomControls.setId(ZOOM_CONTROLS_ID);
        mZoomControls.setOnZoomInClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomStep(1);
            }
        });
        mZoomControls.setOnZoomOutClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomStep(-1);
            }
        });
        RelativeLayout.LayoutParams zoomParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        zoomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        zoomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        zoomParams.setMargins(0, 0, margin, margin);
        controls.addView(mZoomControls, zoomParams);

        mMyLocationButton = new ImageButton(context);
        mMyLocationButton.setId(MY_LOCATION_BUTTON_ID);
        mMyLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        mMyLocationButton.setContentDescription("My Location");
        mMyLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.onMyLocationButtonClick();
            }
        });
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonParams.setMargins(0, margin, margin, 0);
        controls.addView(mMyLocationButton, buttonParams);

        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        updateControls();
    }

    /** The stand-in keeps no state across instances, so there is nothing to restore. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** The stand-in has nothing to pause or resume. */
    public void onResume() {
    }

    public void onPause() {
    }

    /** The stand-in holds no resources to release. */
    public void onDestroy() {
    }

    /** Calls back onMapReady with this view's map, posted to the main thread. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    void updateControls() {
        UiSettings settings = mMap.getUiSettings();
        mZoomControls.setVisibility(settings.mZoomControlsEnabled ? VISIBLE : GONE);
        mMyLocationButton.setVisibility(mMap.isMyLocationEnabled() && settings.mMyLocationButtonEnabled ? VISIBLE : GONE);
    }

    void redraw() {
        mSurface.invalidate();
    }

    private void zoomStep(int levels) {
        mMap.zoomBy(levels, getWidth() / 2f, getHeight() / 2f);
        mMap.cameraSettled();
    }

    /** Draws the map and turns gestures into camera moves; a move settles when the touch ends. */
    private final class Surface extends View {

        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final GestureDetector mGestures;
        private final ScaleGestureDetector mScale;
        private boolean mMoved;

        Surface(Context context) {
            super(context);
            mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    mMap.panBy(-distanceX, -distanceY);
                    mMoved = true;
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    mMap.zoomBy(1, e.getX(), e.getY());
                    mMoved = true;
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    mMap.onTap(e.getX(), e.getY());
                    return true;
                }
            });
            mScale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    mMap.zoomBy((float) (Math.log(detector.getScaleFactor()) / Math.log(2)),
                            detector.getFocusX(), detector.getFocusY());
                    mMoved = true;
                    return true;
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
                // The map keeps its drags from a scrolling parent.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            mScale.onTouchEvent(event);
            mGestures.onTouchEvent(event);
            int action = event.getActionMasked();
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mMoved) {
                mMoved = false;
                mMap.cameraSettled();
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int type = mMap.getMapType();
            boolean dark = type == GoogleMap.MAP_TYPE_SATELLITE || type == GoogleMap.MAP_TYPE_HYBRID;
            canvas.drawColor(dark ? Color.rgb(0x3b, 0x4a, 0x3a) : Color.rgb(0xf2, 0xef, 0xe9));
            float density = getResources().getDisplayMetrics().density;
            drawTileGrid(canvas, dark ? Color.rgb(0x55, 0x66, 0x55) : Color.rgb(0xdd, 0xd8, 0xcc), density);

            for (Marker marker : mMap.getMarkers()) {
                PointF point = mMap.toScreen(marker.getPosition());
                Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap(getResources());
                if (icon != null) {
                    canvas.drawBitmap(icon, point.x - icon.getWidth() / 2f, point.y - icon.getHeight(), null);
                } else {
                    mPaint.setColor(Color.rgb(0xea, 0x43, 0x35));
                    canvas.drawCircle(point.x, point.y - 12 * density, 10 * density, mPaint);
                }
            }

            if (mMap.isMyLocationEnabled()) {
                Location fix = mMap.lastFix();
                if (fix != null) {
                    PointF point = mMap.toScreen(new LatLng(fix.getLatitude(), fix.getLongitude()));
                    mPaint.setColor(Color.WHITE);
                    canvas.drawCircle(point.x, point.y, 9 * density, mPaint);
                    mPaint.setColor(Color.rgb(0x42, 0x85, 0xf4));
                    canvas.drawCircle(point.x, point.y, 7 * density, mPaint);
                }
            }
        }

        /** Lines at the tile edges of the current whole zoom level, so moves are visible. */
        private void drawTileGrid(Canvas canvas, int color, float density) {
            float zoom = mMap.getZoom();
            float tile = (float) (GoogleMap.TILE_DP * density * Math.pow(2, zoom - Math.floor(zoom)));
            PointF origin = mMap.toScreen(new LatLng(0, -180));
            mPaint.setColor(color);
            mPaint.setStrokeWidth(density);
            float startX = origin.x % tile;
            float startY = origin.y % tile;
            for (float x = startX < 0 ? startX + tile : startX; x < getWidth(); x += tile) {
                canvas.drawLine(x, 0, x, getHeight(), mPaint);
            }
            for (float y = startY < 0 ? startY + tile : startY; y < getHeight(); y += tile) {
                canvas.drawLine(0, y, getWidth(), y, mPaint);
            }
        }
    }
}
