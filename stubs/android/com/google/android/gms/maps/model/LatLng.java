// Stand-in for Google Maps' coordinate pair (Maps comes with the Play services app, a host program
// this machine lacks).
package com.google.android.gms.maps.model;

public class LatLng {

    public final double latitude;
    public final double longitude;

    /**
     * Keeps both values as given, where Maps' LatLng clamps latitude and wraps longitude.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
