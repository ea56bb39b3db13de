package com.quatatia.spheregt;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quatatia.spheregt";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fcmMapLocationSpheregt";
  public static final int VERSION_CODE = 51;
  public static final String VERSION_NAME = "4.2.1";
    // Base
  public static final String _APP_ID = "201";

  // Flavor: app
  public static final String FLAVOR_app = "spheregt";
  // Flavor: fcmMap
  public static final String FLAVOR_fcmMap = "fcmMap";
  // Flavor: location
  public static final String FLAVOR_location = "location";
}
