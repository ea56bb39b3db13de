/*
 * Drives the command flow against the local test server and checks the Commands table row by row.
 * Task types load, a created task is queued and later gets its server id and answer, read flags
 * survive a sync, and a sync still reports counts when the server fails. Rows are read back
 * through Row and seeded directly through Save, so a test can plant dates, answers and read flags
 * the server never sent.
 */
package data;

import static org.junit.Assert.*;

import au.lorronia.EMLocalRequest;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CommandsTest extends ServerTest
{
	static String Row(String id, String column)
	{
		// Returns null while the Load gives null, so Until can keep polling for a row that a
		// background sync has not written yet.
		List<HashMap<String, String>> rows = EMLocalRequest._Load("Commands", "*", new String[0], "WHERE pro_IdTarea = " + id);
		return rows == null ? null : rows.get(0).get(column);
	}

	@Test
	public void typesCreateTaskSyncAnswerAndRemoveFromProcess()
	{
		SignIn();
		Call(h -> Units._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		Call(Commands::_LoadAvailableTasks);
		assertEquals("5,6,7", String.join(",", Commands._GetAvailableTasksIdentifiers()));
		assertEquals("Paro de motor", Commands._GetTask("5").get("pro_Nombre"));

		Call(h -> Commands._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		assertEquals(2, Commands._LoadFilteredData("*").size());

		HashMap<String, String> task = new HashMap<>();
		task.put("_IdUnidad", "102");
		task.put("_IdTipoComunicacion", "6");
		task.put("_IdEmpresa", "3");
		HashMap<String, String> correlated = new HashMap<>();
		correlated.put("pro_IdTipoComunicacion", "6");
		Object[] queued = Call(h -> Commands._CreateTask(task, correlated, RuntimeEnvironment.getApplication(), h));
		// The identifier slot of Call's array holds "Queued" here, not a server id.
		assertEquals("Queued", queued[0]);
		Until(() -> Row("59", "pro_IdUnidad") != null);
		// Row 59 is polled because it is written after the queued callback; at this point its
		// answer is still "-1".
		assertEquals("-1", Row("59", "pro_Respuesta"));

		// The unit answers a second later; a sync then shows it unread.
		try { Thread.sleep(1100); } catch (InterruptedException ignored) { }
		List<HashMap<String, Object>> counts = (List<HashMap<String, Object>>) Call(h -> Commands._LoadNetworkData(RuntimeEnvironment.getApplication(), h))[1];
		assertEquals("1", Row("59", "pro_Respuesta"));
		assertEquals("0", Row("59", "read"));
		// Index 3 of the sheet counts is the unread entry, so one unread answer reads "Sin
		// leer=1".
		assertEquals("Sin leer=1", counts.get(3).get("s_name") + "=" + counts.get(3).get("i_value"));

		assertEquals("1", Call(h -> Commands._SetCommandAsRead("59", h))[1]);
		assertEquals("1", Row("59", "read"));
		Call(h -> Commands._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		// A later sync must not turn the local read flag back to "0".
		assertEquals("1", Row("59", "read"));
	}

	static void Save(String id, String registered, String answer, String read)
	{
		HashMap<String, String> row = new HashMap<>();
		row.put("pro_IdTarea", id);
		row.put("pro_FechaRegistro", registered);
		row.put("pro_Respuesta", answer);
		row.put("read", read);
		// Writes one row straight to the local table without the server, so a test controls its
		// registration date, answer and read flag.
		EMLocalRequest._SaveV2("Commands", java.util.Collections.singletonList(row), null);
	}

	@Test
	public void aStoredDateWithoutMillisecondsAndAServerDownStillAnswerTheCaller()
	{
		SignIn();
		Call(h -> Commands._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		Save("900", "2026-01-05T10:00:00Z", "1", "1");
		server.Outage(true);
		Object[] res = Call(h -> Commands._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		assertNotNull(res[2]);
		// Even with the error set, the result slot still carries the sheet counts, starting with
		// Total.
		assertEquals("Total", ((List<HashMap<String, Object>>) res[1]).get(0).get("s_name"));
	}

	@Test
	public void aNewTaskTakesAFreeLocalIdAndSeveralTasksAreMarkedRead()
	{
		SignIn();
		Call(h -> Units._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		Call(h -> Commands._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		// Task 0 has its server id already; task -1 still waits for its own.
		Save("-1", null, "-1", "1");
		HashMap<String, String> task = new HashMap<>();
		task.put("_IdUnidad", "102");
		task.put("_IdTipoComunicacion", "6");
		task.put("_IdEmpresa", "3");
		assertEquals("Queued", Call(h -> Commands._CreateTask(task, new HashMap<>(), RuntimeEnvironment.getApplication(), h))[0]);

		Save("901", "2026-01-05T10:00:00.000Z", "1", "0");
		Save("902", "2026-01-05T10:01:00.000Z", "1", "0");
		// Several ids go as one comma-separated string, and each listed row must end up read.
		assertEquals("1", Call(h -> Commands._SetCommandAsRead("901,902", h))[1]);
		assertEquals("1", Row("901", "read"));
		assertEquals("1", Row("902", "read"));
	}
}
