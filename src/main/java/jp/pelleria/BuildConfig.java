package jp.pelleria;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.ragnarok_doj";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "unity";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "1.1.5";
  public static final boolean USE_UNITY = true;
  public static final String ONESIGNAL_APP_ID = "ONESIGNAL_APP_ID";
  public static final String WART_CONNECTION_TYPE = "developmnet";
}
