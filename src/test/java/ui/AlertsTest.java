/*
 * Checks the alerts list and the alert map screen against the local test server. Alerts are
 * grouped by category with every group expanded, and a tapped alert opens its map with a marker
 * and an info dialog. The marker must survive a recreate, and the done button must mark the alert
 * answered.
 */
package ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.quatatia.spheregt.R;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import data.Alerts;
import data.Units;

public class AlertsTest extends ScreenTest
{
	@Test
	public void alertsGroupedByCategoryAndATappedAlertOnItsMap()
	{
		SignIn();
		Call(h -> Units._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		Call(Alerts::_LoadInteractions);
		Call(h -> Alerts._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		AlertsVC vc = Open(AlertsVC.class, With(AlertsVC.class, "s_filterStr", "*"));
		ExpandableListView list = vc.findViewById(R.id.alerts_itemList);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(3, adapter.getGroupCount());
		for (int g = 0; g < 3; g++) assertTrue(list.isGroupExpanded(g));
		View header = adapter.getGroupView(1, true, null, list);
		assertEquals("Seguridad", ((TextView) header.findViewById(R.id.alerts_Header_name)).getText().toString());
		View alert = adapter.getChildView(1, 0, false, null, list);
		String text = ((TextView) alert.findViewById(R.id.summary_alert_alertInfo)).getText().toString();
		// Group 1, child 0 is the ECO-02 panic alert; the date part varies, so only the prefix is
		// compared.
		assertTrue(text, text.startsWith("Unidad: ECO-02\nEvento: Botón de pánico\nFecha: "));

		// The click needs the flat list position, derived from the packed position of group 1,
		// child 0.
		list.performItemClick(alert, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		Intent next = shadowOf(vc).getNextStartedActivity();
		assertEquals(AlertsMapVC.class.getName(), next.getComponent().getClassName());
		org.robolectric.android.controller.ActivityController<AlertsMapVC> screen = Launch(AlertsMapVC.class, next);
		AlertsMapVC map = screen.get();
		AtomicReference<GoogleMap> ref = new AtomicReference<>();
		((MapFragment) map.getFragmentManager().findFragmentById(R.id.alerts_map)).getMapAsync(ref::set);
		// Idling the main looper delivers the getMapAsync callback, which fills ref.
		shadowOf(Looper.getMainLooper()).idle();
		Marker marker = ref.get().getMarkers().get(0);
		assertEquals(19.395, marker.getPosition().latitude, 1e-9);
		assertNotNull(marker.getIcon().bitmap);
		// Tapping the marker shows an AlertDialog whose message holds the date, the alert text and
		// the site name.
		ref.get().performMarkerClick(marker);
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = shadowOf(info).getMessage().toString();
		assertTrue(message, message.startsWith("Fecha: ") && message.endsWith("ECO-02 activó el botón de pánico\nAlmacén Sur"));

		// Turned: the rebuilt screen shows the same alert.
		screen.recreate();
		((MapFragment) screen.get().getFragmentManager().findFragmentById(R.id.alerts_map)).getMapAsync(ref::set);
		// Idling delivers the map of the rebuilt activity, whose first marker must sit where it
		// was before.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(19.395, ref.get().getMarkers().get(0).getPosition().latitude, 1e-9);
	}

	@Test
	public void doneButtonMarksTheAlertRead()
	{
		SignIn();
		Call(h -> Units._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		Call(h -> Alerts._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		AlertsVC vc = Open(AlertsVC.class, With(AlertsVC.class, "s_filterStr", "*"));
		ExpandableListView list = vc.findViewById(R.id.alerts_itemList);
		View alert = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		alert.findViewById(R.id.summary_alert_done).performClick();
		// The done button sets alert 1's Respuesta to "2" through a background request, so the
		// table is polled.
		Until(() -> "2".equals(((java.util.HashMap) Alerts._GetItem("1", "*").get(0)).get("Respuesta")));
	}
}
