/*
 * Keeps a local "Tags" table in step with two remote tag services. _LoadTags asks the command
 * service for tags changed since the newest stored updatedAtCommand. Each item is queued as an
 * insert or an update by comparing its id with the largest idCommand already stored, and the
 * queues are written in the request's background step. The request's callback then runs
 * LoadTagUnity, which repeats the pattern for the unity name and updatedAtUnity. Both passes
 * return early when GeneralInfo has no user info, and _GetTag reads one stored row by idCommand.
 */
package data;

import au.lorronia.EMLocalRequest;
import au.lorronia.EMNetJsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Tags {

    private static final String URL_BASE_TAGCOMMAND = "https://maps.example/MapsJS/svc_ServicioDatos.svc/ObtenerEtiquetaComandoV2";
    private static final String URL_BASE_TAGUNITY = "https://maps.example/ServiciosM//svc_EtiquetaUnidad.svc/met_ObtenerEtiquetasUnidad";
    private static final  String _TABLE_NAME            = "Tags";
    /**
     * Maps each column name to its SQL type and default; the static block fills it once, and
     * _CreateTable hands it to EMLocalRequest.
     */
    private static final HashMap<String,String> _TABLE_COLUMNS          = new HashMap<>();


    static {

        // ID is only the row key; lookups and updates go through idCommand instead.
        _TABLE_COLUMNS.put("ID","INTEGER PRIMARY KEY AUTOINCREMENT");
        _TABLE_COLUMNS.put("idCommand","INTEGER DEFAULT 0");
        _TABLE_COLUMNS.put("tagUnity","TEXT DEFAULT ''");
        _TABLE_COLUMNS.put("tagCommand","TEXT DEFAULT ''");
        _TABLE_COLUMNS.put("tagOriginal","TEXT DEFAULT ''");
        _TABLE_COLUMNS.put("isPublic","BOOLEAN DEFAULT FALSE");
        _TABLE_COLUMNS.put("updatedAtUnity","TEXT DEFAULT ''");
        _TABLE_COLUMNS.put("updatedAtCommand", "TEXT DEFAULT ''");
    }

    public static void _CreateTable(){
        EMLocalRequest._CreateTable(_TABLE_NAME,_TABLE_COLUMNS);
    }

    /**
     * Returns the highest stored timestamp for one source, or null when the table is empty or that
     * column still holds its '' default, so callers send a null date instead.
     */
    public static String _GetLastUpdated(String tagType){
        String datePrepared;
        // Only "unity" selects updatedAtUnity; every other value, "command" included, selects
        // updatedAtCommand, and a null tagType throws on equals.
        if(tagType.equals("unity")) datePrepared = "updatedAtUnity";
        else datePrepared = "updatedAtCommand";

        List<HashMap<String, Object>> _DATES = EMLocalRequest._Load(_TABLE_NAME,
                String.format("%s AS dateUpdated", datePrepared),
                new String[]{},
                String.format("ORDER BY %s DESC  LIMIT 1",datePrepared)
        );

        // Rows filled by only one source keep '' in the other source's column, which this treats
        // as never updated.
        if(_DATES == null || _DATES.size() == 0)return null;
        else if(_DATES.get(0).get("dateUpdated").toString().equals(""))return null;
        else return _DATES.get(0).get("dateUpdated").toString();
    }

    /**
     * The SQL condition is built by formatting the int into the string; only the first matching
     * row is returned, or null when none matches.
     */
    public static HashMap<String,Object> _GetTag(int idCommand){
        List<HashMap<String, Object>> _Result =  EMLocalRequest._Load(
                _TABLE_NAME,
                "idCommand,tagUnity, tagCommand, tagOriginal, isPublic",
                new String[]{},
                String.format("WHERE idCommand = %s",idCommand)
        );

        if(_Result == null || _Result.size() == 0)return null;
        else return _Result.get(0);
    }

    private static void LoadTagUnity(){

        HashMap<String, Object> _UserInfo = GeneralInfo._GetUserInfo();
        if(_UserInfo == null)return;

        String modificatedAt = _GetLastUpdated("unity");
        // An aggregate over an empty table still yields one row whose id is null, which the next
        // line maps to 0.
        List<HashMap<String, Object>> rows  = EMLocalRequest._Load(_TABLE_NAME,"max(idCommand) as id");
        // With a stored maximum of 120, item 121 is queued for insert and item 120 for update.
        int iMaxTagID = rows.get(0).get("id")!=null? Integer.parseInt(rows.get(0).get("id").toString()):0;

        HashMap<String, Object> _UrlParams = new HashMap<String, Object>();
        // A stored timestamp is sent as "/Date(<millis>)/" using _GetLongDate; with none stored,
        // null is sent.
        _UrlParams.put("_Modificacion",modificatedAt!=null?String.format("/Date(%s)/",_GetLongDate(modificatedAt)):null);
        _UrlParams.put("_IdEmpresa",_UserInfo.get("idCompany"));
        _UrlParams.put("_IdUsuario",_UserInfo.get("idUser"));
        _UrlParams.put("_Token",_UserInfo.get("Token"));


        final List<HashMap<String,Object>> markersToSave = new ArrayList<>();
        final List<HashMap<String,Object>> markersToUpdate = new ArrayList<>();
        new EMNetJsonRequest<>(URL_BASE_TAGUNITY,true)
                ._OnItemParsed(json -> {
                    Object tmpIdTagCommand = json.get("prop_IdComando");
                    // Items without prop_IdComando are skipped; a non-integer value makes parseInt
                    // throw.
                    if(tmpIdTagCommand == null) return;

                    int idTagCommand = Integer.parseInt(tmpIdTagCommand.toString());
                    final HashMap<String, Object> tag = new HashMap<>();
                    tag.put("idCommand",idTagCommand);
                    tag.put("tagUnity",json.get("prop_NombreEtiqueta"));
                    tag.put("updatedAtUnity", json.get("prop_Modificacion"));

                    // ids above the stored maximum are new rows, the rest update existing ones
                    if(idTagCommand > iMaxTagID){
                        markersToSave.add(tag);
                    }else{
                        markersToUpdate.add(tag);
                    }

                })
                ._DoInBackground((res,identifier,err)->{

                    // On error both queues are dropped and nothing is written.
                    if(err != null) return null;

                    if(markersToSave.size()>0){
                        EMLocalRequest._SaveV2(_TABLE_NAME,
                                markersToSave,
                                markersToSave.get(0).keySet().toArray(new String[]{})
                        );
                    }
                    if(markersToUpdate.size()>0){
                        // Updates are matched on idCommand and carry only idCommand, tagUnity and
                        // updatedAtUnity.
                        EMLocalRequest._UpdateAndSaveV2(_TABLE_NAME,"idCommand", markersToUpdate,markersToUpdate.get(0).keySet().toArray(new String[]{}));
                    }

                    return res;

                })
                ._SetCallback(null)
                ._Build(_UrlParams);
    }

    public static void _LoadTags(){

        HashMap<String, Object> _UserInfo = GeneralInfo._GetUserInfo();
        if(_UserInfo == null)return;
        // The table is created before it is read, since both lookups below query it.
        _CreateTable();

        String modificatedAt = _GetLastUpdated("command");
        List<HashMap<String, Object>> rows  = EMLocalRequest._Load(_TABLE_NAME,"max(idCommand) as id");
        int iMaxTagID = rows.get(0).get("id")!=null? Integer.parseInt(rows.get(0).get("id").toString()):0;

        HashMap<String, Object> _UrlParams = new HashMap<String, Object>();
        // This service expects different parameter names from the unity service, but it uses the
        // same date format.
        _UrlParams.put("dtMax",modificatedAt!=null?String.format("/Date(%s)/",_GetLongDate(modificatedAt)):null);
        _UrlParams.put("idEmpresa",_UserInfo.get("idCompany"));
        _UrlParams.put("idUsuario",_UserInfo.get("idUser"));
        _UrlParams.put("Token",_UserInfo.get("Token"));


        final List<HashMap<String,Object>> markersToSave = new ArrayList<>();
        final List<HashMap<String,Object>> markersToUpdate = new ArrayList<>();
        new EMNetJsonRequest<>(URL_BASE_TAGCOMMAND,true)
                ._OnItemParsed(json -> {
                    Object tmpIdTagCommand = json.get("IdComando");
                    if(tmpIdTagCommand == null) return;

                    int idTagCommand = Integer.parseInt(tmpIdTagCommand.toString());
                    final HashMap<String, Object> tag = new HashMap<>();
                    tag.put("idCommand",idTagCommand);
                    tag.put("tagCommand",json.get("Etiqueta"));
                    tag.put("tagOriginal", json.get("EtiquetaOriginal"));
                    // Publico is stored as received into the BOOLEAN column.
                    tag.put("isPublic", json.get("Publico"));
                    tag.put("updatedAtCommand", json.get("Modificacion"));

                    // ids above the stored maximum are new rows, the rest update existing ones
                    if(idTagCommand > iMaxTagID){
                        markersToSave.add(tag);
                    }else{
                        markersToUpdate.add(tag);
                    }

                })
                ._DoInBackground((res,identifier,err)->{

                    if(err != null) return null;

                    if(markersToSave.size()>0){
                        EMLocalRequest._SaveV2(_TABLE_NAME,
                                markersToSave,
                                markersToSave.get(0).keySet().toArray(new String[]{})
                        );
                    }
                    if(markersToUpdate.size()>0){
                        EMLocalRequest._UpdateAndSaveV2(_TABLE_NAME,"idCommand", markersToUpdate,markersToUpdate.get(0).keySet().toArray(new String[]{}));
                    }

                    return res;

                })
                ._SetCallback((identifier,response,error)->{
                    // The unity pass starts from this callback, which ignores the error argument,
                    // so it also runs after a failed command request.
                    LoadTagUnity();
                })
                ._Build(_UrlParams);
    }

    /**
     * Converts a stored timestamp string to the getTime() value of the date that
     * GeneralInfo._ParseDate returns.
     */
    public static long _GetLongDate(String date){
        return GeneralInfo._ParseDate(date).getTime();
    }
}
