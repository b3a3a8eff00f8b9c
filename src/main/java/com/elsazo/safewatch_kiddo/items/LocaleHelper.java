package com.elsazo.safewatch_kiddo.items;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives a context whose resources resolve in the app's chosen language.
 */
public class LocaleHelper {

    /**
     * lang is the app language name, e.g. "EN" or "bg"; its lower case is the locale's language.
     */
    public static ContextWrapper wrap(Context context, String lang) {
        Locale locale = new Locale(lang.toLowerCase(Locale.ROOT));
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return new ContextWrapper(context.createConfigurationContext(config));
    }
}
