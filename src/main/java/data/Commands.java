/*
 * Keeps a local table of commands, each tied to a unit, in step with a remote communication
 * service, and tells the app about changes through local broadcasts. Communication types are
 * fetched and cached first, since their ids select which commands a sync asks for. A sync runs as
 * a chain of requests: new or changed commands since the newest stored registration date, then the
 * ids still in process, then their answers, which are merged into the table before the caller gets
 * row counts per summary filter. A new command is stored at once under a temporary non-positive id
 * and reported as queued, then sent; the server's reply either replaces that id or closes the row,
 * and a broadcast carries both ids. Shared state is static: the type cache, the id list derived
 * from it, and a cleanup flag that is set once per process.
 */
package data;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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

public class Commands {
    private final static String BASE_PATH = "https://api.example/serviciosM";
    private final static String __TABLE_NAME = "Commands";
    /**
     * Set by _ClearLostTasks after its first run, so leftover temporary rows are closed only once
     * per process.
     */
    private static boolean __CLEAN = false;

    /**
     * Action names for the local broadcasts: a created command got its server reply, and a sync
     * found answers. _ON_COMMAND_READ is never sent from this class.
     */
    public static final String _ON_COMMAND_SENT = "OnCommandSent";
    public static final String _ON_COMMAND_READ = "OnCommandRead";
    public static final String _ON_ANSWERS_RECEIVED = "OnAnswersReceived";

    /**
     * Schema for the local table, mapping column name to SQL type. pro_IdTarea is the primary key,
     * so one row per task id; read defaults to 1, and an answer arriving sets it to 0 until
     * _SetCommandAsRead marks it read again.
     */
    private final static HashMap<String, String> TABLE_COLUMNS = new HashMap<String, String>(){{
            put("pro_Directo", "INTEGER");
            put("pro_FechaRegistro", "DATETIME DEFAULT NULL");
            put("pro_HoraRespuesta", "TEXT");
            put("pro_IdEmpresa", "INTEGER");
            put("pro_IdTarea", "INTEGER PRIMARY KEY");
            put("pro_IdTipoComunicacion", "INTEGER");
            put("pro_IdUnidad", "INTEGER");
            put("pro_IdUsuario", "INTEGER");
            put("pro_Mensaje", "TEXT");
            put("pro_Respuesta", "INTEGER DEFAULT -1");
            put("read", "INTEGER DEFAULT 1");
    }};

    /**
     * Column order follows the HashMap key set, so it has no fixed order.
     */
    private static String[] GetColumnNames(){
        return TABLE_COLUMNS.keySet().toArray(new String[0]);
    }

    /**
     * Communication types from the last successful _LoadAvailableTasks; stays null until then.
     */
    private static List<HashMap> AVAILABLE_TASKS = null;
    public static void _LoadAvailableTasks(EMDataRequest.EMIRequestResultHandler callback){
        HashMap user_data = GeneralInfo._GetUserInfo();
        HashMap _data = new HashMap();
        _data.put("_FechaModificacion", null);
        _data.put("_Distribuidor", "0");
        _data.put("idUsuario", user_data.get("idUser"));
        _data.put("Token", user_data.get("Token"));
        EMNetJsonRequest<Object, HashMap<String, List<HashMap>>> request = new EMNetJsonRequest<>(BASE_PATH + "/svc_Comunicacion.svc/met_CargarTiposComunicacion_V2");
        request._DoInBackground((result, contentType, identifier, exception) -> {
            // The response is a map whose first value is the list of types.
            List<HashMap> rslt_data = result == null ? null : result.values().iterator().next();
            // With no list the cache keeps its old contents and the callback gets null.
            if(rslt_data == null) return null;
            AVAILABLE_TASKS = new ArrayList<>(rslt_data);
            // Drops the derived id list so the next _GetAvailableTasksIdentifiers builds it again
            // from the new types.
            _AVAILABLE_TASKS_IDS = null;
            return result;
        })._SetCallback(callback)._Build(_data);
    }

    /**
     * Lazily built list of pro_IdTipoComunicacion values, one for each cached type, in cache
     * order.
     */
    private static List<String> _AVAILABLE_TASKS_IDS = null;
    public static List<String> _GetAvailableTasksIdentifiers(){
        // Before any types are loaded this returns an empty list, so the sync sends an empty
        // _IdsTipoComunicacion.
        if(AVAILABLE_TASKS == null) return new ArrayList<>();
        if(_AVAILABLE_TASKS_IDS == null){
            _AVAILABLE_TASKS_IDS = new ArrayList<>();
            for (HashMap task: AVAILABLE_TASKS) {
                ((List) _AVAILABLE_TASKS_IDS).add(task.get("pro_IdTipoComunicacion"));
            }
        }
        return _AVAILABLE_TASKS_IDS;
    }

    /**
     * Returns the first cached type whose pro_IdTipoComunicacion equals id, or an empty map when
     * nothing matches or nothing is loaded.
     */
    public static HashMap<String, String> _GetTask(String id){
        if(AVAILABLE_TASKS == null) return new HashMap<>();
        for (HashMap task: AVAILABLE_TASKS) {
            if (((String)task.get("pro_IdTipoComunicacion")).equals(id)) return task;
        }
        return new HashMap<>();
    }

    public static void _LoadNetworkData(Context context, EMDataRequest.EMIRequestResultHandler callback){
        // The table must exist before the newest-date query below runs on a fresh install or after
        // _ClearData.
        EMLocalRequest._CreateTable(__TABLE_NAME, TABLE_COLUMNS);
        String sDate = null;
        // Fetches only the newest non-null registration date, so the sync asks the server for what
        // came after it.
        List<HashMap> last_register = EMLocalRequest._Load(__TABLE_NAME, "", new String[]{"pro_FechaRegistro"}, String.format("WHERE %s IS NOT NULL ORDER BY %s DESC LIMIT 1", "pro_FechaRegistro", "pro_FechaRegistro"));
        if(last_register != null){
            SimpleDateFormat simpleDateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
            // Rewrites the stored text to suit the pattern: the "T" between date and time becomes
            // a space and a trailing "Z" becomes "UTC".
            String lastExecutionDate = ((String) last_register.get(0).get("pro_FechaRegistro")).replace("T", " ").replace("Z", "UTC");
            Date lastDate = null;
            try {
                lastDate = simpleDateFormat.parse(lastExecutionDate);
            } catch (ParseException e) { e.printStackTrace();}
            // A date that does not parse asks for every command again, as with no stored one.
            if(lastDate != null) sDate = String.format("/Date(%s)/", lastDate.getTime());
        }
        // With no usable date, sDate stays null, _Nuevo becomes "1" and the server is asked for
        // the full list.
        HashMap user_data = GeneralInfo._GetUserInfo();
        HashMap _data = new HashMap<>();
        _data.put("_IdUsuario", user_data.get("idUser"));
        _data.put("_IdsTipoComunicacion", TextUtils.join(",", _GetAvailableTasksIdentifiers()));
        _data.put("_FechaMaxima", sDate);
        _data.put("_Nuevo", sDate == null ? "1" : "0");
        _data.put("Token", user_data.get("Token"));

        List<String> validIDs = new ArrayList<>();
        // Effectively final copy of sDate for use inside the lambda.
        String finalDate = sDate;
        EMNetJsonRequest<List<HashMap>, HashMap<String, Object>> request = new EMNetJsonRequest<>(BASE_PATH + "/svc_Comunicacion.svc/met_CargarComunicacionUsuario_V2");
        // Runs for each parsed command. A command whose unit has no known name is emptied in place
        // rather than removed from the list, and only the ids of kept commands go into validIDs.
        request._OnItemParsed((item, pos) -> {
            String _id = (String) item.get("pro_IdTarea");
            if(_id != null){
                if(Units._GetUnitNameFromId((String) item.get("pro_IdUnidad")) != null){
                    validIDs.add(_id);
                }else item.clear();
            }
        });
        request._DoInBackground((result, contentType, identifier, exception) -> {
            if(exception != null){
                // The caller still gets the stored commands, with the error.
                SearchForAnswers(null, exception, context, callback);
                return null;
            }
            List<HashMap> rslt_data = result == null ? null : (List<HashMap>)result.values().iterator().next();
            String query = String.format("DELETE FROM %s", __TABLE_NAME);
            // On a full reload the whole table is wiped, but only when the server sent a list,
            // even an empty one; a missing list leaves the stored commands as they are.
            if(finalDate == null){
                if(rslt_data != null) EMLocalRequest._Perform(query);
            }else if(rslt_data != null && rslt_data.size() > 0){
                List<String> quotedIDs = new ArrayList<>();
                // Single quotes are doubled so an id cannot end the SQL string literal.
                for (String validID : validIDs) quotedIDs.add(validID.replace("'", "''"));
                String cond = String.format("WHERE %s = '%s'", "pro_IdTarea", TextUtils.join(String.format("' OR %s = '", "pro_IdTarea"), quotedIDs));
                query = String.format("DELETE FROM %s %s", __TABLE_NAME, cond);
                EMDebug._W(Commands.class.getName(), query);
                EMLocalRequest._Perform(query);
            }
            if(rslt_data != null && rslt_data.size() > 0){
                EMLocalRequest._SaveV2(__TABLE_NAME, rslt_data, GetColumnNames());
            }
            // The chain goes on to unread tasks whether or not anything was saved.
            LoadUnread(context, callback);
            return null;
        });
        request._Build(_data);
    }

    /**
     * Asks for the ids of tasks still in process and hands them as a comma-separated string to
     * SearchForAnswers. If the request returns no result, null is passed, so the caller gets the
     * local counts and no error.
     */
    private static void LoadUnread(Context context, EMDataRequest.EMIRequestResultHandler callback){
        HashMap user_data = GeneralInfo._GetUserInfo();
        HashMap _data = new HashMap();
        _data.put("_IdUsuario", user_data.get("idUser"));
        _data.put("Token", user_data.get("Token"));
        List<String> ID_LIST = new ArrayList<>();
        EMNetJsonRequest<List<HashMap>, HashMap<String, Object>> request = new EMNetJsonRequest<>(BASE_PATH + "/svc_Comunicacion.svc/met_CargarTareasProceso_V2");
        request._OnItemParsed((item, pos) -> {
            String _id = (String) item.get("pro_IdTarea");
            if(_id != null) ID_LIST.add(_id);
        });
        request._DoInBackground((result, contentType, identifier, exception) -> {
            SearchForAnswers(result != null ? TextUtils.join(",", ID_LIST) : null, null, context, callback);
            return null;
        });
        request._Build(_data);
    }

    /**
     * Last step of the sync chain. The callback always ends up with the counts from
     * _LoadLocalData, either at once or through _SetCallback after the answers are merged.
     */
    private static void SearchForAnswers(String sIds, Object lastError, Context context, EMDataRequest.EMIRequestResultHandler callback){
        String callerName = __TABLE_NAME;
        HashMap user_data = GeneralInfo._GetUserInfo();
        // Skips the answers request when there are no ids, when an error came up the chain, or
        // when there is no user, and reports lastError, which may be null.
        if(sIds == null || lastError != null || user_data == null){
            callback.RequestEnd(callerName, _LoadLocalData(), lastError);
            return;
        }
        HashMap _data = new HashMap();
        _data.put("_IdsTarea", sIds);
        _data.put("idUsuario", user_data.get("idUser"));
        _data.put("Token", user_data.get("Token"));
        List<String> answered = new ArrayList<>();
        EMNetJsonRequest<List<HashMap<String, Object>>, HashMap<String, Object>> request = new EMNetJsonRequest<>(BASE_PATH + "/svc_Comunicacion.svc/met_BuscarRespuestas_V2");
        request._OnItemParsed((item, pos) -> {
            String _id = (String) item.get("pro_IdTarea");
            if(_id != null) {
                // An answered command is marked unread (read = 0) before it is merged.
                item.put("read", "0");
                answered.add(_id);
            }
        });
        request._DoInBackground((result, contentType, identifier, exception) -> {
            // Rows are merged only when at least one answer carried an id; they are matched by
            // pro_IdTarea.
            if(answered.size() > 0) {
                List<HashMap> rslt_data = (List<HashMap>) (result.values().toArray(new List[1])[0]);
                EMLocalRequest._UpdateAndSaveV2(__TABLE_NAME, "pro_IdTarea", rslt_data, GetColumnNames());
            }
            List<HashMap<String, Object>> responseMessage = _LoadLocalData();
            // Sent even when nothing was answered, with an empty "answers" list.
            Intent intent = new Intent(_ON_ANSWERS_RECEIVED);
            HashMap<String, List> param = new HashMap<>();
            param.put("answers", answered);
            intent.putExtra("answerInfo", param);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            return responseMessage;
        })._SetCallback(callback)._SetIdentifier(callerName)._Build(_data);
    }

    /**
     * filter is a raw SQL condition put after WHERE; "*" means every row. Rows come newest
     * registration first.
     */
    public static List<HashMap<String, Object>> _LoadFilteredData(String filter){
        String logFilterStr = filter.equals("*") ? "" : String.format("WHERE %s", filter);
        return EMLocalRequest._Load(__TABLE_NAME, "*", new String[]{}, String.format("%s ORDER BY %s DESC", logFilterStr, "pro_FechaRegistro"));
    }

    /**
     * Each summary field from SummarySheet gets in i_value the number of rows matching its
     * s_filterStr ("*" counts all rows). The table is created first so the counts can run before
     * any sync.
     */
    private static List<HashMap<String, Object>> _LoadLocalData(){
        EMLocalRequest._CreateTable(__TABLE_NAME, TABLE_COLUMNS);
        List<HashMap<String, Object>> availableFields = SummarySheet._LoadAvailableFields(__TABLE_NAME);
        for (HashMap<String, Object> field: availableFields) {
            String s_filterStr = (String)field.get("s_filterStr");
            String whereStr = s_filterStr.equals("*") ? "" : String.format("WHERE %s", s_filterStr);
            List<HashMap<String, Object>> fieldValue = EMLocalRequest._Load(__TABLE_NAME, "COUNT(0) AS count", new String[]{}, whereStr);
            if(fieldValue != null) field.put("i_value", fieldValue.get(0).get("count"));
        }
        return availableFields;
    }

    public static void _LoadLocalData(EMDataRequest.EMIRequestResultHandler callback){
        List<HashMap<String, Object>> availableFields = _LoadLocalData();
        // The error is "No data" only when SummarySheet returns null; an empty list counts as
        // success.
        callback.RequestEnd(__TABLE_NAME, availableFields, availableFields == null ? "No data" : null);
    }

    public static void _ClearData(){
        // Later loads and syncs create the table again through _CreateTable.
        String query = String.format("DROP TABLE %s", __TABLE_NAME);
        EMLocalRequest._Perform(query);
    }

    public static void _CreateTask(HashMap<String,String> taskData, HashMap<String, String> correlatedData, Context context, EMDataRequest.EMIRequestResultHandler callback){
        HashMap user_data = GeneralInfo._GetUserInfo();
        HashMap _data = new HashMap();
        _data.putAll(taskData);
        _data.put("_ValoresX", "");
        _data.put("_IdUsuario", user_data.get("idUser"));
        _data.put("Token", user_data.get("Token"));
        _data.put("_Programado", "0");
        _data.put("_Aplicacion", GeneralInfo._APPLICATION_ID);
        // Locally queued tasks get a non-positive id until the server assigns the real one: one
        // below the lowest that is still queued, so no two of them share it
        List<HashMap<String, String>> tmpTasks = EMLocalRequest._Load(__TABLE_NAME, "COALESCE(MIN(pro_IdTarea), 1) - 1 as tempCount", new String[]{}, "WHERE pro_IdTarea < '1'");
        // Example: with no queued rows COALESCE gives 1, so the new id is "0"; the next one is
        // then "-1", and after "-3" comes "-4".
        String tmpId = String.format("%s", Integer.parseInt(tmpTasks.get(0).get("tempCount")));
        HashMap<String, String> tmpTask = new HashMap<>();
        tmpTask.putAll(correlatedData);
        // pro_Respuesta -1 together with a non-positive id is what LoadQueuedTasks selects as
        // still queued.
        tmpTask.put("pro_Directo", "-1");
        tmpTask.put("pro_HoraRespuesta", null);
        tmpTask.put("pro_IdEmpresa", (String) _data.get("_IdEmpresa"));
        tmpTask.put("pro_IdTarea", tmpId);
        tmpTask.put("pro_IdUnidad", (String) _data.get("_IdUnidad"));
        tmpTask.put("pro_Mensaje", null);
        tmpTask.put("pro_Respuesta", "-1");

        List<HashMap<String, String>> tmpData = new ArrayList<>();
        tmpData.add(tmpTask);
        EMDebug._W(Commands.class.getName(), String.format("Saving tmpTask, id:%s", tmpId));
        // Only the keys present in tmpTask are written: the correlated data plus the fields set
        // above.
        List<Exception> outcome = EMLocalRequest._SaveV2(__TABLE_NAME, tmpData, tmpTask.keySet().toArray(new String[tmpTask.size()]));
        // A non-null list of exceptions means the local insert failed; the command is then not
        // sent at all.
        if(outcome != null){
            callback.RequestEnd("CreateTask", null, new Exception("Error en el registro local de la tarea"));
            return;
        }
        // If the queue cannot be read, the caller still gets a list holding just the new task.
        List<HashMap<String, String>> queuedTasks = LoadQueuedTasks();
        if(queuedTasks == null) {
            queuedTasks = new ArrayList<>();
            queuedTasks.add(tmpTask);
        }
        // The caller hears "Queued" before the network request starts; the server reply reaches
        // the app only through the _ON_COMMAND_SENT broadcast.
        callback.RequestEnd("Queued", queuedTasks, null);
        String localId = tmpTask.get("pro_IdTarea");
        EMNetJsonRequest<Object, HashMap<String, String>> request = new EMNetJsonRequest<>(BASE_PATH + "/svc_Comunicacion.svc/met_CrearTareaComunicacion_V2");
        request._DoInBackground((result, contentType, identifier, exception) -> {
            // A missing result counts as id "0", which takes the failure branch.
            String _taskId = result != null ? result.values().iterator().next() : "0";
            EMDebug._E(Commands.class.getName(), String.format("Receiving answer:'%s' for local command:%s", _taskId, tmpId));
            String finalId = "0";
            String query = null;
            // A positive server id replaces the temporary one. Otherwise pro_Respuesta is set to
            // 0, so the row leaves the queue but keeps its temporary id.
            if(Integer.parseInt(_taskId) > 0){
                finalId = _taskId;
                query = String.format("UPDATE %s SET pro_IdTarea = '%s' WHERE pro_IdTarea = '%s'",__TABLE_NAME, _taskId, tmpId);
            }else query = String.format("UPDATE %s SET pro_Respuesta = '0' WHERE pro_IdTarea = '%s'", __TABLE_NAME, tmpId);
            EMDebug._W(Commands.class.getName(), query);
            boolean doneTasksUpdate = false;
            int tries = 0;
            // Tries the update at most 10 times, pausing 500 ms between tries, so there are at
            // most nine pauses.
            while(! (doneTasksUpdate = EMLocalRequest._Perform(query)) && ++tries < 10)
                Thread.sleep(500);

            Intent intent = new Intent(_ON_COMMAND_SENT);
            intent.putExtra("tmpId", localId);
            // netId stays "0" when the server gave no usable id, and the broadcast is sent even if
            // every update try failed.
            intent.putExtra("netId", finalId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            return result == null ? new ArrayList<>() : result;
        });
        request._Build(_data);
    }

    /**
     * Queued commands are those still under a temporary id (below 1) whose pro_Respuesta is still
     * negative.
     */
    private static List<HashMap<String, String>> LoadQueuedTasks(){
        return EMLocalRequest._Load(__TABLE_NAME, "*", new String[]{}, " WHERE pro_IdTarea < 1 AND pro_Respuesta <0");
    }

    public static void _ClearLostTasks(){
        if(! __CLEAN) {
            EMLocalRequest._CreateTable(__TABLE_NAME, TABLE_COLUMNS);
            // Closes rows left from an earlier run under a negative temporary id by setting
            // pro_Respuesta to 0, so LoadQueuedTasks no longer returns them.
            String query = String.format("UPDATE %s SET pro_Respuesta = '0' WHERE pro_IdTarea <'0'", __TABLE_NAME);
            EMLocalRequest._Perform(query);
            __CLEAN = true;
        }
    }

    /**
     * taskIds is a comma-separated list of task ids. The local rows are marked read only after the
     * server confirms with "1", and the callback receives that raw value or null.
     */
    public static void _SetCommandAsRead(String taskIds, EMDataRequest.EMIRequestResultHandler callback){
        HashMap user_data = GeneralInfo._GetUserInfo();
        HashMap _data = new HashMap();
        _data.put("_IdsTarea", taskIds);
        _data.put("idUsuario", user_data.get("idUser"));
        _data.put("Token", user_data.get("Token"));
        EMNetJsonRequest<String, HashMap<String, String>> request = new EMNetJsonRequest<>("https://api.example/ServiciosM/svc_Comunicacion.svc/met_QuitarTareasDeProceso_V2");
        request._DoInBackground((result, contentType, identifier, exception) -> {
            String rBool = result != null ? result.values().iterator().next() : null;
            if(rBool != null && rBool.equals("1")){
                // Each id of the comma-separated list is marked.
                String safeIds = taskIds == null ? null : taskIds.replace("'", "''").replace(",", "','");
                String query = String.format("UPDATE %s SET read = '1' WHERE pro_IdTarea IN ('%s')", __TABLE_NAME, safeIds);
                EMLocalRequest._Perform(query);
            }
            return rBool;
        })._SetCallback(callback)._Build(_data);
    }
}
