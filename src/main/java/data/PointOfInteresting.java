/*
 * Caches sites per company in a local table and creates new sites on the server. _LoadNetworkDat
 * takes company ids from the local Units table and drops those it finds in the site table. It then
 * requests ObtenerSitiosV2 for each remaining company and replaces that company's stored rows with
 * the reply. _FindPOI reads one stored site by idSitio, and _ClearData drops the whole table.
 * _CreateSite posts a new site and passes the server's Respuesta to the callback without storing
 * it.
 */
package data;

import au.lorronia.EMDataRequest;
import au.lorronia.EMLocalRequest;
import au.lorronia.EMNetJsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PointOfInteresting
{
    /**
     * Same data service that GeneralInfo uses for login.
     */
    private static final String INFO_URL = GeneralInfo._BASE_URL + "/QuameTroMapsJS/svc_ServicioDatos.svc/";

    private static final String TABLE_NAME = "PointOfInteresting";

    /**
     * idSitio is the primary key; the other columns hold the reply's fields under the same names.
     */
    private static final HashMap<String, String> TABLE_COLUMNS;

    static
    {
        TABLE_COLUMNS = new HashMap<>();
        TABLE_COLUMNS.put("Costo", "INTEGER");
        TABLE_COLUMNS.put("Descripcion", "TEXT");
        TABLE_COLUMNS.put("Etiquetas", "INTEGER");
        TABLE_COLUMNS.put("FechaModificacion", "TEXT");
        TABLE_COLUMNS.put("Latitud", "REAL");
        TABLE_COLUMNS.put("Longitud", "REAL");
        TABLE_COLUMNS.put("Nombre", "TEXT");
        TABLE_COLUMNS.put("Poligono", "TEXT");
        TABLE_COLUMNS.put("Radio", "INTEGER");
        TABLE_COLUMNS.put("iTipoArea", "INTEGER");
        TABLE_COLUMNS.put("idCategoria", "INTEGER");
        TABLE_COLUMNS.put("idEmpresa", "INTEGER");
        TABLE_COLUMNS.put("idSitio", "INTEGER PRIMARY KEY");
        TABLE_COLUMNS.put("idTipoSitio", "INTEGER");
        TABLE_COLUMNS.put("varCategoria", "TEXT");
    }

    private static String[] GetColumnNames()
    {
        return PointOfInteresting.TABLE_COLUMNS.keySet().toArray(new String[] {});
    }

    /**
     * Needs the Units table and a stored user. When no company is left after the comparison, no
     * request is made.
     */
    public static void _LoadNetworkDat(EMDataRequest.EMIRequestResultHandler callback)
    {
        EMLocalRequest._CreateTable(PointOfInteresting.TABLE_NAME, PointOfInteresting.TABLE_COLUMNS);

        List<String> idCompanies = new ArrayList<>();
        {
            // The loop below calls size() on this list, so the companies list must be non-null.
            List<HashMap<String, String>> companies = EMLocalRequest._Load("Units", "DISTINCT idCompany", new String[] {"idCompany"}, "");

            List<String> dbCompanies = new ArrayList<>();
            List<HashMap<String, String>> aux = EMLocalRequest._Load(PointOfInteresting.TABLE_NAME, "DISTINCT idEmpresa", new String[] {"idEmpresa"}, "");
            if(aux == null) aux = new ArrayList<>();
            // Ids are paired by position. With Units [3, 5] and site table [3], index 0 adds 3 to
            // both lists and index 1 adds 5 only, leaving [5] to request.
            for(int i = 0; i < companies.size(); i++)
            {
                String id = companies.get(i).get("idCompany");
                String dId = aux.size() > i ? aux.get(i).get("idEmpresa") : null;

                idCompanies.add(id);
                if(dId != null) dbCompanies.add(dId);
            }
            // removeAll drops every occurrence of each stored id.
            idCompanies.removeAll(dbCompanies);
        }

        for(String idCompany : idCompanies)
        {
            // The cached user map is reused on each pass.
            HashMap<String, String> userInfo = GeneralInfo._GetUserInfo();

            HashMap<String, Object> params = new HashMap<String, Object>();
            {
                params.put("idEmpresa", idCompany);
                params.put("idUsuario", userInfo.get("idUser"));
                params.put("Token", userInfo.get("Token"));
            }

            new EMNetJsonRequest<Object, HashMap<String, Object>>(PointOfInteresting.INFO_URL + "ObtenerSitiosV2")
                    ._DoInBackground((result, contentType, identifier, e) ->
                    {
                        List<HashMap<String, String>> info;
                        {
                            // The reply's first value is read as the list of site records.
                            info = result != null ? (List<HashMap<String, String>>) result.values().iterator().next() : null;
                        }

                        if(info != null && info.size() >= 1)
                        {
                            // The company to replace comes from the reply's first record, not from
                            // the loop variable.
                            String idCompany2 = info.get(0).get("idEmpresa");
                            EMLocalRequest._Perform("DELETE FROM " + PointOfInteresting.TABLE_NAME + " WHERE idEmpresa =" + idCompany2);
                            EMLocalRequest._CreateTable(PointOfInteresting.TABLE_NAME, PointOfInteresting.TABLE_COLUMNS);

                            // Writes the reply's rows after that company's older rows were
                            // deleted.
                            EMLocalRequest._SaveV2(PointOfInteresting.TABLE_NAME, info, PointOfInteresting.GetColumnNames());
                        }

                        // The background result is null; writing to the table is the only effect.
                        return null;
                    })
                    ._SetCallback(callback)
                    ._Build(params);
        }
    }

    public static void _ClearData()
    {
        // The table is created again by the next _LoadNetworkDat call.
        EMLocalRequest._Perform(String.format("DROP TABLE %s", PointOfInteresting.TABLE_NAME));
    }

    public static void _Delete(EMDataRequest.EMIRequestResultHandler callback, String... data)
    {

    }

    public static HashMap _FindPOI(String idPOI)
    {

        // idPOI is placed into the SQL unquoted, as a number. The method returns the first row, or
        // null when _Load returns null.
        List<HashMap<String, String>> info = EMLocalRequest._Load(PointOfInteresting.TABLE_NAME, "*", new String[] {},
                String.format("WHERE idSitio =%s", idPOI));

        return info != null ? info.get(0) : null;
    }

    public static void _CreateSite(EMDataRequest.EMIRequestResultHandler callback, String... data)
    {
        /*
         data:
         nombre
         radio
         tipoArea
         Poligono
         Longitud
         Latitud
        * */

        HashMap<String, String> userInfo = GeneralInfo._GetUserInfo();

        // data must hold at least six items, in the order listed above; idCategoria is fixed.
        HashMap<String, Object> params = new HashMap<String, Object>();
        {
            params.put("nombre", data[0]);
            params.put("idCategoria", String.valueOf(9));
            params.put("radio", data[1]);
            params.put("tipoArea", data[2]);
            params.put("Poligono", data[3]);
            params.put("Longitud", data[4]);
            params.put("Latitud", data[5]);
            params.put("idUsuario", userInfo.get("idUser"));
            params.put("Token", userInfo.get("Token"));
        }

        new EMNetJsonRequest<Object, HashMap<String, Object>>(GeneralInfo._SERVICIOS_M + "svc_SitioApp.svc/CrearSitio")
                ._DoInBackground((result, contentType, identifier, e) ->
                {
                    HashMap<String, String> info;
                    if(result != null) info = (HashMap<String, String>) result.values().iterator().next();
                    else info = null;

                    // Passes the record's Respuesta, or null when there is no reply.
                    return info != null ? info.get("Respuesta") : null;
                })
                ._SetCallback(callback)
                ._Build(params);
    }

    public static void _EditSite(EMDataRequest.EMIRequestResultHandler callback, String... data)
    {

    }
}
