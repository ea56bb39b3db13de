/*
 * Lists units in an expandable list whose groups are header rows from Units, with search, a toggle
 * that puts every unit under one "Total" group, and row actions that open a map, a command
 * confirmation or an operator dialog. onCreate reads the sheet id and filter from the intent
 * extras and registers for the Main._LoadUnits broadcast. onResume builds the adapter once; after
 * that, the child converter re-queries Units for a group's children each time the group's size is
 * asked. Search changes, the view-all toggle and the broadcast rebuild __data in place and
 * re-expand groups. A row tap or a hidden option sets __currentUnitData before the map or command
 * screen reads it.
 */
package ui;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.alrevo.EMViewController;
import au.collections.adapter.expandable.EMSimpleExpandableListAdapter;
import au.collections.adapter.item.converter.EMAdapterItemConverter;
import au.collections.adapter.item.converter.EMExpandableItemConverter;

import collections.adapter.item.holder.units.ItemTouchListener;
import collections.adapter.item.holder.units.UnitHeaderHolder;
import collections.adapter.item.holder.units.UnitItemHolder;

import com.quatatia.spheregt.R;

import data.Units;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import ui.units.RoadSettings;

public class UnitsVC extends EMViewController implements
        UnitItemHolder.ICellHiddenOptionListener, SearchView.OnQueryTextListener {

    /**
     * Group rows backing the adapter; the adapter holds this same list, so refreshes clear and
     * refill it rather than replacing it.
     */
    private List<HashMap> __data = new ArrayList<>();
    private ExpandableListView __itemList;
    private EMSimpleExpandableListAdapter<HashMap, HashMap, HashMap, UnitHeaderHolder, UnitItemHolder> __itemListAdapter;
    /**
     * Resolved by Main._GetSummaryClass from the s_sheetId extra in onCreate.
     */
    private Class __summaryClass;
    /**
     * The unit that the last row tap or hidden option acted on; LoadMap and the command confirm
     * button read it, so it must be set before they run.
     */
    private HashMap<String, String> __currentUnitData;

    /**
     * Filter from the s_filterStr extra, passed to every Units header and item query.
     */
    private String __filter;

    private OperatorInfoVC __operatorDialog;

    /**
     * Created on the first route option and then reused, so its dismiss listener is attached only
     * when it is created.
     */
    private RoadSettings __roadSettings;

    /**
     * When true there is a single "Total" group and child queries pass a null id instead of a
     * group's idFlotilla.
     */
    private boolean istotal = false;
    /**
     * Positions of groups the user collapsed; onQueryTextChange skips re-expanding them, and they
     * are plain positions, so they apply to whichever group sits there after a refresh.
     */
    private ArrayList<Integer> __colapsados = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_units);

        __itemList = findViewById(R.id.units_expandableList);
        // getExtras() is dereferenced directly, so the launching intent must carry extras.
        Bundle extras = getIntent().getExtras();
        __summaryClass = Main._GetSummaryClass(extras.getString("s_sheetId"));
        __filter = extras.getString("s_filterStr");
        __itemList.setOnTouchListener(new ItemTouchListener(__itemList));
        __itemList.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            OnCellTapped ((UnitItemHolder) v.getTag());
            // Returning false leaves the list's default child-click handling in place.
            return false;
        });

        // Remember which groups the user collapsed so refreshes keep them collapsed
        __itemList.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            // The int is boxed to Integer, so indexOf matches by value, while remove(pos) below
            // takes the int as an index.
            int pos = __colapsados.indexOf(groupPosition);
            // The listener runs before the list toggles the group: an expanded group is about to
            // collapse and is recorded, a collapsed one is about to expand and is forgotten, and
            // returning false lets the toggle happen.
            if(parent.isGroupExpanded(groupPosition)){
                if(pos == -1){
                    __colapsados.add(groupPosition);
                }
            }else{
                if(pos != -1){
                    __colapsados.remove(pos);
                }
            }

            return false;
        });
        // Unregistered in onDestroy, pairing with this registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(__mainlistener,
                new IntentFilter(Main._LoadUnits));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is built only on the first resume; later resumes keep the current list and
        // expansion state.
        if (__itemListAdapter == null) {

            List<HashMap<String, Object>> _data = Units._GetHeaders("sFlotilla", __filter);
            // A null header result closes the screen.
            if(_data == null){
                finish();
                return;
            }
            __data.addAll(_data);

            EMAdapterItemConverter<HashMap, HashMap, UnitHeaderHolder> headerConverter = new EMAdapterItemConverter<HashMap, HashMap, UnitHeaderHolder>(getApplicationContext(), R.layout.rw_units_header) {
                @Override
                public HashMap _GetItem(HashMap groupItem, int row) {
                    return groupItem;
                }
            };

            EMExpandableItemConverter<HashMap, HashMap, UnitItemHolder> itemConverter = new EMExpandableItemConverter<HashMap, HashMap, UnitItemHolder>(getApplicationContext(), R.layout.rw_summary_unit) {

                @Override
                public int _ItemsSize(HashMap group) {

                    String id = istotal?null:(String)group.get("idFlotilla");
                    // The current search text narrows the children, so a group can show zero items
                    // while its header still appears.
                    List<HashMap<String, Object>> likeData = Units._GetItemLike( id, __filter, __queryText);

                    // The children are cached on the group map so _GetItem can index them; a null
                    // result is stored too, and the size of 0 stops _GetItem from being asked.
                    group.put("children", likeData);
                    if(likeData == null){
                        _PrintE("items query null!!!");
                        return 0;
                    }
                    return likeData.size();
                }

                @Override
                public HashMap _GetItem(HashMap item, int row) {
                    // Depends on _ItemsSize having run for this group first, since only it fills
                    // "children".
                    return ((List<HashMap>)item.get("children")).get(row);
                }

                @Override
                protected UnitItemHolder GetNewItemHolder(View itemView) {
                    // Passing this activity routes hidden-option and image callbacks to the
                    // overrides below.
                    return new UnitItemHolder(itemView, UnitsVC.this);
                }
            };

            __itemListAdapter = new EMSimpleExpandableListAdapter<>(__data, headerConverter, itemConverter);
            __itemList.setAdapter(__itemListAdapter);
            // Every group starts expanded, since nothing has been collapsed yet.
            for(int i=0; i< __itemListAdapter.getGroupCount(); i++){
                __itemList.expandGroup(i);
            }
        }
    }

    private void OnCellTapped(UnitItemHolder rw){
        __currentUnitData = (HashMap<String, String>) rw._GetHolderInfo();
        // A plain tap passes no options, so LoadMap marks road as "0".
        LoadMap( null);
    }

    @Override
    public void OnCellHiddenOptionSelected(TextView optionView, HashMap data) {
        __currentUnitData = data;
        // The tag must be numeric text within the byte range, or parseByte throws; a tag of "-2",
        // for example, becomes -2 and takes the map branch below.
        byte tipoCom = Byte.parseByte((String) optionView.getTag());
        _PrintW(String.format("OptionId:%s", tipoCom));

        // Negative tags are map options, positive ones are commands
        if(tipoCom < 0){
            // -1 becomes 1 (map with an empty startDate) and -2 becomes 2 (route date dialog);
            // other negative tags do nothing.
            tipoCom = (byte)(tipoCom * -1);
            final HashMap opts = new HashMap();
            if(tipoCom == 1){
                opts.put("startDate", "");
                LoadMap(opts);
            }
            else if(tipoCom == 2){
                FragmentManager fm = getFragmentManager();
                if(__roadSettings == null){
                    __roadSettings = new RoadSettings();
                    __roadSettings._SetOnDismissListener((dialog) -> {
                        Date startDate = __roadSettings._GetStartDate();
                        // The map opens only when a start date was chosen; the end date is then
                        // read and used without a null check.
                        if(startDate != null){
                            Date endDate = __roadSettings._GetEndDate();
                            // getTime() + "" stores each date as its millisecond count in decimal
                            // text.
                            opts.put("startDate", startDate.getTime() + "");
                            opts.put("endDate", endDate.getTime() + "");
                            LoadMap(opts);
                        }
                    });
                }
                // The isAdded check keeps the fragment from being shown twice.
                if(!__roadSettings.isAdded()){
                    __roadSettings.show(fm, "road_settings_fragment");
                }
            }
        }else{
            List<HashMap<String, Object>> cmds = Units._LoadCommands();
            // A null command list aborts with a toast before any dialog is built or shown.
            if(cmds == null){
                _ShowToastMessage("Intentelo mas tarde");
                return;
            }
            // The dialog and its text view are built once; if it is already showing, a second
            // command option is ignored.
            if(__commandConfirm == null){
                __commandConfirmText = new TextView(this);
                __commandConfirmText.setTextColor(Color.BLACK);
                __commandConfirmText.setGravity(Gravity.CENTER_HORIZONTAL);
                __commandConfirmText.setTextSize(17f);
                __commandConfirmText.setPadding(0,10,0,0);
                __commandConfirm = new AlertDialog.Builder(this)
                        .setView(__commandConfirmText)
                        .setNegativeButton("No", null)
                        .create();
            }else if(__commandConfirm.isShowing()) {
                return;
            }

            // The positive button is reset on each showing so it captures this call's option; the
            // pending command carries the unit id, the raw tag text and the company id.
            __commandConfirm.setButton(DialogInterface.BUTTON_POSITIVE, "Si", (d,w) -> {
                HashMap pending = new HashMap();
                pending.put("_IdUnidad", __currentUnitData.get("idUnit"));
                pending.put("_IdTipoComunicacion", (String)optionView.getTag());
                pending.put("_IdEmpresa", __currentUnitData.get("idCompany"));
                HashMap<String, Object> cmdData = new HashMap<>();
                cmdData.put("pendingCmd", pending);
                _PresentViewController(CommandsVC.class, cmdData);
            });
            __commandConfirm.setTitle(String.format("¿Enviar comando '%s'?",optionView.getText()));
            // The countdown starts at "3" here; the thread then shows "2" and "1" and reveals the
            // buttons about three seconds after show().
            __commandConfirmText.setText("3");
            __commandConfirm.show();
            // getButton is called after show() because AlertDialog creates its buttons when shown,
            // and both are hidden until the countdown ends.
            __commandConfirm.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
            __commandConfirm.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
            // The Handler binds to the calling thread's looper, here the main thread, so posted
            // updates touch views on the UI thread.
            Handler mainThread = new Handler();
            // Countdown before the confirm buttons become visible
            Thread t = new Thread(){
                // Volatile because interrupt() clears it from the main thread while the worker and
                // the posted runnables read it.
                volatile boolean free = true;
                @Override
                public void interrupt() {
                    super.interrupt();
                    // Clearing the flag makes this countdown's already-posted runnables do nothing
                    // once a newer countdown replaces it.
                    free = false;
                }

                @Override
                public void run() {
                    // Trace: secs 2 sleeps one second and posts "2", secs 1 sleeps and posts "1",
                    // then one more second passes before the buttons appear.
                    for(int secs = 2; secs > 0; secs--){
                        // The dialog and the flag are checked before each wait, so dismissing it,
                        // or a new showing that interrupts this thread, stops it from revealing the
                        // buttons on a later showing.
                        if(!free || !__commandConfirm.isShowing()){
                            return;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        final int currSec = secs;
                        mainThread.post(()-> {
                            if(!free) return;
                            __commandConfirmText.setText("" + currSec);
                        });
                    }
                    if(!free || !__commandConfirm.isShowing()){
                        return;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mainThread.post(()-> {
                        if(!free) return;
                        __commandConfirmText.setText("");
                        __commandConfirm.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                        __commandConfirm.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                    });
                }
            };
            // Any earlier countdown is interrupted before the new one starts, so only the newest
            // thread can reveal the buttons.
            if(__countdown != null) __countdown.interrupt();
            __countdown = t;
            t.start();
        }
    }

    /**
     * Builds the extras for UnitsMapVC: road is "1" when route options are given and "0"
     * otherwise, and selectedUnit is omitted when no unit is set.
     */
    private void LoadMap(HashMap<String, String> opts){
        HashMap<String, Object> data = new HashMap<>();
        if(__currentUnitData != null){
            data.put("selectedUnit", __currentUnitData);
        }
        if(opts != null){
            data.put("roadOptions", opts);
        }
        if(opts == null)
        {
            data.put("road","0");
        }
        else {
            data.put("road", "1");
        }

        _PresentViewController(UnitsMapVC.class, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home :
                onBackPressed();
                return true;
            case R.id.view_all:
                // The item's title text holds the mode, so the toggle depends on it starting as
                // "Ver todas".
                if(item.getTitle().equals("Ver todas")) {
                    istotal = true;
                    item.setTitle("Ordenar por Flotilla");
                }
                else {
                    istotal = false;
                    item.setTitle("Ver todas");
                }
                OrderUnits();
                // Collapsed positions are cleared because the rebuilt groups no longer line up
                // with them.
                if(__colapsados.size() != 0){
                    __colapsados.clear();
                }

                return true;

        }
        return true;
    }

    /**
     * Rebuilds the groups for the current mode using the full header list; only the child queries
     * still apply __queryText.
     */
    private void OrderUnits(){
        __data.clear();
        __itemListAdapter.notifyDataSetChanged();

        List<HashMap<String, Object>> _data;
        if(istotal) {
            HashMap head = new HashMap();
            // A synthetic group with no idFlotilla; in total mode the child query passes a null id
            // anyway.
            head.put("sFlotilla", "Total");
            __data.add(head);
        }
        else {
            _data = Units._GetHeaders("sFlotilla", __filter);
            if (_data != null) {
                __data.addAll(_data);
            }
        }
        __itemListAdapter.notifyDataSetChanged();
        for (int i = 0; i < __itemListAdapter.getGroupCount(); i++) {
            __itemList.expandGroup(i);
        }
    }

    private AlertDialog __commandConfirm;
    private TextView __commandConfirmText;
    /**
     * The thread running the countdown for the latest dialog showing, kept so a new showing can
     * interrupt it.
     */
    private Thread __countdown;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu,menu);
        final MenuItem searchItem = menu.findItem(R.id.menu3_buscar);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(()->{
            _PrintW("searchView closed");
            searchView.setQuery("", false);
            searchView.onActionViewCollapsed();
            searchItem.collapseActionView();
            // Returning true marks the close as handled, so the steps above replace the
            // SearchView's default close behaviour.
            return true;
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Current search text, read by every child query; "" means no search.
     */
    private String __queryText = "";
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }
    @Override
    public boolean onQueryTextChange(String newText) {
        // Text changes before the first resume has built the adapter are ignored.
        if(__itemListAdapter == null){
            return false;
        }
        __queryText = newText;
        __data.clear();
        __itemListAdapter.notifyDataSetChanged();
        List<HashMap<String, Object>> _data;
        if(istotal){
            HashMap head = new HashMap();
            head.put("sFlotilla","Total");
            __data.add(head);
        }else {
            // A non-empty query selects matching headers, and an empty one restores the full
            // header list.
            if (__queryText.length() > 0) {
                _data = Units._GetHeadersLike(__queryText, __filter);
            } else {
                _data = Units._GetHeaders("sFlotilla", __filter);
            }
            if (_data != null) {
                __data.addAll(_data);
            }
        }
        __itemListAdapter.notifyDataSetChanged();
        for(int i=0; i< __itemListAdapter.getGroupCount(); i++){
            // Groups the user collapsed stay collapsed across searches and reloads.
            if(__colapsados.contains(i)){
                continue;
            }
            __itemList.expandGroup(i);
        }
        return false;
    }

    private BroadcastReceiver __mainlistener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Main._LoadUnits)) {
                // Reloads through onQueryTextChange so the current search and collapsed groups
                // survive the reload.
                onQueryTextChange(__queryText);
            }
        }
    };


    @Override
    public void OnClickImage(HashMap holder) {
        ShowOperatorDialog(holder);
    }



    private void ShowOperatorDialog(HashMap holder) {

        // The operator dialog is created once and reused.
        if (__operatorDialog == null) {
            __operatorDialog = new OperatorInfoVC(this);
        }

        __operatorDialog._Show(holder);
        // The positive button is set again on each showing so its handler captures the current
        // holder.
        __operatorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Asignar/Cambiar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Without an assignment or a holder, only a toast is shown and OperatorsVC is not
                // opened.
                if(__operatorDialog._getAsignacion() == null || holder == null){
                    _ShowToastMessage("No existe asignación");
                }
                else{
                    HashMap data = new HashMap();
                    data.put("holder", holder);
                    data.put("asignation", __operatorDialog._getAsignacion());
                    _PresentViewController(OperatorsVC.class,data);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Units._holders is static, so it is cleared when this screen is destroyed.
        Units._holders.clear();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(__mainlistener);
    }
}
