package com.seltelor.fappzap;

/**
 * BuildConfig do sabor suporte, com os campos que o restante do código usa.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.seltelor.suporte";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "suporte";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.0.9";
}
