/*
 * Checks the commands screen against the local test server: filtered rows shown newest first, and
 * a pending command shown at once, then updated with its server id and answer. It also covers lost
 * tasks cleared when Main starts a session, a date without milliseconds shown as stored, and a
 * sent-command broadcast on an empty list. Load first gives each test signed-in units, task types
 * and commands.
 */
package ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import au.lorronia.EMLocalRequest;

import com.quatatia.spheregt.R;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import data.Commands;
import data.SummarySheet;
import data.Units;

public class CommandsVCTest extends ScreenTest
{
	static String Row(ListView list, int position)
	{
		// A fresh row view is built for the position, with no recycled view, and its task text is
		// read.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.summary_command_task)).getText().toString();
	}

	void Load()
	{
		SignIn();
		Call(h -> Units._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		Call(Commands::_LoadAvailableTasks);
		Call(h -> Commands._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
	}

	@Test
	public void commandsOfTheFilterNewestFirst()
	{
		Load();
		// The filter string is a condition on the Commands table; only one command has answer 0.
		CommandsVC vc = Open(CommandsVC.class, With(CommandsVC.class, "s_sheetId", "Commands", "s_filterStr", "pro_Respuesta = 0"));
		ListView list = vc.findViewById(R.id.commands_itemList);
		assertEquals(1, list.getAdapter().getCount());
		vc = Open(CommandsVC.class, With(CommandsVC.class, "s_sheetId", "Commands", "s_filterStr", "*"));
		list = vc.findViewById(R.id.commands_itemList);
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 is the newer command: ECO-02 asking for its position, still without an answer.
		assertTrue(Row(list, 0), Row(list, 0).startsWith("Unidad: ECO-02\nFecha: "));
		assertTrue(Row(list, 0), Row(list, 0).endsWith("\nTarea: Solicitar posición\nRespuesta: Sin respuesta de la unidad"));
		assertTrue(Row(list, 1), Row(list, 1).endsWith("\nTarea: Paro de motor\nRespuesta: Motor detenido"));
	}

	@Test
	public void pendingCommandIsCreatedOnTopAndItsAnswerArrivesWithTheTenSecondRefresh()
	{
		Load();
		// Without a shown "Comandos" sheet the screen refreshes the commands itself.
		List<HashMap<String, Object>> sheets = SummarySheet._LoadSheets();
		for (HashMap<String, Object> s : sheets) if ("Commands".equals(s.get("s_classId"))) s.put("i_isOn", "0");
		SummarySheet._SaveSheetChanges(sheets);
		HashMap<String, String> pending = new HashMap<>();
		pending.put("_IdUnidad", "103");
		pending.put("_IdTipoComunicacion", "6");
		pending.put("_IdEmpresa", "3");
		CommandsVC vc = Open(CommandsVC.class, With(CommandsVC.class, "pendingCmd", pending));
		ListView list = vc.findViewById(R.id.commands_itemList);
		// The pending command is on top before any sync and has no Fecha line yet.
		assertEquals("Unidad: TRK-07\nTarea: Reanudar motor", Row(list, 0));
		// The row takes id 59 once the server accepts the command. While the answer is awaited,
		// the wait view is visible.
		Until(() -> "59".equals(((HashMap) list.getAdapter().getItem(0)).get("pro_IdTarea")));
		View sent = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, sent.findViewById(R.id.summary_command_answerWait).getVisibility());

		// The answer arrives through the screen's own refresh, so the wait allows 20 s. The date
		// line is stripped before comparing.
		Until(() -> "1".equals(((HashMap) list.getAdapter().getItem(0)).get("pro_Respuesta")), 20);
		assertEquals("Unidad: TRK-07\nTarea: Reanudar motor\nRespuesta: Comando ejecutado por la unidad", Row(list, 0).replaceAll("\nFecha: [^\n]*", ""));
	}

	@Test
	public void tasksLeftFromAnEarlierRunAreClearedOnSessionStart()
	{
		SignIn();
		Commands._ClearLostTasks();
		HashMap<String, String> lost = new HashMap<>();
		lost.put("pro_IdTarea", "-1");
		lost.put("pro_IdUnidad", "101");
		lost.put("pro_IdTipoComunicacion", "5");
		EMLocalRequest._SaveV2("Commands", java.util.Collections.singletonList(lost), null);
		try
		{
			java.lang.reflect.Field clean = Commands.class.getDeclaredField("__CLEAN");
			clean.setAccessible(true);
			// Clearing __CLEAN makes Main run its session-start cleanup again, after which the -1
			// row reads answer 0.
			clean.set(null, false);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
		Main main = Open(Main.class, null);
		Until(() -> main.findViewById(R.id.sheet_title) != null);
		List<HashMap<String, String>> rows = EMLocalRequest._Load("Commands", "pro_Respuesta", new String[0], "WHERE pro_IdTarea = -1");
		assertEquals("0", rows.get(0).get("pro_Respuesta"));
	}

	@Test
	public void aDateWithoutMillisecondsShowsAsReceivedAndAnEmptyFilterTakesASentCommand()
	{
		Load();
		EMLocalRequest._Perform("UPDATE Commands SET pro_FechaRegistro = '2026-01-05T10:00:00Z' WHERE pro_Respuesta = 0");
		ListView list = Open(CommandsVC.class, With(CommandsVC.class, "s_sheetId", "Commands", "s_filterStr", "pro_Respuesta = 0")).findViewById(R.id.commands_itemList);
		assertTrue(Row(list, 0), Row(list, 0).contains("\nFecha: 2026-01-05T10:00:00Z\n"));

		CommandsVC none = Open(CommandsVC.class, With(CommandsVC.class, "s_sheetId", "Commands", "s_filterStr", "pro_Respuesta = 9"));
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(none)
				.sendBroadcast(new android.content.Intent("OnCommandSent").putExtra("tmpId", "0").putExtra("netId", "60"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// No command matches answer 9, so the list never gets an adapter. The broadcast for tmpId
		// 0 must leave it that way.
		assertNull(((ListView) none.findViewById(R.id.commands_itemList)).getAdapter());
	}
}
