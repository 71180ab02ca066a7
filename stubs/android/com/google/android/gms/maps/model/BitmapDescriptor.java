// Stand-in for Google Maps' BitmapDescriptor (the Play services app can't run here): a marker
// image, a drawable resource decoded when the map first draws it.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {

    private final int mResId;
    private Bitmap mBitmap;

    BitmapDescriptor(int resId) {
        mResId = resId;
    }

    /**
     * Stand-in wiring, not called by the app: the map decodes the image here, once; null when
     * the resource is no bitmap.
     */
    public Bitmap getBitmap(Resources resources) {
        if (mBitmap == null) {
            mBitmap = BitmapFactory.decodeResource(resources, mResId);
        }
        return mBitmap;
    }
}
