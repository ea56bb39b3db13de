/* STAND-IN for the Google Maps utility library's clustering (see ClusterManager). */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem>
{
	LatLng getPosition();

	Collection<T> getItems();

	int getSize();
}
