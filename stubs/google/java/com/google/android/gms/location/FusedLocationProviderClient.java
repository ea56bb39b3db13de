/*
 * STAND-IN for Google Play services' fused location provider, which needs Google Play services on
 * a device. It hands on to Android's LocationManager: updates from its GPS provider, and the last
 * location of the GPS or network provider.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient
{
	private static final Map<LocationCallback, LocationListener> LISTENERS = new HashMap<>();
	private final LocationManager manager;

	FusedLocationProviderClient(Context context)
	{
		manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper)
	{
		try
		{
			LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
			// Only the GPS provider is asked, with the fastest interval as minimum time and no
			// minimum distance. Interval and priority are ignored, unlike the Play services
			// client, which honours them.
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getFastestInterval(), 0, listener, looper);
			synchronized (LISTENERS)
			{
				LISTENERS.put(callback, listener);
			}
			return Task.forResult(null);
		}
		catch (RuntimeException e)
		{
			return Task.forException(e);
		}
	}

	public Task<Void> removeLocationUpdates(LocationCallback callback)
	{
		LocationListener listener;
		synchronized (LISTENERS)
		{
			listener = LISTENERS.remove(callback);
		}
		if (listener != null) manager.removeUpdates(listener);
		return Task.forResult(null);
	}

	public Task<Location> getLastLocation()
	{
		try
		{
			Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			return Task.forResult(gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
		}
		catch (RuntimeException e)
		{
			return Task.forException(e);
		}
	}
}
