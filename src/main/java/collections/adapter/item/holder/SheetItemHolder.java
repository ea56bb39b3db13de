/*
 * Binds a sheet field row: a "name:value" text, an image chosen by drawable name, and a button
 * shown only for the "Units" sheet. The button forwards the bound map to the OnClickListener given
 * to the constructor.
 */
package collections.adapter.item.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.collections.adapter.item.holder.EMBaseHolder;

import com.quatatia.spheregt.R;

import java.util.HashMap;

public class SheetItemHolder extends EMBaseHolder<HashMap> {

    public SheetItemHolder(View rootItemView, FieldOnClickListener onFieldPress, OnClickListener onPress) {
        super(rootItemView);
        _fieldInfo = rootItemView.findViewById(R.id.sheet_field_info);
        __image = rootItemView.findViewById(R.id.sheet_field_image);
        __imgUnits = rootItemView.findViewById(R.id.sheet_field_button);

        __clickListener = onPress;
        __fieldClickListener = onFieldPress;

        // The lambda reads _holderInfo when tapped, not when built, so after the holder is rebound
        // it reports the map of the row shown at that moment.
        __imgUnits.setOnClickListener( v -> __clickListener._OnClick(_holderInfo) );
    }
    public interface OnClickListener {
        void _OnClick(HashMap sender);
    }
    public interface FieldOnClickListener {
        void _fieldOnClick(HashMap sender);
    }
    private final ImageView __image;
    private final OnClickListener __clickListener;
    private final FieldOnClickListener __fieldClickListener;
    public final TextView _fieldInfo;
    public final ImageView __imgUnits;

    @Override
    protected void LoadInfo() {
        // GONE rather than INVISIBLE, so rows from other sheets leave no gap where the button
        // would be.
        __imgUnits.setVisibility(_holderInfo.get("s_sheetId").equals("Units") ? View.VISIBLE : View.GONE);
        _fieldInfo.setText( String.format("%s:%s", _holderInfo.get("s_name"), _holderInfo.get("i_value") ) );

        // The drawable is looked up by the name stored in "s_image"; getIdentifier returns 0 when
        // no drawable has that name.
        int drawableResourceId = _rootItemView.getResources().getIdentifier(
                _holderInfo.get("s_image").toString(), "drawable",
                _rootItemView.getContext().getPackageName()
        );
        __image.setImageResource(drawableResourceId);
    }
}
