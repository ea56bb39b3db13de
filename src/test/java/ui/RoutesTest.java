/*
 * Checks the routes screen after LoadRoutes. Routes are grouped by state in an expandable list. A
 * long click on a route opens a dialog of its points, whose button shows or hides the rest, and a
 * click opens RoutesMapVC with the route's state. The map part reads the GoogleMap markers back
 * and samples the marker icon's centre pixel for the state colour.
 */
package ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.quatatia.spheregt.R;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;


public class RoutesTest extends ScreenTest
{
	@Test
	public void routesByStateWithPointsDialogAndMap()
	{
		LoadRoutes();
		RoutesVC vc = Open(RoutesVC.class, With(RoutesVC.class, "s_sheetId", "Routes", "s_filterStr", "*"));
		ExpandableListView list = vc.findViewById(R.id.routes_expandablelist);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		String headers = "";
		for (int g = 0; g < 2; g++) headers += ((TextView) adapter.getGroupView(g, true, null, list).findViewById(R.id.route_headerId)).getText() + ";";
		assertTrue(headers, headers.contains("A Tiempo;") && headers.contains("Fuera de Ruta;"));
		// The test does not rely on group order, so the on-time index comes from which header came
		// first, and the late group is 1 - onTime.
		int onTime = headers.startsWith("A Tiempo") ? 0 : 1;
		// Child views are built straight from the adapter, with the same text the list would show.
		View row = adapter.getChildView(onTime, 0, false, null, list);
		String text = ((TextView) row.findViewById(R.id.route_text)).getText().toString();
		assertTrue(text, text.startsWith("Unidad: ECO-01\nRuta: Ruta Centro\nEstado Unidad: En ruta \nPunto: De Almacén Norte hacia Almacén Sur Categoria: Cliente\nTEA: 1h30m"));

		// The listener gets a packed child position, from which it finds the route that was
		// pressed.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 1, ExpandableListView.getPackedPositionForChild(onTime, 0));
		Dialog points = ShadowDialog.getLatestDialog();
		ListView detail = points.findViewById(R.id.routes_listdetaill);
		Until(() -> detail.getAdapter() != null);
		// The dialog first shows two points, starting with Id 2. The more button adds a third and
		// turns into "Ocultar", and a second click goes back to two.
		assertEquals(2, detail.getAdapter().getCount());
		assertEquals("2", ((HashMap) detail.getAdapter().getItem(0)).get("Id"));
		Button more = points.findViewById(R.id.routes_btnmore);
		more.performClick();
		assertEquals(3, detail.getAdapter().getCount());
		assertEquals("Ocultar", more.getText().toString());
		more.performClick();
		assertEquals(2, detail.getAdapter().getCount());
		// Closed with back: the next route's dialog holds its own points alone.
		points.cancel();
		View late = adapter.getChildView(1 - onTime, 0, false, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, late, 1, ExpandableListView.getPackedPositionForChild(1 - onTime, 0));
		ListView lateDetail = ShadowDialog.getLatestDialog().findViewById(R.id.routes_listdetaill);
		Until(() -> lateDetail.getAdapter() != null);
		Button lateMore = ShadowDialog.getLatestDialog().findViewById(R.id.routes_btnmore);
		// The button is clicked only if shown, so the count of two must hold whether or not this
		// route has hidden points.
		if (lateMore.getVisibility() == View.VISIBLE) lateMore.performClick();
		assertEquals(2, lateDetail.getAdapter().getCount());

		// performItemClick needs a flat list position, so the packed child position is converted
		// first.
		list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(onTime, 0)), 0);
		Intent next = shadowOf(vc).getNextStartedActivity();
		// The on-time route opens the map with Estado "3".
		assertEquals("3", next.getStringExtra("Estado"));
		RoutesMapVC map = Open(RoutesMapVC.class, next);
		AtomicReference<GoogleMap> ref = new AtomicReference<>();
		((MapFragment) map.getFragmentManager().findFragmentById(R.id.routes_map)).getMapAsync(ref::set);
		// Idling the main looper runs the getMapAsync callback, which fills ref.
		shadowOf(Looper.getMainLooper()).idle();
		Marker marker = ref.get().getMarkers().get(0);
		assertEquals("Ruta Centro", marker.getTitle());
		assertTrue(marker.isInfoWindowShown());
		android.graphics.Bitmap icon = marker.getIcon().bitmap;
		// The centre pixel of the on-time marker must be rgb(46, 160, 67).
		assertEquals(Color.rgb(46, 160, 67), icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
	}
}
