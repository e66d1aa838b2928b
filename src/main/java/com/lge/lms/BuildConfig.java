package com.lge.lms;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lge.lms";
    public static final String BUILD_TYPE = "library";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 600003;
    public static final String VERSION_NAME = "6.0.3";
}
