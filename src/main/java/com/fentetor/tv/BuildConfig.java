package com.fentetor.tv;

/** Build-time constants of the running installation. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.fentetor.tvphone";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "phone";
    public static final boolean DEBUG = false;
    public static final boolean IS_TV = false;
    public static final int VERSION_CODE = 25;
    public static final String VERSION_NAME = "10.5-pro";
}
