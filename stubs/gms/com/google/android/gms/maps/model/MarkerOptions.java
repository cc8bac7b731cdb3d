// Stand-in for Google Play services (not on this machine): a marker to put on the map.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private String title;
    private LatLng position;
    private BitmapDescriptor icon;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    @Override
    public String toString() {
        return "'" + title + "' at " + position + (icon == null ? "" : " icon " + icon.resourceId);
    }
}
