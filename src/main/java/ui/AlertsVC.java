/*
 * Lists alerts under category headers in an expandable list filtered by the s_filterStr extra, and
 * opens the map for a tapped alert. Headers come from Alerts._GetHeaders. Each header's children
 * are fetched when the adapter asks for its size and stored in the header map under "children",
 * where the child lookup reads them. Tapping a child puts its data into AlertsMapVC._DATA and
 * presents the map screen.
 */
package ui;

import android.app.NotificationManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import au.alrevo.EMViewController;
import au.collections.adapter.expandable.EMSimpleExpandableListAdapter;
import au.collections.adapter.item.converter.EMAdapterItemConverter;
import au.collections.adapter.item.converter.EMExpandableItemConverter;

import collections.adapter.item.holder.AlertHeaderHolder;
import collections.adapter.item.holder.AlertItemHolder;

import com.quatatia.spheregt.R;

import data.Alerts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlertsVC extends EMViewController {

    private ExpandableListView __itemList;
    private String __filter;
    private EMSimpleExpandableListAdapter<HashMap<String, Object>, HashMap<String, Object>, HashMap<String, Object>, AlertHeaderHolder, AlertItemHolder> __itemListAdapter;

    private List<HashMap<String, Object>> __data;
    private HashMap<String, Object> __currentAlertData;

    private Class __summaryClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_alerts);
        __itemList = findViewById(R.id.alerts_itemList);

        // Extras must be present; the notification's list action supplies filter "*".
        __filter = getIntent().getExtras().getString("s_filterStr");

        String tmpIntentid = getIntent().getStringExtra("intentId");
        // Opened from the notification's list action, so the notification with id 0 is removed.
        if(tmpIntentid!=null && tmpIntentid.equals("MasAlertas")) ((NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE)).cancel(0);

        /**
         * On click of list cell
         */
        __itemList.setOnChildClickListener((aParent, aView, aGroupPosition, aChildPosition, aId) -> {
            // The row holder is stored as the view's tag, and its holder info is the alert map.
            OnCellTapped(( AlertItemHolder) aView.getTag());
            return false;
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The adapter is built once; later resumes keep the existing list without reloading.
        if(__itemListAdapter==null){
            __data = Alerts._GetHeaders(__filter);

            EMAdapterItemConverter<HashMap<String, Object>, HashMap<String, Object>, AlertHeaderHolder> tmpHeaderListAdapterItemConverter = new EMAdapterItemConverter<HashMap<String, Object>, HashMap<String, Object>, AlertHeaderHolder>(getApplicationContext(), R.layout.rw_alerts_header) {
                @Override
                public HashMap<String, Object> _GetItem(HashMap<String, Object> aItem, int aPosition) {
                    return aItem;
                }
            };

            EMExpandableItemConverter<HashMap<String, Object>, HashMap<String, Object>, AlertItemHolder> tmpExpendableListAdapterItemConverter = new EMExpandableItemConverter<HashMap<String, Object>, HashMap<String, Object>, AlertItemHolder>(getApplicationContext(), R.layout.rw_summary_alert) {
                @Override
                public int _ItemsSize(HashMap<String, Object> aHeaderItem) {
                    // Children are reloaded for the header's idCategoria each time the size is
                    // asked, and are stored in the header map. _GetItem below therefore depends on
                    // this call running first for that header.
                    aHeaderItem.put("children", Alerts._GetItem((String) aHeaderItem.get("idCategoria"), __filter));
                    return ((List<HashMap<String, Object>>) aHeaderItem.get("children")).size();
                }

                @Override
                public HashMap<String, Object> _GetItem(HashMap<String, Object> aSourceItem, int aChildItemPosition) {
                    return ((List<HashMap<String, Object>>) aSourceItem.get("children")).get(aChildItemPosition);
                }
            };

            __itemListAdapter = new EMSimpleExpandableListAdapter<>(__data, tmpHeaderListAdapterItemConverter, tmpExpendableListAdapterItemConverter);
            __itemList.setAdapter(__itemListAdapter);
            // All groups start expanded.
            for (int i = 0; i < __itemListAdapter.getGroupCount(); i++) {
                __itemList.expandGroup(i);
            }
        }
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
    @SuppressWarnings("unchecked")
    private void OnCellTapped(AlertItemHolder aTappedCell) {
        __currentAlertData = (HashMap<String, Object>) aTappedCell._GetHolderInfo();
        LoadMap(null);
    }

    /**
     * A null current alert sets _DATA to null, which makes the map load all stored alerts when no
     * extras are passed. A default position is sent as alertOptions, which also stops that
     * fallback.
     */
    private void LoadMap(HashMap<String, String> aDefaultPosition){
        if(__currentAlertData != null){
            AlertsMapVC._DATA = new ArrayList<>();
            AlertsMapVC._DATA.add(__currentAlertData);
        }else{
            AlertsMapVC._DATA = null;
        }
        if(aDefaultPosition!=null) {
            HashMap<String, Object> tmpValues = new HashMap<>();
            tmpValues.put("alertOptions", aDefaultPosition);
            _PresentViewController(AlertsMapVC.class, tmpValues);
        }else{
            _PresentViewController(AlertsMapVC.class);
        }
    }
}
