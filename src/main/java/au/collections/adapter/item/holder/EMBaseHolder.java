package au.collections.adapter.item.holder;

import android.view.View;

/**
 * Holds the views of one list row; it is the tag of the row's root view.
 *
 * @param <T> the row's item
 */
public abstract class EMBaseHolder<T>
{
    protected final View _rootItemView;
    protected T _holderInfo;

    public EMBaseHolder(View rootItemView)
    {
        _rootItemView = rootItemView;
    }

    public T _GetHolderInfo()
    {
        return _holderInfo;
    }

    /**
     * Binds the row to an item and shows it.
     */
    public void _SetHolderInfo(T info)
    {
        _holderInfo = info;
        LoadInfo();
    }

    /**
     * Shows _holderInfo in the row's views.
     */
    protected abstract void LoadInfo();
}
