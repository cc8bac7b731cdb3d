// Stand-in for Google Play services (not on this machine): where the camera looks from.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    private final LatLng target;
    private final float tilt;
    private final float zoom;

    private CameraPosition(LatLng target, float tilt, float zoom) {
        this.target = target;
        this.tilt = tilt;
        this.zoom = zoom;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return target + " tilt " + tilt + " zoom " + zoom;
    }

    public static final class Builder {
        private LatLng target;
        private float tilt;
        private float zoom;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        /**
         * Unlike Play services, which rejects a null target or a tilt outside 0 to 90, this stub
         * accepts both.
         */
        public CameraPosition build() {
            return new CameraPosition(target, tilt, zoom);
        }
    }
}
