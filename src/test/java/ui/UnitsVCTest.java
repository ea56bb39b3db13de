/*
 * Robolectric tests of the UnitsVC list, which groups loaded units by fleet for a filter and
 * offers search, an order toggle, a reload on the _LoadUnits broadcast, swipe-revealed row
 * options, road-range settings, a confirmed command and an operator dialog. OpenList signs in,
 * loads units and opens the list with a sheet id and filter. Groups flattens the adapter into one
 * string, so a single assertion checks groups, members and their order. Row and Choose reach a
 * row's UnitItemHolder to fire its options directly.
 */
package ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import collections.adapter.item.holder.units.UnitItemHolder;

import com.quatatia.spheregt.R;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import data.Commands;
import data.Units;
import ui.units.RoadSettings;

public class UnitsVCTest extends ScreenTest
{
	UnitsVC OpenList(String filter)
	{
		SignIn();
		Call(h -> Units._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		return Open(UnitsVC.class, With(UnitsVC.class, "s_sheetId", "Units", "s_filterStr", filter));
	}

	static String Groups(UnitsVC vc)
	{
		// Each group adds its sFlotilla and a colon, then each child's sName followed by a comma,
		// then a semicolon. Two fleets with one unit each give "Reparto:ECO-02,;Carga:TRK-07,;",
		// and a fleet with no units gives "Reparto:;".
		ExpandableListAdapter a = ((ExpandableListView) vc.findViewById(R.id.units_expandableList)).getExpandableListAdapter();
		StringBuilder s = new StringBuilder();
		for (int g = 0; g < a.getGroupCount(); g++)
		{
			s.append(((HashMap) a.getGroup(g)).get("sFlotilla")).append(':');
			for (int c = 0; c < a.getChildrenCount(g); c++) s.append(((HashMap) a.getChild(g, c)).get("sName")).append(',');
			s.append(';');
		}
		return s.toString();
	}

	/** The row of the group's child, bound to its holder. */
	static View Row(UnitsVC vc, int group, int child)
	{
		ExpandableListView list = vc.findViewById(R.id.units_expandableList);
		// Passing null as convertView asks the adapter for a new row rather than a reused one.
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	/**
	 * Hands the option view with the given id to the row holder's _BuildOptionSelection, skipping
	 * the swipe that would reveal it.
	 */
	static void Choose(View row, int option)
	{
		((UnitItemHolder) row.getTag())._BuildOptionSelection(row.findViewById(option));
	}

	@Test
	public void unitsGroupedByFleetForTheFilterWithSearchOrderingAndRefresh()
	{
		UnitsVC vc = OpenList("parado = 1");
		assertEquals("Reparto:ECO-02,;Carga:TRK-07,;", Groups(vc));
		// The search keeps only matching names. Toggling the order item then puts the matches in
		// one Total group, and the item's title offers fleet order back.
		vc.onQueryTextChange("TRK");
		assertEquals("Carga:TRK-07,;", Groups(vc));
		android.view.MenuItem order = shadowOf(vc).getOptionsMenu().findItem(R.id.view_all);
		vc.onOptionsItemSelected(order);
		assertEquals("Total:TRK-07,;", Groups(vc));
		assertEquals("Ordenar por Flotilla", order.getTitle().toString());

		// Clearing the search and toggling again restores fleet grouping, so the reload below is
		// compared against fleet groups.
		vc.onQueryTextChange("");
		vc.onOptionsItemSelected(order);
		// Unit 101 is marked stopped in the local store. The broadcast reloads the list, which now
		// matches parado = 1 and adds ECO-01 to its fleet.
		au.lorronia.EMLocalRequest._Perform("UPDATE Units SET parado = 1 WHERE idUnit = 101");
		LocalBroadcastManager.getInstance(vc).sendBroadcast(new Intent(Main._LoadUnits));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Reparto:ECO-01,ECO-02,;Carga:TRK-07,;", Groups(vc));

		TextView name = Row(vc, 0, 1).findViewById(R.id.summary_unit_name);
		// The whole text is the failure message. The summary must start with the name on its own
		// line and end with the place.
		assertTrue(name.getText().toString(), name.getText().toString().startsWith("ECO-02\n") && name.getText().toString().endsWith("Almacén Sur"));
	}

	@Test
	public void swipingARowLeftAndTappingTodaysRoadOpensTheMap()
	{
		UnitsVC vc = OpenList("*");
		ExpandableListView list = vc.findViewById(R.id.units_expandableList);
		// Idling lets the list lay out its rows, so its width and child positions are known before
		// the swipe.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int w = list.getWidth();
		View row = list.getChildAt(1);
		float y = row.getTop() + row.getHeight() / 2f;
		// The drag runs from 90% to 10% of the width in 5% steps. For a width of 480, that is down
		// at 432, moves every 24 px from 408 to 48, and up at 48.
		Touch(list, MotionEvent.ACTION_DOWN, w * 0.9f, y);
		for (float x = w * 0.85f; x >= w * 0.1f; x -= w * 0.05f) Touch(list, MotionEvent.ACTION_MOVE, x, y);
		Touch(list, MotionEvent.ACTION_UP, w * 0.1f, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The row's main view has slid left to a negative x, and its road options are shown.
		assertTrue(list.getChildAt(1).findViewById(R.id.summary_unit_mainView).getX() < 0);
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.summary_unit_roadView).getVisibility());

		// A tap at 60% of the width lands on the revealed road option. The started intent carries
		// road "1", an empty startDate and the swiped row's unit, ECO-01.
		Touch(list, MotionEvent.ACTION_DOWN, w * 0.6f, y);
		Touch(list, MotionEvent.ACTION_UP, w * 0.6f, y);
		Intent map = shadowOf(vc).getNextStartedActivity();
		assertEquals(UnitsMapVC.class.getName(), map.getComponent().getClassName());
		assertEquals("1", map.getStringExtra("road"));
		assertEquals("", ((HashMap) map.getSerializableExtra("roadOptions")).get("startDate"));
		assertEquals("ECO-01", ((HashMap) map.getSerializableExtra("selectedUnit")).get("sName"));
	}

	static void Touch(View v, int action, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant. recycle hands the event back to the pool
		// once it is dispatched.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void roadSettingsKeepTheEndWithinADayAndOpenTheMapWithThatRange()
	{
		UnitsVC vc = OpenList("*");
		Choose(Row(vc, 0, 0), R.id.summary_unit_road2);
		shadowOf(Looper.getMainLooper()).idle();
		RoadSettings settings = (RoadSettings) vc.getFragmentManager().findFragmentByTag("road_settings_fragment");
		View dialog = settings.getDialog().getWindow().getDecorView();

		Calendar start = Calendar.getInstance();
		start.add(Calendar.HOUR_OF_DAY, -30);
		// Clicking the start field before ListenDate picks which date the call sets. The clone
		// passed in keeps start itself free for the later arithmetic.
		dialog.findViewById(R.id.lyt_date_time_start).performClick();
		settings.ListenDate((Calendar) start.clone());
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.SECOND, 30);
		dialog.findViewById(R.id.lyt_date_time_end).performClick();
		settings.ListenDate(end);
		// An end only 30 seconds after a start 30 hours ago is not taken. The end reads start +
		// 86,400,000 ms (one day), while the end 2 hours after start below is kept as given.
		assertEquals(start.getTimeInMillis() + 86_400_000L, EndOf(vc, settings));
		Calendar later = (Calendar) start.clone();
		later.add(Calendar.HOUR_OF_DAY, 2);
		settings.ListenDate(later);
		assertEquals(later.getTimeInMillis(), EndOf(vc, settings));

		// Show road opens the map with road "1" and the chosen range as epoch-millisecond strings.
		dialog.findViewById(R.id.units_road_showRoad).performClick();
		Intent map = shadowOf(vc).getNextStartedActivity();
		assertEquals("1", map.getStringExtra("road"));
		HashMap options = (HashMap) map.getSerializableExtra("roadOptions");
		assertEquals(String.valueOf(start.getTimeInMillis()), options.get("startDate"));
		assertEquals(String.valueOf(later.getTimeInMillis()), options.get("endDate"));
	}

	/**
	 * Reads the private _endDate by reflection. A missing or unreadable field fails the test
	 * through AssertionError.
	 */
	private static long EndOf(UnitsVC vc, RoadSettings settings)
	{
		try
		{
			java.lang.reflect.Field f = RoadSettings.class.getDeclaredField("_endDate");
			f.setAccessible(true);
			return ((java.util.Date) f.get(settings)).getTime();
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	@Test
	public void commandOptionAsksForConfirmationThenOpensCommandsWithThePendingCommand()
	{
		UnitsVC vc = OpenList("*");
		// Commands are loaded first so the option's confirmation can name the command.
		Call(h -> Commands._LoadNetworkData(vc, h));
		Choose(Row(vc, 0, 1), R.id.summary_unit_command1);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("¿Enviar comando 'Paro de motor'?", shadowOf(confirm).getTitle().toString());
		View yes = confirm.getButton(DialogInterface.BUTTON_POSITIVE);
		// The yes button starts invisible and appears later, so the test waits for it before
		// clicking.
		assertEquals(View.INVISIBLE, yes.getVisibility());
		Until(() -> yes.getVisibility() == View.VISIBLE);
		yes.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent commands = shadowOf(vc).getNextStartedActivity();
		assertEquals(CommandsVC.class.getName(), commands.getComponent().getClassName());
		// The pending command handed to CommandsVC carries the unit, communication type and
		// company ids as strings. Unit 102 is the second child of the first group.
		HashMap pending = (HashMap) commands.getSerializableExtra("pendingCmd");
		assertEquals("102", pending.get("_IdUnidad"));
		assertEquals("5", pending.get("_IdTipoComunicacion"));
		assertEquals("3", pending.get("_IdEmpresa"));
	}

	@Test
	public void unitIconShowsTheOperatorDialog()
	{
		UnitsVC vc = OpenList("*");
		Row(vc, 0, 0).findViewById(R.id.summary_unit_Type).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The operator's name is filled in after the dialog opens, so the test waits for it.
		Until(() -> "Luis Gómez Soto".equals(((TextView) dialog.findViewById(R.id.txt_operatorInfo_name)).getText().toString()));
		assertEquals("Asignar/Cambiar", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void aListWithNoRowsTakesATouchAndAClosedListNoLongerReloads()
	{
		SignIn();
		Call(h -> Units._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		org.robolectric.android.controller.ActivityController<UnitsVC> screen = org.robolectric.Robolectric.buildActivity(UnitsVC.class,
				With(UnitsVC.class, "s_sheetId", "Units", "s_filterStr", "parado = 1")).setup();
		UnitsVC vc = screen.get();
		ExpandableListView list = vc.findViewById(R.id.units_expandableList);
		// A search that no unit matches leaves the list without rows.
		vc.onQueryTextChange("ZZZ");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0, list.getChildCount());
		// With no rows in the list, a tap at (10, 10) must go through without throwing.
		Touch(list, MotionEvent.ACTION_DOWN, 10, 10);
		Touch(list, MotionEvent.ACTION_UP, 10, 10);
		vc.onQueryTextChange("");

		screen.pause().stop().destroy();
		// The fleets stay as they were: only a reload would drop them.
		au.lorronia.EMLocalRequest._Perform("UPDATE Units SET parado = 0");
		LocalBroadcastManager.getInstance(vc).sendBroadcast(new Intent(Main._LoadUnits));
		shadowOf(Looper.getMainLooper()).idle();
		// Read from the destroyed screen's adapter, both fleets are still listed, each with no
		// units.
		assertEquals("Reparto:;Carga:;", Groups(vc));
	}
}
