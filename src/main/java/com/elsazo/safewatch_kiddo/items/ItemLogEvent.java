/*
 * Holds one logged watch event as its type name and timestamp text, set once in the constructor
 * and only read afterwards.
 */
package com.elsazo.safewatch_kiddo.items;

public class ItemLogEvent {

    // the event name, e.g. "sos_alarm"
    private String type = "";
    // "yyyy-MM-dd HH:mm:ss"
    private String date = "";

    public ItemLogEvent(String type, String date) {
        this.type = type;
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public String getDate() {
        return date;
    }
}
