// Stand-in for Google Play services (not on this machine): no map is drawn; what the map is asked
// to draw is logged under the tag GoogleMap.
package com.google.android.gms.maps;

import android.util.Log;

import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    private static final String TAG = "GoogleMap";

    GoogleMap() {
    }

    public void clear() {
        Log.i(TAG, "clear");
    }

    /**
     * Returns nothing here; the Play services call returns a Marker.
     */
    public void addMarker(MarkerOptions options) {
        Log.i(TAG, "marker " + options);
    }

    public void moveCamera(CameraUpdate update) {
        Log.i(TAG, "camera " + update);
    }
}
