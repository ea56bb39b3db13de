/*
 * Keeps a local table of tracked units in step with a remote position service and answers queries
 * against it. _LoadNetworkData creates the table, reads the highest saved idPos to choose between
 * a full replace and an update keyed on idUnit, normalises each parsed item, writes the batch on
 * the background step, and passes the per-filter counts from _LoadLocalData to the callback. The
 * query methods build WHERE clauses as text, doubling quotes in text values through escapeSqlText,
 * and read rows through EMLocalRequest._Load. Road-point, stop, visit, alert and address lookups
 * go to the network with the user's id and token, and the address lookup writes its result back
 * into the unit's row.
 */
package data;

import android.content.Context;
import android.text.TextUtils;

import au.lorronia.EMDataRequest;
import au.lorronia.EMLocalRequest;
import au.lorronia.EMNetJsonRequest;
import au.quatetia.EMDebug;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Units {
    /**
     * Base of every service URL in this class except the address lookup, which uses its own full
     * URL.
     */
    private static final String BASE_PATH = "https://tracking.example/MapsJS";
    private static final String UNIT_INFO_URL = BASE_PATH + "/svc_InfoUnidad.svc/";
    private static final String __TABLE_NAME = "Units";
    public static Map<String,Long> _holders = new HashMap<String, Long>();
    /**
     * Column name to SQL type. It is used to create the table, as the full column list on a first
     * save, and as the base for the updatable subset. Being a HashMap, its column order is
     * unspecified.
     */
    private static final HashMap<String, String> TABLE_COLUMNS = new HashMap<String, String>();

    static {
        TABLE_COLUMNS.put("PorcentajeBateria","INTEGER");
        TABLE_COLUMNS.put("dLatitud","REAL");
        TABLE_COLUMNS.put("dLongitud","REAL");
        TABLE_COLUMNS.put("iAngle","INTEGER");
        TABLE_COLUMNS.put("idUnit","INTEGER PRIMARY KEY");
        TABLE_COLUMNS.put("idCompany","INTEGER");
        TABLE_COLUMNS.put("idUnitType","INTEGER");
        TABLE_COLUMNS.put("idPos","INTEGER");
        TABLE_COLUMNS.put("parado","INTEGER");
        TABLE_COLUMNS.put("idFlotilla","INTEGER");
        TABLE_COLUMNS.put("sFlotilla","TEXT");
        TABLE_COLUMNS.put("sName","TEXT");
        TABLE_COLUMNS.put("sPOIPosition","TEXT");
        TABLE_COLUMNS.put("iSpeed","FLOAT");
        TABLE_COLUMNS.put("dtPosition","TEXT");
        TABLE_COLUMNS.put("i_standbyTime","INTEGER");
        TABLE_COLUMNS.put("b_engineOn","INTEGER");
        TABLE_COLUMNS.put("i_siteDescription","INTEGER DEFAULT 0");
        TABLE_COLUMNS.put("address","TEXT");
        TABLE_COLUMNS.put("addressLat","TEXT");
        TABLE_COLUMNS.put("addressLng","TEXT");
    }

    public static final int MIN_DISTANCE_DIRECTION = 50;

    /**
     * Filled lazily by GetUpdatableColumns and reused afterwards; null until that first call.
     */
    private static String[] UPDATABLE_COLUMNS = null;

    private static String[] GetColumnNames(){
        return TABLE_COLUMNS.keySet().toArray(new String[0]);
    }

    /**
     * Removes the listed identity and registration fields from the table columns, so an
     * incremental refresh overwrites only position and state. Listed names that are not table
     * columns are simply not found. Of the 21 table columns, five are removed (idCompany, sName,
     * idUnitType, sFlotilla and idFlotilla), which leaves 16.
     */
    private static String[] GetUpdatableColumns(){
        if(UPDATABLE_COLUMNS == null){
            String[] columns = {
                    "IdOperador",
                    "idCompany",
                    "sName",
                    "idUnitType",
                    "sFlotilla",
                    "idFlotilla",
                    "int_idDispositivo",
                    "dt_fecha_registro",
                    "iColorFlotilla",
                    "iColorUnidad",
                    "iEstadoUnidad",
                    "Placas",
                    "iDistribuidor",
                    "NumeroEconomico"
            };
            // The result of Arrays.asList is fixed-size and removeAll would throw on it, so the
            // names are copied into an ArrayList first.
            List<String> list = new ArrayList<String>(Arrays.asList(GetColumnNames()));
            list.removeAll(Arrays.asList(columns));
            UPDATABLE_COLUMNS = list.toArray(new String[list.size()]);
        }
        return UPDATABLE_COLUMNS;
    }

    /**
     * Takes the counter rows that SummarySheet defines for this table, counts the units matching
     * each row's s_filterStr, and stores the count under i_value. A row whose count query gives
     * null gets no i_value.
     */
    public static List<HashMap<String, Object>> _LoadLocalData(){
        List<HashMap<String, Object>> counters = SummarySheet._LoadAvailableFields(__TABLE_NAME);
        for (HashMap<String, Object> item:counters){
            final String filterStr = (String)item.get("s_filterStr");
            // "*" counts every unit. Any other value becomes the body of a WHERE clause, so
            // "parado = 1" gives "WHERE parado = 1".
            final String where = filterStr.equals("*") ? "" : String.format("WHERE %s", filterStr);
            List<HashMap<String, Object>> results = EMLocalRequest._Load(__TABLE_NAME, "COUNT(0) AS count", new String[]{}, where);
            if(results != null)
                item.put("i_value", results.get(0).get("count"));
        }

        return counters;
    }

    public static void _LoadLocalData(EMDataRequest.EMIRequestResultHandler handler){
        List<HashMap<String, Object>> results = _LoadLocalData();
        // The table name serves as the identifier, and "No data" is passed only when the list is
        // null.
        handler.RequestEnd(__TABLE_NAME, results, results == null ? "No data":null);
    }


    /**
     * Uses the same "*" convention as the counters: "*" returns every row, and anything else is
     * used verbatim as the WHERE body.
     */
    public static List<HashMap<String, Object>> _LoadFilteredData(final String filter){
        String where = filter.equals("*") ? "" : String.format("WHERE %s", filter);
        return EMLocalRequest._Load(__TABLE_NAME, "*", new String[]{}, where);
    }

    public static void _ClearData() {
        // Drops the table itself, not just its rows. _LoadNetworkData calls _CreateTable before it
        // reads the table.
        String query = String.format("DROP TABLE %s", __TABLE_NAME);
        EMLocalRequest._Perform(query);
    }

    public static List<HashMap<String, Object>> _GetUnitsFromIds(final String[] ids){
        String[] escapedIds = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            escapedIds[i] = escapeSqlText(ids[i]);
        }
        // Builds one OR chain, so ids {"5","7"} give "WHERE idUnit = '5' OR idUnit = '7'". An
        // empty array gives "WHERE idUnit = ''".
        String where = String.format("WHERE idUnit = '%s'",TextUtils.join("' OR idUnit = '",escapedIds));
        return EMLocalRequest._Load(__TABLE_NAME, "*", new String[]{}, where);
    }

    public static HashMap<String, Object> _GetUnitFromId(final String id){
        String where = String.format("WHERE idUnit = '%s'",escapeSqlText(id));
        List<HashMap<String, Object>> items = EMLocalRequest._Load(__TABLE_NAME, "*", new String[]{}, where);
        if(items == null)return null;
        // Only the first matching row is returned, and null is returned when _Load gives null.
        return items.get(0);
    }

    public static String _GetUnitNameFromId(final String id){
        String where = String.format("WHERE idUnit ='%s' LIMIT 1",escapeSqlText(id));
        // An empty select expression together with a column array reads just sName, and LIMIT 1
        // keeps at most one row.
        List<HashMap<String, Object>> items = EMLocalRequest._Load(__TABLE_NAME, "", new String[]{"sName"}, where);
        if(items == null)return null;
        return (String)items.get(0).get("sName");
    }

    public static List<HashMap<String, Object>> _GetUnitPositionFromId(final String id){
        String where = String.format("WHERE idUnit ='%s' LIMIT 1",escapeSqlText(id));
        return EMLocalRequest._Load(__TABLE_NAME, "", new String[]{"dLatitud", "dLongitud"}, where);
    }

    public static void _LoadNetworkData(final Context context, final EMDataRequest.EMIRequestResultHandler<Object> callback){
        EMLocalRequest._CreateTable(__TABLE_NAME, TABLE_COLUMNS);

        // The newest stored position id is read before the request is sent, because it picks both
        // the idMax parameter and the save mode.
        List<HashMap<String, Object>> items = EMLocalRequest._Load(__TABLE_NAME, "", new String[]{"idPos"}, "ORDER BY idPos DESC LIMIT 1");
        final String idMaxSaved = items != null ? (String)items.get(0).get("idPos") : null;
        // firstTime is true when _Load returns null or the top row has no idPos.
        final boolean firstTime = idMaxSaved == null;

        HashMap<String, Object> userInfo = GeneralInfo._GetUserInfo();
        HashMap<String, Object> params = new HashMap<>();
        params.put("idPerfil", userInfo.get("idPerfil").toString());
        params.put("idUsuario", userInfo.get("idUser").toString());
        params.put("TipoUsuario", userInfo.get("idTipoPerfil").toString());
        params.put("Token", userInfo.get("Token").toString());
        // "0" is sent when no position has been stored yet.
        params.put("idMax", idMaxSaved == null ? "0" : idMaxSaved);
        params.put("idEmpresa", userInfo.get("idCompany").toString());
        // Both operands are long, so the division truncates to whole seconds before widening to
        // double. This single instant serves as "now" for every item's standby time in the batch.
        final double start = new Date().getTime()/1000;


        new EMNetJsonRequest<Object, HashMap<String, Object>>(UNIT_INFO_URL + "ObtenerUnidadPosicionV2")
                ._SetIdentifier(__TABLE_NAME)
                ._OnItemParsed(item -> {

                                // Items with fewer than two fields are left exactly as parsed.
                                if(item.size() < 2)return;

                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
                                // Turns the ISO-style "T" separator into a space and a trailing
                                // "Z" into "UTC".
                                item.put("dtPosition",((String)item.get("dtPosition")).replace("T", " ").replace("Z","UTC"));
                                // b_engineOn takes the first character of the Entradas string.
                                item.put("b_engineOn",((String)item.get("Entradas")).substring(0,1));

                                String standbyTime = "";
                                String parseDtUltimoParo = (String)item.get("dtUltimoParo");
                                // A dtUltimoParo that already contains "UTC" is treated as having
                                // no usable stop time, so the standby time becomes "-1" and the
                                // stop time is blanked. Otherwise the standby time is the whole
                                // seconds since the stop; for example, start 1000 and stop 400
                                // give "600".
                                if( ! parseDtUltimoParo.contains("UTC")){
                                    parseDtUltimoParo = parseDtUltimoParo.replace("T", " ").replace("Z","UTC");
                                    double parado_time = format.parse(parseDtUltimoParo).getTime()/1000;
                                    standbyTime = (long)(start - parado_time) + "";
                                }else{
                                    standbyTime = "-1";
                                    parseDtUltimoParo = "";
                                }
                                item.put("dtUltimoParo", parseDtUltimoParo);
                                item.put("i_standbyTime", "" + standbyTime);
                        })
                ._SetCallback(callback)
                ._DoInBackground((response, identifier, error) -> {
                        // The list of units is the first value of the response map.
                        final List<HashMap<String, Object>> received = response != null ? (List<HashMap<String, Object>>) response.values().iterator().next() : null;
                        final String sql = "DELETE FROM " + __TABLE_NAME;
                        if(firstTime){
                            // On the first load the table is emptied only when there is no error
                            // and a list was received. The full column set is then saved.
                            if(error == null && received != null)EMLocalRequest._Perform(sql);
                            if(received != null && received.size() > 0 ){
                                // A non-null result from _SaveV2 is treated as a locked database.
                                // The loop retries once a second on this background thread until
                                // it returns null.
                                while(EMLocalRequest._SaveV2(__TABLE_NAME, received, GetColumnNames()) != null){
                                    EMDebug._W(Units.class.getName(),"Units:LoadNetworkData(Saving), waiting for database unlock");
                                    Thread.sleep(1000);
                                }
                            }
                        }else{
                            // Later loads update rows matched by idUnit using only the updatable
                            // columns, so the stored name, fleet and company values stay as they
                            // are.
                            if(received != null && received.size() > 0 )
                                while(EMLocalRequest._UpdateAndSaveV2(__TABLE_NAME, "idUnit", received, GetUpdatableColumns()) != null){
                                    EMDebug._W(Units.class.getName(),"Units:LoadNetworkData(Updating), waiting for database unlock");
                                    Thread.sleep(1000);
                                }
                        }
                        // Points of interest are refreshed with a null handler after every unit
                        // load, whatever the outcome of the request.
                        PointOfInteresting._LoadNetworkDat(null);
                        // The callback receives the fresh counters, or null when no list arrived.
                        return received != null ? _LoadLocalData() : null;
                })
                ._Build(params);
    }

    public static void _GetTodayRoadPoints(final String unitId, EMDataRequest.EMIRequestResultHandler caller){
        Date today = new Date();
        String hours = new SimpleDateFormat("H").format(today);
        String minutes = new SimpleDateFormat("m").format(today);
        // Seconds since local midnight, counting hours and minutes only. At 14:25:37 this is
        // 14*3600 + 25*60 = 51900, so from lands at 00:00:37 local time.
        int secondsInDaySpend = Integer.parseInt(hours)*3600 + Integer.parseInt(minutes)*60;

        Date from = new Date(today.getTime() - secondsInDaySpend*1000);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Both ends are formatted in UTC. The date and time strings can therefore fall on a
        // different day than the local one.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String toFullTime = dateFormat.format(today);
        String fromFullTime = dateFormat.format(from);

        dateFormat = new SimpleDateFormat("HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String toPartialTime = dateFormat.format(today);

        String fromPartialTime = dateFormat.format(from);

        // The identifier lets a shared handler tell today's points apart from a
        // "_GetUnitRoadPoints" range request.
        _RequestUnitRoadPoints(unitId,fromFullTime, toFullTime, fromPartialTime, toPartialTime, "GetTodayRoadPoints", caller);
    }

    public static void _GetUnitRoadPoints(final String unitId, final Date from, final Date to, EMDataRequest.EMIRequestResultHandler caller){
        // The service takes each bound as a separate date and time, so from and to are each split
        // into a UTC "yyyy-MM-dd" string and a UTC "HH:mm:ss" string.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String fromFullTime = dateFormat.format(from);
        String toFullTime = dateFormat.format(to);

        dateFormat = new SimpleDateFormat("HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String fromPartialTime = dateFormat.format(from);
        String toPartialTime = dateFormat.format(to);

        _RequestUnitRoadPoints(unitId, fromFullTime, toFullTime, fromPartialTime, toPartialTime, "_GetUnitRoadPoints", caller);
    }

    public static void _GetRoadInfoForUnit (final String idUnidad, final String idPosInicio, final String idposFin, long fechaInicio, long fechaFin, EMDataRequest.EMIRequestResultHandler caller) {

        // Sends three separate requests that share one caller, tagged "1" for stops, "2" for
        // visits and "3" for alerts. The caller receives each result with its tag.
        HashMap<String, Object> userInfo = GeneralInfo._GetUserInfo();

        HashMap<String, Object> params = new HashMap<>();
        params.put("idUnidad", idUnidad);
        params.put("idPosInicio", idPosInicio);
        params.put("idposFin", idposFin);
        params.put("idUsuario", userInfo.get("idUser"));
        params.put("Token", userInfo.get("Token"));
        // Each bound is wrapped as "/Date(n)/"; for example, 1500 gives "/Date(1500)/".
        params.put("_FechaInicio", String.format("/Date(%s)/", fechaInicio));
        params.put("_FechaFin", String.format("/Date(%s)/",fechaFin));

        new EMNetJsonRequest<Object, HashMap<String, Object>>(BASE_PATH + "/svc_ServicioDatos.svc/ObtenerParosV4")
                ._SetIdentifier("1")
                ._DoInBackground((response, contentType, identifier, error) -> response == null ? null : response.values().toArray(new List[1])[0])
                ._SetCallback(caller)
                ._Build(params);

        new EMNetJsonRequest<Object, HashMap<String, Object>>(BASE_PATH + "/svc_ServicioDatos.svc/ObtenerVisitasV4")
                ._SetIdentifier("2")
                ._DoInBackground((response, contentType, identifier, error) -> response == null ? null : response.values().toArray(new List[1])[0])
                ._SetCallback(caller)
                ._Build(params);

        // The alerts request takes no date fields, so they are removed before it is built.
        params.remove("_FechaInicio");
        params.remove("_FechaFin");


        new EMNetJsonRequest<Object, HashMap<String, Object>>(BASE_PATH + "/svc_ServicioDatos.svc/ObtenerAlertasV2")
                ._SetIdentifier("3")
                ._DoInBackground((response, contentType, identifier, error) -> response == null ? null : response.values().toArray(new List[1])[0])
                ._SetCallback(caller)
                ._Build(params);
    }

    private static void _RequestUnitRoadPoints(final String unitId, final String fromFullTime, final String toFullTime, final String fromPartialTime, final String toPartialTime, String identifier, EMDataRequest.EMIRequestResultHandler caller) {

        // Shared by the today and range entry points. The identifier is passed through unchanged
        // to the caller.
        HashMap<String, Object> userInfo = GeneralInfo._GetUserInfo();

        HashMap<String, Object> params = new HashMap<>();
        params.put("idUnit", unitId);
        params.put("dDesde", fromFullTime);
        params.put("dHasta", toFullTime);
        params.put("tDesde", fromPartialTime);
        params.put("tHasta", toPartialTime);
        params.put("idUsuario", userInfo.get("idUser"));
        params.put("Token", userInfo.get("Token"));

        new EMNetJsonRequest<Object, HashMap<String, Object>>(BASE_PATH + "/svc_ServicioDatos.svc/GetOldPositionsV2")
                ._SetIdentifier(identifier)
                ._DoInBackground((response, contentType, requestIdentifier, error) -> response == null ? null : response.values().toArray(new List[1])[0])
                ._SetCallback(caller)
                ._Build(params);

    }

    public static List<HashMap<String, Object>> _LoadCommands(){
        // Returns the row count of the Commands table as a single row with a count field.
        return EMLocalRequest._Load("Commands", "COUNT(0) as count", new String[]{}, "");
    }

    //#region FROM RecyclerCollection
    public static List<HashMap<String, Object>> _GetHeaders(final String type, final String filter){
        // Only the "sFlotilla" type yields headers, and any other type gives null.
        return GetHeadersFilters(type, filter);
    }

    private static List<HashMap<String, Object>> GetHeadersFilters (String type, String filters) {
        List<HashMap<String, Object>> items = null;
        if("sFlotilla".equals(type)){
            String where = filters.equals("*") ? "" : String.format("WHERE %s", filters);
            // Returns one row per fleet among the units that match the filter. COUNT(idFlotilla)
            // skips nulls, so units without a fleet id produce no header.
            items = EMLocalRequest._Load(__TABLE_NAME, "idFlotilla," + type, new String[]{},where +" GROUP BY idFlotilla HAVING COUNT(idFlotilla)>0");
        }
        return items;
    }

    public static List<HashMap<String, Object>> _GetHeadersLike(final String matchString, final String filter){

        return LoadHeadersLike(matchString, filter);
    }

    public static List<HashMap<String, Object>> LoadHeadersLike(final String matchString, final String filter){

        // The name match is joined to the filter with AND. Filter "parado = 1" and match "Bus"
        // give "WHERE parado = 1 AND sName LIKE '%Bus%'". Only quotes are escaped, so "%" or "_"
        // in the match still act as LIKE wildcards.
        String where = filter.equals("*") ? "" : String.format("WHERE %s", filter);
        String match = escapeSqlText(matchString);
        where += (where.equals("") ? "WHERE sName LIKE '%"+match+"%'" : " AND sName LIKE '%"+match+"%'");

        return EMLocalRequest._Load(__TABLE_NAME, "idFlotilla,sFlotilla", new String[]{},where +" GROUP BY idFlotilla HAVING COUNT(idFlotilla)>0");
    }

    //#region RecyclerCollection
    public static List<HashMap<String, Object>> _GetItemLike(final String headerId, final String filter, final String matchString){

        return LoadItemLike(headerId, filter, matchString);
    }


    public static List<HashMap<String, Object>> LoadItemLike(final String headerId, final String filter, final String matchString){

        // Every condition is joined with AND, and the name match is always added, so the WHERE
        // clause is never empty. A null headerId searches all fleets.
        List<String> whereArray = new ArrayList<>();

        if(headerId != null)
            whereArray.add(String.format("idFlotilla ='%s'",escapeSqlText(headerId)));

        if( ! filter.equals("*")){
            whereArray.add(filter);
        }

        whereArray.add("sName LIKE '%"+escapeSqlText(matchString)+"%'");

        String where = "WHERE " + TextUtils.join(" AND ", whereArray);
        return EMLocalRequest._Load(__TABLE_NAME, "*", new String[]{},where);
    }

    //#endregion

    public static void _GetPositionUnit(final HashMap unitData,final String latitude, final String longitude, EMDataRequest.EMIRequestResultHandler callback){
        // Sends the single point under Id "1" for an address lookup. unitData is passed as the
        // identifier so the background step gets it back. The first result's Ubicacion is then
        // written into that map and into the unit's row, along with the unit's own dLatitud and
        // dLongitud rather than the latitude and longitude arguments.
        HashMap<String, Object> userInfo = GeneralInfo._GetUserInfo();
        HashMap<String, Object> subParams = new HashMap<String, Object>();
        subParams.put("Id","1");
        subParams.put("Latitud",latitude);
        subParams.put("Longitud",longitude);
        ArrayList<Object> sms = new ArrayList<>();
        sms.add(subParams);
        HashMap<String, Object> params = new HashMap<>();
        params.put("ListaDePuntos", sms);
        params.put("Token", userInfo.get("Token"));
        params.put("idUsuario", userInfo.get("idUser"));


        new EMNetJsonRequest<List<HashMap<String, Object>>, HashMap<String, Object>>("https://tracking.example/ServicioGoogle/Servicio.svc/ObtenerDireccionLista")
                ._DoInBackground((response, contentType, identifier, error) -> {
                        List<HashMap<String, Object>> addresses = response != null ? (List<HashMap<String, Object>>) response.values().iterator().next() : null;
                        if(addresses != null && addresses.size() > 0){
                             final HashMap unit = (HashMap)identifier;
                             double lat = Double.parseDouble((String)unit.get("dLatitud"));
                             double lng = Double.parseDouble((String)unit.get("dLongitud"));

                             final int unitId = Integer.parseInt((String)unit.get("idUnit"));
                             final String address = (String)addresses.get(0).get("Ubicacion");

                             unit.put("addressLat",""+lat);
                             unit.put("addressLng",""+lng);
                             unit.put("address",address);

                             _SetAddressPosition(address, lat, lng, unitId);
                        }
                        return addresses;
                })
                ._SetCallback(callback)
                ._SetIdentifier(unitData)
                ._Build(params);
    }

    public static void _SaveSite(final String siteDescription){
        String sql = String.format("UPDATE %s SET i_siteDescription = '%s'",__TABLE_NAME, escapeSqlText(siteDescription));
        EMLocalRequest._Perform(sql);
    }

    public static void _SetAddressPosition(String address, double lat, double lng, int unitId){
        // Only the address is quoted and escaped. The coordinates and the id go in as bare numbers
        // through Double.toString and Integer.toString.
        final String sql = String.format("UPDATE %s SET address='%s', addressLat=%s, addressLng=%s WHERE idUnit=%s", __TABLE_NAME, escapeSqlText(address), lat, lng, unitId);
        EMLocalRequest._Perform(sql);
    }

    // Doubles single quotes so the value can sit inside an SQL string literal
    private static String escapeSqlText(String value){
        // A null value passes through as null, which String.format writes as the text "null". For
        // example, _GetUnitFromId(null) queries "WHERE idUnit = 'null'".
        return value == null ? null : value.replace("'", "''");
    }

    //#endregion
}
