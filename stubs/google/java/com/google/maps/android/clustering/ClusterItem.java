/* STAND-IN for the Google Maps utility library's clustering (see ClusterManager). */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem
{
	LatLng getPosition();

	String getTitle();

	String getSnippet();
}
