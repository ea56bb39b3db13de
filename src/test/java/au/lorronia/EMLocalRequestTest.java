/*
 * Exercises the local SQL store on one Units table: saving rows, loading them with filters,
 * update-or-insert, raw statements and clearing. Rows go in as maps limited to the given column
 * names and come back as maps of strings. _Load gives null when no row matches, and _Perform
 * reports a failed statement as false.
 */
package au.lorronia;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EMLocalRequestTest
{
	@Before
	public void setUp()
	{
		EMLocalRequest._Setup(RuntimeEnvironment.getApplication());
		// i_isOn defaults to 1, so a row saved without that column counts as on.
		EMLocalRequest._CreateTable("Units", new String[]{"idUnit INTEGER PRIMARY KEY", "sName TEXT DEFAULT NULL", "i_isOn INTEGER DEFAULT 1"});
	}

	static HashMap<String, Object> Row(Object... kv)
	{
		HashMap<String, Object> row = new HashMap<>();
		// Reads the arguments as key, value pairs, so the count must be even.
		for (int i = 0; i < kv.length; i += 2) row.put((String) kv[i], kv[i + 1]);
		return row;
	}

	@Test
	public void createSaveLoadUpdateDeleteClear()
	{
		String[] cols = {"idUnit", "sName", "i_isOn"};
		// Null means success. "extra" is not among the columns and is dropped, and false is stored
		// as 0, so only Truck matches i_isOn = 1.
		assertNull(EMLocalRequest._SaveV2("Units", Arrays.asList(Row("idUnit", 1, "sName", "Truck", "extra", "x"), Row("idUnit", 2, "sName", "Van", "i_isOn", false), new HashMap<>()), cols));
		List<HashMap<String, String>> on = EMLocalRequest._Load("Units", "*", new String[0], "WHERE i_isOn = 1");
		assertEquals(1, on.size());
		assertEquals("Truck", on.get(0).get("sName"));
		assertFalse(on.get(0).containsKey("extra"));

		// Saving idUnit 1 again breaks the primary key, so the result is not null.
		assertNotNull(EMLocalRequest._SaveV2("Units", Collections.singletonList(Row("idUnit", 1)), cols));
		// The update changes row 2's name and inserts row 3. Row 2 keeps its i_isOn of 0, as the
		// check below confirms.
		assertNull(EMLocalRequest._UpdateAndSaveV2("Units", "idUnit", Arrays.asList(Row("idUnit", 2, "sName", "Bus"), Row("idUnit", 3, "sName", "Car")), cols));
		List<HashMap<String, String>> names = EMLocalRequest._Load("Units", "", new String[]{"sName", "i_isOn"}, "ORDER BY idUnit");
		assertEquals(Arrays.asList("Truck", "Bus", "Car"), Arrays.asList(names.get(0).get("sName"), names.get(1).get("sName"), names.get(2).get("sName")));
		assertEquals("0", names.get(1).get("i_isOn"));

		assertTrue(EMLocalRequest._Perform("DELETE FROM Units WHERE idUnit = 3"));
		// An aggregate counts as a field string, and its alias becomes the key of the single row.
		List<HashMap<String, String>> count = EMLocalRequest._Load("Units", "COUNT(0) AS count");
		assertEquals("2", count.get(0).get("count"));
		assertNull(EMLocalRequest._Load("Units", "*", new String[0], "WHERE idUnit = 9"));
		// A statement on a missing table returns false rather than throwing.
		assertFalse(EMLocalRequest._Perform("DELETE FROM Nothing"));

		// After _Clear with an empty list, Units has no rows but still exists.
		EMLocalRequest._Clear(new ArrayList<>());
		assertNull(EMLocalRequest._Load("Units", "*"));
		assertTrue("the emptied table stays", EMLocalRequest._Perform("DELETE FROM Units"));
	}
}
