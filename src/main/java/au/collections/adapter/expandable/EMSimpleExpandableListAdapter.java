package au.collections.adapter.expandable;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import au.collections.adapter.item.converter.EMAdapterItemConverter;
import au.collections.adapter.item.converter.EMExpandableItemConverter;
import au.collections.adapter.item.holder.EMBaseHolder;

import java.util.List;

/**
 * ExpandableListView adapter over the very list of groups it is given. The children of a group
 * are counted again on each call, from the group's item.
 *
 * @param <GS> group source value
 * @param <GI> group item
 * @param <CI> child item
 * @param <GH> holder of a group row
 * @param <CH> holder of a child row
 */
public class EMSimpleExpandableListAdapter<GS, GI, CI, GH extends EMBaseHolder, CH extends EMBaseHolder> extends BaseExpandableListAdapter
{
    private final List<GS> __groups;
    private final EMAdapterItemConverter<GS, GI, GH> __groupConverter;
    private final EMExpandableItemConverter<GI, CI, CH> __childConverter;

    public EMSimpleExpandableListAdapter(List<GS> groups, EMAdapterItemConverter<GS, GI, GH> groupConverter,
                                         EMExpandableItemConverter<GI, CI, CH> childConverter)
    {
        __groups = groups;
        __groupConverter = groupConverter;
        __childConverter = childConverter;
    }

    @Override
    public int getGroupCount()
    {
        return __groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return __childConverter._ItemsSize(getGroup(groupPosition));
    }

    @Override
    public GI getGroup(int groupPosition)
    {
        return __groupConverter._GetItem(__groups.get(groupPosition), groupPosition);
    }

    @Override
    public CI getChild(int groupPosition, int childPosition)
    {
        return __childConverter._GetItem(getGroup(groupPosition), childPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        return __groupConverter._GetView(__groups.get(groupPosition), groupPosition, convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        return __childConverter._GetView(getGroup(groupPosition), childPosition, convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }
}
