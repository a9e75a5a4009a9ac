package il.co.ixmemex.apkit.BetRallyApp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.india.tencric.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "TenCric";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "2.4";
}
