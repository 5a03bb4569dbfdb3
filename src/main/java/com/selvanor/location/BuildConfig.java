package com.selvanor.location;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.selvanor.location";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "_yingyongbao";
    public static final long versionCreateTime = 1766495622043L;
    public static final int VERSION_CODE = 47;
    public static final String VERSION_NAME = "5.3";
    public static final boolean DEBUG = false;
}
