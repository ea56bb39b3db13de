/*
 * Backs a ListView with the caller's own list and builds each row through an item converter. The
 * adapter's methods change that list in place and then notify the view.
 */
package au.collections.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import au.collections.adapter.item.converter.EMAdapterItemConverter;
import au.collections.adapter.item.holder.EMBaseHolder;

import java.util.List;

/**
 * ListView adapter over the very list it is given; callers may change that list and notify.
 */
public class EMListViewAdapter<S, I, H extends EMBaseHolder> extends BaseAdapter
{
    /**
     * Not copied, so _SetAll and _Clear also change the list the caller passed in.
     */
    private final List<S> __data;
    private final EMAdapterItemConverter<S, I, H> __converter;

    public EMListViewAdapter(List<S> data, EMAdapterItemConverter<S, I, H> converter)
    {
        __data = data;
        __converter = converter;
    }

    public void _SetAll(List<S> items)
    {
        __data.clear();
        __data.addAll(items);
        notifyDataSetChanged();
    }

    public void _Clear()
    {
        __data.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return __data.size();
    }

    @Override
    public Object getItem(int position)
    {
        return __data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the position, so a row's id changes when rows before it are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The converter reuses convertView and its holder when one is given.
        return __converter._GetView(__data.get(position), position, convertView, parent);
    }
}
