/*
 * Against the shared test server of ServerTest, signs in, loads units and then alerts, and checks
 * the alert list, its headers and one item. It also checks that a repeat load adds nothing past
 * the saved cursor, and that marking an alert read stores the server's answer locally.
 */
package data;

import static org.junit.Assert.*;

import au.lorronia.EMLocalRequest;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AlertsTest extends ServerTest
{
	@Test
	public void listNewerThanCursorAndMarkOneRead()
	{
		SignIn();
		// Units are loaded before alerts; the alert item then carries the unit name ECO-02.
		Call(h -> Units._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		Call(h -> Alerts._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		List<HashMap<String, Object>> list = Alerts._LoadFilteredData("*");
		assertEquals("7003", list.get(0).get("idAlerta"));
		assertEquals(3, list.size());
		assertEquals(3, Alerts._GetHeaders("*").size());
		assertEquals("ECO-02", Alerts._GetItem("2", "*").get(0).get("sName"));

		// Nothing is newer than the cursor now: the next call adds nothing and keeps the rows.
		Call(h -> Alerts._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		assertEquals(3, Alerts._LoadFilteredData("*").size());

		// The second value handed to the callback is the server's answer "2", which is also stored
		// in Respuesta.
		assertEquals("2", Call(h -> Alerts._SetAlertAsRead("7001", h))[1]);
		List<HashMap<String, String>> read = EMLocalRequest._Load("Alerts", "Respuesta", new String[0], "WHERE idAlerta = 7001");
		assertEquals("2", read.get(0).get("Respuesta"));
	}
}
