/*
 * STAND-IN for the Google Maps utility library's clusterer, which works on the Google Maps of
 * Google Play services. On each camera idle (or cluster()) it groups the items whose screen points
 * lie within 100 px of a group's first item and has the renderer draw each group; a tap on a drawn
 * marker goes to the item or cluster listener. Like the library's early versions, it registers no
 * map listener itself: the app hands it to the map.
 */
package com.google.maps.android.clustering;

import android.content.Context;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.ClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener
{
	public interface OnClusterItemClickListener<T extends ClusterItem> { boolean onClusterItemClick(T item); }

	public interface OnClusterClickListener<T extends ClusterItem> { boolean onClusterClick(Cluster<T> cluster); }

	private static final int DISTANCE_PX = 100;

	private final GoogleMap map;
	private final List<T> items = new ArrayList<>();
	private ClusterRenderer<T> renderer;
	private OnClusterItemClickListener<T> itemClick;
	private OnClusterClickListener<T> clusterClick;

	public ClusterManager(Context context, GoogleMap map)
	{
		this.map = map;
	}

	public void setRenderer(ClusterRenderer<T> renderer)
	{
		this.renderer = renderer;
	}

	public void setOnClusterItemClickListener(OnClusterItemClickListener<T> l) { itemClick = l; }

	public void setOnClusterClickListener(OnClusterClickListener<T> l) { clusterClick = l; }

	public void addItem(T item) { items.add(item); }

	public void clearItems() { items.clear(); }

	public Collection<T> getItems() { return new ArrayList<>(items); }

	public void cluster()
	{
		List<Group<T>> groups = new ArrayList<>();
		for (T item : items)
		{
			Point p = map.getProjection().toScreenLocation(item.getPosition());
			Group<T> near = null;
			for (Group<T> g : groups)
			{
				if (Math.hypot(g.point.x - p.x, g.point.y - p.y) <= DISTANCE_PX)
				{
					near = g;
					break;
				}
			}
			if (near == null) groups.add(near = new Group<>(item.getPosition(), p));
			near.items.add(item);
		}
		if (renderer != null) renderer.onClustersChanged(new ArrayList<>(groups));
	}

	@Override
	public void onCameraIdle()
	{
		cluster();
	}

	@Override
	public boolean onMarkerClick(Marker marker)
	{
		if (renderer == null) return false;
		Cluster<T> cluster = renderer.getCluster(marker);
		if (cluster != null) return clusterClick != null && clusterClick.onClusterClick(cluster);
		T item = renderer.getClusterItem(marker);
		return item != null && itemClick != null && itemClick.onClusterItemClick(item);
	}

	private static class Group<T extends ClusterItem> implements Cluster<T>
	{
		final LatLng position;
		final Point point;
		final List<T> items = new ArrayList<>();

		Group(LatLng position, Point point)
		{
			this.position = position;
			this.point = point;
		}

		@Override public LatLng getPosition() { return position; }

		@Override public Collection<T> getItems() { return items; }

		@Override public int getSize() { return items.size(); }
	}
}
