/*
 * Binds an operator row and shows the operator's full name.
 */
package collections.adapter.item.holder;

import android.view.View;
import android.widget.TextView;

import au.collections.adapter.item.holder.EMBaseHolder;

import com.quatatia.spheregt.R;

import java.util.HashMap;

public class OperatorHolder extends EMBaseHolder<HashMap<String, Object>> {
    public final TextView __operator;

    public OperatorHolder(View view) {
        super(view);
        __operator = view.findViewById(R.id.txt_operator_name_detail);
    }

    @Override
    protected void LoadInfo() {
       // "NombreCompleto" must be present; a missing value makes toString throw a
       // NullPointerException.
       String operator = _holderInfo.get("NombreCompleto").toString();
       __operator.setText(operator);
    }
}
