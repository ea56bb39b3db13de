/*
 * Robolectric tests of the UnitsMapVC screen, opened with extras built by With: clustered unit
 * markers and their info, coordinates carried unchanged from the local store to a marker, the
 * address in a unit's info window, a road history with its polyline, menu counts and point list,
 * and a screen given missing data that ignores reloads once destroyed. MapOf fetches the map and
 * Titles lists the visible marker titles in sorted order, so assertions do not depend on marker
 * order.
 */
package ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.quatatia.spheregt.R;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import data.GeneralInfo;
import data.Units;

public class UnitsMapVCTest extends ScreenTest
{
	/**
	 * Returns the map of the units_map fragment. Idling the main looper first lets any callback
	 * posted by getMapAsync run, so the reference is set before it is returned.
	 */
	static GoogleMap MapOf(UnitsMapVC vc)
	{
		AtomicReference<GoogleMap> map = new AtomicReference<>();
		((MapFragment) vc.getFragmentManager().findFragmentById(R.id.units_map)).getMapAsync(map::set);
		shadowOf(Looper.getMainLooper()).idle();
		return map.get();
	}

	/**
	 * Hidden markers are left out. Sorting makes the list comparable with List.of whatever order
	 * the markers were added in.
	 */
	static List<String> Titles(GoogleMap map)
	{
		return map.getMarkers().stream().filter(Marker::isVisible).map(Marker::getTitle).sorted().collect(Collectors.toList());
	}

	/**
	 * Signs in, then runs Units._LoadNetworkData through Call so the units are in the store before
	 * a screen opens.
	 */
	void LoadUnits()
	{
		SignIn();
		Call(h -> Units._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
	}

	@Test
	public void filteredUnitsShowAsClusteredMarkersWithTheirInfo()
	{
		LoadUnits();
		UnitsMapVC vc = Open(UnitsMapVC.class, With(UnitsMapVC.class, "s_filterStr", "*", "road", "0"));
		GoogleMap map = MapOf(vc);
		Until(() -> !map.getMarkers().isEmpty());
		// The three units fit a 100 px box, so some of them stand as one cluster marker.
		Marker cluster = map.getMarkers().stream().filter(m -> m.getTitle().matches("\\d+")).findFirst().get();
		int size = Integer.parseInt(cluster.getTitle());
		// A cluster titled n stands for n units. The count holds only if the map carries just the
		// cluster and the units outside it: a cluster of 2 beside one unit gives 2 - 1 + 2 = 3,
		// and a cluster of 3 alone gives 1 - 1 + 3 = 3.
		assertEquals(3, map.getMarkers().size() - 1 + size);
		// A cluster tap is consumed and lists its units in a dialog. Choosing the first entry
		// zooms to 21, where all three units show on their own.
		assertTrue(map.performMarkerClick(cluster));
		AlertDialog names = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(size, names.getListView().getAdapter().getCount());
		shadowOf(names).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(21f, map.getCameraPosition().zoom, 0);
		assertEquals(List.of("ECO-01", "ECO-02", "TRK-07"), Titles(map));

		Marker truck = map.getMarkers().stream().filter(m -> "TRK-07".equals(m.getTitle())).findFirst().get();
		assertEquals("Patio\nVel: 0 km/h", truck.getSnippet());
		// A unit tap returns false, so the map's default handling applies. The info window click
		// then opens a dialog titled with the unit's name.
		assertFalse(map.performMarkerClick(truck));
		map.performInfoWindowClick(truck);
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("TRK-07", shadowOf(info).getTitle().toString());
	}

	@Test
	public void positionsKeepAllTheirDigitsFromTheStoreToTheMarker()
	{
		// Logs in with this account directly instead of SignIn, then loads its units. Unit 201's
		// longitude must come back from the store as the exact text -100.3103.
		Call(h -> GeneralInfo._LoginUserV2("norte", "norte123", "push-key", "imei-1", true, h));
		Call(h -> Units._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		assertEquals("-100.3103", Units._GetUnitPositionFromId("201").get(0).get("dLongitud"));
		GoogleMap map = MapOf(Open(UnitsMapVC.class, With(UnitsMapVC.class, "s_filterStr", "*", "road", "0")));
		Until(() -> !map.getMarkers().isEmpty());
		Marker unit = map.getMarkers().get(0);
		assertEquals("NTE-01", unit.getTitle());
		// A tolerance of zero means the marker must carry the stored values with no rounding on
		// the way.
		assertEquals(25.6712, unit.getPosition().latitude, 0);
		assertEquals(-100.3103, unit.getPosition().longitude, 0);
	}

	@Test
	public void infoWindowOfAUnitWithAddressModeShowsTheServersAddress()
	{
		LoadUnits();
		// With selectedUnit given, the map shows only unit 103. Its info window message is polled
		// with Until, since the address text can arrive after the dialog appears.
		Units._SaveSite("1");
		UnitsMapVC vc = Open(UnitsMapVC.class, With(UnitsMapVC.class, "selectedUnit", Units._GetUnitFromId("103"), "road", "0"));
		GoogleMap map = MapOf(vc);
		Until(() -> !map.getMarkers().isEmpty());
		Marker truck = map.getMarkers().get(0);
		map.performMarkerClick(truck);
		map.performInfoWindowClick(truck);
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		Until(() -> shadowOf(info).getMessage().toString().contains("Lugar: A 0 m de Patio"));
	}

	@Test
	public void roadHistoryOfARangeWithPointsStopsVisitsAndAlerts()
	{
		LoadUnits();
		HashMap<String, String> range = new HashMap<>();
		long now = System.currentTimeMillis();
		// The range covers the last two hours as epoch-millisecond strings: start is now minus 2 *
		// 3,600,000 = 7,200,000 ms.
		range.put("startDate", String.valueOf(now - 2 * 3600_000L));
		range.put("endDate", String.valueOf(now));
		UnitsMapVC vc = Open(UnitsMapVC.class, With(UnitsMapVC.class, "selectedUnit", Units._GetUnitFromId("101"), "road", "1", "roadOptions", range));
		GoogleMap map = MapOf(vc);
		Until(() -> map.getPolylines().size() == 1);
		// One polyline of five points. The point list opened below has the same five rows.
		assertEquals(5, map.getPolylines().get(0).getPoints().size());
		Menu menu = shadowOf(vc).getOptionsMenu();
		// Menu titles are filled in after loading, so the test waits for the alerts item to show
		// its count of 2 before reading the stop and visit counts.
		Until(() -> menu.findItem(R.id.menu_units_option3).getTitle().toString().startsWith("2 "));
		assertEquals("1 Paradas", menu.findItem(R.id.menu_units_option1).getTitle().toString());
		assertEquals("1 Visitas", menu.findItem(R.id.menu_units_option2).getTitle().toString());
		Marker visit = map.getMarkers().stream().filter(m -> m.getSnippet() != null && m.getSnippet().startsWith("Sitio visitado: Almacén Norte")).findFirst().get();

		// Selecting the visits item twice hides the visit marker and then shows it again.
		vc.onOptionsItemSelected(menu.findItem(R.id.menu_units_option2));
		assertFalse(visit.isVisible());
		vc.onOptionsItemSelected(menu.findItem(R.id.menu_units_option2));
		assertTrue(visit.isVisible());

		// option4 opens the panel with the list of route points.
		vc.onOptionsItemSelected(menu.findItem(R.id.menu_units_option4));
		ListView points = vc.findViewById(R.id.lsv_unitsmap);
		assertEquals(View.VISIBLE, vc.findViewById(R.id.lly_content_points).getVisibility());
		assertEquals(5, points.getAdapter().getCount());
		View second = points.getAdapter().getView(1, null, points);
		// The unit's own tag for event 2 wins over the public command tag.
		assertEquals("Arranque", ((TextView) second.findViewById(R.id.txt_lstpoints_eve)).getText().toString());
		// Clicking row 1 must open the info window of that point's marker. performInfoWindowOpen
		// builds the custom window, whose title uses the same event tag as the row and whose speed
		// reads 30 KM.
		points.performItemClick(second, 1, 1);
		Marker shown = map.getMarkers().stream().filter(Marker::isInfoWindowShown).findFirst().get();
		View window = map.performInfoWindowOpen(shown);
		assertEquals("Arranque", ((TextView) window.findViewById(R.id.title_custom_marker)).getText().toString());
		assertEquals("30 KM", ((TextView) window.findViewById(R.id.vel_custom_marker)).getText().toString());
	}

	@Test
	public void aMapWithNoUnitsNoRoadExtraOrNoAddressKeepsWorkingAndStopsListeningWhenClosed()
	{
		SignIn();
		// With no extras, the screen finishes itself at once instead of failing.
		assertTrue(Open(UnitsMapVC.class, null).isFinishing());

		Call(h -> Units._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		Units._SaveSite("1");
		org.robolectric.android.controller.ActivityController<UnitsMapVC> screen = org.robolectric.Robolectric.buildActivity(UnitsMapVC.class,
				With(UnitsMapVC.class, "selectedUnit", Units._GetUnitFromId("103"))).setup();
		// Opened without a road extra, the screen has no option1 item in its menu.
		assertNull(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.menu_units_option1));
		GoogleMap map = MapOf(screen.get());
		Until(() -> !map.getMarkers().isEmpty());
		Marker truck = map.getMarkers().get(0);
		// With the server in outage, the address request still counts as one ObtenerDireccionLista
		// call. The dialog must keep the place and speed text, with no address added.
		server.Outage(true);
		map.performMarkerClick(truck);
		map.performInfoWindowClick(truck);
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		Until(() -> server.Calls("ObtenerDireccionLista") == 1);
		// The failed answer reaches the screen.
		for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); try { Thread.sleep(10); } catch (InterruptedException ignored) { } }
		assertEquals("Patio\nVel: 0 km/h", shadowOf(info).getMessage().toString());

		// After destroy, the unit is renamed in the store and _LoadUnits is broadcast. The marker
		// keeps the title TRK-07, so the closed screen no longer reacts to that broadcast.
		screen.pause().stop().destroy();
		au.lorronia.EMLocalRequest._Perform("UPDATE Units SET sName = 'TRK-08' WHERE idUnit = 103");
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new android.content.Intent(Main._LoadUnits));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("TRK-07"), Titles(map));
	}
}
