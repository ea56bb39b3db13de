package au.collections.adapter.item.converter;

import android.content.Context;

import au.collections.adapter.item.holder.EMBaseHolder;

/**
 * Converter of an expandable list's children: _GetItem gives the child at a position of a group.
 *
 * @param <G> group item
 * @param <C> child item
 * @param <H> holder of a child row
 */
public abstract class EMExpandableItemConverter<G, C, H extends EMBaseHolder> extends EMAdapterItemConverter<G, C, H>
{
    public EMExpandableItemConverter(Context context, int layoutResId)
    {
        super(context, layoutResId);
    }

    public abstract int _ItemsSize(G groupItem);
}
