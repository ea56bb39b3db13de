/*
 * Exercises the Main screen. Opening it with a signed-in user shows a progress dialog while the
 * session is checked and the base data loaded, then fills main_container with one child per
 * switched-on summary sheet. DialogText reads the dialog's message, Field reads one row of one
 * sheet's list as name=value, and StartSession opens Main and waits for the dialog to close. Sheet
 * settings are changed through SummarySheet before Main is opened so the change is in place when
 * Main reads them. The tests count server calls by method name to tell first loads from polls and
 * retries.
 */
package ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quatatia.spheregt.R;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import data.SummarySheet;
import start.Device;

public class MainTest extends ScreenTest
{
	static String DialogText(Dialog d)
	{
		// All progress steps share this one TextView, so its text holds every step logged so far,
		// and the first test checks each step with contains.
		return ((TextView) d.findViewById(R.id.txt_message_progress)).getText().toString();
	}

	/**
	 * sheet is the child index in main_container and row the adapter position. Each item is a
	 * HashMap whose s_name and i_value are joined with '=', as in "Parado=2".
	 */
	static String Field(Main main, int sheet, int row)
	{
		LinearLayout container = main.findViewById(R.id.main_container);
		ListView list = container.getChildAt(sheet).findViewById(R.id.sheet_itemList);
		HashMap item = (HashMap) list.getAdapter().getItem(row);
		return item.get("s_name") + "=" + item.get("i_value");
	}

	Main StartSession()
	{
		// The dialog is taken right after the screen opens, before any later dialog could become
		// the latest one.
		Main main = Open(Main.class, null);
		Dialog progress = ShadowDialog.getLatestDialog();
		Until(() -> !progress.isShowing());
		return main;
	}

	@Test
	public void sessionStartChecksTheSessionAndLoadsTheBaseData()
	{
		SignIn();
		Main main = Open(Main.class, null);
		Dialog progress = ShadowDialog.getLatestDialog();
		// This check runs before any wait, so it sees the dialog while the session is still being
		// prepared.
		assertTrue(progress.isShowing());
		assertEquals("Preparando sesión.", shadowOf(progress).getTitle().toString());
		Until(() -> !progress.isShowing());
		String messages = DialogText(progress);
		assertTrue(messages, messages.contains("Inicio de sesión.") && messages.contains("Carga de Units.")
				&& messages.contains("Carga de Alerts.") && messages.contains("Carga de userConfiguration."));
		// Each of these calls must happen exactly once for one session start; a second count would
		// mean a repeated load.
		assertEquals(1, server.Calls("SesionEnProceso"));
		assertEquals(1, server.Calls("met_CargarTiposComunicacion_V2"));
		// Three children match the three sheets on by default, titled Unidades, Alertas and
		// Comandos in the next test.
		assertEquals(3, ((LinearLayout) main.findViewById(R.id.main_container)).getChildCount());
	}

	@Test
	public void failedBaseCallOffersRetryAndRetryLoadsAgain()
	{
		SignIn();
		// With the outage on, the session start fails. The dialog stays up with its error text and
		// retry button, and no sheet is built.
		server.Outage(true);
		Main main = Open(Main.class, null);
		Dialog progress = ShadowDialog.getLatestDialog();
		Until(() -> "Error al inicializar sesión".equals(DialogText(progress)));
		View retry = progress.findViewById(R.id.btn_retry_progress);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals(0, ((LinearLayout) main.findViewById(R.id.main_container)).getChildCount());

		server.Outage(false);
		retry.performClick();
		// The retry button hides at once on click, before the new attempt answers, so this holds
		// without a wait.
		assertEquals(View.GONE, retry.getVisibility());
		Until(() -> !progress.isShowing());
		assertEquals("Unidades", ((TextView) main.findViewById(R.id.sheet_title)).getText().toString());
	}

	@Test
	public void summarySheetsShowCountsAndPollEachOnItsOwnThread()
	{
		SignIn();
		List<HashMap<String, Object>> sheets = SummarySheet._LoadSheets();
		// A refresh rate of 1 on every sheet makes their polls repeat within the waits below.
		for (HashMap<String, Object> s : sheets) s.put("i_refreshRate", "1");
		SummarySheet._SaveSheetChanges(sheets);
		AtomicInteger loadUnits = new AtomicInteger();
		// Counts every broadcast with the Main._LoadUnits action sent through
		// LocalBroadcastManager while Main runs.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) { loadUnits.incrementAndGet(); }
		}, new IntentFilter(Main._LoadUnits));

		Main main = StartSession();
		LinearLayout container = main.findViewById(R.id.main_container);
		assertEquals("Unidades", ((TextView) container.getChildAt(0).findViewById(R.id.sheet_title)).getText().toString());
		assertEquals("Alertas", ((TextView) container.getChildAt(1).findViewById(R.id.sheet_title)).getText().toString());
		assertEquals("Comandos", ((TextView) container.getChildAt(2).findViewById(R.id.sheet_title)).getText().toString());
		// Row 2 of the units sheet is its third field, the stopped count, which reads 2 here.
		assertEquals("Parado=2", Field(main, 0, 2));

		// The unit-position call must exceed one because the session start already made one, so a
		// second call shows the units sheet polled on its own.
		Until(() -> server.Calls("ObtenerAlertasVigentes_V3") > 0 && server.Calls("met_CargarComunicacionUsuario_V2") > 0
				&& server.Calls("ObtenerUnidadPosicionV2") > 1 && loadUnits.get() > 0);
		// The alerts and commands totals appear only after their own polls, so the first rows of
		// sheets 1 and 2 are waited on instead of read at once.
		Until(() -> "Total=3".equals(Field(main, 1, 0)) && "Total=2".equals(Field(main, 2, 0)));
	}

	@Test
	public void routesSheetShowsItsLoadedCountsOnItsRefresh()
	{
		SignIn();
		List<HashMap<String, Object>> sheets = SummarySheet._LoadSheets();
		for (HashMap<String, Object> s : sheets)
		{
			// Switching Commands off and Routes on keeps three sheets, with Routes in the third
			// slot.
			if ("Commands".equals(s.get("s_classId"))) s.put("i_isOn", "0");
			if ("Routes".equals(s.get("s_classId"))) { s.put("i_isOn", "1"); s.put("i_refreshRate", "1"); }
		}
		SummarySheet._SaveSheetChanges(sheets);
		Main main = StartSession();
		assertEquals("Rutas", ((TextView) ((LinearLayout) main.findViewById(R.id.main_container)).getChildAt(2).findViewById(R.id.sheet_title)).getText().toString());
		// The route counts show only after the routes sheet refreshes: 2 in total, split 1 on time
		// and 1 late.
		Until(() -> "Total=2".equals(Field(main, 2, 0)) && "A tiempo=1".equals(Field(main, 2, 1)) && "Tarde=1".equals(Field(main, 2, 2)));
	}

	@Test
	public void logOutShowsLoginAndTheNextSignInLoadsTheBaseDataAgain()
	{
		Device.FirstRun(RuntimeEnvironment.getApplication());
		SignIn();
		Main main = StartSession();
		// The count after the first session is kept so the second sign-in must raise it, showing
		// the base data is loaded again.
		int baseLoads = server.Calls("ObtenerUnidadPosicionV2");
		shadowOf(main).clickMenuItem(R.id.menu_main_logout);
		Until(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent toLogin = shadowOf(main).getNextStartedActivity();
		assertEquals(Login.class.getName(), toLogin.getComponent().getClassName());
		// Logging out clears the stored user info, so GeneralInfo gives null.
		assertNull(data.GeneralInfo._GetUserInfo());

		Login login = Open(Login.class, toLogin);
		LoginTest.Type(login, "demo", "demo123");
		Until(() -> shadowOf(login).peekNextStartedActivity() != null);
		// Main is opened with the intent Login itself started.
		Main again = Open(Main.class, shadowOf(login).getNextStartedActivity());
		Dialog progress = ShadowDialog.getLatestDialog();
		Until(() -> !progress.isShowing());
		assertTrue(server.Calls("ObtenerUnidadPosicionV2") > baseLoads);
		assertEquals(3, ((LinearLayout) again.findViewById(R.id.main_container)).getChildCount());
	}

	@Test
	public void sheetItemOpensItsListAndUnitsRowButtonOpensTheFilteredMap()
	{
		SignIn();
		Main main = StartSession();
		LinearLayout container = main.findViewById(R.id.main_container);
		ListView units = container.getChildAt(0).findViewById(R.id.sheet_itemList);
		// Position 2 is the stopped row. Clicking it opens UnitsVC with that field's filter and
		// the sheet id.
		units.performItemClick(null, 2, 2);
		Intent list = shadowOf(main).getNextStartedActivity();
		assertEquals(UnitsVC.class.getName(), list.getComponent().getClassName());
		assertEquals("parado = 1", list.getStringExtra("s_filterStr"));
		assertEquals("Units", list.getStringExtra("s_sheetId"));

		// The row view is built straight from the adapter so its own button can be clicked. That
		// button opens the map with the same filter and road set to "0".
		View row = units.getAdapter().getView(2, null, units);
		row.findViewById(R.id.sheet_field_button).performClick();
		Intent map = shadowOf(main).getNextStartedActivity();
		assertEquals(UnitsMapVC.class.getName(), map.getComponent().getClassName());
		assertEquals("parado = 1", map.getStringExtra("s_filterStr"));
		assertEquals("0", map.getStringExtra("road"));

		ListView alerts = container.getChildAt(1).findViewById(R.id.sheet_itemList);
		alerts.performItemClick(null, 0, 0);
		assertNull("a count of 0 opens nothing", shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aSheetWithNoDataClassLeavesTheOtherSheetsWorking()
	{
		SignIn();
		SummarySheet._LoadSheets();
		// A Trips sheet with sort id -1 is stored switched on. Main must still build and refresh
		// the other sheets, which the wait on "Total=3" in sheet 1 shows.
		HashMap<String, Object> trips = new HashMap<>();
		trips.put("i_sortId", "-1");
		trips.put("s_name", "Viajes");
		trips.put("s_classId", "Trips");
		trips.put("i_isOn", "1");
		au.lorronia.EMLocalRequest._SaveV2("SummarySheet", java.util.Collections.singletonList(trips), null);
		Main main = StartSession();
		Until(() -> Field(main, 1, 0).equals("Total=3"));
	}
}
