/* STAND-IN for Google Maps' model (see GoogleMap): a line through the added points. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions
{
	final List<LatLng> points = new ArrayList<>();
	float width;
	int color;

	public PolylineOptions add(LatLng point) { points.add(point); return this; }

	public PolylineOptions width(float width) { this.width = width; return this; }

	public PolylineOptions color(int color) { this.color = color; return this; }

	public List<LatLng> getPoints() { return points; }
}
