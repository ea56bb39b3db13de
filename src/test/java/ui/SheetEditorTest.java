/*
 * Tests editing the summary sheets and their fields. Changes made in SummarySheetEditor or
 * ListSwitch are stored through SummarySheet at once. Main is paused and stopped meanwhile and
 * rebuilds from the stored rows when restarted. Drop fires a drop event straight into a row's drag
 * listener, read through reflection, after a long click has picked the row to move. StartMain
 * signs in, launches Main and waits for a sheet title, and Titles joins the sheet titles in
 * main_container order.
 */
package ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import au.lorronia.EMLocalRequest;

import com.quatatia.spheregt.R;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import data.SummarySheet;

public class SheetEditorTest extends ScreenTest
{
	/** A drop on the row, handed to the row's drag listener as the framework does. */
	static void Drop(View on)
	{
		try
		{
			// mListenerInfo and its mOnDragListener are private framework fields. Any reflection
			// failure is rethrown as an AssertionError so the test fails at the drop.
			java.lang.reflect.Field info = View.class.getDeclaredField("mListenerInfo");
			info.setAccessible(true);
			Object listeners = info.get(on);
			java.lang.reflect.Field drag = listeners.getClass().getDeclaredField("mOnDragListener");
			drag.setAccessible(true);
			((View.OnDragListener) drag.get(listeners)).onDrag(on, DragEvent.obtain(DragEvent.ACTION_DROP, 0, 0, 0, 0, 0, null, null, null, null, null, true));
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static String Titles(Main main)
	{
		LinearLayout container = main.findViewById(R.id.main_container);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < container.getChildCount(); i++)
			s.append(((TextView) container.getChildAt(i).findViewById(R.id.sheet_title)).getText()).append(';');
		return s.toString();
	}

	/** Signs in and opens Main with its sheets. */
	ActivityController<Main> StartMain()
	{
		SignIn();
		ActivityController<Main> main = Launch(Main.class, null);
		// A sheet_title view exists only after Main has built a sheet, so this waits past the
		// session start.
		Until(() -> main.get().findViewById(R.id.sheet_title) != null);
		return main;
	}

	@Test
	public void sheetsReorderedAndSwitchedAreSavedAndMainRebuildsThem()
	{
		ActivityController<Main> mainController = StartMain();
		Main main = mainController.get();
		shadowOf(main).clickMenuItem(R.id.menu_main_settings);
		Intent toEditor = shadowOf(main).getNextStartedActivity();
		// Main is paused and stopped as it would be behind the editor, so the restart below shows
		// whether it picks up the edits.
		mainController.pause().stop();

		SummarySheetEditor editor = Open(SummarySheetEditor.class, toEditor);
		ExpandableListView list = editor.findViewById(R.id.summarySheetEditor_list);
		assertEquals("v 4.2.1", ((TextView) editor.findViewById(R.id.txt_version)).getText().toString());
		View units = list.getExpandableListAdapter().getGroupView(0, false, null, list);
		View alerts = list.getExpandableListAdapter().getGroupView(1, false, null, list);
		// The long click on Alerts starts the drag, and the drop on Units puts Alerts first in the
		// stored order.
		list.getOnItemLongClickListener().onItemLongClick(list, alerts, 1, 1);
		Drop(units);
		assertEquals("Alerts", SummarySheet._LoadSheets().get(0).get("s_classId"));

		// Switching the Routes group on makes four sheets available.
		View routes = list.getExpandableListAdapter().getGroupView(3, false, null, list);
		routes.findViewById(R.id.sheet_edit_switch).performClick();
		assertEquals(4, SummarySheet._LoadAvailableSheets().size());

		// After the move Units is group 1.
		View unitsRow = list.getExpandableListAdapter().getGroupView(1, false, null, list);
		unitsRow.findViewById(R.id.sheet_edit_adress).performClick();
		Dialog choice = ShadowDialog.getLatestDialog();
		((RadioGroup) choice.findViewById(R.id.summary_editdireccion)).check(R.id.summary_address);
		// Accepting the address choice stores 1 as the Units rows' i_siteDescription, read back
		// with a DISTINCT query.
		choice.findViewById(R.id.summary_aceptEdit).performClick();
		List<HashMap<String, String>> site = EMLocalRequest._Load("Units", "DISTINCT i_siteDescription");
		assertEquals("1", site.get(0).get("i_siteDescription"));

		mainController.restart().resume();
		// Restarting Main must rebuild its sheets in the new stored order.
		Until(() -> Titles(main).startsWith("Alertas;Unidades;"));
	}

	@Test
	public void fieldSwitchesOrderOneSheetAndOnlyThatSheetReloads()
	{
		ActivityController<Main> mainController = StartMain();
		Main main = mainController.get();
		main.findViewById(R.id.sheet_settingButton).performClick();
		Intent toSwitches = shadowOf(main).getNextStartedActivity();
		// The first sheet's settings button opens ListSwitch for Units.
		assertEquals("Units", toSwitches.getStringExtra("sheetId"));
		mainController.pause().stop();

		ListSwitch switches = Open(ListSwitch.class, toSwitches);
		ListView list = switches.findViewById(R.id.listViewSwitch);
		View moving = list.getAdapter().getView(1, null, list);
		View total = list.getAdapter().getView(0, null, list);
		// The field at row 1 is dropped on the total row at row 0, so "En movimiento" becomes the
		// first stored field.
		list.getOnItemLongClickListener().onItemLongClick(list, moving, 1, 1);
		Drop(total);
		assertEquals("En movimiento", SummarySheet._LoadAvailableFields("Units").get(0).get("s_name"));
		View stopped = list.getAdapter().getView(2, null, list);
		// Switching the stopped field off leaves three available fields. _LoadFields still lists
		// it, now fourth.
		stopped.findViewById(R.id.sheet_field_edit_switch).performClick();
		assertEquals(3, SummarySheet._LoadAvailableFields("Units").size());
		assertEquals("Parado", SummarySheet._LoadFields("Units").get(3).get("s_name"));

		// The unit-position count is taken first so the restart can be shown to reorder the sheet
		// without a new call.
		int unitLoads = server.Calls("ObtenerUnidadPosicionV2");
		mainController.restart().resume();
		ListView sheet = ((LinearLayout) main.findViewById(R.id.main_container)).getChildAt(0).findViewById(R.id.sheet_itemList);
		Until(() -> sheet.getAdapter().getCount() == 3);
		assertEquals("En movimiento", ((HashMap) sheet.getAdapter().getItem(0)).get("s_name"));
		assertEquals(unitLoads, server.Calls("ObtenerUnidadPosicionV2"));
	}

	@Test
	public void sheetsAndFieldsAllSwitchedOffStayOffAndNoDefaultsAreAdded()
	{
		List<HashMap<String, Object>> fields = SummarySheet._LoadFields("Units");
		// The SumaryFields row count is kept to show that switching every field off adds no
		// default rows.
		int all = EMLocalRequest._Load("SumaryFields", "*").size();
		for (HashMap<String, Object> f : fields) f.put("i_isOn", "0");
		SummarySheet._SaveFieldsChanges(fields);
		assertTrue(SummarySheet._LoadAvailableFields("Units").isEmpty());
		assertEquals(all, EMLocalRequest._Load("SumaryFields", "*").size());

		List<HashMap<String, Object>> sheets = SummarySheet._LoadSheets();
		for (HashMap<String, Object> s : sheets) s.put("i_isOn", "0");
		SummarySheet._SaveSheetChanges(sheets);
		assertTrue(SummarySheet._LoadAvailableSheets().isEmpty());
		// The sheets stay stored, only switched off.
		assertEquals("0", SummarySheet._LoadSheets().get(0).get("i_isOn"));
	}

	@Test
	public void aUnitsSheetWithNoDescriptionStoredPreselectsTheAddress()
	{
		SummarySheet._LoadSheets();
		// With every sheet's site description set to NULL the editor has no stored choice, so it
		// must preselect the address button.
		EMLocalRequest._Perform("UPDATE SummarySheet SET i_siteDescription = NULL");
		SummarySheetEditor editor = Open(SummarySheetEditor.class, null);
		ExpandableListView list = editor.findViewById(R.id.summarySheetEditor_list);
		list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.sheet_edit_adress).performClick();
		RadioGroup choice = ShadowDialog.getLatestDialog().findViewById(R.id.summary_editdireccion);
		assertEquals(R.id.summary_address, choice.getCheckedRadioButtonId());
	}
}
