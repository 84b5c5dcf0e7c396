package com.eltevio.radio.mobile.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * Prefixed with the same package name as BuildConfig.APPLICATION_ID.
     */
    public static final String C2D_MESSAGE="com.eltevio.ivorycoastradio.android.permission.C2D_MESSAGE";
  }
}
