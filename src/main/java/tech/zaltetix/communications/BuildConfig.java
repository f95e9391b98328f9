package tech.zaltetix.communications;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "tech.zaltetix.communications";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.5.3-debug";
    public static final int VERSION_CODE = 9;
    public static final String PORTAL_BASE_URL = "https://portal.vendor.example";
}
