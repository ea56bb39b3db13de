/*
 * Robolectric test of EMClusterer on a map from a bare MapFragment. Three markers lie on the
 * equator at zoom 10, and clustering must hide the two within 36 px of each other behind one new
 * marker titled with their count. A second pass must change nothing.
 */
package ui.units.clustering;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EMClustererTest
{
	@Test
	public void markersWithin36PixelsBecomeOneClusterTitledWithTheirCount()
	{
		AtomicReference<GoogleMap> ref = new AtomicReference<>();
		new MapFragment().getMapAsync(ref::set);
		shadowOf(Looper.getMainLooper()).idle();
		GoogleMap map = ref.get();
		// At zoom 10 a degree of longitude is 728 px: 0.04 degrees is about 29 px, 0.05 about 36.4.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 10));
		Marker a = map.addMarker(new MarkerOptions().position(new LatLng(0, 0)));
		Marker b = map.addMarker(new MarkerOptions().position(new LatLng(0, 0.04)));
		Marker c = map.addMarker(new MarkerOptions().position(new LatLng(0, 0.09)));
		EMClusterer clusterer = new EMClusterer(map);
		clusterer._Add(a);
		clusterer._Add(b);
		clusterer._Add(c);

		clusterer._StartClustering();
		assertFalse(a.isVisible());
		assertFalse(b.isVisible());
		assertTrue(c.isVisible());
		// The cluster is the fourth marker, added after a, b and c. Its longitude is exactly 0,
		// a's position, not the midpoint 0.02.
		Marker cluster = map.getMarkers().get(3);
		assertEquals("2", cluster.getTitle());
		assertEquals(0, cluster.getPosition().longitude, 0);

		// c alone is more than 36 px from the rest: nothing more groups.
		clusterer._StartClustering();
		// Still four markers: the second pass neither adds a cluster nor removes the first.
		assertEquals(4, map.getMarkers().size());
		assertTrue(c.isVisible());
	}
}
