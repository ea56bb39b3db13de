/*
 * Binds a switch row with an image picked by drawable name, a label and an on/off switch whose
 * background follows its state. A user toggle writes "1" or "0" into the map's "i_isOn" and passes
 * that same map to the ItemChangeListener, so the listener sees the updated value.
 */
package collections.adapter.item.holder;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import au.collections.adapter.item.holder.EMBaseHolder;

import com.quatatia.spheregt.R;

import java.util.HashMap;

public class SwitchHolder extends EMBaseHolder<HashMap<String, Object>> {

    public SwitchHolder(View rootItemView, ItemChangeListener onChange) {
        super(rootItemView);

        __imgdinamica = rootItemView.findViewById(R.id.sheet_field_edit_image);
        __textSwitch = rootItemView.findViewById(R.id.rw_SheetEdit);
        __valSwitch = rootItemView.findViewById(R.id.sheet_field_edit_switch);

        __valSwitch.setOnCheckedChangeListener( (eSwitch, bOn) -> {
            // Binding a row sets the state that it already holds, which is no change.
            if(_holderInfo.get("i_isOn").equals(bOn? "1" : "0")) return;
            _holderInfo.put("i_isOn", bOn? "1" : "0" );
            // The listener gets the row's own map, already updated, so it can tell which row
            // changed.
            onChange._OnChanged( _holderInfo);
        });
    }
    public interface ItemChangeListener{
        void _OnChanged(HashMap sender);
    }
    private final Switch __valSwitch;
    private ImageView __imgdinamica;
    private final TextView __textSwitch;


    @Override
    protected void LoadInfo() {

        // getIdentifier resolves the drawable named in "s_image" and returns 0 if none has that
        // name.
        int drawableResourceId = _rootItemView.getResources().getIdentifier(
                _holderInfo.get("s_image").toString(), "drawable",
                _rootItemView.getContext().getPackageName()
        );
        __imgdinamica.setImageResource(drawableResourceId);
        __textSwitch.setText( (String) _holderInfo.get("s_name") );


        // Changing the checked state here fires the listener above, which ignores it.
        __valSwitch.setChecked( _holderInfo.get("i_isOn").equals("1") );
        // White when on and light gray when off; this is set only while binding, so the listener
        // above does not recolor the row.
        _rootItemView.setBackgroundColor( __valSwitch.isChecked() ? Color.WHITE : Color.LTGRAY );
    }
}
