package com.qualeza.android.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.qualeza.android.client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "beautyworks";
  public static final int VERSION_CODE = 58;
  public static final String VERSION_NAME = "1.0.27.0";
}
