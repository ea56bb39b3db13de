/*
 * STAND-IN for Google Maps, which draws through Google Play services on a device. It keeps the
 * markers, circles, polylines, listeners and camera that the app sets, tells camera idle after each
 * camera move, and has perform* methods that play a user's taps and drags.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap
{
	public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

	public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }

	public interface OnCameraIdleListener { void onCameraIdle(); }

	public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }

	public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }

	public interface OnMarkerDragListener
	{
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface InfoWindowAdapter
	{
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final MapFragment fragment;
	private final List<Marker> markers = new ArrayList<>();
	private final List<Circle> circles = new ArrayList<>();
	private final List<Polyline> polylines = new ArrayList<>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private OnMarkerClickListener markerClick;
	private OnInfoWindowClickListener infoWindowClick;
	private OnCameraIdleListener cameraIdle;
	private OnMapLongClickListener longClick;
	private OnMarkerDragListener markerDrag;
	private InfoWindowAdapter infoWindowAdapter;

	GoogleMap(MapFragment fragment)
	{
		this.fragment = fragment;
	}

	int Width()
	{
		View v = fragment.getView();
		return v != null && v.getWidth() > 0 ? v.getWidth() : 1080;
	}

	int Height()
	{
		View v = fragment.getView();
		return v != null && v.getHeight() > 0 ? v.getHeight() : 1920;
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	/** Called by Marker.remove. */
	public void Remove(Marker marker)
	{
		markers.remove(marker);
	}

	public Circle addCircle(CircleOptions options)
	{
		Circle circle = new Circle(options);
		circles.add(circle);
		return circle;
	}

	public Polyline addPolyline(PolylineOptions options)
	{
		Polyline line = new Polyline(options);
		polylines.add(line);
		return line;
	}

	public void moveCamera(CameraUpdate update)
	{
		float zoom = camera.zoom;
		if (update.zoom != null) zoom = update.zoom;
		if (update.bounds != null)
		{
			double[] sw = Projection.World(update.bounds.southwest, 0), ne = Projection.World(update.bounds.northeast, 0);
			double w = Math.max(1, update.width - 2 * update.padding), h = Math.max(1, update.height - 2 * update.padding);
			double dx = Math.abs(ne[0] - sw[0]), dy = Math.abs(ne[1] - sw[1]);
			zoom = (float) Math.min(getMaxZoomLevel(), Math.min(Math.log(w / Math.max(dx, 1e-9)), Math.log(h / Math.max(dy, 1e-9))) / Math.log(2));
		}
		camera = new CameraPosition(update.target, zoom);
		new Handler(Looper.getMainLooper()).post(() -> { if (cameraIdle != null) cameraIdle.onCameraIdle(); });
	}

	/**
	 * Moves at once and reports idle as moveCamera does, unlike Google Maps, which animates the
	 * camera over time before it goes idle.
	 */
	public void animateCamera(CameraUpdate update)
	{
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() { return camera; }

	/**
	 * Always 21 here, unlike Google Maps, whose maximum depends on the map type and the camera
	 * position.
	 */
	public float getMaxZoomLevel() { return 21f; }

	public Projection getProjection() { return new Projection(this); }

	public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClick = l; }

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClick = l; }

	public void setOnCameraIdleListener(OnCameraIdleListener l) { cameraIdle = l; }

	public void setOnMapLongClickListener(OnMapLongClickListener l) { longClick = l; }

	public void setOnMarkerDragListener(OnMarkerDragListener l) { markerDrag = l; }

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

	public List<Marker> getMarkers() { return new ArrayList<>(markers); }

	public List<Circle> getCircles() { return new ArrayList<>(circles); }

	public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }

	/** A tap on the marker: the listener decides, else its info window opens. */
	public boolean performMarkerClick(Marker marker)
	{
		boolean consumed = markerClick != null && markerClick.onMarkerClick(marker);
		// Unlike Google Maps, which on an unconsumed tap also moves the camera to the marker, this
		// only opens the info window.
		if (!consumed) marker.showInfoWindow();
		return consumed;
	}

	/** The info window's view, as the adapter gives it (null without an adapter or content). */
	public View performInfoWindowOpen(Marker marker)
	{
		// Gives null where Google Maps would draw its default window of title and snippet: when
		// there is no adapter, or when both adapter methods return null.
		if (infoWindowAdapter == null) return null;
		View window = infoWindowAdapter.getInfoWindow(marker);
		return window != null ? window : infoWindowAdapter.getInfoContents(marker);
	}

	public void performInfoWindowClick(Marker marker)
	{
		if (infoWindowClick != null) infoWindowClick.onInfoWindowClick(marker);
	}

	public void performMapLongClick(LatLng point)
	{
		if (longClick != null) longClick.onMapLongClick(point);
	}

	/** A drag of a draggable marker to the given place. */
	public void performMarkerDrag(Marker marker, LatLng to)
	{
		if (markerDrag == null || !marker.isDraggable()) return;
		markerDrag.onMarkerDragStart(marker);
		marker.setPosition(to);
		markerDrag.onMarkerDrag(marker);
		markerDrag.onMarkerDragEnd(marker);
	}
}
