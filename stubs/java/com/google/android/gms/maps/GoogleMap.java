package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's GoogleMap: a renderer backed by Google Play services, which
 * no machine here has. It draws nothing; it keeps what the app hands it (markers, circles, camera,
 * map type, listeners) so that a run can read it back and call the listeners as a user's touch
 * would. Camera moves, animated ones too, take effect at once.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private float maxZoom = 21;
    private boolean buildingsEnabled, myLocationEnabled;
    private OnMapClickListener mapClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnMapLoadedCallback mapLoadedCallback;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(circles, options);
        circles.add(circle);
        return circle;
    }

    public void clear() {
        markers.clear();
        circles.clear();
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next;
        if (update.position != null) {
            next = update.position;
        } else if (update.bounds != null) {
            next = new CameraPosition(update.bounds.getCenter(), fitZoom(update.bounds, update.padding), camera.tilt, camera.bearing);
        } else {
            next = new CameraPosition(update.target, update.zoom, camera.tilt, camera.bearing);
        }
        camera = new CameraPosition(next.target, Math.max(0, Math.min(maxZoom, next.zoom)), next.tilt, next.bearing);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
    }

    public float getMaxZoomPreference() {
        return maxZoom;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    /** Throws SecurityException without a location permission, as the my-location layer does. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public OnMapClickListener getOnMapClickListener() {
        return mapClickListener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public OnMyLocationButtonClickListener getOnMyLocationButtonClickListener() {
        return myLocationButtonClickListener;
    }

    /** Nothing is drawn, so the map counts as loaded: the callback runs next on the main looper. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (mapLoadedCallback == callback) {
                    callback.onMapLoaded();
                }
            });
        }
    }

    public OnMapLoadedCallback getOnMapLoadedCallback() {
        return mapLoadedCallback;
    }

    /** Markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Circles on the map, oldest first. */
    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    /** The zoom at which the bounds fill the view (256 dp tiles, Mercator); the current zoom while the view has no size. */
    private float fitZoom(LatLngBounds bounds, int padding) {
        float density = view.getResources().getDisplayMetrics().density;
        double width = (view.getWidth() - 2.0 * padding) / density;
        double height = (view.getHeight() - 2.0 * padding) / density;
        if (width <= 0 || height <= 0) {
            return camera.zoom;
        }
        double east = bounds.northeast.longitude >= bounds.southwest.longitude ? bounds.northeast.longitude : bounds.northeast.longitude + 360;
        double lonZoom = log2(width * 360 / (256 * (east - bounds.southwest.longitude)));
        double latZoom = log2(height * 2 * Math.PI / (256 * (mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude))));
        return (float) Math.min(lonZoom, latZoom);
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
