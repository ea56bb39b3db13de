/*
 * Binds an editable sheet row: a name, an on/off switch and an address button shown only for the
 * "Units" class. Toggling the switch writes "1" or "0" back into the row's map under "i_isOn" and
 * then calls the change listener. The address button calls the click listener without saying which
 * row was pressed, so the receiver must find that row in some other way.
 */
package collections.adapter.item.holder;

import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import au.collections.adapter.item.holder.EMBaseHolder;

import com.quatatia.spheregt.R;

import java.util.HashMap;

public class SummarySheetEditorHolder extends EMBaseHolder<HashMap<String, Object>> {

    public SummarySheetEditorHolder(View rootItemView, ItemChangeListener onChange, OnClickListener onClick) {
        super(rootItemView);

        __name = rootItemView.findViewById(R.id.sheet_edit_name);
        __addressInfo = rootItemView.findViewById(R.id.sheet_edit_adress);
        __switch = rootItemView.findViewById(R.id.sheet_edit_switch);

        __changeListener = onChange;
        __clickListener = onClick;

        __switch.setOnCheckedChangeListener( (eSwitch, bOn) -> {
            // Binding a row sets the state that it already holds, which is no change.
            if(_holderInfo.get("i_isOn").equals(bOn? "1" : "0")) return;
            // Stored as the string "1" or "0", the same form LoadInfo compares against when it
            // rebinds the row.
            _holderInfo.put("i_isOn", bOn? "1" : "0");
            __changeListener._OnChange();
        } );
        // _OnClick takes no argument, so the row's map is not passed on.
        __addressInfo.setOnClickListener( v -> __clickListener._OnClick() );
    }
    public interface ItemChangeListener {
        void _OnChange();
    }
    public interface OnClickListener {
        void _OnClick();
    }
    private final Switch __switch;
    private final TextView __name;
    private final Button __addressInfo;
    private final ItemChangeListener __changeListener;
    private final OnClickListener __clickListener;

    @Override
    protected void LoadInfo() {
        __name.setText( (String) _holderInfo.get("s_name") );
        // setChecked fires the listener above whenever the value differs from the recycled view's
        // state, and the listener ignores it.
        __switch.setChecked( _holderInfo.get("i_isOn").equals("1") );
        // GONE hides the address button and frees its space for every class but "Units".
        __addressInfo.setVisibility( _holderInfo.get("s_classId").equals("Units") ? View.VISIBLE : View.GONE );
    }
}
