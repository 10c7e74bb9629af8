package com.alterex.stratejirpg;

/** Generated build constants. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.alterex.stratejirpg";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "2.0.0";
    public static final String ADMOB_REWARDED_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    public static final boolean ENABLE_SANDBOX_FALLBACK = false;
}
