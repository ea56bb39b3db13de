/*
 * Lists the fields of one sheet, which SummarySheet loads by the "sheetId" extra, and lets the
 * user reorder them. Long-pressing a row whose "i_isOn" is "1" starts a drag, and dropping it on
 * another row that is on swaps the two entries in __data. Toggling any switch re-sorts the list so
 * that rows that are on come first. Each swap and each sort ends in SaveChanges, which writes
 * every row's position to "i_sortId" and saves the list. The drag state in __dragObject connects
 * the long-click listener to the drop listeners on the rows.
 */
package ui;

import android.content.ClipData;
import android.content.ClipDescription;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import au.alrevo.EMViewController;
import au.collections.adapter.EMListViewAdapter;
import au.collections.adapter.item.converter.EMAdapterItemConverter;
import au.collections.adapter.item.holder.EMBaseHolder;

import collections.adapter.item.holder.SwitchHolder;

import com.quatatia.spheregt.R;

import data.SummarySheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Esta clase es la que me lista los switch existente y también me permite
 * ordenarlas.
 */
public class ListSwitch
        extends EMViewController {
    private ListView                                                                       __listSwitch;
    /**
     * Replaced in onResume before the adapter is built from it. Sorts and swaps change this list
     * in place and are followed by notifyDataSetChanged.
     */
    private List<HashMap<String, Object>>                                                  __data = new ArrayList<>();
    private String                                                                         __IdSheet;
    private EMListViewAdapter<HashMap<String, Object>, HashMap<String, Object>, SwitchHolder>       __listAdapter;
    /**
     * Row map being dragged. It is set on long click and compared by reference when the row is
     * dropped.
     */
    private HashMap                                                                        __dragObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_list_switch);

        __listSwitch = findViewById(R.id.listViewSwitch);
        // The activity must be started with a "sheetId" string extra.
        __IdSheet = getIntent().getExtras().getString("sheetId");
        __listSwitch.setOnItemLongClickListener((adapterView, view, i, l) -> {
            HashMap data = (HashMap)((EMBaseHolder)view.getTag())._GetHolderInfo();
            // Rows that are off cannot be dragged. Returning true consumes the long click without
            // starting a drag.
            if (data.get("i_isOn").equals("0")) {
                return true;
            }

            __dragObject = data;

            // The clip holds only empty text. The dragged row is found through __dragObject
            // instead.
            ClipData.Item item = new ClipData.Item("");
            ClipData dragData = new ClipData("",new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN},item);
            View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);

            view.startDrag(dragData,myShadow,null,0);
            return false;
        });
    }

    // Me ordeno los datos de la lista por la propiedad __data
    private void SortList() {
        // Compares the "i_isOn" strings and negates the result, giving descending order with "1"
        // before "0". The sort is stable, so [0,1,0,1] becomes [1,1,0,0] and rows with equal state
        // keep their order.
        Collections.sort(__data,(hash1, hash2) -> ((String)hash1.get("i_isOn")).compareTo((String)hash2.get("i_isOn")) * -1);
        HashMap data = __data.get(0);
        // After the descending sort, a first row of "0" means every row is off, so the first one
        // is switched on.
        if (data.get("i_isOn").equals("0")) {
            data.put("i_isOn","1");
        }

        __listAdapter.notifyDataSetChanged();
        SaveChanges();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is loaded and the adapter built only once. Later resumes keep the current list.
        if (__listAdapter != null) {
            return;
        }
        __data = SummarySheet._LoadFields(__IdSheet);
        EMAdapterItemConverter<HashMap<String, Object>,HashMap<String, Object>,SwitchHolder> itemConverter =
                new EMAdapterItemConverter<HashMap<String, Object>,HashMap<String, Object>,SwitchHolder>(getApplicationContext(),R.layout.rw_sheet_field_edit) {
                    @Override
                    protected SwitchHolder GetNewItemHolder(View rowView) {
                        // Me permite cambiar de posición
                        rowView.setOnDragListener((view, dragEvent) -> {

                            // Only drops are handled. Returning true for every event keeps the row
                            // receiving the later drag events.
                            if (dragEvent.getAction() == DragEvent.ACTION_DROP) {
                                HashMap data = (HashMap)((EMBaseHolder)view.getTag())._GetHolderInfo();
                                // Dropping a row on itself does nothing, and a row that is off
                                // cannot be a target. Example: dragging index 3 onto index 1 swaps
                                // those two entries and leaves the rest in place.
                                if(__dragObject != data){
                                    if(data.get("i_isOn").equals("1")){
                                        int from = __data.indexOf(__dragObject);
                                        int to = __data.indexOf(data);
                                        __data.set(to,__dragObject);
                                        __data.set(from,data);

                                        __listAdapter.notifyDataSetChanged();
                                        SaveChanges();
                                    }
                                }
                            }

                            return true;
                        });
                        // The switch callback ignores the new state and simply re-sorts and saves
                        // the whole list.
                        return new SwitchHolder(rowView,isOn -> SortList());
                    }

                    @Override
                    public HashMap _GetItem(HashMap rowHolder,int itemPos) {
                        // Returns the list's own map rather than a copy.
                        return rowHolder;
                    }
                };
        __listAdapter = new EMListViewAdapter<HashMap<String, Object>, HashMap<String, Object>, SwitchHolder>(__data, itemConverter);
        __listSwitch.setAdapter(__listAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if(id == android.R.id.home){
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Me guarda los cambios
    private void SaveChanges() {
        // Positions are stored as decimal strings: "0", "1", "2" and so on.
        for (int i = 0;i < __data.size();i++) {
            __data.get(i).put("i_sortId",i + "");
        }
        SummarySheet._SaveFieldsChanges(__data);
    }
}
