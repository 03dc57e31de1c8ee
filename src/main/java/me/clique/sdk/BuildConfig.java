package me.clique.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "me.clique.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "2.4";
  public static final String ENV = "prod";
}
