/*
 * Lets the user pick one operator from a company's list and assign it to a unit. onCreate reads
 * two maps from the intent extras: the holder gives the unit id and company id, and the
 * assignation gives any current operator, whose id becomes the preselected row. The company's
 * operators load asynchronously into __data, which the list adapter wraps and the search box later
 * refills in place. The save menu item sends the chosen operator id, and a -4 reply opens a
 * confirmation dialog that repeats the call with confirmation set.
 */
package ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import au.alrevo.EMViewController;
import au.collections.adapter.EMListViewAdapter;
import au.collections.adapter.item.converter.EMAdapterItemConverter;
import au.quatetia.EMDebug;

import collections.adapter.item.holder.OperatorHolder;

import com.quatatia.spheregt.R;

import data.Operators;
import data.Units;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OperatorsVC extends EMViewController implements SearchView.OnQueryTextListener{

    private ListView __operatorList;
    private TextView __txtAssignedOperator;
    private EMListViewAdapter<HashMap<String, Object>, HashMap<String, Object>, OperatorHolder> __adapter;
    /**
     * Backing list of operator records shown by the adapter; filtering clears and refills this
     * same list, so the adapter keeps seeing the current contents.
     */
    private List<HashMap<String, Object>> __data = new ArrayList<>();
    private String __queryText = "";
    private HashMap<String, Object> __holder, __asignation;
    /**
     * Both start at -1 in onCreate; only an operator id above 0 counts as a selection for saving
     * and for preselecting a row.
     */
    private Integer __idEmpresa, __idSelectedOperator;
    private AlertDialog __confirmacion;

    /**
     * Record of the highlighted row, set by a tap or by getPosition when the current assignment is
     * found; the confirmation message reads its NombreCompleto.
     */
    private HashMap __selected = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_operators);
        Bundle _extras = getIntent().getExtras();
        __idEmpresa = -1;
        __idSelectedOperator = -1;
        // Views are looked up before the extras are read, because obtenerAsignacion writes the
        // assigned name into the text view.
        __operatorList = findViewById(R.id.operators_list);
        __txtAssignedOperator = findViewById(R.id.txt_operator_name_assigned);
        if(_extras != null){
            __holder = (HashMap<String, Object>) _extras.get("holder");
            __asignation = (HashMap<String, Object>) _extras.get("asignation");
            // Both maps are needed: the title and company come from the holder, the current
            // operator from the assignation; without them nothing loads and search stays inert.
            if(__asignation != null && __holder != null){
                obtenerNombreUnidad();
                obtenerAsignacion();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.search_operator, menu);
        MenuItem searchItem = menu.findItem(R.id.menu4_buscar);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        // Closing the search clears the text without submitting it and collapses the action view.
        searchView.setOnCloseListener(() -> {
            searchView.setQuery("", false);
            searchView.onActionViewCollapsed();
            searchItem.collapseActionView();
            return true;
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.save_operator:
                validarOperador();
                break;
        }
        // Every item is reported as handled, including ids not matched above.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Until the asynchronous load has built the adapter, typing has no effect.
        if (__holder == null || __asignation == null || __adapter == null) {
            return false;
        }
        __queryText = newText;
        // Old checks are cleared because row positions change once the list is refilled.
        __operatorList.clearChoices();
        __data.clear();
        __adapter.notifyDataSetChanged();
        // Both queries get the same company condition; non-empty text adds a pattern match, while
        // empty text returns the full company list.
        String filter = "IdEmpresa = " + __idEmpresa;
        List<HashMap<String, Object>> data;
        if(__queryText.length() > 0){
            data = Operators._GetOperatorsLike(__queryText, filter);
        }
        else{
            data = Operators._GetOperators(filter);
        }
        if(data != null){
            __data.addAll(data);
        }
        // Rechecks the previously selected record if it appears in the new results;
        // getPositionItem gives -1 when nothing is selected or the record is absent.
        __operatorList.setItemChecked(getPositionItem(__selected), true);
        __adapter.notifyDataSetChanged();
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void obtenerOperadoresEmpresa(String IdEmpresa){
        // The callback replaces __data with the returned list before loadOperators, so on the
        // first load the adapter is built around that list.
        Operators._ObtenerOperadoresEmpresa(IdEmpresa, (identifier, value, _error) ->{
            if(value != null){
                EMDebug._W(getClass().getName(), value.toString());
                __data = (List<HashMap<String, Object>>) value;
                loadOperators();
            }
        });
    }

    private void loadOperators() {
        // The adapter is created only once; the item converter passes each record map unchanged to
        // OperatorHolder.
        if(__adapter == null){
            EMAdapterItemConverter<HashMap<String, Object>, HashMap<String, Object>, OperatorHolder> _listItemConverter = new EMAdapterItemConverter<HashMap<String, Object>, HashMap<String, Object>, OperatorHolder>(getApplicationContext(), R.layout.rw_operator_detail_item) {
                @Override
                public HashMap<String, Object> _GetItem(HashMap<String, Object> item, int position) {
                    return item;
                }
            };
            __adapter = new EMListViewAdapter<>(__data, _listItemConverter);
            __operatorList.setAdapter(__adapter);
        }
        __operatorList.setOnItemClickListener(new ItemHighlighterListener());
        // Preselection runs after the adapter exists; for example, an assigned operator id 12
        // checks and scrolls to the record whose Id is "12".
        selectItemRow(__idSelectedOperator);
    }

    private void obtenerAsignacion(){
        // An Id above 0 means the unit already has an operator: the displayed name joins Nombre,
        // APaterno and AMaterno with spaces, and IdOperador becomes the preselected id.
        if(__asignation.containsKey("Id") && Integer.parseInt(__asignation.get("Id").toString()) > 0){
            String _nombre = __asignation.get("Nombre").toString() + " " + __asignation.get("APaterno").toString() + " " + __asignation.get("AMaterno").toString();
            __idSelectedOperator = Integer.parseInt(__asignation.get("IdOperador").toString());
            __txtAssignedOperator.setText(_nombre);
        }
        // The operator list is requested only when the holder carries idCompany; otherwise
        // __idEmpresa stays -1 and no list appears.
        if(__holder.containsKey("idCompany")){
            __idEmpresa = Integer.parseInt(__holder.get("idCompany").toString());
            obtenerOperadoresEmpresa(__idEmpresa.toString());
        }
    }

    private class ItemHighlighterListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Position i indexes __data directly because the adapter shows that list in order; the
            // tapped record's Id becomes the id sent on save.
            __operatorList.setItemChecked(i,true);
            __selected = __data.get( i);
            __idSelectedOperator = Integer.parseInt(__selected.get("Id").toString());
        }
    }

    private void obtenerNombreUnidad(){
        if(__holder.containsKey("idUnit")){
            // The title is the unit name looked up from idUnit, which is read as a String.
            setTitle(Units._GetUnitNameFromId((String) __holder.get("idUnit")));
        }
    }

    public void selectItemRow(Integer id){
        Integer position;
        // Ids of 0 or less mean no operator, so no row is selected.
        if(id > 0){
            position = getPosition(id.toString());
            __operatorList.setSelection(position);
            __operatorList.setItemChecked(position,true);
        }
    }

    private Integer getPositionItem(HashMap item){
        Integer position = -1;
        if(item != null){
            // indexOf compares maps by content, so an equal record from a new query still matches.
            position = __data.indexOf(item);
        }
        return position;
    }

    /**
     * Linear scan that compares each record's Id as text. Besides returning the index, it stores
     * the match in __selected; it returns -1 when no record matches.
     */
    private Integer getPosition(String id){
        Integer position = -1;
        HashMap _registro;
        if (id != ""){
            for(int i = 0; i < __data.size(); i++){
                _registro = __data.get(i);
                if(_registro.get("Id").toString().equals(id)){
                    position = i;
                    __selected = _registro;
                    break;
                }
            }
        }
        return position;
    }

    private void validarOperador(){
        // Only an id above 0 is sent, and the first attempt always goes without confirmation.
        if(__idSelectedOperator > 0){
            asignarOperador(false);
        } else {
            Toast.makeText(getApplicationContext(), "No hay operador seleccionado", Toast.LENGTH_SHORT).show();
        }
    }

    private void asignarOperador(Boolean confirmacion){
        // The unit id and the selected operator id go as strings with the confirmation flag; a
        // null reply value is ignored without any message.
        Operators._AsignacionOperadorUnidad((String) __holder.get("idUnit"), __idSelectedOperator.toString(), confirmacion, (identifier, value, _error) -> {
            if(value != null){
                HashMap _result = (HashMap) ((HashMap) value).get("AsignacionOperadorUnidadResult");
                EMDebug._W(getClass().getName(), _result.toString());
                // Respuesta codes: above 0 means assigned and the screen closes; -3 means already
                // on this unit; -4 means assigned elsewhere and asks for confirmation; anything
                // else is shown as an error.
                Integer respuesta = Integer.parseInt(_result.get("Respuesta").toString());
                if(respuesta > 0){
                    Toast.makeText(getApplicationContext(), "Operador asignado.", Toast.LENGTH_SHORT).show();
                    finish();
                } else if (respuesta == -3){
                    Toast.makeText(getApplicationContext(), "El operador ya esta asignado a esta unidad.", Toast.LENGTH_SHORT).show();
                } else if (respuesta == -4){
                    // A confirmed call that still answers -4 shows nothing, so the dialog cannot
                    // reopen in a loop.
                    if(!confirmacion){
                        crearConfirmacion(_result);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Error al asignar el operador.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void crearConfirmacion(HashMap<String, Object> result){
        // The dialog is built once and reused; later calls only reshow it if it is hidden.
        if(__confirmacion == null){
            AlertDialog.Builder _confirmacionBuilder = new AlertDialog.Builder(this);
            _confirmacionBuilder.setTitle("ATENCIÓN");
            _confirmacionBuilder.setMessage("");
            _confirmacionBuilder.setNegativeButton("Cancelar", null);
            _confirmacionBuilder.setPositiveButton("Aceptar", null);
            __confirmacion = _confirmacionBuilder.show();
        } else {
            if(!__confirmacion.isShowing()){
                __confirmacion.show();
            }
        }
        // Names the unit the operator currently holds, taken from IdUnidadAsignada, or looks up
        // "-1" when no result map is given.
        String _nombreUnidadAsociada = Units._GetUnitNameFromId((result != null) ? result.get("IdUnidadAsignada").toString() : "-1");
        // Requires __selected to be set, either by a tap or by the preselection scan.
        __confirmacion.setMessage("El operador " + __selected.get("NombreCompleto").toString() + " esta asignado a la unidad "
                                        + _nombreUnidadAsociada + ", ¿Desea que la unidad "+ _nombreUnidadAsociada  +" quede sin operador?");
        // Replaces the positive button's handler after the dialog is shown, so Aceptar repeats the
        // assignment with confirmation true; Cancelar only dismisses.
        __confirmacion.setButton(DialogInterface.BUTTON_POSITIVE, "Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                asignarOperador(true);
            }
        });
    }

}
