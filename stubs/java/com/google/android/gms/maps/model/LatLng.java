package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's LatLng (the SDK needs Google Play services, which no machine
 * here has). A point in degrees: latitude clamped to [-90, 90], longitude wrapped to [-180, 180).
 * android-maps-utils' SphericalUtil uses these fields and this constructor.
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        this.longitude = longitude >= -180.0 && longitude < 180.0 ? longitude : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }
}
