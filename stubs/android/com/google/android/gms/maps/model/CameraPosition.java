// Stand-in for Google Maps' CameraPosition (the Play services app can't run here): where the
// map looks, its target and zoom (no tilt or bearing: the stand-in map does not rotate).
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=0.0, bearing=0.0}";
    }

    public static final class Builder {

        private LatLng mTarget;
        private float mZoom;

        public Builder() {
        }

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        public CameraPosition build() {
            if (mTarget == null) {
                throw new NullPointerException("target");
            }
            return new CameraPosition(mTarget, mZoom);
        }
    }
}
