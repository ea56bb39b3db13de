package collections.adapter.item.holder;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import au.collections.adapter.item.holder.EMBaseHolder;

import com.quatatia.spheregt.R;

import data.PointOfInteresting;
import data.Units;

import java.util.HashMap;

/**
 * Holder correspondiente a cada renglon para mostrar datos de una ruta. Recibe las siguientes llaves en el diccionario de datos:
 * unitName, String. Si no esta presente se obtiene a partir de "IdUnidad".
 * NombreRuta, String, obligatorio.
 * FueraRuta, String. Si esta presente se muestra el mensaje de fuera de ruta; si es nula la unidad se muestra en ruta.
 * Estado, String, obligatorio. Indica el estado de la ruta.
 * idSitio, String. Necesario si la llave "Nombre" no está disponible.
 * idSitioSiguiente, String. Se usa cuando "EnVisita" es 0 para obtener "NombreSig".
 * EnVisita, String, obligatorio. Clave sobre si se esta en un punto.
 * Nombre, String. Nombre del punto que se visita (si no hay, se debe incluir "idSitio").
 * varCategoria, String. Categoria del punto utilizado en "Nombre".
 * NombreSig, String. Nombre del siguiente punto (si no hay, se obtiene a partir de "idSitioSiguiente").
 * Latitud, String. Se llena con la latitud del punto obtenido a partir de "idSitio".
 * Longitud, String. Se llena con la longitud del punto obtenido a partir de "idSitio".
 * Progreso, String, obligatorio. Qué tanto se ha completado la ruta.
 * TiempoEstimadoArribo, obligatorio. Estimado de tiempo para alcanzar el siguiente punto.
 * IdUnidad, String. Necesario solo si no esta presente "unitName".
 */
public class RoutesItemHolder extends EMBaseHolder<HashMap<String, Object>> {

    public RoutesItemHolder(View rootItemView) {
        super(rootItemView);

        __text = rootItemView.findViewById(R.id.route_text);
        __progress = rootItemView.findViewById(R.id.routes_progress);
        __relative = rootItemView.findViewById(R.id.routes_main);
    }

    private final TextView __text;
    private final SeekBar __progress;
    private final LinearLayout __relative;

    @Override
    protected void LoadInfo() {
        // Looked-up names are written back into the item map, so later binds of the same row skip
        // the Units and POI lookups.
        String unit = (String) _holderInfo.get("unitName");
        if (unit == null){
            unit = Units._GetUnitNameFromId((String) _holderInfo.get("IdUnidad"));
            _holderInfo.put("unitName", unit);
        }

        String route = (String) _holderInfo.get("NombreRuta"),
        routeState,
        pointName, pointCategory;

        // FueraRuta only needs to be present; its value is never read.
        if ( _holderInfo.get("FueraRuta") == null ){
            routeState = "En ruta ";
        } else {
            __relative.setBackgroundColor(Color.RED);
            routeState = "Fuera Ruta ";
        }

        // Estado must be present, since a switch on a null string throws. It runs after the
        // FueraRuta check, so a matching state colour replaces the red. An unmatched code keeps
        // the red or the recycled row's previous colour.
        switch ( (String) _holderInfo.get("Estado") ) {

            case "0":
                __relative.setBackgroundColor(Color.parseColor("#FF6600"));
                break;
            case "1":
                __relative.setBackgroundColor(Color.parseColor("#FF6600"));
                break;
            case "2":
                __relative.setBackgroundColor(Color.BLUE);
                break;
            case "3":
                __relative.setBackgroundColor(Color.GREEN);
                break;
            case "4":
                __relative.setBackgroundColor(Color.parseColor("#FF6600"));
                break;
            case "5":
                __relative.setBackgroundColor(Color.RED);
                break;
            case "6":
                __relative.setBackgroundColor(Color.RED);
                break;
        }


        String pointId = (String) _holderInfo.get("idSitio");
        //Aca obtengo el punto actual segun el ID y se inserta al diccionario principal
        if ( _holderInfo.get("Nombre") == null){
            HashMap pointInfo = PointOfInteresting._FindPOI( pointId );

            if ( pointInfo != null ){
                _holderInfo.put("Nombre", pointInfo.get("Nombre").toString().trim());
                _holderInfo.put("varCategoria", pointInfo.get("varCategoria"));
                _holderInfo.put("Latitud", pointInfo.get("Latitud"));
                _holderInfo.put("Longitud", pointInfo.get("Longitud"));
            }
        }

        pointName = (String) _holderInfo.get("Nombre");
        pointCategory = (String) _holderInfo.get("varCategoria");


        // EnVisita must be present whenever both name and category are known. Values other than
        // "1" and "0" keep the bare name.
        if ( pointName != null && pointCategory != null){
            if ( _holderInfo.get("EnVisita").toString().equals("1") ){
                pointName = "En " + pointName + " " ;
            }
            else if ( _holderInfo.get("EnVisita").toString().equals("0") ){
                // If the next POI is not found, any NombreSig stored earlier is used, or the text
                // "null" is shown.
                HashMap secondInfo = PointOfInteresting._FindPOI( (String)_holderInfo.get("idSitioSiguiente"));
                if ( secondInfo != null )
                    _holderInfo.put("NombreSig", secondInfo.get("Nombre").toString().trim() );
                pointName = "De " + pointName + " hacia " + _holderInfo.get("NombreSig")+ " " ;
            }
        }else{
            pointName = "No Disponible "; pointCategory= "No Disponible";
        }

        int minute = 0;

        // The fractional part is a fraction of an hour, whatever its digits. For example, "2.5"
        // and "2.50" give "2h30m" and "2.75" gives "2h45m".
        String[] temporal =  _holderInfo.get("TiempoEstimadoArribo").toString().split("\\.") ;
        String vhour = temporal[0]+ "h";

        if ( temporal.length > 1 ){
            temporal = temporal[1].split("\\.");
            minute = new java.math.BigDecimal("0." + temporal[0]).multiply(new java.math.BigDecimal(60)).intValue();
        }

        String finalETA = vhour + minute + "m";

        // Point and category share one line, separated by pointName's trailing space. The bold
        // offsets below follow this layout.
        Spannable spannable = new SpannableString(
                String.format("%s\n%s\n%s\n%s%s\n%s","Unidad: " + unit, "Ruta: " + route ,"Estado Unidad: " + routeState,"Punto: " + pointName,"Categoria: "+pointCategory, "TEA: " + finalETA)
        );

        int h = 0;
        spannable.setSpan( new StyleSpan(Typeface.BOLD), 0, h+= 8 , 0 );
        h += unit.length();
        spannable.setSpan( new StyleSpan(Typeface.BOLD), h, h+= 6, 0 );
        h += route.length();
        spannable.setSpan( new StyleSpan(Typeface.BOLD), h + 1, (h+= 15) + 1 , 0);
        h += routeState.length();
        spannable.setSpan( new StyleSpan(Typeface.BOLD), h + 2, (h+= 7) + 3 , 0);
        h += pointName.length();
        spannable.setSpan( new StyleSpan(Typeface.BOLD), h + 3, (h+= 11) + 3 , 0);
        h += pointCategory.length();
        spannable.setSpan( new StyleSpan(Typeface.BOLD), h + 3, h + 5 + 3 , 0);


        __text .setText( spannable , TextView.BufferType.SPANNABLE );
        // Progreso is parsed as a double and then truncated, so "57.9" gives 57.
        __progress .setProgress( (int)Double .parseDouble( (String) _holderInfo .get("Progreso") ) );
        // Consuming every touch makes the bar display-only.
        __progress .setOnTouchListener(( view, motionEvent ) -> true);
    }
}
