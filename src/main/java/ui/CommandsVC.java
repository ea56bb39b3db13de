/*
 * Shows a list of command tasks and keeps rows current from local broadcasts. Opened with a
 * pendingCmd extra, it queues that command as a new task and shows the list the queue call
 * returns. Otherwise it loads the rows of the sheet named by s_sheetId through that sheet class's
 * _LoadFilteredData. One receiver, registered in onCreate and removed in onDestroy, updates task
 * ids and answers in place. When no available sheet is named Comandos, a background thread
 * refreshes command data every ten seconds until the screen is destroyed.
 */
package ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.alrevo.EMViewController;
import au.collections.adapter.EMListViewAdapter;
import au.collections.adapter.item.converter.EMAdapterItemConverter;
import au.lorronia.EMLocalRequest;
import au.quatetia.EMDebug;

import collections.adapter.item.holder.CommandItemHolder;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.quatatia.spheregt.R;

import data.Commands;
import data.GeneralInfo;
import data.SummarySheet;

import java.util.HashMap;
import java.util.List;

public class CommandsVC extends EMViewController {

    private ListView __itemList;
    private String __filter;
    private EMListViewAdapter<HashMap, HashMap, CommandItemHolder> __itemListAdapter;

    private Class __summaryClass;

    /**
     * Rows are shared by the adapter and the receiver; edits to these maps appear after
     * notifyDataSetChanged.
     */
    private List<HashMap> __data;

    private HashMap<String, String> __pendingCmd;
    private Bundle __extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ly_commands);
        __itemList = findViewById(R.id.commands_itemList);

        /**
         * On click of list cell
         */
        __itemList.setOnItemClickListener((aParent, aView, aPosition, aId) -> {
            OnCellTapped((CommandItemHolder) aView.getTag());
        });

        // Extras must be present; pendingCmd is optional.
        __extras = getIntent().getExtras();
        __pendingCmd = (HashMap<String, String>) __extras.getSerializable("pendingCmd");

        // The same receiver is registered for three actions; the single unregister in onDestroy
        // removes all three.
        LocalBroadcastManager.getInstance(CommandsVC.this).registerReceiver(__commandListener, new IntentFilter(Commands._ON_COMMAND_SENT));
        LocalBroadcastManager.getInstance(CommandsVC.this).registerReceiver(__commandListener, new IntentFilter(Commands._ON_ANSWERS_RECEIVED));
        LocalBroadcastManager.getInstance(CommandsVC.this).registerReceiver(__commandListener, new IntentFilter(Commands._ON_COMMAND_READ));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is built once per screen; the converter returns each row map unchanged.
        if (__itemListAdapter == null) {

            EMAdapterItemConverter<HashMap, HashMap, CommandItemHolder> tmpArrayListAdapterItemConverter = new EMAdapterItemConverter<HashMap, HashMap, CommandItemHolder>(getApplicationContext(), R.layout.rw_summary_command) {
                @Override
                public HashMap _GetItem(HashMap aGlobalInfo, int aPosition) {
                    return aGlobalInfo;
                }

                @Override
                protected CommandItemHolder GetNewItemHolder(View aParentView) {
                    return new CommandItemHolder(aParentView);
                }
            };

            if(__pendingCmd!=null){
                HashMap tmpUserInfo = GeneralInfo._GetUserInfo();
                // Without user info no task is queued and the list stays empty.
                if(tmpUserInfo==null) return;
                HashMap tmpNewTask = new HashMap();
                // The new task carries id "0", the pending command's _IdTipoComunicacion and the
                // user's idUser.
                tmpNewTask.put("pro_IdTarea", "0");
                tmpNewTask.put("pro_IdTipoComunicacion", __pendingCmd.get("_IdTipoComunicacion"));
                tmpNewTask.put("pro_IdUsuario", tmpUserInfo.get("idUser"));
                List<HashMap<String, Object>> tmpSheets = SummarySheet._LoadAvailableSheets();

                boolean tmpCommandEnabled = false;
                // Polling starts only when no available sheet has s_name Comandos.
                for(int i = 0;i<tmpSheets.size();i++){
                    if("Comandos".equals(tmpSheets.get(i).get("s_name"))){
                        tmpCommandEnabled = true;
                    }
                }
                if(!tmpCommandEnabled) initThread();
                // The callback's data replaces the row list, and then the list is built.
                Commands._CreateTask(__pendingCmd, tmpNewTask, CommandsVC.this, (aType, aData, aError) -> {
                    _PrintE("Command queued");
                    __data = (List) aData;
                    InitList(tmpArrayListAdapterItemConverter);
                });

            }else{
                __summaryClass = Main._GetSummaryClass(__extras.getString("s_sheetId"));
                __filter = __extras.getString("s_filterStr");

                // Invoked reflectively on the sheet's class with the filter; a null result leaves
                // no list.
                __data = (List<HashMap>) Main._InvokeStaticMethod("_LoadFilteredData", __filter, __summaryClass);
                InitList(tmpArrayListAdapterItemConverter);
            }


        }
    }

    Thread __refreshThread;
    /**
     * Interrupting a previous thread first keeps at most one poller running per screen.
     */
    private void initThread(){

        // A thread started on an earlier resume stops.
        if(__refreshThread != null) __refreshThread.interrupt();
        __refreshThread = new Thread("Commands"){

            // Cleared by the overridden interrupt so the loop ends even when the interrupt arrives
            // outside sleep; volatile makes the change visible to the polling thread.
            volatile boolean free = true;
            @Override
            public void interrupt() {
                free = false;
                super.interrupt();
            }

            @Override
            public void run() {
                while(free){
                    try {
                        sleep(10000);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                        // An interrupted sleep loops back to the free check, which is false after
                        // interrupt, so the thread exits.
                        continue;
                    }
                    // Checked again so an interrupt arriving just as sleep ends skips the fetch.
                    if(free)
                        Commands._LoadNetworkData(getApplicationContext(), null);
                }
            }
        };

        __refreshThread.start();

    }

    /**
     * Receives answers of commands and deals with UI logic
     */
    private BroadcastReceiver __commandListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String tmpIntentType = intent.getAction();
            _PrintW(tmpIntentType);
            // A filter that shows no commands leaves no list, and no row to update.
            if(__data == null) return;
            if(tmpIntentType.equals(Commands._ON_COMMAND_SENT)){
                String tmpTmpId = intent.getStringExtra("tmpId");
                String tmpNetId = intent.getStringExtra("netId");

                _PrintE(String.format("tmpId: %s, data count:%s", tmpTmpId, __data.size()));
                _PrintE(String.format("first taskId:%s", __data.get(0).get("pro_IdTarea")));
                // Finds rows whose task id equals tmpId; only the first match is updated.
                List<HashMap> tmpFiltered = Stream.of(__data).filter(hashMap -> hashMap.get("pro_IdTarea").equals(tmpTmpId)).collect(Collectors.toList());
                if(tmpFiltered.size()>0){
                    _PrintE("Refreshing list");
                    // A positive network id replaces the task id; otherwise it goes into
                    // pro_Respuesta. For example, tmpId 0 with netId 57 sets pro_IdTarea to 57,
                    // while netId -1 sets pro_Respuesta to -1.
                    tmpFiltered.get(0).put(Integer.parseInt(tmpNetId) > 0 ? "pro_IdTarea" : "pro_Respuesta", tmpNetId);
                    __itemListAdapter.notifyDataSetChanged();
                }

            }else if(tmpIntentType.equals(Commands._ON_ANSWERS_RECEIVED)){
                HashMap<String, List<String>> tmpAnswersInfo = (HashMap<String, List<String>>) intent.getSerializableExtra("answerInfo");
                // Answer ids become a query filter, e.g. 12 and 15 give WHERE pro_IdTarea
                // in(12,15), run against the local table named after Commands.
                String tmpQuery = String.format("WHERE pro_IdTarea in(%s)",TextUtils.join(",", tmpAnswersInfo.get("answers")));
                EMDebug._E("******", tmpQuery);
                List<HashMap<String, Object>> tmpAnswers = EMLocalRequest._Load(Commands.class.getSimpleName(), "*", new String[]{}, tmpQuery);

                // Rows whose pro_Respuesta parses below zero count as unanswered; only these can
                // take a loaded answer.
                List<HashMap> tmpUnanswered = Stream.of(__data).filter(hashMap -> Integer.parseInt((String) hashMap.get("pro_Respuesta")) < 0).collect(Collectors.toList());
                boolean tmpAnyChange = false;
                if(tmpUnanswered.size()>0 && tmpAnswers!=null){
                    _PrintW(String.format("unanswered:%s, first answer id:%s", tmpUnanswered.size(), tmpAnswers.get(0).get("pro_IdTarea")));
                    for(HashMap temp: tmpUnanswered){
                        String tmpCurrentId = (String) temp.get("pro_IdTarea");
                        List<HashMap<String, Object>> times = Stream.of(tmpAnswers).filter(hashMap -> hashMap.get("pro_IdTarea").equals(tmpCurrentId)).collect(Collectors.toList());
                        if(times.size()>0) {
                            HashMap<String, Object> tmpSource = times.get(0);
                            // Date, answer and message are copied from the first loaded row with
                            // the same task id.
                            temp.put("pro_FechaRegistro", tmpSource.get("pro_FechaRegistro"));
                            temp.put("pro_Respuesta", tmpSource.get("pro_Respuesta"));
                            temp.put("pro_Mensaje", tmpSource.get("pro_Mensaje"));
                            _PrintE(String.format("Updating info for:%s", tmpCurrentId));
                            tmpAnyChange = true;
                        }else{
                            _PrintE(String.format("No update info for:%s", tmpCurrentId));
                        }
                    }
                    // The adapter is refreshed once, and only if some row changed.
                    if(tmpAnyChange) __itemListAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the poller and removes the receiver from all three actions.
        if(__refreshThread!=null) __refreshThread.interrupt();
        LocalBroadcastManager.getInstance(CommandsVC.this).unregisterReceiver(__commandListener);
    }

    private void InitList(EMAdapterItemConverter<HashMap, HashMap, CommandItemHolder> aAdapterParser){
        if(__data==null) return;

        // Rows with no registration date move to the front in their original order, e.g. A(dated),
        // B, C(dated), D gives B, D, A, C.
        List<HashMap> tmpEmptyDate = Stream.of(__data).filter((hashMap) -> hashMap.get("pro_FechaRegistro")==null).collect(Collectors.toList());
        if(tmpEmptyDate.size()>0) {
            __data.removeAll(tmpEmptyDate);
            __data.addAll(0, tmpEmptyDate);
        }
        __itemListAdapter = new EMListViewAdapter<>(__data, aAdapterParser);
        __itemList.setAdapter(__itemListAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        switch (aItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(aItem);
    }


    /**
     * Interaction with the list
     *
     * @param aTappedCell Information about the single selected list cell.
     */
    private void OnCellTapped(CommandItemHolder aTappedCell) {
    }


}
