package com.eltevio.radio.mobile.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.eltevio.ivorycoastradio.android";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "_ivory_coast";
    public static final int VERSION_CODE = 220;
    public static final String VERSION_NAME = "2.2.0";
}
