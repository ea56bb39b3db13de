/* STAND-IN for the Google Maps utility library's clustering (see ClusterManager). */
package com.google.maps.android.clustering.view;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.List;

public interface ClusterRenderer<T extends ClusterItem>
{
	void onClustersChanged(List<? extends Cluster<T>> clusters);

	Cluster<T> getCluster(Marker marker);

	T getClusterItem(Marker marker);
}
