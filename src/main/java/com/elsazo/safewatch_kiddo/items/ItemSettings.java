/*
 * One settings entry: a display name, an int image value and an int id, all fixed by the
 * constructor and only read back.
 */
package com.elsazo.safewatch_kiddo.items;

public class ItemSettings {

    private String name = "";
    private int image = 0;
    private int id = 0;

    public ItemSettings(String name, int image, int id) {
        this.name = name;
        this.image = image;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getImage() {
        return image;
    }

    public int getId() {
        return id;
    }
}
