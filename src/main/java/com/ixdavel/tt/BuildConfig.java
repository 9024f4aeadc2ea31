package com.ixdavel.tt;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixdavel.tt.ifc2";
  public static final String BUILD_TYPE = "release";
  public static final boolean build_for_GooglePlay = true;
  public static final String FLAVOR = "ifc2_gp";
  public static final int VERSION_CODE = 1150403;
  public static final String VERSION_NAME = "1.15.4";
}
