package com.elsazo.safewatch_kiddo.items;

import android.graphics.drawable.Drawable;

public class ItemLanguages {

    // the language name shown and stored, e.g. "EN"
    private String name = "";
    // the watch's code for the language
    private int code = 0;
    private Drawable ivLanguage;

    public ItemLanguages(String name, int code, Drawable ivLanguage) {
        this.name = name;
        this.code = code;
        this.ivLanguage = ivLanguage;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    public Drawable getIvLanguage() {
        return ivLanguage;
    }
}
