// Stand-in for Google Play services (not on this machine): where the camera is to move.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    @Override
    public String toString() {
        return String.valueOf(position);
    }
}
