package net.velvebex.provider;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.velvebex.provider";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 10604;
    public static final String VERSION_NAME = "1.6.4 - 250308";
}
