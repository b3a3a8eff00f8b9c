package com.elsazo.safewatch_kiddo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.elsazo.safewatch_kiddo";
  public static final String BUILD_TYPE = "release";
  // Fields from default config.
  public static final int VERSION_CODE = 2021051901;
  public static final String VERSION_NAME = "2.6.2.3775574";
}
