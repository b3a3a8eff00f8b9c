/*
 * Serializable pair of rollover counts, a running total and today's value, stored independently so
 * that neither is ever derived from the other.
 */
package com.elsazo.safewatch_kiddo.items;

import java.io.Serializable;

public class RollNumber implements Serializable {

    private int allRollovers = 0;
    private int todayRollovers = 0;

    public RollNumber() {

    }

    /**
     * Takes the values as given, and nothing enforces todayRollovers staying at or below
     * allRollovers.
     */
    public RollNumber(int allRollovers, int todayRollovers) {
        this.allRollovers = allRollovers;
        this.todayRollovers = todayRollovers;
    }

    public int getAllRollovers() {
        return allRollovers;
    }

    public void setAllRollovers(int allRollovers) {
        this.allRollovers = allRollovers;
    }

    public int getTodayRollovers() {
        return todayRollovers;
    }

    public void setTodayRollovers(int todayRollovers) {
        this.todayRollovers = todayRollovers;
    }
}
