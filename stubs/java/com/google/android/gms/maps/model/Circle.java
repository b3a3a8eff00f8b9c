package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for the Google Maps SDK's Circle (the SDK needs Google Play services, which no machine
 * here has): a circle kept on the stand-in GoogleMap, which a run reads back.
 */
public final class Circle {

    private final List<Circle> map;
    private final CircleOptions options;

    /** Made by GoogleMap.addCircle; map is the map's list of circles. */
    public Circle(List<Circle> map, CircleOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public int getFillColor() {
        return options.getFillColor();
    }

    public void remove() {
        map.remove(this);
    }
}
