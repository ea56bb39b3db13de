/* STAND-IN for Google Maps' model (see GoogleMap): a line on the map. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline
{
	private final List<LatLng> points;

	public Polyline(PolylineOptions options)
	{
		points = new ArrayList<>(options.points);
	}

	public List<LatLng> getPoints() { return points; }
}
