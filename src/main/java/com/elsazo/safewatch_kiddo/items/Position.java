/*
 * A location fix made of latitude, longitude, a source type and an accuracy, fixed once built and
 * only read afterwards. Implementing Serializable lets the whole fix be written with Java
 * serialization. The empty constructor leaves the defaults: 0,0 with type GPS and unknown
 * accuracy.
 */
package com.elsazo.safewatch_kiddo.items;

import java.io.Serializable;

public class Position implements Serializable {

    private double latitude = 0.0;
    private double longitude = 0.0;
    // "GPS", "GPRS" or "WIFI"
    private String type = "GPS";
    // accuracy in metres, -1 when unknown
    private int accurancy = -1;

    public Position() {

    }

    /**
     * No range check: any latitude, longitude, type string or accuracy is stored as given.
     */
    public Position(double latitude, double longitude, String type, int accurancy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.type = type;
        this.accurancy = accurancy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getType() {
        return type;
    }

    public int getAccurancy() {
        return accurancy;
    }
}
