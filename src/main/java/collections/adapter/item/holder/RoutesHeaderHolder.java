/*
 * Shows a route group header whose text is the Spanish status name for the map's "routeState"
 * code.
 */
package collections.adapter.item.holder;

import android.view.View;
import android.widget.TextView;

import au.collections.adapter.item.holder.EMBaseHolder;

import com.quatatia.spheregt.R;

import java.util.HashMap;

public class RoutesHeaderHolder extends EMBaseHolder<HashMap<String, Object>> {

    private final TextView __name;

    public RoutesHeaderHolder(View rootItemView) {
        super(rootItemView);
        __name = rootItemView.findViewById(R.id.route_headerId);
    }

    @Override
    protected void LoadInfo() {
        // toString lets the code be stored as any object; its string form is matched below.
        String rawSheet = _holderInfo.get("routeState").toString(),
                sheetName;

        // Codes "-1" through "6" map to names; any other value leaves the header empty instead of
        // showing the raw code.
        switch (rawSheet){
            case "-1":
                sheetName = "Fuera de Ruta";
                break;
            case "0":
                sheetName = "Sin Asignar";
                break;
            case "1":
                sheetName = "Asignada";
                break;
            case "2":
                sheetName = "Cumplida";
                break;
            case "3":
                sheetName = "A Tiempo";
                break;
            case "4":
                sheetName = "Tarde";
                break;
            case "5":
                sheetName = "Cancelado";
                break;
            case "6":
                sheetName = "Incumplida";
                break;
            default:
                sheetName = "";
                break;
        }

        __name.setText(sheetName);
    }
}
