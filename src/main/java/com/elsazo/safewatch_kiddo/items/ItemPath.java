/*
 * A mutable point on a watch's recorded path: when it was taken, its latitude and longitude, and a
 * type string, all filled through setters after the empty constructor.
 */
package com.elsazo.safewatch_kiddo.items;

public class ItemPath {

    /**
     * Kept as the text it arrives in; no date format is checked or parsed here.
     */
    private String takenAt = "";
    /**
     * Coordinates stay 0.0 until set, so an unset point reads as 0,0 and not as missing.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private String type = "";

    public ItemPath() {

    }

    public String getTakenAt() {
        return takenAt;
    }

    public void setTakenAt(String takenAt) {
        this.takenAt = takenAt;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
