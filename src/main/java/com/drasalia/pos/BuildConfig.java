package com.drasalia.pos;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.drasalia.pos";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.4.5";
  public static final int VERSION_CODE = 10405;
  public static final String DRASALIA_HOST = "https://pos.example";
}
