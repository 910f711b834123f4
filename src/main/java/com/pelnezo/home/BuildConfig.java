package com.pelnezo.home;

/** Build-time app config. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.pelnezo.home";
    public static final String VERSION_NAME   = "1.0.0";
    public static final int    VERSION_CODE   = 1;
    public static final String BUILD_TYPE     = "release";
    public static final boolean DEBUG         = false;

    /** Origin (scheme + host). */
    public static final String ORIGIN    = "https://app.example";
    /** Page loaded first. */
    public static final String START_URL = "https://app.example/";
}
