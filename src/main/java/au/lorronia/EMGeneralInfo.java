/*
 * Collects static device and environment helpers: a device identifier, checks of the active
 * network's transport, SMS sending, dp/pixel conversion, a random install UUID, a fire-and-forget
 * log post, the class names of a package in the app's dex file and a reflective lookup of a
 * superclass type argument. The device identifier and the UUID follow the same pattern: a static
 * field caches the value for the process, and shared preferences keep it across launches, so only
 * the first lookup in a process touches preferences or the system.
 */
package au.lorronia;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import au.quatetia.EMDebug;

import com.quametro.android_utilities.BuildConfig;

import dalvik.system.DexFile;

import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;

public class EMGeneralInfo
{
    /**
     * Preference key in the default shared preferences under which a found device identifier is
     * stored.
     */
    private static final String __IMEI_LABEL = "__IMEI_LABEL";
    private static String URL_LOG = BuildConfig._URL_LOGS;
    private static String __IMEI;

    private static String _EM_UUID = null;

    /**
     * Tries the static cache, then preferences, then telephony, and telephony only when
     * READ_PHONE_STATE is granted; a null result is neither cached nor stored, so a later call
     * tries again.
     */
    public static String _FindIMEI(final Context context)
    {
        if(__IMEI != null) return __IMEI;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        __IMEI = preferences.getString(__IMEI_LABEL, null);
        if(__IMEI != null) return __IMEI;

        if(context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

            if (telephonyManager == null)
            {
                EMDebug._A(EMGeneralInfo.class.getName(), "No TelephonyManager found");
                return null;
            }
            // From Android Q onward the secure ANDROID_ID setting is returned instead of a
            // telephony identifier, although a TelephonyManager must still exist to reach this
            // branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                __IMEI = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)//android 8.0 or later
            {
                // On Android O through P the IMEI is used, falling back to the MEID when the IMEI
                // is null.
                __IMEI = telephonyManager.getImei();
                if (__IMEI == null)
                {
                    __IMEI = telephonyManager.getMeid();
                }
            }
            else
            {
                __IMEI = telephonyManager.getDeviceId();//deprecated but needed for older versions of android
            }
            if (__IMEI != null)
            {
                preferences.edit().putString(__IMEI_LABEL, __IMEI).apply();
            }
        }
        else
        {
            EMDebug._E(EMGeneralInfo.class.getName(), "Permission denied for deviceID");
        }
        return __IMEI;
    }


    /**
     * List of type network to request
     * Types: 1 for Wi-Fi, 2 for cellular
     *
     * @param types Array of types to check
     *
     * @return boolean true if any of the given network types is connected.
     *
     * @method _IsInternetConnectionAvailable
     */
    public static boolean _IsInternetConnectionAvailable(final Context context, final int ... types)
    {
        for (final int t : types)
        {
            if(_IsNetworkConnected(context, t)) return true;
        }
        return false;
    }

    /**
     * Check a specific type of network
     * Types: 1 for Wi-Fi, 2 for cellular
     *
     * @param type Type of network to check
     *
     * @return boolean true if the active network uses the given type
     */
    public static boolean _IsNetworkConnected(final Context context, int type)
    {
        // Only 1 (Wi-Fi) and 2 (cellular) are accepted; any other value returns false before the
        // system service is queried.
        if(type < 1 || type > 2) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
        {
            // Only the active network is checked, so with Wi-Fi active a check for type 2 returns
            // false even if cellular is also connected.
            Network activeNet = cm.getActiveNetwork();
            NetworkCapabilities nc = cm.getNetworkCapabilities(activeNet);
            if(nc != null)
            {
                int transport = type == 1
                        ? NetworkCapabilities.TRANSPORT_WIFI
                        : NetworkCapabilities.TRANSPORT_CELLULAR;
                return nc.hasTransport(transport);
            }
        }
        return false;
    }

    public static boolean _SendSMS(final String number, final String txt)
    {
        SmsManager.getDefault().sendTextMessage(number, null, txt, null, null);
        // Returns true whenever sendTextMessage does not throw; delivery is not checked.
        return true;
    }

    public static int _GetHeightStatusBar(Context context)
    {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The status bar height in pixels is converted to dp with the system display density.
        int off = context.getResources().getDimensionPixelSize(resourceId);
        return PxToDp(off, context);
    }

    @Deprecated
    public static int PxToDp(int px, Context context)
    {
        // Divides by the system display density and truncates, e.g. 50 px at density 2.625 gives
        // 19.04, returned as 19.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    public static int _Px2Dp(int px, Context context)
    {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    public static void SendLog(String mesaje, String archivo, String linea, String id, String parametros)
    {
        // When no log URL is configured, nothing is sent.
        if(URL_LOG == null) return;
        HashMap<String,Object> parameters = new HashMap<>();
        // The keys are one- or two-letter names: a is the app id, t a UTC timestamp, and the
        // others carry the caller's arguments.
        parameters.put("a", BuildConfig._APP_ID);

        parameters.put("f", archivo);// archivo
        parameters.put("l", linea);// linea
        parameters.put("m", mesaje);// mensaje
        parameters.put("t", GetISODate());
        parameters.put("ip", id);
        parameters.put("p", parametros);

        // No callback is set, and _Build runs the request on an AsyncTask by default, so SendLog
        // returns before the post completes and its outcome is never reported.
        new EMNetJsonRequest<JSONObject, HashMap<String, Object>>(URL_LOG)
                ._SetCallback(null)
                ._Build(parameters);
    }

    public static String GetISODate()
    {
        final TimeZone tz = TimeZone.getTimeZone("UTC");
        // A new formatter is created on each call and set to UTC, so the literal Z suffix matches
        // the printed time.
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        return df.format(new Date());
    }

    public static String GetUUID(Context context)
    {
        // Uses its own private preferences file, apart from the one holding the device identifier,
        // and writes the new UUID with commit, which is synchronous.
        if(_EM_UUID != null) return _EM_UUID;
        SharedPreferences pref = context.getSharedPreferences("EMAPPData", Context.MODE_PRIVATE);
        _EM_UUID = pref.getString("EM-deviceID", null);

        if(_EM_UUID == null)
        {
            _EM_UUID = (UUID.randomUUID().toString());
            EMDebug._E("NEW UUID", _EM_UUID);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("EM-deviceID", _EM_UUID);
            editor.commit();
        }
        return _EM_UUID;
    }

    public static String[] _GetClassesOfPackage(final Context context, final String packageName)
    {
        final String path = context.getPackageCodePath();
        ArrayList<String> classes = new ArrayList<>();
        try
        {
            // Keeps entries that start with packageName and whose lowercased names do not contain
            // "lambda", storing only the text after the last dot, e.g. "x.y.Outer$Inner" becomes
            // "Outer$Inner"; an IOException is printed and the names gathered so far are returned.
            DexFile dexFile = new DexFile(path);
            Enumeration<String> entries = dexFile.entries();
            while (entries.hasMoreElements())
            {
                String entry = entries.nextElement();
                if(entry.startsWith(packageName) && !entry.toLowerCase().contains("lambda")) classes.add(entry.substring(entry.lastIndexOf(".") + 1, entry.length()));
            }
            dexFile.close();
        } catch (IOException ex)
        {
            ex.printStackTrace();
        }
        return classes.toArray(new String[0]);
    }

    /**
     * Change dp to pixels
     * @param context The context to get the display metrics
     * @param dpFloat DP value to my scale context
     *
     * @return Pixels obtenidos con la escala del contexto
     *
     * @method _Dp2Px
     */
    public static float _Dp2Px(final Context context, final float dpFloat)
    {
        // Multiplies by the context's density without rounding, e.g. 16 dp at density 3 gives
        // 48.0.
        return dpFloat * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Finds the first type argument of the superclass of thisClass that is assignable to genericClass
     * @param thisClass Class type generic to search
     * @param genericClass generic class to match
     *
     * @return the the Class<T> for the generic class, or null if none matches
     *
     * @method _GetGenericClass
     */
    public static <T> Class<T> _GetGenericClass(Class<?> thisClass, Class<?> genericClass)
    {
        // thisClass must directly extend a parameterized class, otherwise this cast throws
        // ClassCastException.
        ParameterizedType thisType = (ParameterizedType) thisClass.getGenericSuperclass();
        Type[] types = thisType.getActualTypeArguments();
        for(int i = 0; i < types.length; i++)
        {
            // Type arguments that are type variables or parameterized types are skipped; the first
            // Class argument assignable to genericClass, in declaration order, is returned.
            if(types[i] instanceof Class)
            {
                final Class<?> current = (Class<?>) types[i];
                if (genericClass.isAssignableFrom(current))
                {
                    return (Class<T>) current;
                }
            }
        }
        return null;
    }

    public static float _Px2DpFloat(float px, Context context)
    {
        // Same system-density division as _Px2Dp but without truncation, e.g. 50 px at density
        // 2.625 gives about 19.05.
        return px / Resources.getSystem().getDisplayMetrics().density;
    }
}
