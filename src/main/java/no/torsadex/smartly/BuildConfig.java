package no.torsadex.smartly;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "no.torsadex.smartly.homedisplay";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "SmartlyPanel";
  public static final int VERSION_CODE = 60500;
  public static final String VERSION_NAME = "6.5.0.202005181239";
  public static final String DEBUG_SCOPES = "tcp,com";
  public static final boolean HAS_SERVER_LOGGING = true;
  public static final boolean HAS_FIRMWARE_UPDATE = true;
}
