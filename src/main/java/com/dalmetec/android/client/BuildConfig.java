package com.dalmetec.android.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalmetec.android.client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "androidOnBase";
  public static final int VERSION_CODE = 34;
  public static final String VERSION_NAME = "1.5.26";
  // Fields from product flavor: androidOnBase
  public static final String FLAVOR_brand = "onBase";
  public static final String FLAVOR_device = "android";
}
