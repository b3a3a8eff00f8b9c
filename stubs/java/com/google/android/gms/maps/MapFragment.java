package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the Google Maps SDK's MapFragment (the SDK needs Google Play services, which no
 * machine here has): a platform Fragment whose view is an empty FrameLayout, and whose map is the
 * stand-in GoogleMap that keeps what the app draws.
 */
public class MapFragment extends Fragment {

    private final MapHolder holder = new MapHolder();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return holder.createView(inflater);
    }

    /** Hands the map to the callback next on the main looper, once the view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        holder.getMapAsync(callback);
    }
}
