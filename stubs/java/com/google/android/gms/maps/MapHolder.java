package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the Google Maps stand-in: what both map fragments share, the stand-in GoogleMap made with their view and
 * the callbacks waiting for it.
 */
final class MapHolder {

    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    /** The fragment's view: an empty FrameLayout. */
    View createView(LayoutInflater inflater) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map = new GoogleMap(view);
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
        return view;
    }

    /** Hands the map to the callback next on the main looper, once the view exists. */
    void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            waiting.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(OnMapReadyCallback callback) {
        GoogleMap ready = map;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ready));
    }
}
