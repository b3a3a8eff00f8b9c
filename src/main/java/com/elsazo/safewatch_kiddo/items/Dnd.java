/*
 * Serializable holder of three values, a days string, a time string and an int status, with plain
 * getters and setters that do no validation.
 */
package com.elsazo.safewatch_kiddo.items;

import java.io.Serializable;

public class Dnd implements Serializable {

    /**
     * Defaults to seven '0' characters, and setDaysActive stores any string without checking its
     * length.
     */
    private String daysActive = "0000000";
    private String timeActive = "";
    private int status = 0;

    public String getDaysActive() {
        return daysActive;
    }

    public void setDaysActive(String daysActive) {
        this.daysActive = daysActive;
    }

    public String getTimeActive() {
        return timeActive;
    }

    public void setTimeActive(String timeActive) {
        this.timeActive = timeActive;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
