package com.veldelia.brite;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.veldelia.brite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "live";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.0.5";
  public static final String HOST = "api.bikeshare.example";
  public static final String SYSTEM = "Brite";
  public static final boolean logEnabled = false;
  public static final String BASE_URL = "https://api.bikeshare.example/api/v2/";
  public static final boolean sslEnabled = true;
}
