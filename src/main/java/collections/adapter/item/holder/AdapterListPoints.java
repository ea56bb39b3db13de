/*
 * Shows a list of point maps, one row each, with the point's date converted to local time and an
 * event label. The label comes from the tag table entry chosen by the point's "Command" code.
 */
package collections.adapter.item.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quatatia.spheregt.R;

import data.Tags;

import java.util.HashMap;
import java.util.List;

import ui.UnitsMapVC;

public class AdapterListPoints extends ArrayAdapter {

    private Context context;
    private List<HashMap<String,Object>> data;
    private  int resource;

    public AdapterListPoints(@NonNull Context context, int resource, List<HashMap<String,Object>> data) {
        super(context, resource, data);
        this.context = context;
        this.data = data;
        this.resource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(this.context);
        // A fresh row is inflated for each position, so no state from a previous row carries over.
        View item = inflater.inflate(this.resource, null);

        TextView txtDate = item.findViewById(R.id.txt_lstpoints_date);
        TextView txtEvent = item.findViewById(R.id.txt_lstpoints_eve);

        HashMap<String,Object> point = this.data.get(position);
        String datesFormat = UnitsMapVC._UniversalDateToLocalMS(point.get("Date").toString());
        txtDate.setText(datesFormat);

        // "Command" must hold an integer, which selects the tag entry.
        HashMap<String, Object> command = Tags._GetTag(Integer.parseInt(point.get("Command").toString()));
        String commandValue = "";
        // Order of choice: a non-empty tagUnity wins; otherwise a public tag shows tagCommand;
        // otherwise the speed decides. For example, Speed "0" gives "Detenido" and "12.5" gives
        // "En movimiento".
        if(!command.get("tagUnity").equals("")){
            commandValue = command.get("tagUnity").toString();
        }else{
            if(command.get("isPublic").equals("1")){
                commandValue = command.get("tagCommand").toString();
            }else{
                float speed = Float.parseFloat(point.get("Speed").toString());
                commandValue = (speed > 0) ? "En movimiento" : "Detenido";
            }
        }

        txtEvent.setText(commandValue);
        // The computed label is written back into the shared point map under "commandValue", so
        // code holding the same list can read it.
        point.put("commandValue", commandValue);

        return item;
    }
}
