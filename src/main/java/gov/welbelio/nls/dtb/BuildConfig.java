package gov.welbelio.nls.dtb;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "gov.welbelio.nls.dtb";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 134;
  public static final String VERSION_NAME = "2.1.0";
  public static final String SENTRY_DSN = "nls";
}
