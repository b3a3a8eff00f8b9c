package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK's OnMapReadyCallback (the SDK needs Google Play services, which
 * no machine here has).
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
