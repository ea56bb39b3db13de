/*
 * STAND-IN for Google Maps' fragment, which draws through Google Play services on a device. It
 * shows a plain view where the map would be and hands its GoogleMap to getMapAsync on the main
 * thread, as the real one does once the map is ready.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment
{
	private final GoogleMap map = new GoogleMap(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(Color.rgb(0xCF, 0xE3, 0xC8));
		return view;
	}

	public void getMapAsync(OnMapReadyCallback callback)
	{
		new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
	}
}
