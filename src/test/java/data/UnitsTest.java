/*
 * Checks the unit queries after one units load: names and positions by id, the road points of the
 * last 55 minutes, and the stops, visits and alerts along that road. It also covers
 * reverse-geocoded addresses, tags, and a failing stops request that reports its own error.
 */
package data;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UnitsTest extends ServerTest
{
	@Test
	public void namesPositionsRoadStopsVisitsAddressesAndTags()
	{
		SignIn();
		Call(h -> Units._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		assertEquals("ECO-02", Units._GetUnitNameFromId("102"));
		assertNull(Units._GetUnitNameFromId("201"));
		assertEquals("19.433", Units._GetUnitPositionFromId("101").get(0).get("dLatitud"));

		Date now = new Date();
		List<HashMap<String, Object>> road = (List<HashMap<String, Object>>) Call(h ->
				Units._GetUnitRoadPoints("101", new Date(now.getTime() - 55 * 60000L), now, h))[1];
		assertEquals(4, road.size());
		assertEquals("45", road.get(0).get("iAngle"));
		String first = (String) road.get(0).get("idPosition"), last = (String) road.get(3).get("idPosition");

		HashMap<String, Object> stays = new HashMap<>();
		Until(() -> {
			// The request is issued only while nothing has arrived. Its handler fires once per
			// identifier, and the test waits for all three, keyed "1", "2" and "3".
			if (stays.isEmpty()) Units._GetRoadInfoForUnit("101", first, last, now.getTime() - 3600000L, now.getTime(), (id, r, e) -> stays.put((String) id, r));
			return stays.size() == 3;
		});
		assertEquals(1, ((List) stays.get("1")).size());
		assertEquals("501", ((HashMap) ((List) stays.get("2")).get(0)).get("idSitio"));
		assertEquals("ECO-01 excedió 40 km/h<br> Av. Reforma", ((HashMap) ((List) stays.get("3")).get(0)).get("Mensaje"));

		HashMap unit = Units._GetUnitFromId("103");
		List<HashMap<String, Object>> address = (List<HashMap<String, Object>>) Call(h -> Units._GetPositionUnit(unit, "19.4510", "-99.1210", h))[1];
		assertEquals("A 0 m de Patio", address.get(0).get("Ubicacion"));
		// The address is also written back onto the unit's own map.
		assertEquals("A 0 m de Patio", Units._GetUnitFromId("103").get("address"));

		Tags._LoadTags();
		// _LoadTags takes no handler, so the tag is polled until it holds its loaded text.
		Until(() -> Tags._GetTag(2) != null && "Arranque".equals(Tags._GetTag(2).get("tagUnity")));
		assertEquals("Arranque", Tags._GetTag(2).get("tagUnity"));
		assertEquals("Posición", Tags._GetTag(1).get("tagCommand"));
	}

	@Test
	public void aStopsRequestThatFailsReportsItsOwnError()
	{
		SignIn();
		server.Outage(true);
		Object[] res = Call(h -> Units._GetRoadInfoForUnit("101", "1", "2", 0, 1, h));
		assertNull(res[1]);
		assertEquals(9, ((au.quatetia.EMException) res[2])._GetCode());
	}
}
