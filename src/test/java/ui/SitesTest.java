/*
 * Robolectric tests of the PointOfInterestMap screen: a long press drops a draggable marker with a
 * circle, the seek bar and a drag reshape that circle, and the create button saves the site only
 * once it has a name. Both tests call SignIn, open the screen and fetch the GoogleMap through
 * getMapAsync before acting on it.
 */
package ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.quatatia.spheregt.R;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SitesTest extends ScreenTest
{
	@Test
	public void ownPositionLongPressDropsASiteThatIsSavedWithAName()
	{
		SignIn();
		// A GPS fix is fed to the shadow LocationManager before the screen opens; the camera
		// target is then expected at this fix's latitude, 19.42.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(19.42);
		here.setLongitude(-99.15);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(here);

		PointOfInterestMap vc = Open(PointOfInterestMap.class, null);
		AtomicReference<GoogleMap> ref = new AtomicReference<>();
		((MapFragment) vc.getFragmentManager().findFragmentById(R.id.pointofinterest_map)).getMapAsync(ref::set);
		// Idles the main looper so any callback posted by getMapAsync has run before ref is read.
		shadowOf(Looper.getMainLooper()).idle();
		GoogleMap map = ref.get();
		Until(() -> map.getCameraPosition().zoom == 15f);
		assertEquals(19.42, map.getCameraPosition().target.latitude, 1e-9);

		map.performMapLongClick(new LatLng(19.43, -99.14));
		Marker site = map.getMarkers().get(0);
		Circle circle = map.getCircles().get(0);
		assertEquals(80.0, circle.getRadius(), 0);
		assertEquals(View.VISIBLE, vc.findViewById(R.id.lyContenedorDatosSitio).getVisibility());
		((SeekBar) vc.findViewById(R.id.ly_propR)).setProgress(120);
		assertEquals(120.0, circle.getRadius(), 0);
		assertEquals("120 mts", ((TextView) vc.findViewById(R.id.tvRed)).getText().toString());
		((SeekBar) vc.findViewById(R.id.ly_propR)).setProgress(10);
		// After the progress of 10, the radius must still be 120. A value below the starting 80 m
		// is not taken.
		assertEquals(120.0, circle.getRadius(), 0);
		// Dragging the marker must carry the circle's center to the drop point.
		map.performMarkerDrag(site, new LatLng(19.44, -99.13));
		assertEquals(19.44, circle.getCenter().latitude, 1e-9);

		// With etNombre still empty, the button only shows a toast, and the server records no
		// CrearSitio call.
		vc.findViewById(R.id.btnCreateSite).performClick();
		assertEquals("Falta el nombre del sitio", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.Calls("CrearSitio"));

		((EditText) vc.findViewById(R.id.etNombre)).setText("Bodega");
		vc.findViewById(R.id.btnCreateSite).performClick();
		// Saving locks the marker. The test waits until it is no longer draggable, then checks the
		// saved icon, the hidden panel, the confirmation dialog, that no second marker appeared
		// and that exactly one CrearSitio call was made.
		Until(() -> !site.isDraggable());
		assertEquals(R.drawable.sitesave02, site.getIcon().resourceId);
		assertEquals(View.GONE, vc.findViewById(R.id.lyContenedorDatosSitio).getVisibility());
		assertEquals("Sitio guardado", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		assertEquals(1, map.getMarkers().size());
		assertEquals(1, server.Calls("CrearSitio"));
	}

	@Test
	public void theSiteTappedAfterADragIsTheOneSaved()
	{
		SignIn();
		PointOfInterestMap vc = Open(PointOfInterestMap.class, null);
		AtomicReference<GoogleMap> ref = new AtomicReference<>();
		((MapFragment) vc.getFragmentManager().findFragmentById(R.id.pointofinterest_map)).getMapAsync(ref::set);
		shadowOf(Looper.getMainLooper()).idle();
		GoogleMap map = ref.get();
		map.performMapLongClick(new LatLng(19.43, -99.14));
		map.performMapLongClick(new LatLng(19.45, -99.12));
		Marker first = map.getMarkers().get(0), second = map.getMarkers().get(1);
		// The back press comes between the two drops and the drag. The later tap on the first
		// marker must make it the site that the create button saves.
		vc.onBackPressed();
		map.performMarkerDrag(first, new LatLng(19.44, -99.13));
		map.performMarkerClick(first);
		((EditText) vc.findViewById(R.id.etNombre)).setText("Bodega");
		vc.findViewById(R.id.btnCreateSite).performClick();
		Until(() -> !first.isDraggable());
		// The second marker was never tapped, so it stays draggable. Only the tapped site was
		// saved.
		assertTrue(second.isDraggable());
	}
}
