/*
 * Checks the first data load against the local test server: units, sites, interactions, user
 * configuration and alerts fill their local tables and return sheet counts. It also checks that a
 * failed reload keeps what the first load cached. Each network call goes through Call, whose array
 * holds {identifier, result, error}.
 */
package data;

import static org.junit.Assert.*;

import au.lorronia.EMLocalRequest;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BaseLoadTest extends ServerTest
{
	/**
	 * Joins each count row as name=value; so a whole sheet compares in one assert. For example,
	 * rows Total 3 and Parado 2 give "Total=3;Parado=2;".
	 */
	static String Counts(List<HashMap<String, Object>> fields)
	{
		StringBuilder s = new StringBuilder();
		for (HashMap<String, Object> f : fields) s.append(f.get("s_name")).append('=').append(f.get("i_value")).append(';');
		return s.toString();
	}

	@Test
	public void baseLoadFillsTablesAndSheetCounts()
	{
		SignIn();
		Object[] units = Call(h -> Units._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		assertNull(units[2]);
		assertEquals("Total=3;En movimiento=1;Parado=2;Parado con motor encendido=1;", Counts((List<HashMap<String, Object>>) units[1]));
		Until(() -> PointOfInteresting._FindPOI("501") != null);
		assertEquals("Almacén Norte", PointOfInteresting._FindPOI("501").get("Nombre"));

		assertNull(Call(Alerts::_LoadInteractions)[2]);
		assertEquals("Exceso de velocidad", Alerts._GetInteractionName("12"));
		assertNull(Call(UserConfiguration::_LoadConfigUser)[2]);
		assertEquals("4", UserConfiguration.LoadUserConfig().get("3").get("IdSonido"));
		assertEquals(2, EMLocalRequest._Load("userConfiguration", "*").size());

		Object[] alerts = Call(h -> Alerts._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		assertEquals(3, EMLocalRequest._Load("Alerts", "*").size());
		assertTrue(Counts((List<HashMap<String, Object>>) alerts[1]).startsWith("Total=3;"));
		// Only the first 8 characters are compared, exactly the length of "Total=3;", so the local
		// reload must report the same total as the network load.
		assertEquals("Total=3;", Counts(Units._LoadLocalData()).substring(0, 8));
	}

	@Test
	public void failedBaseCallKeepsCachedUnits()
	{
		SignIn();
		Call(h -> Units._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		server.Stop();
		Object[] res = Call(h -> Units._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		assertNotNull(res[2]);
		assertNull(res[1]);
		assertEquals("ECO-01", Units._GetUnitNameFromId("101"));
	}
}
