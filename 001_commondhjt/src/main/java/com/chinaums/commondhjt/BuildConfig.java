package com.chinaums.commondhjt;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.chinaums.commondhjt";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "2.3.6";

  public static final String appVersion = "4.1.0";
  public static final String billsMID = "shouji000000004";
  public static final String billsTID = "sj000004";
  public static final boolean IS_RELEASE = false;
}
