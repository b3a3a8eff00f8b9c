/*
 * Plain data holder for one alarm or mode schedule: an id, a time string, an on/off switch and one
 * 0/1 int per weekday, with getters and setters and no checks on the values set.
 */
package com.elsazo.safewatch_kiddo.items;

public class ItemAlarm {

    /**
     * Stays 0 until setId is called.
     */
    private int id = 0;
    /**
     * Text time, "00:00" until set; the setter stores any string as given.
     */
    private String hour = "00:00";
    /**
     * Starts off; it is written by setTurndOn and read by isTurnedOn.
     */
    private boolean turnedOn = false;
    // 1 when the alarm (or the mode) is active on that day, else 0
    private int mon = 0;
    private int tue = 0;
    private int wed = 0;
    private int thu = 0;
    private int fri = 0;
    private int sat = 0;
    private int sun = 0;

    public ItemAlarm() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public boolean isTurnedOn() {
        return turnedOn;
    }

    public void setTurndOn(boolean turnedOn) {
        this.turnedOn = turnedOn;
    }

    public int getMon() {
        return mon;
    }

    public void setMon(int mon) {
        this.mon = mon;
    }

    public int getTue() {
        return tue;
    }

    public void setTue(int tue) {
        this.tue = tue;
    }

    public int getWed() {
        return wed;
    }

    public void setWed(int wed) {
        this.wed = wed;
    }

    public int getThu() {
        return thu;
    }

    public void setThu(int thu) {
        this.thu = thu;
    }

    public int getFri() {
        return fri;
    }

    public void setFri(int fri) {
        this.fri = fri;
    }

    public int getSat() {
        return sat;
    }

    public void setSat(int sat) {
        this.sat = sat;
    }

    public int getSun() {
        return sun;
    }

    public void setSun(int sun) {
        this.sun = sun;
    }
}
