/*
 * Shows a group header row: the constructor finds its text view once, and LoadInfo sets it to the
 * map's "sFlotilla" value.
 */
package collections.adapter.item.holder.units;

import android.view.View;
import android.widget.TextView;

import au.collections.adapter.item.holder.EMBaseHolder;

import com.quatatia.spheregt.R;

import java.util.HashMap;

public class UnitHeaderHolder extends EMBaseHolder<HashMap> {
    private final TextView __name;

    public UnitHeaderHolder(final View itemView) {
        super(itemView);

        __name = itemView.findViewById(R.id.unit_Header_name);
    }


    @Override
    protected void LoadInfo() {
        __name.setText((String) _holderInfo.get("sFlotilla") );
    }
}
