/*
 * Holds the user's notification settings, keyed by category, mirrored in a local table and fetched
 * from a remote service. _LoadConfigUser collects parsed items into a fresh map. Its background
 * step clears the table and publishes the map only for an error-free response, then saves the rows
 * it received. LoadUserConfig serves the published map and fills it from the table on first use.
 * Both share the static _USER_CONFIG_LIST.
 */
package data;

import au.lorronia.EMDataRequest;
import au.lorronia.EMLocalRequest;
import au.lorronia.EMNetJsonRequest;

import java.util.HashMap;
import java.util.List;

public class UserConfiguration {
    private static final String __TABLE_NAME = "userConfiguration";
    private static final HashMap<String, String> __TABLE_COLUMNS = new HashMap<String, String>();

    static {
        __TABLE_COLUMNS.put("IdUsuarioConfiguracion", "INTEGER PRIMARY KEY");
        __TABLE_COLUMNS.put("Categoria","INTEGER");
        __TABLE_COLUMNS.put("GenerarNotificacionPantalla","BOOLEAN");
        __TABLE_COLUMNS.put("GenerarSonido","BOOLEAN");
        __TABLE_COLUMNS.put("IdSonido","INTEGER");
        __TABLE_COLUMNS.put("Modificacion","TEXT");
        __TABLE_COLUMNS.put("EnUso","BOOLEAN");
    }

    /**
     * Categoria value to its settings row. It is null until one of the two loaders fills it.
     */
    private static HashMap<String, HashMap> _USER_CONFIG_LIST;

    private static String[] GetColumnNames(){
        return __TABLE_COLUMNS.keySet().toArray(new String[0]);
    }

    /**
     * The items are gathered as they are parsed, and replace the map only when the load succeeds,
     * so a failed or pending load leaves the stored settings in use. An item whose category
     * repeats replaces the earlier one.
     */
    public static void _LoadConfigUser(EMDataRequest.EMIRequestResultHandler caller){
        EMLocalRequest._CreateTable(__TABLE_NAME, __TABLE_COLUMNS);

        // A fresh map for each call, so items from an earlier load never mix into this one.
        HashMap<String, HashMap> loaded = new HashMap<>();
        HashMap<String, Object> userInfo = GeneralInfo._GetUserInfo();

        HashMap<String, Object> params = new HashMap<>();
        params.put("_IdUsuario",userInfo.get("idUser"));
        params.put("_Token",userInfo.get("Token"));
        // _Modificacion is always sent as null.
        params.put("_Modificacion",null);

        new EMNetJsonRequest<List<HashMap<String, Object>>, HashMap<String, Object>>("https://tracking.example/MovilJs/svc_UsuarioConfiguracion.svc/ObtenerUsuarioConfiguracion")
                ._SetIdentifier(__TABLE_NAME)
                ._OnItemParsed((item, index) -> {
                        String cat = (String)item.get("Categoria");
                        loaded.put(cat, (HashMap)item);
                })
                ._DoInBackground((response, contentType, identifier, error) -> {
                        final List<HashMap<String, Object>> items = response != null ? (List<HashMap<String, Object>>) response.values().iterator().next() : null;
                        final String sql = String.format("DELETE FROM %s", __TABLE_NAME);
                        // The table is cleared and the loaded map shown only for an error-free,
                        // non-null response, so a failed load keeps the stored settings.
                        if(error == null && items != null){
                            EMLocalRequest._Perform(sql);
                            _USER_CONFIG_LIST = loaded;
                        }
                        // Rows are saved with the full column set whenever the list is non-empty.
                        if(items != null && items.size() > 0 )
                            EMLocalRequest._SaveV2(__TABLE_NAME, items, GetColumnNames());
                        return null;
                })
                ._SetCallback(caller)
                ._Build(params);
    }


    /**
     * When the map is already set it is returned without touching the table. An empty table, or a
     * null result from _Load, leaves it null, so the next call reads the table again. A category
     * that repeats keeps the later row.
     */
    public static HashMap<String, HashMap> LoadUserConfig(){

        if(_USER_CONFIG_LIST == null){
            EMLocalRequest._CreateTable(__TABLE_NAME, __TABLE_COLUMNS);
            List<HashMap<String, Object>> items = EMLocalRequest._Load(__TABLE_NAME, "*", new String[]{}, "");
            if( items != null){
                if(items.size() > 0){
                    _USER_CONFIG_LIST = new HashMap<>();
                    for(byte i=0; i<items.size(); i++){
                        String cat = (String)items.get(i).get("Categoria");
                        HashMap item = items.get(i);
                        _USER_CONFIG_LIST.put(cat, item);
                    }
                }else{
                    _USER_CONFIG_LIST = null;
                }
            }
        }

        return _USER_CONFIG_LIST;
    }
}
