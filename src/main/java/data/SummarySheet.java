/*
 * Stores the summary sheets and the fields shown on each in two local SQLite tables, and seeds
 * defaults when a table holds nothing. The sheet and field loaders each create their table, read
 * it with an optional i_isOn = 1 filter ordered by i_sortId, and seed and then reread when nothing
 * is stored. Each s_filterStr is a SQL condition that the owning data class turns into a WHERE
 * clause, as Routes._LoadLocalData does, with * meaning no condition. Edits go back through
 * _UpdateAndSaveV2, keyed by s_classId for sheets and i_id for fields, and _ClearData drops both
 * tables so the next loads seed them again.
 */
package data;

import au.lorronia.EMLocalRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SummarySheet {
    private static final String SHEET_TABLE_NAME = "SummarySheet";
    /**
     * Field rows point to their sheet through s_sheetId, which holds that sheet's s_classId.
     */
    private static final String FIELDS_TABLE_NAME = "SumaryFields";

    /**
     * Passed whole to _CreateTable; i_refreshRate becomes 30 when a row omits it.
     */
    private static final String[] SHEET_TABLE_COLUMNS = new String[] {
         "i_sortId INTEGER",
         "s_name TEXT",
         "s_classId TEXT PRIMARY KEY",
         "i_refreshRate INTEGER DEFAULT 30",
         "i_isOn INTEGER",
         "i_siteDescription INTEGER DEFAULT null"
    };
    /**
     * i_id is the key _SaveFieldsChanges matches on. Seeded rows omit it, so SQLite assigns it as
     * the INTEGER PRIMARY KEY. i_isOn defaults to 1, so seeded fields start enabled.
     */
    private static final String[] SHEET_FIELD_TABLE_COLUMNS = new String[] {
         "i_id INTEGER PRIMARY KEY",
         "s_sheetId TEXT",
         "i_sortId INTEGER",
         "s_name TEXT",
         "s_filterStr TEXT",
         "i_value TEXT DEFAULT ''",
         "i_isOn INTEGER DEFAULT 1",
         "s_image TEXT DEFAULT ''"
    };

    /**
     * Returns enabled sheets only, by i_sortId; _LoadSheets returns disabled ones too.
     */
    public static List<HashMap<String, Object>> _LoadAvailableSheets() {
        return LoadDeviceSheets(false);
    }
    public static List<HashMap<String, Object>> _LoadSheets() {
        return LoadDeviceSheets(true);
    }
    private static List<HashMap<String, Object>> LoadDeviceSheets(boolean all) {
        EMLocalRequest._CreateTable(SHEET_TABLE_NAME, SHEET_TABLE_COLUMNS);

        // all=false gives WHERE i_isOn = 1 ORDER BY i_sortId; all=true leaves just ORDER BY
        // i_sortId.
        String filter = all ? "" : String.format("WHERE %s = 1", "i_isOn");
        filter = String.format("%s ORDER BY %s", filter, "i_sortId");
        List returnedArray = EMLocalRequest._Load(SHEET_TABLE_NAME, "*", new String[0], filter);
        // Defaults go only into an empty table. Sheets that are all switched off stay off.
        if (returnedArray == null && EMLocalRequest._Load(SHEET_TABLE_NAME, "*") != null) returnedArray = new ArrayList<HashMap<String, Object>>();
        // Seeds four sheets. Routes starts switched off with a refresh rate of 120, the others
        // take the column default of 30, and only Units sets i_siteDescription.
        if (returnedArray == null) {
            returnedArray = new ArrayList<HashMap<String, Object>>();

            HashMap value = new HashMap();
            value.put("i_sortId", "0");
            value.put("s_name", "Unidades");
            value.put("s_classId", "Units");
            value.put("i_isOn", "1");
            value.put("i_siteDescription", "0");

            returnedArray.add(value);


            value = new HashMap();
            value.put("i_sortId", "1");
            value.put("s_name", "Alertas");
            value.put("s_classId", "Alerts");
            value.put("i_isOn", "1");
            returnedArray.add(value);

            value = new HashMap();
            value.put("i_sortId", "2");
            value.put("s_name", "Comandos");
            value.put("s_classId", "Commands");
            value.put("i_isOn", "1");
            returnedArray.add(value);

            value = new HashMap();
            value.put("i_sortId", "3");
            value.put("s_name", "Rutas");
            value.put("s_classId", "Routes");
            value.put("i_isOn", "0");
            value.put("i_refreshRate", "120");
            returnedArray.add(value);


            EMLocalRequest._SaveV2(SHEET_TABLE_NAME, returnedArray, null);
            // The reread uses the same filter, so a first _LoadAvailableSheets returns only the
            // three sheets seeded as on.
            returnedArray = EMLocalRequest._Load(SHEET_TABLE_NAME, "*", new String[0], filter);
        }

        return returnedArray;
    }
    /**
     * Returns the enabled fields of one sheet, by i_sortId; _LoadFields includes disabled ones.
     */
    public static List<HashMap<String, Object>> _LoadAvailableFields(String forId) {
        return LoadDeviceSheetFields(forId, false);
    }
    public static List<HashMap<String, Object>> _LoadFields(String forId) {
        return LoadDeviceSheetFields(forId, true);
    }
    private static List<HashMap<String, Object>> LoadDeviceSheetFields(String forId, boolean all) {
        EMLocalRequest._CreateTable(FIELDS_TABLE_NAME, SHEET_FIELD_TABLE_COLUMNS);

        // forId "Routes" with all=false gives WHERE s_sheetId ='Routes' AND i_isOn = 1 ORDER BY
        // i_sortId.
        String filter = String.format("WHERE %s ='%s'", "s_sheetId", forId);
        filter = String.format("%s %s", filter, all ? "" : String.format("AND %s = 1", "i_isOn"));
        filter = String.format("%s ORDER BY i_sortId", filter);
        List returnedArray = EMLocalRequest._Load(FIELDS_TABLE_NAME, "*", new String[0], filter);
        // Defaults go only into an empty table. A sheet whose fields are all switched off, or that
        // has none, gets no fields.
        if (returnedArray == null && EMLocalRequest._Load(FIELDS_TABLE_NAME, "*") != null) returnedArray = new ArrayList<HashMap<String, Object>>();
        // Seeding writes the fields of all four sheets at once, so the first call for any sheet
        // fills the table for every sheet. Each sheet gets a Total field with filter *. The Routes
        // fields count Estado 3 and Estado 4 rows through Routes._LoadLocalData.
        if (returnedArray == null) {
            returnedArray = new ArrayList<HashMap<String, Object>>();

            HashMap value = new HashMap();
            value.put("s_sheetId", "Units");
            value.put("i_sortId", "0");
            value.put("s_name", "Total");
            value.put("s_filterStr", "*");
            value.put("s_image", "unidad_normal");
            returnedArray.add(value);

            value = new HashMap();
            value.put("s_sheetId", "Units");
            value.put("i_sortId", "1");
            value.put("s_name", "En movimiento");

        value.put("s_filterStr", "parado = 0");
            value.put("s_image", "unidad_normal");
            returnedArray.add(value);

            value = new HashMap();
            value.put("s_sheetId", "Units");
            value.put("i_sortId", "2");
            value.put("s_name", "Parado");
            value.put("s_filterStr", "parado = 1");
            value.put("s_image", "unidad_parado");
            returnedArray.add(value);

            value = new HashMap();
            value.put("s_sheetId", "Units");
            value.put("i_sortId", "3");
            value.put("s_name", "Parado con motor encendido");
            value.put("s_filterStr", "parado = 1 AND b_engineOn = 1");
            value.put("s_image", "unidad_paradomotorencendido");
            returnedArray.add(value);

            value = new HashMap();
            value.put("s_sheetId", "Alerts");
            value.put("i_sortId", "0");
            value.put("s_name", "Total");
            value.put("s_filterStr", "*");
            value.put("s_image", "alerta");
            returnedArray.add(value);

            value = new HashMap();
            value.put("s_sheetId", "Alerts");
            value.put("i_sortId", "1");
            value.put("s_name", "General");
            value.put("s_filterStr", "idCategoria = 1 AND prop_Favorito = 0");
            value.put("s_image", "alerta_general");
            returnedArray.add(value);

            value = new HashMap();
            value.put("s_sheetId", "Alerts");
            value.put("i_sortId", "2");
            value.put("s_name", "Seguridad");
            value.put("s_filterStr", "idCategoria = 2 AND prop_Favorito = 0");
            value.put("s_image", "alerta_seguridad");
            returnedArray.add(value);

            value = new HashMap();
            value.put("s_sheetId", "Alerts");
            value.put("i_sortId", "3");
            value.put("s_name", "Ruta");
            value.put("s_filterStr", "idCategoria = 3 AND prop_Favorito = 0");
            value.put("s_image", "alerta_rutas");
            returnedArray.add(value);

            value = new HashMap();
            value.put("s_sheetId", "Alerts");
            value.put("i_sortId", "4");
            value.put("s_name", "Favoritos");
            value.put("s_filterStr", "prop_Favorito = 1");
            value.put("s_image", "alerta_favorito");
            returnedArray.add(value);



            value = new HashMap();
            value.put("s_sheetId", "Commands");
            value.put("i_sortId", "0");
            value.put("s_name", "Total");
            value.put("s_filterStr", "*");
            value.put("s_image", "comunicacion_general");
            returnedArray.add(value);

            value = new HashMap();
            value.put("s_sheetId", "Commands");
            value.put("i_sortId", "1");
            value.put("s_name", "Control de motor");
            value.put("s_filterStr", "pro_IdTipoComunicacion = 5 OR pro_IdTipoComunicacion = 6");
            value.put("s_image", "comunicacion_general");
            returnedArray.add(value);

            value = new HashMap();
            value.put("s_sheetId", "Commands");
            value.put("i_sortId", "2");
            value.put("s_name", "Fallo en la respuesta");
            value.put("s_filterStr", "pro_Respuesta = 0");
            value.put("s_image", "comunicacion_falla_2");
            returnedArray.add(value);

            value = new HashMap();
            value.put("s_sheetId", "Commands");
            value.put("i_sortId", "3");
            value.put("s_name", "Sin leer");
            value.put("s_filterStr", "pro_Respuesta >-1 AND read = 0");
            value.put("s_image", "comunicacion_ok_1");
            returnedArray.add(value);

            value = new HashMap();
            value.put("s_sheetId", "Commands");
            value.put("i_sortId", "4");
            value.put("s_name", "Esperando respuesta");
            value.put("s_filterStr", "pro_Respuesta = -1");
            value.put("s_image", "comunicacion_general");
            returnedArray.add(value);

            value = new HashMap();
            value.put("s_sheetId", "Routes");
            value.put("i_sortId", "0");
            value.put("s_name", "Total");
            value.put("s_filterStr", "*");
            value.put("s_image", "unidad_normal");
            returnedArray.add(value);

            value = new HashMap();
            value.put("s_sheetId", "Routes");
            value.put("i_sortId", "1");
            value.put("s_name", "A tiempo");
            value.put("s_filterStr", "Estado = 3");
            value.put("s_image", "unidad_normal");
            returnedArray.add(value);

            value = new HashMap();
            value.put("s_sheetId", "Routes");
            value.put("i_sortId", "2");
            value.put("s_name", "Tarde");
            value.put("s_filterStr", "Estado = 4");
            value.put("s_image", "unidad_normal");
            returnedArray.add(value);


            EMLocalRequest._SaveV2(FIELDS_TABLE_NAME, returnedArray, null);
            // As with sheets, the reread keeps the forId and i_isOn filter, so only this sheet's
            // seeded fields come back.
            returnedArray = EMLocalRequest._Load(FIELDS_TABLE_NAME, "*", new String[0], filter);
        }

        return returnedArray;
    }

    /**
     * Each row must carry the s_classId that _UpdateAndSaveV2 matches on.
     */
    public static void _SaveSheetChanges(List<HashMap<String, Object>> data) {
        EMLocalRequest._UpdateAndSaveV2(SHEET_TABLE_NAME, "s_classId", data, null);
    }
    /**
     * Each row must carry the i_id it was read with from the table.
     */
    public static void _SaveFieldsChanges(List<HashMap<String, Object>> data) {
        EMLocalRequest._UpdateAndSaveV2(FIELDS_TABLE_NAME, "i_id", data, null);
    }

    /**
     * Sets i_siteDescription on the Units sheet row only. id goes into the statement unquoted, so
     * it must be text that SQL reads as a value, such as a number.
     */
    public static void _SaveSiteChange(String id) {
        EMLocalRequest._Perform(String.format("UPDATE %s SET %s = " + id + " WHERE %s = '%s'", SHEET_TABLE_NAME, "i_siteDescription", "s_classId", "Units"));

    }

    /**
     * Once both tables are dropped, the next loads recreate them and seed the defaults again.
     */
    public static void _ClearData() {
        EMLocalRequest._Perform(String.format("DROP TABLE %s", SHEET_TABLE_NAME));
        EMLocalRequest._Perform(String.format("DROP TABLE %s", FIELDS_TABLE_NAME));
    }
}
