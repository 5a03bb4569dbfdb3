package com.renlalio.mybase;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selvanor.location";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "_yingyongbao";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "3.7";
  public static final long versionCreateTime =1692327326334L;
}
