package com.zenvimex.makeup;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenvimex.makeup";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2300;
  public static final String VERSION_NAME = "2.3.0.0";
}
