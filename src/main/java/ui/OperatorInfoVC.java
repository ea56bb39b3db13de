/*
 * Shows, in a dialog, the name of a unit and the operator currently assigned to it. Callers pass
 * the unit map to _Show, which stores it before showing, because show() reads "idUnit" from that
 * map to set the title and to request the assignment. The reply fills the operator name and start
 * date and makes the assigned section visible. dismiss() resets these fields so a reused dialog
 * starts empty, and _getAsignacion returns the last reply map, or null after a failed request.
 */
package ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.quatatia.spheregt.R;

import data.GeneralInfo;
import data.Operators;
import data.Units;

import java.util.HashMap;

public class OperatorInfoVC extends AlertDialog{


    private Context __context;

    private LinearLayout __ly_assigned;

    /**
     * Unit map passed to _Show; it must be set before show() or onCreate runs.
     */
    private HashMap __holder;

    private TextView __txt_operador;

    private TextView __txt_fechaAsignacion;

    private HashMap<String,Object> __asignacionOperador;


    public OperatorInfoVC(@NonNull Context context) {
        super(context);

        __context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        View dlg = LayoutInflater.from(__context).inflate(R.layout.dlg_operator_info , null);
        // The view is set before super.onCreate, which is where AlertDialog installs its content.
        setView(dlg);

        obtenerNombreUnidad();

        __txt_operador = dlg.findViewById(R.id.txt_operatorInfo_name);
        __txt_fechaAsignacion = dlg.findViewById(R.id.txt_operatorInfo_date);
        __ly_assigned = dlg.findViewById(R.id.lbl_operatorInfo_assigned);


        setButton(AlertDialog.BUTTON_POSITIVE, "Asignar/Cambiar", (DialogInterface.OnClickListener) null);



        super.onCreate(savedInstanceState);

    }


    @Override
    public void show()
    {


        // The title is reloaded on each show so a reused dialog shows the current unit.
        obtenerNombreUnidad();

        obtenerAsignacion();


        super.show();
    }


    public void _Show(HashMap unidad)
    {
        __holder = unidad;
        show();
    }

    @Override
    public void dismiss()
    {
        // Fields are reset before closing so the next unit never briefly shows the previous
        // operator.
        limpiarElementos();
        super.dismiss();
    }


    private void obtenerNombreUnidad()
    {
        setTitle(Units._GetUnitNameFromId((String) __holder.get("idUnit")));
    }


    private void obtenerAsignacion()
    {
        Operators._ObtenerAsignacionUnidades((String)__holder.get("idUnit"), (name,response,error)->{

            if(response != null){
                __asignacionOperador = (HashMap)((HashMap) response).get("ObtenerAsingnacionUnidadesResult");

                // An "Id" of 0 or less, or no "Id" at all, leaves the section hidden with its
                // reset text.
                if(__asignacionOperador.containsKey("Id") && Integer.parseInt(__asignacionOperador.get("Id").toString()) > 0 )
                {
                    String operador = __asignacionOperador.get("Nombre").toString()+" "+__asignacionOperador.get("APaterno").toString()+" "+__asignacionOperador.get("AMaterno").toString();
                    String fecha = GeneralInfo._UniversalDateToLocalDate( __asignacionOperador.get("FechaInicio").toString() );



                    __txt_operador.setText(operador);
                    __txt_fechaAsignacion.setText(fecha);

                    __ly_assigned.setVisibility(View.VISIBLE);
                }

            }else{
                // Cleared so that _getAsignacion does not return an earlier unit's assignment.
                __asignacionOperador = null;
                Toast.makeText(__context, "Ocurrio un error.", Toast.LENGTH_SHORT).show();
            }



        });

    }

    private void limpiarElementos()
    {
        __ly_assigned.setVisibility(View.GONE);
        __txt_operador.setText("Sin operador asignado");
        __txt_fechaAsignacion.setText("");
        setTitle("");
    }


    public HashMap<String, Object> _getAsignacion(){
        return __asignacionOperador;
    }


}
