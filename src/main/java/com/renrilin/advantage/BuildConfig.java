package com.renrilin.advantage;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.renrilin.advantage.ezone";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "ezone";
    public static final int VERSION_CODE = 8476;
    public static final String VERSION_NAME = "15.1476";
    public static final boolean ENABLE_EXTRA_LOGGING = false;
    public static final boolean ENABLE_STRICT_MODE = false;
}
