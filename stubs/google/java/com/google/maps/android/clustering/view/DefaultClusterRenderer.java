/*
 * STAND-IN for the Google Maps utility library's cluster renderer (see ClusterManager). A group of
 * one item is drawn as that item's marker, with the options that onBeforeClusterItemRendered sets;
 * a larger group as one marker titled with its size.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T>
{
	private final GoogleMap map;
	private final Map<Marker, Cluster<T>> clusters = new HashMap<>();
	private final Map<Marker, T> items = new HashMap<>();

	public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> manager)
	{
		this.map = map;
	}

	protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) { }

	protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions)
	{
		markerOptions.title(String.valueOf(cluster.getSize()));
	}

	@Override
	public void onClustersChanged(List<? extends Cluster<T>> groups)
	{
		for (Marker m : clusters.keySet()) m.remove();
		for (Marker m : items.keySet()) m.remove();
		clusters.clear();
		items.clear();
		for (Cluster<T> group : groups)
		{
			MarkerOptions options = new MarkerOptions().position(group.getPosition());
			// Any group of two or more becomes one cluster marker, unlike the utility library's
			// renderer, which by default draws groups of fewer than four items as single markers.
			if (group.getSize() == 1)
			{
				T item = group.getItems().iterator().next();
				onBeforeClusterItemRendered(item, options.position(item.getPosition()));
				items.put(map.addMarker(options), item);
			}
			else
			{
				onBeforeClusterRendered(group, options);
				clusters.put(map.addMarker(options), group);
			}
		}
	}

	@Override
	public Cluster<T> getCluster(Marker marker) { return clusters.get(marker); }

	@Override
	public T getClusterItem(Marker marker) { return items.get(marker); }
}
