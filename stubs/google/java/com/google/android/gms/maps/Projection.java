/* STAND-IN for Google Maps (see GoogleMap): Web Mercator pixels around the camera target. */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public class Projection
{
	private final GoogleMap map;

	Projection(GoogleMap map)
	{
		this.map = map;
	}

	/** World pixel of a position at the given zoom: {x, y}. */
	static double[] World(LatLng p, double zoom)
	{
		double size = 256 * Math.pow(2, zoom);
		double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, p.latitude))));
		return new double[]{(p.longitude + 180) / 360 * size, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
	}

	public Point toScreenLocation(LatLng position)
	{
		float zoom = map.getCameraPosition().zoom;
		double[] p = World(position, zoom), c = World(map.getCameraPosition().target, zoom);
		return new Point((int) Math.round(p[0] - c[0] + map.Width() / 2.0), (int) Math.round(p[1] - c[1] + map.Height() / 2.0));
	}
}
