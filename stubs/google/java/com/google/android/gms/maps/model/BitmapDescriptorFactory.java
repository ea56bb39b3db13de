/* STAND-IN for Google Maps' model (see GoogleMap). */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory
{
	/**
	 * Works before any map is ready, unlike Google Maps, which throws here until its maps library
	 * is initialized.
	 */
	public static BitmapDescriptor fromBitmap(Bitmap bitmap)
	{
		return new BitmapDescriptor(bitmap, 0);
	}

	public static BitmapDescriptor fromResource(int resourceId)
	{
		return new BitmapDescriptor(null, resourceId);
	}
}
