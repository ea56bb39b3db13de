/*
 * Keeps a local SQLite table of route assignments in step with a remote route service, and answers
 * summary and list queries from it. _LoadNetworkData fetches assignments, tags each with a
 * routeState, stores them and returns per-field counts built by _LoadLocalData from the Routes
 * fields of SummarySheet. GetHeadersFilters and LoadRoutes then read the same table, grouped or
 * filtered by routeState. Static state is shared by every call: loaded chooses between a full
 * first fetch and a refresh of open assignments, and TypePoint caches point type names. The detail
 * path runs _TypePoint, _LoadPoiRoutes and ObtenerCumplimientoV2 in that order, each started from
 * the previous request's background step, and only the last delivers to the caller's handler.
 */
package data;

import android.content.Context;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import au.lorronia.EMDataRequest;
import au.lorronia.EMINetJsonRequest;
import au.lorronia.EMLocalRequest;
import au.lorronia.EMNetJsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Routes {
    private static final String __TABLE_NAME = "Routes";
    /**
     * Maps column name to SQLite type; used both to create the table and, through GetColumnNames,
     * to choose which keys of each received item are saved.
     */
    private static final HashMap<String, String> __TABLE_COLUMNS = new HashMap<>();
    static {
        __TABLE_COLUMNS.put("Id", "INTEGER PRIMARY KEY");
        __TABLE_COLUMNS.put("IdEmpresa", "INTEGER");
        __TABLE_COLUMNS.put("idRuta","INTEGER");
        __TABLE_COLUMNS.put("IdUnidad", "INTEGER");
        __TABLE_COLUMNS.put("HoraInicial", "TEXT");
        __TABLE_COLUMNS.put("HoraFinal", "TEXT");
        __TABLE_COLUMNS.put("Estado", "INTEGER");
        __TABLE_COLUMNS.put("FueraRuta", "TEXT");
        __TABLE_COLUMNS.put("TiempoEstimadoArribo", "FLOAT");
        __TABLE_COLUMNS.put("FechaAsignacion", "TEXT");
        __TABLE_COLUMNS.put("idSitio","INTEGER");
        __TABLE_COLUMNS.put("TipoPunto", "INTEGER");
        __TABLE_COLUMNS.put("idSitioSiguiente", "INTEGER");
        __TABLE_COLUMNS.put("IdPosicion", "INTEGER");
        __TABLE_COLUMNS.put("EnUso", "INTEGER");
        __TABLE_COLUMNS.put("Modificacion", "DATETIME");
        __TABLE_COLUMNS.put("IdCaja", "INTEGER");
        __TABLE_COLUMNS.put("NumeroOrden", "TEXT");
        __TABLE_COLUMNS.put("FechaCumplimiento", "DATETIME");
        __TABLE_COLUMNS.put("Externo", "INTEGER");
        __TABLE_COLUMNS.put("Origen", "INTEGER");
        __TABLE_COLUMNS.put("NombreRuta", "TEXT");
        __TABLE_COLUMNS.put("idGeoCercaRuta", "INTEGER");
        __TABLE_COLUMNS.put("TipoRuta", "INTEGER");
        __TABLE_COLUMNS.put("idCategoriaRuta", "INTEGER");

        // routeState is never received from the service; the parse callback in _LoadNetworkData
        // fills it in, and GetHeadersFilters and LoadRoutes group and filter on it.
        __TABLE_COLUMNS.put("routeState", "INTEGER");
        __TABLE_COLUMNS.put("Progreso","FLOAT");
        __TABLE_COLUMNS.put("EnVisita","BOOLEAN");

    }

    /**
     * The order follows HashMap iteration, not the order of the put calls.
     */
    private static String[] GetColumnNames() {
        return __TABLE_COLUMNS.keySet().toArray(new String[0]);
    }


    /**
     * Stays false until a first fetch returns at least one assignment without error. While false,
     * each call asks for all assignments of the known companies and replaces the whole table. Once
     * true, calls ask only about stored assignments whose Estado is not 2. _ClearData sets it back
     * to false.
     */
    private static boolean loaded = false;
    public static void _LoadNetworkData(Context ctx, final EMDataRequest.EMIRequestResultHandler runcallBack){
        // Created before any read, so the loads and deletes below find the table on first use or
        // after _ClearData dropped it.
        EMLocalRequest._CreateTable(__TABLE_NAME, __TABLE_COLUMNS);

        HashMap userInfo = GeneralInfo._GetUserInfo();
        String svcName = "";
        HashMap params = new HashMap();

        if (!loaded) {
            // Company ids come from the distinct idCompany values of the local Units table, so
            // units must already be stored for this request to cover any company; with none, the
            // service gets an empty array.
            List returnedData = EMLocalRequest._Load(
                    "Units",
                    "DISTINCT idCompany",
                    new String[]{"idCompany"},
                    ""
            );

            String[] companyIds = new String[returnedData.size()];
            for (int i = 0; i < returnedData.size(); i++) {
                companyIds[i] = (String)((HashMap)returnedData.get(i)).get("idCompany");
            }

            params.put("idsEmpresa", companyIds);
            svcName = "ObtenerAsignacionesRutasSeguimiento";
        } else {
            // A refresh only asks about assignments already stored and not in Estado 2, so rows in
            // Estado 2 are never replaced by it.
            List returnedData = EMLocalRequest._Load(
                    __TABLE_NAME,
                    "Id",
                    new String[]{"Id"},
                    "WHERE Estado <> '2'"
            );

            String[] uids = new String[returnedData.size()];
            for (int i = 0; i < returnedData.size(); i++) {
                uids[i] = (String)((HashMap)returnedData.get(i)).get("Id");
            }

            svcName = "ObtenerAsignacionesSeguimineto";
            params.put("idsAsignaciones", uids);
        }

        params.put("idUsuario", userInfo.get("idUser"));
        params.put("Token", userInfo.get("Token"));


        // Holds the ids of items accepted by the parse callback; the background step reads it to
        // delete only those rows before saving.
        final List resultList = new ArrayList();
        EMNetJsonRequest req = new EMNetJsonRequest(
                "https://tracking.example/ServiciosM/svc_Rutas.svc/"+svcName);
        req._OnItemParsed(new EMINetJsonRequest.EMIOnJsonItemParsed() {
            @Override
            public void ItemParsed(HashMap itemInfo, int pos) {
                String routeId = (String)itemInfo.get("Id");
                if (routeId != null) {

                    // When Units has no name for IdUnidad, the item map is emptied and its id is
                    // not recorded in resultList.
                    String unitName = Units._GetUnitNameFromId((String) itemInfo.get("IdUnidad"));
                    if (unitName == null) {
                        itemInfo.clear();
                        return;
                    }

                    resultList.add(routeId);
                    // A non-null FueraRuta overrides Estado with routeState "-1". Otherwise an
                    // Estado of "0" to "6" is copied unchanged, for example Estado 3 gives
                    // routeState "3". Any other Estado leaves routeState unset, and Estado must be
                    // present here for toString.
                    if (itemInfo.get("FueraRuta") == null) {
                        switch (itemInfo.get("Estado").toString()) {
                            case "0":
                                itemInfo.put("routeState", "0");
                                break;
                            case "1":
                                itemInfo.put("routeState", "1");
                                break;
                            case "2":
                                itemInfo.put("routeState", "2");
                                break;
                            case "3":
                                itemInfo.put("routeState", "3");
                                break;
                            case "4":
                                itemInfo.put("routeState", "4");
                                break;
                            case "5":
                                itemInfo.put("routeState", "5");
                                break;
                            case "6":
                                itemInfo.put("routeState", "6");
                                break;


                        }
                    }
                    else{
                        itemInfo.put("routeState", "-1");
                    }
                }
            }
        })._DoInBackground(new EMDataRequest.EMIDoInBackground<List>() {
            @Override
            public List OnDoInBackground(HashMap resultData, String action, Object tag, Exception ex) {
                List trackingData = null;
                List returnedArray = null;
                if (resultData != null)
                    returnedArray = (List)resultData.values().iterator().next();

                String cleanTableQuery = String.format("DELETE FROM %s", __TABLE_NAME);
                // On a first load the table is wiped only when a non-empty list arrived without an
                // exception. A failed or empty first answer keeps the old rows and leaves loaded
                // false, so the next call repeats the company-wide request.
                if (!loaded) {
                    if (ex == null && returnedArray != null && returnedArray.size() > 0) {
                        loaded = true;
                        EMLocalRequest._Perform(cleanTableQuery);
                    }
                } else {
                    if (returnedArray != null && returnedArray.size() > 0) {
                        // Removes only the rows that are about to be replaced by the received ones
                        List<String> quotedIds = new ArrayList<>();
                        for (Object receivedId : resultList) {
                            quotedIds.add(DatabaseUtils.sqlEscapeString(String.valueOf(receivedId)));
                        }
                        // Builds one OR chain of escaped ids; ids 5 and 9 give WHERE Id = '5' OR
                        // Id = '9'. With no accepted ids it becomes WHERE Id = '', so the
                        // statement stays valid SQL.
                        String objIds = quotedIds.isEmpty() ? "''" : TextUtils.join(String.format(" OR %s = ", "Id"), quotedIds);
                        EMLocalRequest._Perform(String.format("DELETE FROM %s %s", __TABLE_NAME, String.format("WHERE %s = %s", "Id", objIds)));
                    }
                }

                // Only the keys named in GetColumnNames are saved, so any other fields of an item
                // are dropped.
                if (returnedArray != null && returnedArray.size() > 0)
                    EMLocalRequest._SaveV2(__TABLE_NAME, returnedArray, GetColumnNames());

                // Any list, even an empty one, refreshes the counts; with no response the handler
                // gets null.
                if (returnedArray != null)
                    trackingData = _LoadLocalData();
                return trackingData;
            }
        })._SetIdentifier(__TABLE_NAME)._SetCallback(runcallBack)._Build(params);
    }


    /**
     * For each enabled Routes field of SummarySheet, counts the rows matching its s_filterStr and
     * stores the count in i_value. A filter of * counts every row. Estado = 3 becomes WHERE Estado
     * = 3, so that field counts assignments with Estado 3. The returned list is the field list
     * itself, with i_value filled in.
     */
    public static List<HashMap<String, Object>> _LoadLocalData() {
        EMLocalRequest._CreateTable(__TABLE_NAME, __TABLE_COLUMNS);
        List<HashMap<String, Object>> trackingSummaryData = SummarySheet._LoadAvailableFields(__TABLE_NAME);
        for(HashMap<String, Object> currentSummaryEntry : trackingSummaryData) {
            String filterStr = (String)currentSummaryEntry.get("s_filterStr");
            filterStr = filterStr.equals("*") ? "" : String.format("WHERE %s", filterStr);

            List returnedArray = EMLocalRequest._Load(__TABLE_NAME, "COUNT(0) AS count", new String[0], filterStr);
            if (returnedArray != null) {
                currentSummaryEntry.put("i_value", ((HashMap)returnedArray.get(0)).get("count"));
            }
        }

        return trackingSummaryData;
    }
    /**
     * Gives the counts to a handler; errMessage is "No data" only when the field list is null.
     */
    public static void _LoadLocalData(EMDataRequest.EMIRequestResultHandler callback) {
        List<HashMap<String, Object>> trackingSummaryData = _LoadLocalData();
        String errMessage = trackingSummaryData == null ? "No data" : null;
        callback.RequestEnd(__TABLE_NAME, trackingSummaryData, errMessage);
    }

    /**
     * Caches point type Id to Nombre for all detail requests; filled by _TypePoint and read by
     * _LoadPoiRoutes to name each point.
     */
    static HashMap TypePoint = new HashMap<String, String>();
    static HashMap<String, Object> ptosRoutes = null;

    /**
     * Point types are fetched first only while the cache is empty, so a fetch that yields nothing
     * is retried on the next call. Either path ends with ObtenerCumplimientoV2 calling tHandler.
     */
    public static void _GetInfoRoutes(String idRoute, String idRutaAsignacion,final EMDataRequest.EMIRequestResultHandler<List<HashMap<String, Object>>> tHandler){
        if(TypePoint.size() <1){
            _TypePoint( idRoute,  idRutaAsignacion, tHandler);
        }
        else {
            _LoadPoiRoutes(idRoute, idRutaAsignacion, tHandler );
        }


    }

    public static void _TypePoint(final String idRoute, final String idRoutesAsignacion, final EMDataRequest.EMIRequestResultHandler<List<HashMap<String, Object>>> finalCallback) {
        HashMap userInfo = GeneralInfo._GetUserInfo();
        HashMap params = new HashMap();
        params.put("idUsuario", userInfo.get("idUser"));
        params.put("Token", userInfo.get("Token"));

        // This request has no callback of its own. Its background step starts _LoadPoiRoutes
        // whatever the outcome, so points still load after a failed type fetch, just without type
        // names.
        new EMNetJsonRequest("https://tracking.example/ServiciosM/svc_Rutas.svc/ObtenerTiPoPuntoRuta_V2")
                ._OnItemParsed(new EMINetJsonRequest.EMIOnJsonItemParsed() {
                    @Override
                    public void ItemParsed(HashMap itemInfo, int pos) {
                        if (itemInfo.get("Id") != null) {
                            TypePoint.put(itemInfo.get("Id"),itemInfo.get("Nombre")  );
                        }

                    }
                })
                ._DoInBackground(new EMDataRequest.EMIDoInBackground() {
                    @Override
                    public Object OnDoInBackground(HashMap resultData, String action, Object tag, Exception ex) {


                        _LoadPoiRoutes(idRoute, idRoutesAsignacion, finalCallback);

                        return  TypePoint;
                    }
                })
                ._Build(params);
    }

    public  static  void _LoadPoiRoutes(final String idRoute, final String idRouteAsignacion, final EMDataRequest.EMIRequestResultHandler<List<HashMap<String, Object>>> finalcallback){
        String svcName = "ObtenerPuntosRutas_V2";
        HashMap userInfo = GeneralInfo._GetUserInfo();
        HashMap params = new HashMap();
        params.put("idRuta", idRoute);
        params.put("idUsuario", userInfo.get("idUser"));
        params.put("Token", userInfo.get("Token"));

        final List ptos = new ArrayList();
        // Each parsed point with an Id becomes a map: Id; Sitio and Categoria from the POI found
        // by IdSitio, both "No Disponible" when none is found; and NombrePunto from TypePoint by
        // IdTipoPunto, null when the type is unknown.
        new EMNetJsonRequest("https://tracking.example/ServiciosM/svc_Rutas.svc/"+svcName)
                ._OnItemParsed(new EMINetJsonRequest.EMIOnJsonItemParsed() {
                    @Override
                    public void ItemParsed(HashMap itemInfo, int pos) {
                        if (itemInfo.get("Id") != null) {

                            ptosRoutes = new HashMap();
                            HashMap Sitios =  PointOfInteresting._FindPOI((String) itemInfo.get("IdSitio")) ;


                            ptosRoutes.put("Id", itemInfo.get("Id") );

                            if(Sitios!=null) {
                                ptosRoutes.put("Sitio", Sitios.get("Nombre").toString().trim());
                                ptosRoutes.put("Categoria", Sitios.get("varCategoria"));
                            }
                            else {
                                ptosRoutes.put("Sitio", "No Disponible");
                                ptosRoutes.put("Categoria", "No Disponible");
                            }

                            ptosRoutes.put("NombrePunto", TypePoint.get(itemInfo.get("IdTipoPunto") ));

                            ptos.add(ptosRoutes);
                        }
                    }
                })
                ._DoInBackground(new EMDataRequest.EMIDoInBackground<List<HashMap<String, Object>>>() {
                    @Override
                    public List OnDoInBackground(HashMap resultData, String action, Object tag, Exception ex) {

                        // Hands the points and this same params map to the compliance request,
                        // which changes params in place.
                        ObtenerCumplimientoV2(params, idRouteAsignacion, ptos , finalcallback);

                        return  ptos;
                    }
                })._Build(params);
    }

    /**
     * Attaches compliance data to the points in list order, marks the last reached point and
     * passes the list to callback. In params, idRuta is removed and IdsAsignaciones holds the
     * single assignment id, so the same user id and token are sent.
     */
    private static void ObtenerCumplimientoV2(HashMap params,final String pidRoutesAsignacion,final List<HashMap<String,Object>> ptos,final EMDataRequest.EMIRequestResultHandler<List<HashMap<String, Object>>> callback){

        String[] assignmentIds= new String[]{pidRoutesAsignacion};
        params.remove("idRuta");
        params.put("IdsAsignaciones", assignmentIds);

        new EMNetJsonRequest("https://tracking.example/ServiciosM/svc_Rutas.svc/ObtenerCumplimientos_V2")
                ._DoInBackground(new EMDataRequest.EMIDoInBackground() {
                    @Override
                    public Object OnDoInBackground(HashMap resultData, String action, Object tag, Exception ex) {
                        List cps = null;
                        // As in _LoadNetworkData, the first value of the response map is the
                        // compliance list; with no response the points are returned without
                        // states.
                        if(resultData!=null)

                            cps = (List)resultData.values().iterator().next();


                        if (cps!=null ){
                            // For each point, scans the compliance list until the first entry
                            // whose IdPunto equals the point's Id, then copies IdPunto, iEstado,
                            // FechaLLegada and FechaSalida. equals is used, so both ids must be
                            // the same type. Points with no match get no iEstado.
                            for(int i = 0; i <ptos.size(); i++) {

                                int j = 0;
                                while( j < cps.size() ) {

                                    if (ptos.get(i).get("Id").equals(((HashMap)cps.get(j)).get("IdPunto"))) {

                                        HashMap tempr = ptos.get(i);

                                        tempr.put("IdPunto", ((HashMap)cps.get(j)).get("IdPunto"));
                                        tempr.put("iEstado", ((HashMap)cps.get(j)).get("iEstado"));
                                        tempr.put("FechaLLegada", ((HashMap)cps.get(j)).get("FechaLLegada"));
                                        tempr.put("FechaSalida", ((HashMap)cps.get(j)).get("FechaSalida"));

                                        break;
                                    }
                                    j++;
                                }
                            }
                        }


                        // Marks the point before the first one without a state as the last reached one
                        for(int i = 0;i < ptos.size(); i++){
                            String es = (String) ptos.get(i).get("iEstado");
                            // Example: with states set, set, missing, point 1 gets isLast "1" and
                            // nextPoint set to the Sitio of point 2. If point 0 has no state, or
                            // every point has one, nothing is marked.
                            if(es == null && i == 0){
                                break;
                            }
                            else {
                                if (es == null && i > 0) {
                                    HashMap temp = ptos.get(i - 1);
                                    temp.put("isLast", "1");
                                    temp.put("nextPoint", ptos.get(i).get("Sitio"));

                                    break;
                                }
                            }
                        }


                        return ptos;
                    }
                })
                ._SetCallback(callback)

                ._Build(params);

    }


    public static List<HashMap<String, Object>> _GetHeaders( String filter) {
        return GetHeadersFilters(filter);
    }
    /**
     * Returns one row per routeState present among the rows matching filters, where * means all
     * rows. For example, Estado = 3 gives WHERE Estado = 3 GROUP BY routeState HAVING
     * COUNT(routeState)>0. HAVING drops the group whose routeState is null, such as assignments
     * with an Estado outside 0 to 6.
     */
    public static List<HashMap<String, Object>> GetHeadersFilters(String filters) {
        filters = filters.equals("*") ? "" : String.format("WHERE %s", filters);
        return EMLocalRequest._Load(__TABLE_NAME, "routeState", new String[0], filters + " GROUP BY routeState HAVING COUNT(routeState)>0");
    }



    public static List<HashMap<String, Object>> _GetItem(String state, String filter) {
            return LoadRoutes( state,filter);
    }

    /**
     * Returns every column of the rows in one routeState, optionally narrowed further. State 1
     * with filter * gives WHERE routeState ='1', and filter Estado = 4 appends AND Estado = 4.
     */
    public static  List<HashMap<String, Object>> LoadRoutes(String state, String filter){
        String filterState = String.format("WHERE routeState ='%s'",state);
        filter = filter.equals("*") ? "" : String.format("AND %s", filter);

        return EMLocalRequest._Load(__TABLE_NAME, "*", new String[0], filterState+filter);
    }




    /**
     * Resetting loaded makes the next _LoadNetworkData do a full company-wide fetch; the next
     * _CreateTable call in either loader recreates the dropped table.
     */
    public static void _ClearData() {
        loaded = false;
        EMLocalRequest._Perform(String.format("DROP TABLE %s", __TABLE_NAME));
    }
}
