package com.callenia.tmgp.jjfish;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.callenia.tmgp.jjfish";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.8.27";
  public static final int VERSION_CODE = 46;
}
