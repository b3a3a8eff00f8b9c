package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for the Google Maps SDK's Circle (the SDK needs Google Play services, which no machine
 * here has): a circle kept on the stand-in GoogleMap, which a run reads back.
 */
public final class Circle {

    private final List<Circle> map;
    private final LatLng center;
    private final double radius;
    private final int fillColor, strokeColor;
    private final float strokeWidth;

    /** Made by GoogleMap.addCircle; map is the map's list of circles. */
    public Circle(List<Circle> map, CircleOptions options) {
        this.map = map;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.fillColor = options.getFillColor();
        this.strokeColor = options.getStrokeColor();
        this.strokeWidth = options.getStrokeWidth();
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void remove() {
        map.remove(this);
    }
}
