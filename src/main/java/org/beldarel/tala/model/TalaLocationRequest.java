package org.beldarel.tala.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * The body of the API's POST requests: a point and the language of the answer.
 */
public class TalaLocationRequest {

    /**
     * Serialised by field name in this order. The Jakarta request body is
     * {"latitude":-6.1754,"longitude":106.8272,"language":"en"}, so renaming a field changes what
     * the server receives.
     */
    private double latitude;
    private double longitude;
    private String language;

    public TalaLocationRequest(double latitude, double longitude, String language) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.language = language;
    }

    public TalaLocationRequest(LatLng latLng, String language) {
        this(latLng.latitude, latLng.longitude, language);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
