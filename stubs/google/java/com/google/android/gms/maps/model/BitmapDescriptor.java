/* STAND-IN for Google Maps' model (see GoogleMap): a marker image, as a bitmap or a resource. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor
{
	public final Bitmap bitmap;
	public final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId)
	{
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}
}
