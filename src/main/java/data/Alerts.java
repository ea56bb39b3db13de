/*
 * Keeps a local SQL table of alerts in step with a remote alert service and answers list, count
 * and header queries from that table. _LoadNetworkData creates the table if needed and sends the
 * newest stored modification time as the lower bound. It screens each parsed item, then saves the
 * batch in the background and hands the callback the per-field counts built by _LoadLocalData.
 * Interaction names come from a static map that _LoadInteractions fills; _GetInteractionName
 * returns names only after that request has run. The count and per-category queries inner-join the
 * Units table on idUnidad.
 */
package data;

import android.content.Context;
import android.database.DatabaseUtils;

import au.lorronia.EMDataRequest;
import au.lorronia.EMLocalRequest;
import au.lorronia.EMNetJsonRequest;
import au.quatetia.EMDebug;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class Alerts {

    private  static final String __TABLE_NAME = "Alerts";

    /**
     * Column name to SQL type, used both to create the table and, through GetColumnNames, as the
     * column list for saving. A HashMap gives no fixed key order, so the column order passed to
     * the save call is unspecified.
     */
    private static final HashMap<String, String> __TABLE_COLUMNS = new HashMap<>();

    static {
        __TABLE_COLUMNS.put("Fecha", "DATETIME");
        __TABLE_COLUMNS.put("Modificacion", "DATETIME");
        __TABLE_COLUMNS.put("Latitud", "REAL");
        __TABLE_COLUMNS.put("Longitud", "REAL");
        __TABLE_COLUMNS.put("Respuesta", "INTEGER");
        __TABLE_COLUMNS.put("UsuarioRespondio", "TEXT");
        __TABLE_COLUMNS.put("idAlerta", "INTEGER PRIMARY KEY");
        __TABLE_COLUMNS.put("idEmpresa", "INTEGER");
        __TABLE_COLUMNS.put("idInteraccion", "INTEGER");
        __TABLE_COLUMNS.put("idUnidad", "INTEGER");
        __TABLE_COLUMNS.put("idCategoria", "INTEGER");
        __TABLE_COLUMNS.put("Valores", "TEXT");
        __TABLE_COLUMNS.put("NombreConfiguracion", "TEXT");
        __TABLE_COLUMNS.put("GenerarNotificacion", "TEXT");
        __TABLE_COLUMNS.put("Mensaje", "TEXT");
        __TABLE_COLUMNS.put("TituloMensaje", "TEXT");
        __TABLE_COLUMNS.put("prop_Favorito", "BOOLEAN");
        __TABLE_COLUMNS.put("prop_Idconfiguracion", "INTEGER");
        __TABLE_COLUMNS.put("prop_IdCategoria", "INTEGER");
    }

    private static String[] GetColumnNames() {
        Set<String> keys = __TABLE_COLUMNS.keySet();
        String[] names = new String[keys.size()];
        keys.toArray(names);
        return names;
    }

    /**
     * Builds the summary counts: each field from SummarySheet carries a raw SQL condition in
     * s_filterStr, and its i_value is set to the number of alerts matching it. If the count query
     * returns null, the field keeps no i_value.
     */
    public static List<HashMap<String, Object>> _LoadLocalData(){
        EMLocalRequest._CreateTable(__TABLE_NAME, __TABLE_COLUMNS);
        List<HashMap<String, Object>> fields = SummarySheet._LoadAvailableFields(__TABLE_NAME);
        for (HashMap<String, Object> f : fields){
            String filterStr = (String)f.get("s_filterStr");
            // "*" counts every row with no join; any other condition is placed after a Units join
            // so it can refer to unit columns. A null s_filterStr throws here.
            String filters = (filterStr.equals("*"))?"":String.format("INNER JOIN Units on Units.idUnit = Alerts.idUnidad WHERE %s", filterStr);
            List<HashMap<String, Object>> data = EMLocalRequest._Load(__TABLE_NAME, "COUNT(0) AS count", new String[]{}, filters);
            if (data != null){
                f.put("i_value", data.get(0).get("count"));
            }
        }
        return fields;
    }

    /**
     * Dropping the table is recoverable because every load path calls _CreateTable first.
     */
    public static void _ClearData(){
        EMLocalRequest._Perform(String.format("DROP TABLE %s", __TABLE_NAME));
    }

    /**
     * "*" returns all rows; any other value is inserted verbatim after WHERE. Results are sorted
     * newest Fecha first.
     */
    public static List<HashMap<String, Object>> _LoadFilteredData(String filter){
        filter = (filter.equals("*"))?"":String.format("WHERE %s", filter);
        return EMLocalRequest._Load(__TABLE_NAME, "*", new String[]{}, filter+" ORDER BY Fecha DESC");
    }

    /**
     * Fetches alerts changed since the newest stored one and stores them, then reports counts to
     * handler under the identifier "Alerts".
     */
    public static void _LoadNetworkData (Context activity, final EMDataRequest.EMIRequestResultHandler  handler) {
        EMLocalRequest._CreateTable(__TABLE_NAME, __TABLE_COLUMNS);
        String rDate = null;
        long tDate = 0;
        String lastId = null;

        // Latest stored alert decides the lower bound for the request
        List<HashMap<String,Object>> latest = EMLocalRequest._Load(__TABLE_NAME, "", new String[]{"idAlerta", "Modificacion"}, "ORDER BY Modificacion DESC LIMIT 1");
        if (latest != null){
            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSSZ");

            // The stored text has "T" turned into a space and "Z" into "UTC" so it fits the
            // zone-aware pattern; a parse failure is only printed.
            String dateText = ((String)latest.get(0).get("Modificacion")).replace("T", " ").replace("Z", "UTC");

            Date parsedDate = null;
            try {
                parsedDate = formatter.parse(dateText);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Sends the last modification time as "/Date(<millis>)/", so 1500 ms becomes
            // "/Date(1500)/". When no alert is stored, or its date does not parse, rDate stays null
            // and dtMax is sent as null.
            if (parsedDate != null) {
                tDate = parsedDate.getTime();
                rDate = String.format("/Date(%s)/", parsedDate.getTime());
            }

            // lastId is used only in the duplicate-id log message below.
            lastId = ((String)latest.get(0).get("idAlerta"));
        }
        HashMap<String, Object> userInfo = GeneralInfo._GetUserInfo();
        HashMap<String, Object> params = new HashMap<>();
        params.put("TipoPerfil", userInfo.get("idTipoPerfil"));
        params.put("idPerfil", userInfo.get("idPerfil"));
        params.put("dtMax", rDate);
        // The service takes a list of companies; only the user's own company is sent.
        params.put("idsEmpresas", new String[]{(String)userInfo.get("idCompany")});
        params.put("idUsuario", userInfo.get("idUser"));
        params.put("Token", userInfo.get("Token"));
        List<String> ids = new ArrayList<>();
        EMNetJsonRequest<List<HashMap<String, Object>>, HashMap<String, Object>> request = new EMNetJsonRequest<>("https://tracker.example/ServiciosM/svc_Alertas.svc/ObtenerAlertasVigentes_V3");
        final long finalTDate = tDate;
        final String finalRDate = rDate;
        final String finalLastId = lastId;
        // Items without idAlerta are skipped before any parsing. An item is emptied only when both
        // hold: its time is at or before the stored one and its unit is unknown. With finalTDate
        // 1500, an item at 1400 with an unknown unit is cleared, while one at 1400 with a known
        // unit is kept. With no stored alert finalTDate is 0.
        request._OnItemParsed((item, i) -> {
            String id = (String) item.get("idAlerta");
            if (id == null){
                return;
            }
            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSSZ");
            String dateText = ((String) item.get("Modificacion")).replace("T", " ").replace("Z", "UTC");

            Date parsedDate = formatter.parse(dateText);
            if (parsedDate.getTime() <= finalTDate && Units._GetUnitNameFromId((String) item.get("idUnidad")) == null) {
                EMDebug._W("ALERTS::", "Alert not processed: min date:"+ finalTDate+", item date"+parsedDate.getTime());
                item.clear();
                return;
            }
            ids.add(id);

            // Headers and per-category lists group on idCategoria, so the service's
            // prop_IdCategoria is copied into it.
            item.put("idCategoria", item.get("prop_IdCategoria"));
        })._DoInBackground((response, contentType, identifier, error) -> {
            List<HashMap<String,Object>> items = null;
            if (response != null) {
                // The response is a map whose first value is taken as the alert list.
                items = (List<HashMap<String, Object>>) response.values().iterator().next();
            }

            // A full download replaces the local table
            String stmt = String.format("DELETE FROM %s", __TABLE_NAME);
            // Only a full download, where dtMax was null, clears the table first, and only when it
            // succeeded with a list; incremental downloads add to the existing rows.
            if (finalRDate == null && error == null && items != null) {
                EMLocalRequest._Perform(stmt);
            }
            if (items != null && items.size() > 0) {
                // A non-null result from the save is only logged as duplicate ids; the rest of the
                // flow goes on.
                if (EMLocalRequest._SaveV2(__TABLE_NAME, items, GetColumnNames()) != null) {
                    EMDebug._E("ALERTS::", "Some alerts ids already exists. Last alert id:" + finalLastId);
                }
            }
            // The callback gets the same field counts as the local load, or null when the download
            // produced no list.
            return (items!=null)?_LoadLocalData():null;
        })._SetCallback(handler)
                ._SetIdentifier(__TABLE_NAME)
                ._Build(params);
    }

    /**
     * Reports synchronously through the same handler, with the error text "No data" when the
     * counts are null.
     */
    public static void _LoadLocalData(EMDataRequest.EMIRequestResultHandler handler){
        final List<HashMap<String, Object>> data = _LoadLocalData();
        handler.RequestEnd(__TABLE_NAME, data, (data == null)?"No data":null);
    }

    /**
     * Interaction Id mapped to a map holding idCategoria and Nombre; null until _LoadInteractions
     * is first called.
     */
    private static HashMap<String, HashMap> __INTERACTION_INFO = null;

    public static HashMap<String, HashMap> LoadLocalInteractions(){
        return __INTERACTION_INFO;
    }

    public static void _LoadInteractions(EMDataRequest.EMIRequestResultHandler handler) {

        // Reset before sending, so lookups made while the request is pending find no entries
        // rather than old ones.
        __INTERACTION_INFO = new HashMap<>();
        HashMap<String, Object> userInfo = GeneralInfo._GetUserInfo();
        HashMap<String, Object> params = new HashMap<>();

        // A null dtMax asks for every interaction.
        params.put("dtMax", null);
        params.put("idUsuario", userInfo.get("idUser"));
        params.put("Token", userInfo.get("Token"));

        List<String> ids = new ArrayList<>();
        new EMNetJsonRequest<HashMap<String, Object>, HashMap<String, Object>>("https://tracker.example/ServiciosM/svc_Alertas.svc/ObtenerInteracciones_V2")
        ._SetIdentifier(__TABLE_NAME)
        ._OnItemParsed((item, i) -> {
            String id = (String) item.get("Id");
            if (id == null) {
                return;
            }
            ids.add(id);

            HashMap<String, Object> data = new HashMap<>();
            data.put("idCategoria", item.get("idCategoria"));
            data.put("Nombre", item.get("Nombre"));
            __INTERACTION_INFO.put(id, data);

        })._SetCallback(handler)._Build(params);
    }

    /**
     * Returns an empty string when the cache has not been created or has no entry for id.
     */
    public static String _GetInteractionName(String id){
        if (__INTERACTION_INFO == null){
            return "";
        }
        HashMap<String, Object> rs = __INTERACTION_INFO.get(id);
        if (rs == null){
            return "";
        }
        return (String)rs.get("Nombre");
    }

    /**
     * Marks an alert as received for the current user. The reply is parsed as a long, so
     * non-numeric text throws. When the value is above zero, it is written into that alert's
     * Respuesta column, and the raw reply goes to handler either way.
     */
    public static void _SetAlertAsRead(String id, final EMDataRequest.EMIRequestResultHandler handler) {
        HashMap<String, Object> userInfo = GeneralInfo._GetUserInfo();
        HashMap<String, Object> params = new HashMap<>();
        params.put("idAlerta", id);
        params.put("idUsuarioRespondio", userInfo.get("idUser"));
        params.put("Token", userInfo.get("Token"));

        new EMNetJsonRequest<String, HashMap<String, Object>>("https://tracker.example/ServiciosM/svc_Alertas.svc/ActualizarUsuarioRecibioAlerta_V2")
        ._DoInBackground((response, contentType, identifier, error) -> {
            String val = null;
            if (response != null) {
                val = (String) (response.values().iterator().next());
            }
            if (val != null) {
                long reply = Long.parseLong(val);
                if (reply > 0){
                    // The id is passed through sqlEscapeString, so it goes in as a quoted literal.
                    String stmt = String.format("UPDATE %s SET Respuesta ='%s' WHERE idAlerta = %s", __TABLE_NAME, val, DatabaseUtils.sqlEscapeString(String.valueOf(id)));
                    EMLocalRequest._Perform(stmt);
                }
            }
            return val;
        })._SetCallback(handler)
        ._Build(params);
    }

    public static List<HashMap<String, Object>> _GetHeaders(String filter) {
        return GetHeadersFilters(filter);
    }

    /**
     * Lists the distinct categories that have at least one matching alert; "*" means no condition.
     * A null query result becomes an empty list, so callers can iterate without a null check.
     */
    public static List<HashMap<String, Object>> GetHeadersFilters(String filter){
        filter = (filter.equals("*"))?"":String.format("WHERE %s", filter);
        List<HashMap<String, Object>> rs = EMLocalRequest._Load(__TABLE_NAME, "idCategoria", new String[]{}, filter+" GROUP BY idCategoria HAVING COUNT(idCategoria)>0");
        if (rs == null) rs = new ArrayList<>();
        return rs;
    }

    public static List<HashMap<String, Object>> _GetItem(String category, String filter){
        return LoadAlerts( category,  filter);
    }

    /**
     * Returns one category's alerts with the unit's sName added, newest first. Because of the
     * inner join, alerts whose idUnidad has no row in Units are left out. The category is escaped
     * as a string literal, while the optional filter is appended raw after AND.
     */
    public static List<HashMap<String, Object>> LoadAlerts(String category, String filter) {
        String filters = String.format("INNER JOIN Units on Units.idUnit = Alerts.idUnidad WHERE idCategoria =%s", DatabaseUtils.sqlEscapeString(String.valueOf(category)));
        filter = (filter.equals("*"))?"":String.format("AND %s", filter);
        filters += filter;
        return EMLocalRequest._Load(__TABLE_NAME, "Alerts.*, Units.sName", new String[]{}, filters + " ORDER BY Fecha DESC");
    }
}
