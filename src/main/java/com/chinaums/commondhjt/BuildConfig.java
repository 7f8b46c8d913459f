package com.chinaums.commondhjt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.chinaums.commondhjt";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "2.3.6";
  // Fields from build type: release
  public static final boolean IS_RELEASE = true;
  public static final String appVersion = "4.1.0";
  public static final String billsMID = "YOUR_MERCHANT_ID";
  public static final String billsTID = "YOUR_TERMINAL_ID";
}
