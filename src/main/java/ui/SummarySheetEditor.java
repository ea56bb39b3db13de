/*
 * Lets the user reorder summary sheets and each sheet's fields in an expandable list and switch
 * fields on or off, saving each change through SummarySheet. Sheets are loaded once per instance
 * in onResume, and a sheet's field list is stored in its "children" entry when its group row is
 * first bound. A long press on an enabled row starts a drag. Dropping it on another enabled row at
 * the same level swaps the two and saves either the sheet order or that sheet's field order as
 * "i_sortId" indexes. Holder callbacks re-sort rows by "i_isOn" before saving, and one of them
 * opens a dialog that sets how units are described.
 */
package ui;

import android.app.Dialog;
import android.content.ClipData;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import au.alrevo.EMViewController;
import au.collections.adapter.expandable.EMSimpleExpandableListAdapter;
import au.collections.adapter.item.converter.EMAdapterItemConverter;
import au.collections.adapter.item.converter.EMExpandableItemConverter;
import au.collections.adapter.item.holder.EMBaseHolder;

import collections.adapter.item.holder.SummarySheetEditorHolder;
import collections.adapter.item.holder.SwitchHolder;

import com.annimon.stream.Stream;
import com.quatatia.spheregt.BuildConfig;
import com.quatatia.spheregt.R;

import data.SummarySheet;
import data.Units;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SummarySheetEditor extends EMViewController {

    private ExpandableListView __list;
    private EMSimpleExpandableListAdapter<HashMap<String, Object>, HashMap<String, Object>, HashMap<String, Object>, SummarySheetEditorHolder, SwitchHolder> __listAdapter;
    /**
     * The row picked up by the last long press, read by the drop listener; it is not cleared after
     * a drop.
     */
    private HashMap __dragObject;
    private List<HashMap<String, Object>> __data;
    private Dialog builder = null;
    private RadioButton __radiobutton;
    private RadioGroup __radiogroup;
    private Button __aceptedit;
    private TextView txtVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_summary_sheet_editor);

        __list = findViewById(R.id.summarySheetEditor_list);
        txtVersion = findViewById(R.id.txt_version);
        __list.setOnItemLongClickListener((parent, view, position, id) -> {
            EMBaseHolder sheetEditorHolder = (EMBaseHolder) view.getTag();
            HashMap sheet = (HashMap) sheetEditorHolder._GetHolderInfo();
            // Rows whose "i_isOn" is "0" cannot be dragged, and the press is consumed; a row
            // without "i_isOn" would fail on the equals call.
            if (sheet.get("i_isOn").equals("0"))
                return true;
            // The clip is empty because the dragged row travels through __dragObject, and the drop
            // listener reads it from there.
            ClipData data = ClipData.newPlainText("", "");
            __dragObject = sheet;
            View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder(view);
            view.startDrag(data, dragShadowBuilder, null, 0);

            return false;
        });
        String ver = String.format("v %s", BuildConfig.VERSION_NAME);
        txtVersion.setText(ver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (__listAdapter == null) {
            __data = SummarySheet._LoadSheets();

            EMAdapterItemConverter<HashMap<String, Object>, HashMap<String, Object>, SummarySheetEditorHolder> sheetItemConverter = new EMAdapterItemConverter<HashMap<String, Object>, HashMap<String, Object>, SummarySheetEditorHolder>(getApplicationContext(), R.layout.rw_sheet_edit) {
                @Override
                public HashMap _GetItem(HashMap row, int i) {
                    // Fields are loaded when the sheet row is bound, and the field converter below
                    // casts "children" without a null check, so it depends on this having run
                    // first.
                    if (row.get("children") == null) {
                        row.put("children", SummarySheet._LoadFields((String) row.get("s_classId")));
                    }
                    return row;
                }

                @Override
                protected SummarySheetEditorHolder GetNewItemHolder(View view) {
                    // Every sheet and field row gets the same listener, so any row can be a drop
                    // target.
                    view.setOnDragListener(__dragListener);
                    // The first callback re-sorts the sheets by on/off state and saves their
                    // order; the second opens the unit description dialog.
                    return new SummarySheetEditorHolder(view, () -> {
                        SortList(__data);
                        SaveSheetChanges();
                    }, () -> {
                        SaveOptionInfo();
                    });
                }
            };
            EMExpandableItemConverter<HashMap<String, Object>, HashMap<String, Object>, SwitchHolder> fieldItemConverter = new EMExpandableItemConverter<HashMap<String, Object>, HashMap<String, Object>, SwitchHolder>(getApplicationContext(), R.layout.rw_sheet_field_edit) {
                @Override
                public int _ItemsSize(HashMap row) {
                    return ((List<HashMap<String, Object>>) row.get("children")).size();
                }

                @Override
                public HashMap _GetItem(HashMap row, int i) {
                    List<HashMap<String, Object>> l = (List<HashMap<String, Object>>) row.get("children");
                    return l.get(i);
                }
                @Override
                protected SwitchHolder GetNewItemHolder(View view) {
                    view.setOnDragListener(__dragListener);

                    // A switch change passes that field's row to FieldItemChanged, which re-sorts
                    // and saves the fields of its parent sheet.
                    return new SwitchHolder(view, row -> {
                        FieldItemChanged(row);
                    });
                }
            };
            __listAdapter = new EMSimpleExpandableListAdapter<HashMap<String, Object>, HashMap<String, Object>, HashMap<String, Object>, SummarySheetEditorHolder, SwitchHolder>(__data, sheetItemConverter, fieldItemConverter);
            __list.setAdapter(__listAdapter);
        }
    }

    // Swaps the dragged item with the drop target when both belong to the same list
    private View.OnDragListener __dragListener = (v, e) -> {
        if (e.getAction() == (DragEvent.ACTION_DROP)) {


            List<HashMap<String, Object>> currentList = __data;
            EMBaseHolder sheetEditorHolder = (EMBaseHolder) v.getTag();
            HashMap destinationItem = (HashMap) sheetEditorHolder._GetHolderInfo();
            // The drop applies only when the target is a different map instance and is enabled;
            // all other drops are ignored but still return true.
            if (__dragObject != destinationItem && destinationItem.get("i_isOn").equals("1")) {

                // An empty or missing "s_sheetId" is treated as a sheet row. A field row names its
                // parent sheet here, so differing ids mean the drag crossed levels or sheets, and
                // the drop is ignored.
                String object = (String) __dragObject.get("s_sheetId");
                if (object == null)
                    object = "";

                String destination = (String) destinationItem.get("s_sheetId");
                if (destination == null)
                    destination = "";
                if (!object.equals(destination))
                    return true;

                int objectIndex = -1;
                if (object.isEmpty()) {

                    // The two rows trade positions and no other row moves: dragging index 3 onto
                    // index 1 puts the dragged row at 1 and the target at 3.
                    objectIndex = currentList.indexOf(__dragObject);
                    int destIndex = currentList.indexOf(destinationItem);
                    currentList.set(destIndex, __dragObject);
                    currentList.set(objectIndex, destinationItem);
                } else {
                    String sheetId = object;
                    // The field list belongs to the sheet whose "s_classId" equals the fields'
                    // "s_sheetId"; findFirst().get() requires that such a sheet exists.
                    List<HashMap<String, Object>> l = (List<HashMap<String, Object>>) Stream.of(currentList).filter(m -> m.get("s_classId").equals(sheetId)).findFirst().get().get("children");
                    objectIndex = l.indexOf(__dragObject);
                    int destIndex = l.indexOf(destinationItem);
                    l.set(destIndex, __dragObject);
                    l.set(objectIndex, destinationItem);

                    currentList = l;
                }
                // The identity check tells which level was swapped, so the matching save runs.
                if (currentList == __data) {
                    SaveSheetChanges();
                } else {
                    SaveFields(currentList);
                }
                __listAdapter.notifyDataSetChanged();
            }
        }
        return true;
    };


    /**
     * Rewrites "i_sortId" on the live rows to their current index, then saves shallow copies with
     * "children" removed, so the field lists are not part of the sheet save.
     */
    private void SaveSheetChanges() {
        List<HashMap<String, Object>> rows = new ArrayList<>();
        for (byte i = 0; i < __data.size(); i++) {

            HashMap row = __data.get(i);
            row.put("i_sortId", i + "");
            HashMap copy = new HashMap<>(row);
            if(copy.containsKey("children")){
                copy.remove("children");
            }
            rows.add(copy);
        }
        SummarySheet._SaveSheetChanges(rows);
    }

    /**
     * Finds the "Units" sheet and offers a choice between address and site of interest for its
     * description. If no sheet matches, unitsIndex stays 0 and the address option is preselected.
     */
    private void SaveOptionInfo() {
        int unitsIndex = 0;
        String editDireccion = "";

        for (int i = 0; i < __data.size(); i++) {
            if (__data.get(i).get("s_classId").equals("Units")) {
                editDireccion = (String) __data.get(i).get("i_siteDescription");
                unitsIndex = i;
                break;
            }
        }
        builder = new Dialog(this);
        View LoadInfo = getLayoutInflater().inflate(R.layout.ly_summary_unit_adressedit, null);

        __radiogroup = LoadInfo.findViewById(R.id.summary_editdireccion);
        __aceptedit = LoadInfo.findViewById(R.id.summary_aceptEdit);

        // Only "0" selects the site of interest; any other value, including null when no "Units"
        // sheet was found, selects the address.
        if ("0".equals(editDireccion))
            __radiogroup.check(R.id.summary_interessite);
        else
            __radiogroup.check(R.id.summary_address);
        builder.setTitle("Descripción de unidad");
        // The lambda needs an effectively final copy of the index found by the loop.
        int finalUnitsIndex = unitsIndex;
        __aceptedit.setOnClickListener(view -> {
            __radiobutton = LoadInfo.findViewById(__radiogroup.getCheckedRadioButtonId());
            String site = "0";
            // The button labelled "Dirección" maps to "1" and any other button to "0". The value
            // is written to the in-memory sheet row and also saved to both SummarySheet and Units.
            if (__radiobutton.getText().equals("Dirección")) {
                site = "1";
            } else {
                site = "0";
            }
            __data.get(finalUnitsIndex).put("i_siteDescription", site);

            SummarySheet._SaveSiteChange(site);
            Units._SaveSite(site);
            builder.dismiss();
        });
        builder.setContentView(LoadInfo);
        builder.show();
    }

    /**
     * Each row's "i_sortId" becomes its index as a string, so the third field gets "2", before the
     * whole list is saved.
     */
    private void SaveFields(List<HashMap<String, Object>> item) {
        for (byte i = 0; i < item.size(); i++) {
            HashMap row = item.get(i);
            row.put("i_sortId", i + "");
        }
        SummarySheet._SaveFieldsChanges(item);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    private void FieldItemChanged(HashMap row) {

        String sheetClassId = (String) row.get("s_sheetId");
        // Finds the parent sheet's field list, re-sorts it so enabled fields come first, and saves
        // the new order.
        List<HashMap<String, Object>> children = (List<HashMap<String, Object>>) Stream.of(__data).filter(m -> m.get("s_classId").equals(sheetClassId)).findFirst().get().get("children");
        SortList(children);
        SaveFields(children);
    }

    private void SortList(List<HashMap<String, Object>> list) {
        // Sorts by "i_isOn" in descending string order, so "1" rows come before "0" rows.
        // Collections.sort is stable, so [0a,1b,0c,1d] becomes [1b,1d,0a,0c].
        Collections.sort(list, (m1, m2) -> ( ( (String) m1.get("i_isOn") ).compareTo( (String) m2.get("i_isOn") ) * (-1)) );
        // Requires a non-empty list. If even the first row is off after sorting, every row is off,
        // so that row is switched on and at least one entry stays enabled.
        HashMap row = list.get(0);
        if (row.get("i_isOn").equals("0"))
            row.put("i_isOn", "1");
        __listAdapter.notifyDataSetChanged();
    }


}
