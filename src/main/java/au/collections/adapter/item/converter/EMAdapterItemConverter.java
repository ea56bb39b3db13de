package au.collections.adapter.item.converter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.collections.adapter.item.holder.EMBaseHolder;
import au.lorronia.EMGeneralInfo;

/**
 * Turns a list's source values into rows: the item of each value, shown by a holder on a view
 * inflated from the layout.
 *
 * @param <S> source value
 * @param <I> item shown by the row
 * @param <H> holder of the row
 */
public abstract class EMAdapterItemConverter<S, I, H extends EMBaseHolder>
{
    protected final Context _context;
    protected final int _layoutResId;

    public EMAdapterItemConverter(Context context, int layoutResId)
    {
        _context = context;
        _layoutResId = layoutResId;
    }

    public abstract I _GetItem(S source, int position);

    /**
     * The holder of a new row; by default the holder class of the type arguments, made through
     * its (View) constructor.
     */
    protected H GetNewItemHolder(View itemView)
    {
        Class<H> holderClass = EMGeneralInfo._GetGenericClass(getClass(), EMBaseHolder.class);
        try
        {
            return holderClass.getConstructor(View.class).newInstance(itemView);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("No (View) constructor in " + holderClass, e);
        }
    }

    /**
     * The row of a source value, reusing the recycled view and its holder when given.
     */
    public View _GetView(S source, int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        H holder = view != null ? (H) view.getTag() : null;
        if (holder == null)
        {
            view = LayoutInflater.from(_context).inflate(_layoutResId, parent, false);
            holder = GetNewItemHolder(view);
            view.setTag(holder);
        }
        holder._SetHolderInfo(_GetItem(source, position));
        return view;
    }
}
