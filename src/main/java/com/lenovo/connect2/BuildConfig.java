package com.lenovo.connect2;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean(null);
  public final static String APPLICATION_ID = "com.lenovo.connect2";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "GooglePlay";
  public final static int VERSION_CODE = 402013041;
  public final static String VERSION_NAME = "4.2.1.3041";
}
