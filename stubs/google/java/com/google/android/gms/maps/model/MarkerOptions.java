/* STAND-IN for Google Maps' model (see GoogleMap): how a marker is to look. */
package com.google.android.gms.maps.model;

public class MarkerOptions
{
	LatLng position;
	String title, snippet;
	BitmapDescriptor icon;
	float rotation;
	boolean draggable;

	public MarkerOptions position(LatLng position) { this.position = position; return this; }

	public MarkerOptions title(String title) { this.title = title; return this; }

	public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }

	public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }

	/**
	 * Both anchor setters ignore their arguments, unlike Google Maps, which stores them.
	 */
	public MarkerOptions anchor(float u, float v) { return this; }

	public MarkerOptions infoWindowAnchor(float u, float v) { return this; }

	public MarkerOptions rotation(float rotation) { this.rotation = rotation; return this; }

	public MarkerOptions draggable(boolean draggable) { this.draggable = draggable; return this; }

	public LatLng getPosition() { return position; }

	public String getTitle() { return title; }
}
