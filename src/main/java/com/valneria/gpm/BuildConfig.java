package com.valneria.gpm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.valneria.gpm";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "deployrelease";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "3.0.0202.540_ano";
    public static final boolean standalone = false;
}
