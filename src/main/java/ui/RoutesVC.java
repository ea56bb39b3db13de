/*
 * Shows route headers in an expandable list and loads each group's route rows from Routes the
 * first time the list asks for that group's size; every group is expanded once the adapter is
 * built in onResume. Tapping a row opens RoutesMapVC with the route name, its state and the first
 * unit position. A long press opens a dialog that fetches the route's points asynchronously and
 * moves points with no "iEstado" into __hiddenPoints, which a toggle button adds back or removes.
 * The filter string from the starting intent is passed to both the header and the row queries.
 */
package ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import au.alrevo.EMViewController;
import au.collections.adapter.EMListViewAdapter;
import au.collections.adapter.expandable.EMSimpleExpandableListAdapter;
import au.collections.adapter.item.converter.EMAdapterItemConverter;
import au.collections.adapter.item.converter.EMExpandableItemConverter;

import collections.adapter.item.holder.PointsDetaillHolder;
import collections.adapter.item.holder.RoutesHeaderHolder;
import collections.adapter.item.holder.RoutesItemHolder;

import com.quatatia.spheregt.R;

import data.Routes;
import data.Units;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class RoutesVC extends EMViewController {
    private ExpandableListView __itemList;
    private List<HashMap<String, Object>> __data;
    private EMSimpleExpandableListAdapter<HashMap<String, Object>, HashMap<String, Object>, HashMap<String, Object>, RoutesHeaderHolder, RoutesItemHolder> __itemListAdapter;
    private EMListViewAdapter<HashMap<String, Object>, HashMap<String, Object>, PointsDetaillHolder> __listAdapter;
    private String __filter;
    private List<HashMap<String, Object>> __points;
    /**
     * Shared by the open dialog's load callback and its toggle and OK buttons; it is cleared when
     * a dialog opens and when OK releases the loaded points.
     */
    List<HashMap<String, Object>> __hiddenPoints = new ArrayList<>();
    private ListView __listPoint;
    private SeekBar __progress;
    private LinearLayout __loadPoints;
    private Button __ok;
    private Button __btnmore;
    private TextView __nosuch;

    /**
     * Holds only the most recently opened points dialog; each long press replaces it with a new
     * Dialog.
     */
    private Dialog builder = null;
    /**
     * Set by both the tap and the long-press listeners, so it always refers to the last row
     * touched; holderinfo is that row's map.
     */
    RoutesItemHolder __selectedHolder = null;
    HashMap holderinfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_routes);
        __itemList = findViewById(R.id.routes_expandablelist);
        // The starting intent must carry extras, or getExtras() returns null and this call fails;
        // a missing "s_filterStr" leaves __filter null, and that null is passed to both Routes
        // queries.
        __filter = getIntent().getExtras().getString("s_filterStr");
        __itemList.setOnItemLongClickListener((parent, view, position, id) -> {
            // Type 1 is ExpandableListView.PACKED_POSITION_TYPE_CHILD, so only route rows open the
            // dialog; returning false for a group header leaves the long press unhandled.
            if (ExpandableListView.getPackedPositionType(id) == 1) {
                //Se selecciono un item
                __selectedHolder = (RoutesItemHolder) view.getTag();
                holderinfo = (HashMap) __selectedHolder._GetHolderInfo();
                LoadInfoPoints(holderinfo);
                return true;
            }
            return false;
        });
        __itemList.setOnChildClickListener((parent, view, groupPosition, childPosition, id) -> {
            __selectedHolder = (RoutesItemHolder) view.getTag();
            holderinfo = (HashMap) __selectedHolder._GetHolderInfo();
            HashMap stat = new HashMap();
            // "IdUnidad" must be present because toString is called on it, and the unit list must
            // have at least one entry because only get(0) is read.
            List units = Units._GetUnitPositionFromId(holderinfo.get("IdUnidad").toString());
            stat.put("NombreRuta", holderinfo.get("NombreRuta"));
            stat.put("Latitud", ((HashMap) units.get(0)).get("dLatitud"));
            stat.put("Longitud", ((HashMap) units.get(0)).get("dLongitud"));
            stat.put("Estado", holderinfo.get("Estado"));


            // The map opens only when both the latitude and the route state are present; the
            // longitude is not checked.
            if ((((HashMap) units.get(0)).get("dLatitud") != null) && (holderinfo.get("Estado") != null)) {
                _PresentViewController(RoutesMapVC.class, stat);
            } else {
                _ShowToastMessage("Posicion No disponible");
            }
            // Returning true marks the click as handled in both branches, including the toast
            // branch.
            return true;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setup runs only once per instance, so later resumes keep the headers and cached rows
        // loaded the first time and do not query again.
        if (__itemListAdapter == null) {
            __data = Routes._GetHeaders(__filter);
            EMAdapterItemConverter<HashMap<String, Object>, HashMap<String, Object>, RoutesHeaderHolder> headerItemConverter = new EMAdapterItemConverter<HashMap<String, Object>, HashMap<String, Object>, RoutesHeaderHolder>(getApplicationContext(), R.layout.rw_routes_header) {
                @Override
                public HashMap _GetItem(HashMap row, int i) {
                    return row;
                }
            };
            EMExpandableItemConverter<HashMap<String, Object>, HashMap<String, Object>, RoutesItemHolder> routesItemConverter = new EMExpandableItemConverter<HashMap<String, Object>, HashMap<String, Object>, RoutesItemHolder>(getApplicationContext(), R.layout.rw_summary_route) {
                @Override
                public int _ItemsSize(HashMap row) {
                    // Rows are cached in the header map under "children", so Routes._GetItem runs
                    // once per group, keyed by that header's "routeState" and the same filter.
                    if (row.get("children") == null) {
                        row.put("children", Routes._GetItem((String) row.get("routeState"), __filter));
                    }
                    return ((List<HashMap<String, Object>>) row.get("children")).size();

                }

                @Override
                public HashMap _GetItem(HashMap row, int i) {
                    List<HashMap<String, Object>> l = (List<HashMap<String, Object>>) row.get("children");
                    return l.get(i);
                }
            };


            __itemListAdapter = new EMSimpleExpandableListAdapter<>(__data, headerItemConverter, routesItemConverter);
            __itemList.setAdapter(__itemListAdapter);
            // Each group is expanded as soon as the adapter is attached, so no header starts
            // collapsed.
            for (int i = 0; i < __itemListAdapter.getGroupCount(); i++)
                __itemList.expandGroup(i);
        }
    }

    public void LoadInfoPoints(HashMap info) {

        //cargar info
        // Hidden points of a route whose dialog closed another way do not carry over.
        __hiddenPoints.clear();
        builder = new Dialog(this);
        View LoadInfo = getLayoutInflater().inflate(R.layout.ly_routeslistdetaill, null);

        __listPoint = LoadInfo.findViewById(R.id.routes_listdetaill);
        __loadPoints = LoadInfo.findViewById(R.id.ly_loadroutes);
        __nosuch = LoadInfo.findViewById(R.id.route_NoSuch);
        builder.setTitle("Ruta: " + info.get("NombreRuta"));
        __ok = LoadInfo.findViewById(R.id.routes_btndetaill);
        __ok.setOnClickListener(v -> {

            // __hiddenPoints is a field that collects hidden points, so it is cleared here and again
            // when the next dialog opens.
            if (__listAdapter != null) {
                // When points were loaded, the adapter and both point lists are released so the
                // next dialog starts empty; if the load never succeeded the adapter is null and
                // the dialog only closes.
                __listAdapter._Clear();
                __listAdapter = null;
                __points.clear();
                __points = null;
                __hiddenPoints.clear();
                builder.dismiss();
            } else {
                builder.dismiss();
            }


        });
        __btnmore = LoadInfo.findViewById(R.id.routes_btnmore);
        __btnmore.setOnClickListener(view -> {

            // The button label holds the toggle state: "Ver Siguientes" means the hidden points
            // are out of the list, and "Ocultar" means they are in it. Any other label does
            // nothing.
            String consult = __btnmore.getText().toString();
            if (consult.equals("Ver Siguientes")) {
                // Hidden points are sorted by "Id" as strings in descending order, so "9" comes
                // before "10". They are then inserted at index 0, above the visible points, not
                // merged into their order.
                Collections.sort(__hiddenPoints, (o1, o2) -> ((String) o2.get("Id")).compareTo((String) o1.get("Id")));
                __points.addAll(0, __hiddenPoints);
                __listAdapter.notifyDataSetChanged();
                __btnmore.setText("Ocultar");
            } else if (consult.equals("Ocultar")) {
                // removeAll compares maps by content, so any visible point whose entries equal a
                // hidden point's entries is removed as well.
                __points.removeAll(__hiddenPoints);
                __listAdapter.notifyDataSetChanged();
                __btnmore.setText("Ver Siguientes");
            }
        });


        // Until the callback answers, only the "Cargando..." message shows and the list and toggle
        // stay hidden.
        __nosuch.setVisibility(View.VISIBLE);
        __listPoint.setVisibility(View.GONE);
        __btnmore.setVisibility(View.GONE);
        __nosuch.setText("Cargando...");

        // The route id comes from "idRuta" and the assignment id from "Id".
        String idRoute = (String) info.get("idRuta");

        EMAdapterItemConverter<HashMap<String, Object>, HashMap<String, Object>, PointsDetaillHolder> pointItemConverter = new EMAdapterItemConverter<HashMap<String, Object>, HashMap<String, Object>, PointsDetaillHolder>(getApplicationContext(), R.layout.ly_detaillroutes) {
            @Override
            public HashMap _GetItem(HashMap row, int i) {
                return row;
            }
        };
        // The callback writes to the views of this dialog through the fields set above, so a later
        // long press that replaces those fields also changes which views a pending callback
        // updates.
        Routes._GetInfoRoutes(idRoute, (String) info.get("Id"), (identifier, data, error) -> {

            // Only a null data list counts as unavailable. The identifier and error are not
            // read.
            if (data != null) {
                __nosuch.setVisibility(View.GONE);
                __listPoint.setVisibility(View.VISIBLE);
                __btnmore.setVisibility(View.VISIBLE);
                // The received list is copied, so the removals below change only __points and not
                // the caller's list.
                __points = new ArrayList<HashMap<String, Object>>(data);
                // Points without "iEstado" are moved to __hiddenPoints. They stay hidden until "Ver
                // Siguientes" is pressed.
                for (int i = 0; i < __points.size(); i++) {
                    String estado = (String) __points.get(i).get("iEstado");
                    if (estado == null) {
                        __hiddenPoints.add(__points.get(i));
                    }
                }
                // The hidden points are removed after the scan rather than inside it, so the
                // loop's indexes do not shift while it runs.
                __points.removeAll(__hiddenPoints);
                // The toggle is shown only when at least one point has no "iEstado". Its label is
                // left as it was.
                if (__hiddenPoints.size() > 0) {
                    __btnmore.setVisibility(View.VISIBLE);
                } else {
                    __btnmore.setVisibility(View.GONE);
                }
                // Visible points use the same descending string order on "Id" as the toggle does.
                Collections.sort(__points, (o1, o2) -> ((String) o2.get("Id")).compareTo((String) o1.get("Id")));
                // The adapter wraps __points directly, so the toggle's edits to __points show up
                // after notifyDataSetChanged.
                __listAdapter = new EMListViewAdapter<HashMap<String, Object>, HashMap<String, Object>, PointsDetaillHolder>(__points, pointItemConverter);
                __listPoint.setAdapter(__listAdapter);
            } else {
                // A null list keeps the toggle hidden, as it was set before the request.
                __nosuch.setVisibility(View.VISIBLE);
                __listPoint.setVisibility(View.GONE);
                __nosuch.setText("Datos no disponibles");
            }


        });


        // The layout is attached after the request is made; its views are the same objects the
        // callback updates, so the order does not change the result.
        builder.setContentView(LoadInfo);
        builder.show();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The home (up) button behaves the same as the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
