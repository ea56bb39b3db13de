/* STAND-IN for Google Play services' location callback (see FusedLocationProviderClient). */
package com.google.android.gms.location;

public class LocationCallback
{
	public void onLocationResult(LocationResult result) { }
}
