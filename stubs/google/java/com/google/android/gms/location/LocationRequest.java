/* STAND-IN for Google Play services' location request (see FusedLocationProviderClient). */
package com.google.android.gms.location;

public class LocationRequest
{
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private long interval = 3_600_000L, fastestInterval = 600_000L;
	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

	/**
	 * Negative values are kept here, while the Play services class rejects them with
	 * IllegalArgumentException.
	 */
	public LocationRequest setInterval(long millis)
	{
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis)
	{
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority)
	{
		this.priority = priority;
		return this;
	}

	public long getInterval()
	{
		return interval;
	}

	public long getFastestInterval()
	{
		return fastestInterval;
	}

	public int getPriority()
	{
		return priority;
	}
}
