/*
 * Serializable pair of step counts, a total and today's value, kept as separate fields that no
 * method here links or resets.
 */
package com.elsazo.safewatch_kiddo.items;

import java.io.Serializable;

public class Steps implements Serializable {

    private int allSteps = 0;
    private int todaySteps = 0;

    public Steps() {

    }

    /**
     * Stores both counts unchecked, while the no-argument form leaves them at zero.
     */
    public Steps(int allSteps, int todaySteps) {
        this.allSteps = allSteps;
        this.todaySteps = todaySteps;
    }

    public int getAllSteps() {
        return allSteps;
    }

    public void setAllSteps(int allSteps) {
        this.allSteps = allSteps;
    }

    public int getTodaySteps() {
        return todaySteps;
    }

    public void setTodaySteps(int todaySteps) {
        this.todaySteps = todaySteps;
    }
}
