/*
 * Keeps a local Operators table matched to the server's operator list for each company, and
 * answers name lookups and searches from that table. It also forwards two unit-assignment calls
 * whose replies go straight to the callback. _ObtenerOperadoresEmpresa sends the newest stored
 * Modificacion for the company, or null when none is stored. Each parsed item is tagged with the
 * company and replaces any stored row with the same Id. The callback then gets the in-use
 * operators read back from the table. Each request reads the user id and token from GeneralInfo's
 * cached user, so a user must be stored first.
 */
package data;

import au.lorronia.EMDataRequest;
import au.lorronia.EMLocalRequest;
import au.lorronia.EMNetJsonRequest;
import au.quatetia.EMDebug;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Operators
{
    private static final String BASE_PATH = GeneralInfo._BASE_URL + "/MovilJs";
    private static final String OPERATOR_INFO_URL = GeneralInfo._BASE_URL + "/MovilJs/svc_Operadores.svc";
    private static final String UNIT_INFO_URL = GeneralInfo._BASE_URL + "/MovilJs/svc_Unidades.svc";

    private static final String __TABLE_NAME = "Operators";
    /**
     * Id is the primary key, which is why a stored row with the same Id is deleted before an
     * incoming item is saved.
     */
    private static final HashMap<String, String> __TABLE_COLUMNS = new HashMap<>();

    static
    {
        Operators.__TABLE_COLUMNS.put("Id", "INTEGER PRIMARY KEY");
        Operators.__TABLE_COLUMNS.put("NombreCompleto", "TEXT");
        Operators.__TABLE_COLUMNS.put("EnUso", "BOOLEAN");
        Operators.__TABLE_COLUMNS.put("Modificacion", "DATETIME");
        Operators.__TABLE_COLUMNS.put("IdEmpresa", "INTEGER");
    }

    /**
     * The order follows HashMap iteration, not insertion; the array is the column list given to
     * _SaveV2.
     */
    private static String[] GetColumnNames()
    {
        return Operators.__TABLE_COLUMNS.keySet().toArray(new String[] {});
    }

    /**
     * The server's map goes to the callback unchanged, and nothing is stored locally.
     */
    public static void _ObtenerAsignacionUnidades(String idUnit, EMDataRequest.EMIRequestResultHandler<HashMap> callback)
    {
        HashMap<String, String> userInfo = GeneralInfo._GetUserInfo();
        HashMap<String, Object> params = new HashMap<String, Object>();
        {
            params.put("_IdUnidad", idUnit);
            params.put("_IdUsuario", userInfo.get("idUser"));
            params.put("_Token", userInfo.get("Token"));
        }

        new EMNetJsonRequest<HashMap, HashMap<String, Object>>(Operators.UNIT_INFO_URL + "/ObtenerAsingnacionUnidades", true)
                ._SetCallback(callback)
                ._Build(params);
    }

    /**
     * Creates the table if needed before querying it, so the first call on a fresh database can
     * read an empty result.
     */
    public static void _ObtenerOperadoresEmpresa(final String idCompany, EMDataRequest.EMIRequestResultHandler<List<HashMap<String, Object>>> callback)
    {
        EMLocalRequest._CreateTable(Operators.__TABLE_NAME, Operators.__TABLE_COLUMNS);

        String modification = null;
        {
            // Finds the newest Modificacion for this company; idCompany is placed into the SQL
            // text as is.
            List<HashMap<String, String>> lastModification = EMLocalRequest._Load(Operators.__TABLE_NAME,
                    "",
                    new String[]{"Modificacion"},
                    String.format("WHERE IdEmpresa = %s ORDER BY Modificacion DESC LIMIT 1", idCompany));

            if(lastModification != null)
            {
                // Uses the same pattern and T/Z rewrite as GeneralInfo._ParseDate.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

                String rawDate = lastModification.get(0).get("Modificacion");
                rawDate = rawDate.replace("T", " ").replace("Z", "UTC");

                // getTime gives milliseconds since the epoch, so 1.5 seconds past it becomes
                // "/Date(1500)/".
                Date date = null;
                try
                {
                    date = fmt.parse(rawDate);
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }

                // A date that does not parse asks for every operator again, as with no stored one.
                if(date != null) modification = String.format("/Date(%s)/", date.getTime());
            }
        }

        HashMap<String, String> userInfo = GeneralInfo._GetUserInfo();
        HashMap<String, Object> params = new HashMap<String, Object>();
        {
            params.put("_IdEmpresa", idCompany);
            // Null when no row is stored or the stored date does not parse.
            params.put("_Modificacion", modification);
            params.put("_IdUsuario", userInfo.get("idUser"));
            params.put("_Token", userInfo.get("Token"));
        }

        new EMNetJsonRequest<List<HashMap<String, Object>>, HashMap<String, Object>>(Operators.OPERATOR_INFO_URL + "/ObtenerOperadoresEmpresa", true)
                ._OnItemParsed(item ->
                {
                    // Tags the item with its company so it is saved under that IdEmpresa and
                    // matched by the filter used afterwards.
                    item.put("IdEmpresa", idCompany);
                    String idOperator = (String) item.get("Id");
                    // Removes the older copy first so saving the updated row does not clash on the
                    // Id primary key.
                    if(idOperator != null && Operators._GetOperatorNameFromId(idOperator) != null)
                        EMLocalRequest._Perform(String.format("DELETE FROM %s WHERE Id = '%s'", Operators.__TABLE_NAME, idOperator));
                })
                ._DoInBackground((result, identifier, e) ->
                {
                    // The callback receives only this company's in-use operators, ordered by name.
                    String filter = "IdEmpresa = " + idCompany;

                    if(result != null)
                    {
                        List<HashMap<String, Object>> auxList = (List<HashMap<String, Object>>) result.get("ObtenerOperadoresEmpresaResult");
                        if(auxList != null && auxList.size() > 0)
                        {
                            // A non-null return from _SaveV2 is only logged, and the table is
                            // still read back.
                            if(EMLocalRequest._SaveV2(Operators.__TABLE_NAME, auxList, Operators.GetColumnNames()) != null)
                                EMDebug._E("Operators", "Some Operators already exists.");
                        }

                        // Rows already in the table are returned even when the reply's list is
                        // empty. A reply without the list yields null.
                        return auxList != null ? Operators._GetOperators(filter) : null;
                    }
                    else return (result != null) ? Operators._GetOperators(filter) : null;
                })
                ._SetCallback(callback)
                ._Build(params);
    }

    /*
    filter
        filter = '*'            Devolver todos los Operators en uso
        otro valor              Se agrega como condicion SQL
    * */
    public static List<HashMap<String, Object>> _GetOperators(String filter)
    {
        // For example, "IdEmpresa = 7" becomes "WHERE EnUso AND IdEmpresa = 7 ORDER BY
        // LOWER(NombreCompleto) ASC", a case-insensitive name order.
        String condition = "WHERE EnUso";
        if(!filter.equals("*")) condition = String.format("%s AND %s", condition, filter);

        return EMLocalRequest._Load(Operators.__TABLE_NAME,
                "*",//Columnas
                new String[] {},
                String.format("%s ORDER BY LOWER(NombreCompleto) ASC", condition));
    }

    /**
     * _Confirmacion carries cambioOperador as a Boolean, and the server's map goes to the callback
     * unchanged.
     */
    public static void _AsignacionOperadorUnidad(String idUnidad, String idOperador, Boolean cambioOperador, EMDataRequest.EMIRequestResultHandler<HashMap> callback)
    {
        HashMap<String, String> userInfo = GeneralInfo._GetUserInfo();
        HashMap<String, Object> params = new HashMap<String, Object>();
        {
            params.put("_IdUsuario", userInfo.get("idUser"));
            params.put("_Token", userInfo.get("Token"));
            params.put("_IdUnidad", idUnidad);
            params.put("_IdOperador", idOperador);
            params.put("_Confirmacion", cambioOperador);
        }

        new EMNetJsonRequest<HashMap, HashMap<String, Object>>(Operators.UNIT_INFO_URL + "/AsignacionOperadorUnidad", true)
                ._SetCallback(callback)
                ._Build(params);
    }

    public static List<HashMap<String, Object>> _GetOperatorsLike(String search, String filter)
    {
        return Operators.LoadOperatorsLike(search, filter);
    }

    public static List<HashMap<String, Object>> LoadOperatorsLike(String search, String filter)
    {
        // With filter "IdEmpresa = 7" and search "ana", the query becomes "WHERE IdEmpresa = 7 AND
        // EnUso AND NombreCompleto LIKE '%ana%' ORDER BY ...". With filter "*" the WHERE comes
        // from the search part instead.
        String condition = filter.equals("*") ? "" : String.format("WHERE %s", filter);

        //Escape quotes so the search text stays inside the LIKE literal
        if(search != null) search = search.replace("'", "''");

        String searchCondition = " AND EnUso AND NombreCompleto LIKE '%" + search + "%' ";
        searchCondition = condition.equals("") ? "WHERE EnUso AND NombreCompleto LIKE '%" + search + "%'" : searchCondition;

        return EMLocalRequest._Load(Operators.__TABLE_NAME,
                "*",//Columnas
                new String[] {},
                condition + searchCondition + " ORDER BY LOWER(NombreCompleto) ASC");
    }

    /**
     * Returns the first matching name, or null when _Load returns null. The item hook in
     * _ObtenerOperadoresEmpresa uses it to tell whether a row exists.
     */
    public static String _GetOperatorNameFromId(String uuidOperator)
    {
        List<HashMap<String, String>> info = EMLocalRequest._Load(Operators.__TABLE_NAME,
                "",
                new String[] {"NombreCompleto"},
                String.format("WHERE Id ='%s' LIMIT 1", uuidOperator));

        return info != null ? info.get(0).get("NombreCompleto") : null;
    }
}
