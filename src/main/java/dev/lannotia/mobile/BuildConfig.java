package dev.lannotia.mobile;

/**
 * Stub BuildConfig so the checked-in plugin sources compile before Gradle's auto-generated
 * `BuildConfig` is produced. At build time Gradle inserts its own generated `BuildConfig` with the
 * same fully-qualified name, which shadows this stub for the module build.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "dev.lannotia.mobile";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.39.0-beta.17";
    public static final int VERSION_CODE = 10;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
