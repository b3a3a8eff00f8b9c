/*
 * One phone-book entry of a name and a number, both plain strings that start empty and are filled
 * through setters without any check.
 */
package com.elsazo.safewatch_kiddo.items;

public class ItemPhoneBook {

    private String name = "";
    private String number = "";

    public ItemPhoneBook() {

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
