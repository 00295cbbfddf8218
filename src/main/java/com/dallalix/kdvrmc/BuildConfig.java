package com.dallalix.kdvrmc;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.dallalix.kdvrmc";
  public static final String BUILD_TYPE = "release";
}
