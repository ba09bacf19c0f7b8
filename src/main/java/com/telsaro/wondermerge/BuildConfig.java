package com.telsaro.wondermerge;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.telsaro.wondermerge";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.517.9";
    public static final int VERSION_CODE = 10517092;
}
