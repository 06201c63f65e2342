/* Stand-in for Google Maps, which needs Google Play services and a renderer: it draws nothing and keeps what the app hands it. */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
