package doll.makeover.girl.games;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "doll.makeover.girl.games";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20250521;
  public static final String VERSION_NAME = "1.2.0";
}
