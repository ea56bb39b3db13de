/*
 * Binds an alert category header and shows the category's name.
 */
package collections.adapter.item.holder;

import android.view.View;
import android.widget.TextView;

import au.collections.adapter.item.holder.EMBaseHolder;

import com.quatatia.spheregt.R;

import java.util.HashMap;

public class AlertHeaderHolder extends EMBaseHolder<HashMap<String, Object>> {
    private final TextView __name;

    public AlertHeaderHolder(View view) {
        super(view);

        __name = view.findViewById(R.id.alerts_Header_name);
    }

    @Override
    protected void LoadInfo() {
        String name = "";
        name = _holderInfo.get("idCategoria").equals("1")? "General" : name;
        name = _holderInfo.get("idCategoria").equals("2")? "Seguridad" : name;
        name = _holderInfo.get("idCategoria").equals("3")? "Ruta" : name;
        
        __name.setText(name);
    }
}
