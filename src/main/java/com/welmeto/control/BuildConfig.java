package com.welmeto.control;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.welmeto.control";
    public static final String BUILD_TYPE = "customer";
    public static final boolean DEBUG = false;
    public static final boolean ENGINEERING = true;
    public static final String VERSION_NAME = "V1.01.527_20261124_183558";
    public static final int VERSION_CODE = 526;
    public static final String GGST_STUM_HOST = "203.0.113.10";
    public static final int GGST_STUM_PORT = 21251;
    public static final String GGST_STUM_DESTINATION = "203.0.113.10";
}
