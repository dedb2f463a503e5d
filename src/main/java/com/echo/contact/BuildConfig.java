package com.echo.contact;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.echo.contact.lite";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "lite";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.2-lite";
}
