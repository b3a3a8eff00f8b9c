package com.elsazo.safewatch_kiddo;

import java.lang.reflect.Method;

/**
 * Reads Android system properties through the hidden android.os.SystemProperties class.
 */
public class SystemProperties {

    private SystemProperties() {

    }

    /**
     * Returns the property's value, or "" when it is unset or cannot be read.
     */
    public static String read(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            return value == null ? "" : value;
        } catch (Exception e) {
            Utils.logData("Failed to read system property " + key + ": " + e.getMessage());
            return "";
        }
    }
}
