package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the Google Maps SDK's SupportMapFragment (the SDK needs Google Play services, which
 * no machine here has): an androidx Fragment whose view is an empty FrameLayout, and whose map is
 * the stand-in GoogleMap that keeps what the app draws.
 */
public class SupportMapFragment extends Fragment {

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
