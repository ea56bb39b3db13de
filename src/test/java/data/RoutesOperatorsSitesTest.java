/*
 * Checks route headers and route points, operator listing and unit assignment, and site creation
 * against the local test server. Route tests start from LoadRoutes, which loads the units' sites
 * before the routes. Operator calls return nested maps whose answer sits under a key ending in
 * Result.
 */
package data;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RoutesOperatorsSitesTest extends ServerTest
{
	@Test
	public void routeHeadersRoutesAndPointInfo()
	{
		LoadRoutes();
		assertEquals(2, Routes._GetHeaders("*").size());
		assertEquals("Ruta Centro", Routes._GetItem("3", "*").get(0).get("NombreRuta"));
		// Asking for route "-1" still returns a row, whose Id is 9002.
		assertEquals("9002", Routes._GetItem("-1", "*").get(0).get("Id"));

		List<HashMap<String, Object>> points = (List<HashMap<String, Object>>) Call(h -> Routes._GetInfoRoutes("77", "9001", h))[1];
		assertEquals(3, points.size());
		assertEquals("Origen", points.get(0).get("NombrePunto"));
		assertEquals("2", points.get(1).get("iEstado"));
		// The second of the three points is the one flagged last, with Patio as its next point.
		assertEquals("1", points.get(1).get("isLast"));
		assertEquals("Patio", points.get(1).get("nextPoint"));
	}

	@Test
	public void operatorsAssignmentWithConfirmation()
	{
		SignIn();
		List<HashMap<String, Object>> ops = (List<HashMap<String, Object>>) Call(h -> Operators._ObtenerOperadoresEmpresa("3", h))[1];
		assertEquals("Luis Gómez Soto", ops.get(0).get("NombreCompleto"));
		assertEquals(3, ops.size());

		HashMap info = (HashMap) ((HashMap) Call(h -> Operators._ObtenerAsignacionUnidades("101", h))[1]).get("ObtenerAsingnacionUnidadesResult");
		assertEquals("40", info.get("IdOperador"));

		HashMap same = (HashMap) ((HashMap) Call(h -> Operators._AsignacionOperadorUnidad("101", "40", false, h))[1]).get("AsignacionOperadorUnidadResult");
		// Operator 40 is already reported on unit 101, so assigning that same pair answers -3.
		assertEquals("-3", same.get("Respuesta"));
		// Without confirmation, moving operator 40 to unit 102 answers -4 and names unit 101 as
		// the one it holds. The repeat with true answers 1, after which unit 101 reads Id 0.
		HashMap ask = (HashMap) ((HashMap) Call(h -> Operators._AsignacionOperadorUnidad("102", "40", false, h))[1]).get("AsignacionOperadorUnidadResult");
		assertEquals("-4", ask.get("Respuesta"));
		assertEquals("101", ask.get("IdUnidadAsignada"));
		HashMap done = (HashMap) ((HashMap) Call(h -> Operators._AsignacionOperadorUnidad("102", "40", true, h))[1]).get("AsignacionOperadorUnidadResult");
		assertEquals("1", done.get("Respuesta"));
		assertEquals("0", ((HashMap) ((HashMap) Call(h -> Operators._ObtenerAsignacionUnidades("101", h))[1]).get("ObtenerAsingnacionUnidadesResult")).get("Id"));
	}

	@Test
	public void sitesListAndCreate()
	{
		SignIn();
		assertEquals("1", Call(h -> PointOfInteresting._CreateSite(h, "Mi sitio", "80.0", "1", "", "-99.13", "19.43"))[1]);
		Call(h -> Units._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		Until(() -> PointOfInteresting._FindPOI("901") != null);
		// Site 901 is the one just created; it appears only once the units load brings in the
		// sites, so it is polled.
		assertEquals("Mi sitio", PointOfInteresting._FindPOI("901").get("Nombre"));
		assertEquals("Almacén Sur", PointOfInteresting._FindPOI("502").get("Nombre"));
	}

	@Test
	public void aStoredOperatorDateWithoutMillisecondsLoadsEveryOperatorAgain()
	{
		SignIn();
		Call(h -> Operators._ObtenerOperadoresEmpresa("3", h));
		au.lorronia.EMLocalRequest._Perform("UPDATE Operators SET Modificacion = '2026-01-05T10:00:00Z'");
		List<HashMap<String, Object>> ops = (List<HashMap<String, Object>>) Call(h -> Operators._ObtenerOperadoresEmpresa("3", h))[1];
		// A stored modification date without milliseconds must not break the next load; all three
		// operators come back.
		assertEquals(3, ops.size());
	}
}
