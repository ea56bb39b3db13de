package com.quametro.android_utilities;

import java.util.HashMap;
import java.util.Map;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quametro.android_utilities";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fcmMapLocation";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
    // Base
  public static final String _BASE_URL = "https://tracker.example";
  public static final String _GPS_URL = "";

  public static final String _VESION_APP_NAME= "0.2";
  public static final String _APP_ID= "201";

  public static final String _FIREBASE_TOKEN_NAME= "_KeyGCM";
  public static final String _FIREBASE_TOKEN_NAME_LAST = "";
  public static final String _FIREBASE_TOKEN_URL= BuildConfig._BASE_URL + "/MapsJS/svc_ServicioDatos.svc/met_ActualizarKeyGCM";

  public static final String _IMEI_NAME= "_IMEI";
            public static final String _IMEI_TEST= "";

  public static final String _DATABASE_VERSION= "1";

  public static final String _NOTIFICATIONS_CHANNEL_KEY_DEFAULT= "Default";
  public static final String _NOTIFICATIONS_CHANNEL_ID_DEFAULT= "_NOTIFICATIONS_"+BuildConfig._NOTIFICATIONS_CHANNEL_KEY_DEFAULT;

  public static final HashMap<String, Map<String, String>> _NOTIFICATIONS = new HashMap<String, Map<String, String>>() {{
      put(_NOTIFICATIONS_CHANNEL_KEY_DEFAULT, new HashMap<String, String>() {{
          put("_IMPORTANCE", String.valueOf(android.app.NotificationManager.IMPORTANCE_DEFAULT));
          put("_DESCRIPTION", "Notificaciones generales");
          put("_CHANNEL", _NOTIFICATIONS_CHANNEL_ID_DEFAULT);
          put("_NAME", "General");
      }});
  }};

  // Notifications Foreground
  public static final String _NOTIFICATIONS_FG_CHANNEL_KEY_DEFAULT= "Default";
  public static final String _NOTIFICATIONS_FG_CHANNEL_ID_DEFAULT= "_NOTIFICATIONS_FG_"+BuildConfig._NOTIFICATIONS_FG_CHANNEL_KEY_DEFAULT;
  public static final HashMap<String, Map<String, String>> _NOTIFICATIONS_FG = new HashMap<String, Map<String, String>>() {{
      put(_NOTIFICATIONS_FG_CHANNEL_KEY_DEFAULT, new HashMap<String, String>() {{
          put("_IMPORTANCE", String.valueOf(android.app.NotificationManager.IMPORTANCE_LOW));
          put("_DESCRIPTION", "Notificaciones no importantes");
          put("_CHANNEL", _NOTIFICATIONS_FG_CHANNEL_ID_DEFAULT);
          put("_NAME", "Prioridad baja");
          put("_DEFAULT_TITLE", "SphereGT");
          put("_DEFAULT_ICON", "ic_service");
      }});
  }};

  public static final String _URL_LOGS= null;

  // Flavor: fcmMap
  public static final String FLAVOR_fcmMap = "fcmMap";
  // Flavor: location
  public static final String FLAVOR_location = "location";
}
