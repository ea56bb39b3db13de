/*
 * Holds the shared constants and static state for the remote services. These are the service
 * addresses, the application id, the date formats, the sound lookup tables and the cached
 * signed-in user. The user row lives in a local User table. _GetUserInfo loads it once into
 * USER_INFO, and the login, logout and session-check methods read that cache to build their
 * request parameters. From the server's answer they then rewrite or clear both the table and the
 * cache. Both login entry points end in LoginV2: _LoginUserV2 passes a callback and _LoginFg
 * returns the result directly, and _CheckSession falls back to _LoginFg when the server reports
 * the session ended.
 */
package data;

import android.location.Location;

import androidx.annotation.NonNull;

import au.lorronia.EMDataRequest;
import au.lorronia.EMLocalRequest;
import au.lorronia.EMNetJsonRequest;

import com.quatatia.spheregt.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class GeneralInfo
{
    /**
     * Root from which the service addresses below, and those in the other data classes, are built.
     */
    public static final String _BASE_URL = "https://spheregt.com";
    public static final String _SERVICIOS_M = GeneralInfo._BASE_URL + "/ServiciosM/";
    public static final String _SVC_COMUNICACION = GeneralInfo._SERVICIOS_M + "svc_Comunicacion.svc/";

    public static final String _SVC_ALERTAS = GeneralInfo._SERVICIOS_M + "svc_Alertas.svc/";
    public static final String _SVC_USUARIO_CONFIGURACION = GeneralInfo._BASE_URL + "/MovilJs/svc_UsuarioConfiguracion.svc/";

    /**
     * Data service for login, logout and session checks; it is private, so only this class reads
     * it.
     */
    private static final String __URL_STRING = GeneralInfo._BASE_URL + "/QuameTroMapsJS/svc_ServicioDatos.svc/";

    /**
     * Sent as _TipoAplicacion with each login request.
     */
    public static final String _APPLICATION_ID = "5";

    /**
     * Parses server timestamps only after _GetFixedStringDate has rewritten them. The pattern
     * needs a dot and three millisecond digits, so a timestamp without them does not parse.
     */
    private static final SimpleDateFormat __FMT_UTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
    /**
     * Day/month/year, then the hour on a 12-hour clock with an AM/PM marker.
     */
    private static final SimpleDateFormat __FMT_LOCAL = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
    private static final SimpleDateFormat __FMT_LOCAL_DATE = new SimpleDateFormat("dd/MM/yyyy");
    
    /**
     * Cached stored user row, where null means not loaded yet or no user. Successful logins
     * replace it, and a rejected login or a successful logout clears it.
     */
    private static HashMap<String, String> USER_INFO = null;

    public static final String _INFO_IMEI = "_INFO_IMEI";
    public static String __IMEI = null;

    public static int _READ_PHONE_STATE_REQUEST_CODE = 2;

    /**
     * Maps sound ids "1" to "20" to raw audio resources.
     */
    public static final HashMap<String, Integer> _SOUND_LIST = new HashMap<String, Integer>();

    public static final HashMap<String, String> _CATEGORY;

    public static final HashMap<String, Integer> _DEFAULT_SOUND;

    static
    {
        GeneralInfo._SOUND_LIST.put("1", R.raw.panico);
        GeneralInfo._SOUND_LIST.put("2", R.raw.bip);
        GeneralInfo._SOUND_LIST.put("3", R.raw.seguridad);
        GeneralInfo._SOUND_LIST.put("4", R.raw.campana);
        GeneralInfo._SOUND_LIST.put("5", R.raw.gong);
        GeneralInfo._SOUND_LIST.put("6", R.raw.rutas);

        GeneralInfo._SOUND_LIST.put("7", R.raw.grillo);
        GeneralInfo._SOUND_LIST.put("8", R.raw.acorde);
        GeneralInfo._SOUND_LIST.put("9", R.raw.nota);
        GeneralInfo._SOUND_LIST.put("10", R.raw.tono);
        GeneralInfo._SOUND_LIST.put("11", R.raw.sirena2);
        GeneralInfo._SOUND_LIST.put("12", R.raw.alerta);
        GeneralInfo._SOUND_LIST.put("13", R.raw.despertador);
        GeneralInfo._SOUND_LIST.put("14", R.raw.bambu);
        GeneralInfo._SOUND_LIST.put("15", R.raw.pulso);
        GeneralInfo._SOUND_LIST.put("16", R.raw.faro);
        GeneralInfo._SOUND_LIST.put("17", R.raw.sirena3);
        GeneralInfo._SOUND_LIST.put("18", R.raw.senal);
        GeneralInfo._SOUND_LIST.put("19", R.raw.sonar);
        GeneralInfo._SOUND_LIST.put("20", R.raw.gota);

        _CATEGORY = new HashMap<>();
        GeneralInfo._CATEGORY.put("1", "3");
        GeneralInfo._CATEGORY.put("2", "2");
        GeneralInfo._CATEGORY.put("3", "1");
        GeneralInfo._CATEGORY.put("4", "4");

        _DEFAULT_SOUND = new HashMap<>();
        GeneralInfo._DEFAULT_SOUND.put("1", R.raw.alerta);
        GeneralInfo._DEFAULT_SOUND.put("2", R.raw.seguridad);
        GeneralInfo._DEFAULT_SOUND.put("3", R.raw.rutas);
        GeneralInfo._DEFAULT_SOUND.put("4", R.raw.bip);
    }

    /**
     * Column name to SQL type for the User table. It is used to create the table and, through its
     * key set, as the column list passed to _SaveV2 on login.
     */
    private static final HashMap<String, String> __USER_TABLE;

    static
    {
        __USER_TABLE = new HashMap<>();
        __USER_TABLE.put("idUser", "INTEGER");
        __USER_TABLE.put("idSesion", "INTEGER");
        __USER_TABLE.put("idCompany", "INTEGER");
        __USER_TABLE.put("idPerfil", "INTEGER");
        __USER_TABLE.put("idTipoPerfil", "INTEGER");
        __USER_TABLE.put("Nivel", "INTEGER");

        __USER_TABLE.put("user", "TEXT DEFAULT NULL");
        __USER_TABLE.put("password", "TEXT DEFAULT NULL");
        __USER_TABLE.put("Nombre", "TEXT DEFAULT NULL");
        __USER_TABLE.put("IP", "TEXT DEFAULT NULL");
        __USER_TABLE.put("Email", "TEXT DEFAULT NULL");
        __USER_TABLE.put("APaterno", "TEXT DEFAULT NULL");
        __USER_TABLE.put("AMaterno", "TEXT DEFAULT NULL");

        __USER_TABLE.put("Token", "TEXT DEFAULT NULL");
    }

    /**
     * Loads lazily, and only while the cache is null: it makes sure the User table exists and
     * keeps its first row. An empty table leaves the cache null, so the next call queries again.
     */
    public static <V> HashMap<String, V> _GetUserInfo()
    {
        if(GeneralInfo.USER_INFO == null)
        {
            EMLocalRequest._CreateTable("User", GeneralInfo.__USER_TABLE);

            List<HashMap<String, String>> info = EMLocalRequest._Load("User", "*", new String[] {}, "");

            // A null result from _Load leaves the cache untouched.
            if(info != null) GeneralInfo.USER_INFO = (info.size() > 0 ? info.get(0) : null);
        }

        // The raw cast lets the String-valued map be returned as HashMap<String, V>; the values
        // are still Strings at run time.
        return (HashMap<String, V>) (HashMap) GeneralInfo.USER_INFO;
    }

    /**
     * Reads idSesion from the table directly rather than from the USER_INFO cache.
     */
    public static String _getSesion(){
        List<HashMap<String, String>> info = EMLocalRequest._Load("User", "", new String[] {"idSesion"}, "");
        return info == null ? null : info.get(0).get("idSesion");
    }

    /**
     * Replaces every T with a space and every Z with UTC, e.g. "dateTtime.000Z" becomes "date
     * time.000UTC", which is the form __FMT_UTC expects.
     */
    public static String _GetFixedStringDate(String date)
    {
        return date.replace("T", " ").replace("Z", "UTC");
    }

    /**
     * Returns null when the rewritten text does not match __FMT_UTC. A null argument throws
     * NullPointerException from replace.
     */
    public static Date _ParseDate(String date)
    {
        try
        {
            return GeneralInfo.__FMT_UTC.parse(GeneralInfo._GetFixedStringDate(date));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    // A date that does not parse is returned as received.
    public static String _UniversalDateToLocal(String date)
    {
        Date parsed = GeneralInfo._ParseDate(date);
        return parsed == null ? date : GeneralInfo.__FMT_LOCAL.format(parsed);
    }

    /**
     * Same as _UniversalDateToLocal, but keeps only the day.
     */
    public static String _UniversalDateToLocalDate(String date)
    {
        Date parsed = GeneralInfo._ParseDate(date);
        return parsed == null ? date : GeneralInfo.__FMT_LOCAL_DATE.format(parsed);
    }

    /**
     * A null user means log in again with the stored credentials. If there is no stored user
     * either, the callback ends at once and no request is sent.
     */
    public static void _LoginUserV2(String user, String password, String keyGCM, String imei, boolean save, EMDataRequest.EMIRequestResultHandler<Byte> callback)
    {
           HashMap<String, String> userInfo = GeneralInfo._GetUserInfo();
         // Ends with null identifier and result, so the caller sees no login.
         if(userInfo == null && user == null) callback.RequestEnd("_LoginUserV2", null, null);
        else
        {
            if(user == null)
            {
                user = userInfo.get("user");
                password = userInfo.get("password");
            }

            HashMap<String, Object> map = new HashMap<String, Object>();
            {
                map.put("_User", user);
                map.put("_Password", password);
                map.put("_TipoAplicacion", GeneralInfo._APPLICATION_ID);
                map.put("_IMEI", imei);
                map.put("_KeyGCM", keyGCM);
            }

            // Runs with background true, so the outcome reaches the callback.
            GeneralInfo.LoginV2(map, save, true, callback);
        }
    }

    /**
     * Logs the stored user in again with no callback, and returns null when no user is stored.
     * _CheckSession calls it from inside its own background step.
     */
    public static Byte _LoginFg(@NonNull final String keyGCM, String imei, final boolean save)
    {
        HashMap<String, String> userInfo = GeneralInfo._GetUserInfo();
        if(userInfo == null) return null;

        String user = userInfo.get("user");
        String password = userInfo.get("password");

        HashMap<String, Object> map = new HashMap<String, Object>();
        {
            map.put("_User", user);
            map.put("_Password", password);
            map.put("_TipoAplicacion", GeneralInfo._APPLICATION_ID);
            map.put("_IMEI", imei);
            map.put("_KeyGCM", keyGCM);
        }
        // With background false and no callback, this returns whatever _Build yields for the
        // request.
        return GeneralInfo.LoginV2(map, save, false, null);
    }

    /**
     * Posts params to met_LoginUsuarioMovil and reduces the reply to a byte. 1 means idUser > 0
     * and the user was cached. 0 means a record came back with idUser "0" or lower and the User
     * table was emptied. -1 means no reply, or the delete failed.
     */
    private static Byte LoginV2(final HashMap<String, Object> params, final boolean save, boolean background, EMDataRequest.EMIRequestResultHandler<Byte> callback)
    {
        return new EMNetJsonRequest<Byte, HashMap<String, Object>>(GeneralInfo.__URL_STRING + "met_LoginUsuarioMovil", background)
                ._SetCallback(callback)
                ._DoInBackground((result, identifier, e) ->
                {
                    HashMap<String, String> info;//Get final info or error
                    {
                        // The reply is read as a map whose first value is the user record.
                        info = result != null ? (HashMap<String, String>) result.values().iterator().next() : null;
                    }

                    int response = -1;

                    // idUser must be present and numeric, or parseInt throws.
                    if(info != null && Integer.parseInt(info.get("idUser")) > 0)//Login completed
                    {
                         // Stores the credentials with the record so that _LoginUserV2 with a null
                         // user, and _LoginFg, can log in again later.
                         info.put("user", (String) params.get("_User"));
                         info.put("password", (String) params.get("_Password"));

                         if(save)
                         {
                             // Deletes the old row first so the table holds one user, which is the
                             // row _GetUserInfo picks up.
                             EMLocalRequest._Perform("DELETE FROM User");

                             List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
                             data.add(info);
                             EMLocalRequest._SaveV2("User", data, GeneralInfo.__USER_TABLE.keySet().toArray(new String[] {}));
                         }

                         // The cache is set even when save is false, so the session exists in
                         // memory only.
                         GeneralInfo.USER_INFO = new HashMap<>(info);
                         response = 1;
                    }
                    else if(info != null)//Error message
                    {
                        // The cache is cleared only when the delete reports success; otherwise the
                        // result stays -1.
                        if(EMLocalRequest._Perform("DELETE FROM User"))
                        {
                            GeneralInfo.USER_INFO = null;
                            response = 0;
                        }
                    }

                    return (byte) response;
                })
                ._Build(params);
    }

    /**
     * Without a stored user it returns at once and the callback is not called. The server's answer
     * string is passed to the callback unchanged.
     */
    public static void _Logout(EMDataRequest.EMIRequestResultHandler callback)
    {
        HashMap<String, String> userInfo = GeneralInfo._GetUserInfo();
        if(userInfo == null) return;

        HashMap<String, Object> params = new HashMap<String, Object>();
        {
            params.put("_IdSesion", userInfo.get("idSesion"));
            params.put("_IMEI", GeneralInfo.__IMEI);
            params.put("_Token", userInfo.get("Token"));
            params.put("_IdUsuario", userInfo.get("idUser"));
        }

        new EMNetJsonRequest<String, HashMap<String, Object>>(GeneralInfo.__URL_STRING + "met_CerrarSesion")
                ._DoInBackground((result, contentType, identifier, e) ->
                {
                    String response = result != null ? (String) result.values().iterator().next() : null;

                    // Only the answer "1" removes the stored user and the cache.
                    if("1".equals(response))//LOGOUT successfully
                    {
                        if(EMLocalRequest._Perform("DELETE FROM User"))
                        {
                            GeneralInfo.USER_INFO = null;
                        }
                    }

                    return response;
                })
                ._SetCallback(callback)
                ._Build(params);
    }

    /**
     * Asks SesionEnProceso for the session state and passes the numeric answer on as a byte, using
     * -1 when there is no reply.
     */
    public static void _CheckSession(String keyGCM, String imei, EMDataRequest.EMIRequestResultHandler callback)
    {
        HashMap<String, String> userInfo = GeneralInfo._GetUserInfo();
        // Without a stored user there is no session: the answer is 0, as for an ended one.
        if(userInfo == null)
        {
            callback.RequestEnd(null, (byte) 0, null);
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        {
            params.put("idSesion", userInfo.get("idSesion"));
            params.put("idUsuario", userInfo.get("idUser"));
            params.put("Token", userInfo.get("Token"));
        }

        new EMNetJsonRequest<Byte, HashMap<String, Object>>(GeneralInfo.__URL_STRING + "SesionEnProceso")
                ._DoInBackground((result, contentType, identifier, e) ->
                {
                    // A non-numeric answer makes parseInt throw. The byte cast keeps only the low
                    // 8 bits, so 300 would become 44.
                    byte response = (byte) (result != null ? Integer.parseInt((String) result.values().iterator().next()) : -1);

                    // An answer of 0 triggers a silent re-login, and its byte (1, 0, -1 or null)
                    // replaces the answer. Because save is false, the new session reaches the
                    // cache but not the table.
                    if(response == 0) return GeneralInfo._LoginFg(keyGCM, imei, false);

                    return response;
                })
                ._SetCallback(callback)
                ._Build(params);
    }

    /**
     * Returns null when no user is stored; otherwise token and user id under the request keys used
     * by the other calls.
     */
    public static HashMap<String, Object> _GetFirebaseTokenParams()
    {
        HashMap<String, String> userInfo = GeneralInfo._GetUserInfo();
        if(userInfo == null) return null;

        HashMap<String, Object> params = new HashMap<String, Object>();
        {
            params.put("_Token", userInfo.get("Token"));
            params.put("_IdUsuario", userInfo.get("idUser"));
        }
        return params;
    }

    /**
     * Distance in meters from Location.distanceTo on the WGS84 ellipsoid; the provider names are
     * only labels. A difference of 0.001 degrees of latitude gives about 111 meters.
     */
    public static float _CheckDistance(double lat1, double long1, double lat2, double long2)
    {
        android.location.Location mLastLocation = new android.location.Location("auxUnitPosition");
        mLastLocation.setLatitude(lat1);
        mLastLocation.setLongitude(long1);

        android.location.Location prevLocation = new android.location.Location("unitPosition");
        prevLocation.setLatitude(lat2);
        prevLocation.setLongitude(long2);
        return mLastLocation.distanceTo(prevLocation);
    }
}
