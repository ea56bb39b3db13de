/* STAND-IN for Google Maps (see GoogleMap): a camera move to a position, zoom or box. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate
{
	final LatLng target;
	final Float zoom;
	final LatLngBounds bounds;
	final int width, height, padding;

	CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int width, int height, int padding)
	{
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.width = width;
		this.height = height;
		this.padding = padding;
	}
}
