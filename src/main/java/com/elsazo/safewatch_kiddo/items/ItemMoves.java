/*
 * Plain mutable record that pairs a day string with three int counters, steps, flowers and rolls.
 * Unlike the other holders in this package, it is not declared Serializable.
 */
package com.elsazo.safewatch_kiddo.items;

public class ItemMoves {

    private String day = "";
    private int steps = 0;
    private int flowers = 0 ;
    private int rolls = 0;

    /**
     * The no-argument form keeps the field defaults: an empty day and all three counts at zero.
     */
    public ItemMoves() {

    }

    /**
     * Stores the arguments as given, with no range or null checks.
     */
    public ItemMoves(String day, int steps, int flowers, int rolls) {
        this.day = day;
        this.steps = steps;
        this.flowers = flowers;
        this.rolls = rolls;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getFlowers() {
        return flowers;
    }

    public void setFlowers(int flowers) {
        this.flowers = flowers;
    }

    public int getRolls() {
        return rolls;
    }

    public void setRolls(int rolls) {
        this.rolls = rolls;
    }

}
