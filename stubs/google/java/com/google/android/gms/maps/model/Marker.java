/* STAND-IN for Google Maps' model (see GoogleMap): a marker on the map. */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker
{
	private static int count;

	private final String id = "m" + (count++);
	private final GoogleMap map;
	private LatLng position;
	private String title, snippet;
	private BitmapDescriptor icon;
	private float rotation;
	private boolean draggable, visible = true, removed, infoWindowShown;
	private Object tag;

	public Marker(GoogleMap map, MarkerOptions options)
	{
		this.map = map;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
		rotation = options.rotation;
		draggable = options.draggable;
	}

	public String getId() { return id; }

	public LatLng getPosition() { return position; }

	public void setPosition(LatLng position) { this.position = position; }

	public String getTitle() { return title; }

	public String getSnippet() { return snippet; }

	public BitmapDescriptor getIcon() { return icon; }

	public void setIcon(BitmapDescriptor icon) { this.icon = icon; }

	public float getRotation() { return rotation; }

	public boolean isDraggable() { return draggable; }

	public void setDraggable(boolean draggable) { this.draggable = draggable; }

	public boolean isVisible() { return visible; }

	public void setVisible(boolean visible) { this.visible = visible; }

	public Object getTag() { return tag; }

	public void setTag(Object tag) { this.tag = tag; }

	/**
	 * Sets a flag that nothing here clears, unlike Google Maps, which shows one info window at a
	 * time and closes the previous one.
	 */
	public void showInfoWindow() { infoWindowShown = true; }

	public boolean isInfoWindowShown() { return infoWindowShown; }

	public boolean isRemoved() { return removed; }

	public void remove()
	{
		removed = true;
		map.Remove(this);
	}
}
