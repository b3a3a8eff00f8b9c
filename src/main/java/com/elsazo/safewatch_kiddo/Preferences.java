/*
 * Static helpers read and write named values in a single private SharedPreferences file, and each
 * call fetches that file through get(context). getLang picks the app language from the stored
 * choice, the device locale and the list Utils.getLanguages builds. Writes use apply(), so the
 * in-memory values change at once while the disk write happens in the background.
 */
package com.elsazo.safewatch_kiddo;

import android.content.Context;
import android.content.SharedPreferences;

import com.elsazo.safewatch_kiddo.items.ItemLanguages;

import java.util.Locale;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class Preferences {

    /**
     * Values stored under one file name are not read under another, so changing this name starts
     * every user with empty settings.
     */
    private static final String PREFERENCES_NAME = "safewatch_kiddo";

    private Preferences() {

    }

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return get(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return get(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return get(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    public static boolean contains(Context context, String key) {
        return get(context).contains(key);
    }

    public static void deleteKey(Context context, String key) {
        get(context).edit().remove(key).apply();
    }

    /**
     * The app language chosen by the user ("language"). Before any choice: the device language
     * when the app offers it, else "en".
     */
    public static String getLang(Context context) {
        // An empty stored value counts as no choice, the same as a missing key.
        String lang = getString(context, "language", "");
        if (!lang.isEmpty()) {
            return lang;
        }
        String deviceLang = Locale.getDefault().getLanguage();
        // Language names are upper-case codes compared case-insensitively: a device in "bg"
        // matches "BG" and returns "bg", while "de" matches nothing and falls through to "en".
        for (ItemLanguages language : Utils.getLanguages(context)) {
            if (language.getName().equalsIgnoreCase(deviceLang)) {
                return deviceLang;
            }
        }
        return "en";
    }
}
