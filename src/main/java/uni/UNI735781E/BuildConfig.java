package uni.UNI735781E;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNI735781E";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.3.47";
  public static final int VERSION_CODE = 1347;
}
