package au.lorronia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import au.quatetia.EMDebug;

import com.quametro.android_utilities.BuildConfig;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's local SQLite store: one database shared by every caller. No method throws; errors are
 * logged and reported through the return value.
 */
public final class EMLocalRequest
{
	private static final String __DATABASE_NAME = "EMLocalRequest.db";

	private static Context __context;
	private static SQLiteOpenHelper __helper;

	private EMLocalRequest() { }

	/**
	 * Opens the store for the application of the given context; calling it again for the same
	 * application does nothing.
	 */
	public static synchronized void _Setup(Context context)
	{
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (app == __context) return;
		__context = app;
		__helper = new SQLiteOpenHelper(app, __DATABASE_NAME, null, Integer.parseInt(BuildConfig._DATABASE_VERSION))
		{
			@Override
			public void onCreate(SQLiteDatabase db) { }

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
		};
	}

	public static Context _GetContext()
	{
		return __context;
	}

	public static boolean _CreateTable(String table, HashMap<String, String> columns)
	{
		List<String> defs = new ArrayList<>();
		for (Map.Entry<String, String> column : columns.entrySet())
		{
			defs.add(column.getKey() + " " + column.getValue());
		}
		return _CreateTable(table, defs.toArray(new String[0]));
	}

	public static boolean _CreateTable(String table, String[] columnDefinitions)
	{
		return _Perform("CREATE TABLE IF NOT EXISTS " + table + " (" + TextUtils.join(", ", columnDefinitions) + ")");
	}

	public static <T> List<T> _Load(String table, String columns)
	{
		return _Load(table, columns, new String[0], "");
	}

	public static <T> List<T> _Load(String table, String columns, String[] columnNames)
	{
		return _Load(table, columns, columnNames, "");
	}

	/**
	 * SELECT columns (or the column names when columns is empty) FROM table, followed by the given
	 * SQL tail as written.
	 *
	 * @return the rows as HashMap of String values, or null when no row matches or the query fails
	 */
	public static synchronized <T> List<T> _Load(String table, String columns, String[] columnNames, String tail)
	{
		String cols = columns != null && !columns.isEmpty() ? columns : TextUtils.join(",", columnNames);
		String sql = "SELECT " + cols + " FROM " + table + " " + (tail == null ? "" : tail);
		List<Object> rows = new ArrayList<>();
		try (Cursor cursor = Database().rawQuery(sql, null))
		{
			while (cursor.moveToNext())
			{
				HashMap<String, String> row = new HashMap<>();
				for (int i = 0; i < cursor.getColumnCount(); i++)
				{
					// A float's text from the cursor keeps six digits only, so it is read in full.
					row.put(cursor.getColumnName(i), cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT
							? BigDecimal.valueOf(cursor.getDouble(i)).stripTrailingZeros().toPlainString() : cursor.getString(i));
				}
				rows.add(row);
			}
		}
		catch (Exception e)
		{
			EMDebug._E(EMLocalRequest.class.getName(), "_Load: ", sql, " ", "" + e);
			return null;
		}
		return rows.isEmpty() ? null : (List<T>) rows;
	}

	/**
	 * Inserts each row, writing the given columns that the row holds (every key when columns is
	 * null), so that absent columns take their defaults. Empty rows are skipped.
	 *
	 * @return null when every row was written, otherwise the errors
	 */
	public static synchronized <T> List<T> _SaveV2(String table, List<? extends Map> rows, String[] columns)
	{
		List<Object> errors = new ArrayList<>();
		for (Map row : rows)
		{
			ContentValues values = Values(row, columns);
			if (values.size() == 0) continue;
			try
			{
				Database().insertOrThrow(table, null, values);
			}
			catch (Exception e)
			{
				errors.add(e);
			}
		}
		return errors.isEmpty() ? null : (List<T>) errors;
	}

	/**
	 * Updates the row whose keyColumn matches each row's value, inserting the row when none does.
	 *
	 * @return null when every row was written, otherwise the errors
	 */
	public static synchronized <T> List<T> _UpdateAndSaveV2(String table, String keyColumn, List<? extends Map> rows, String[] columns)
	{
		List<Object> errors = new ArrayList<>();
		for (Map row : rows)
		{
			ContentValues values = Values(row, columns);
			if (values.size() == 0) continue;
			try
			{
				Object key = row.get(keyColumn);
				if (Database().update(table, values, keyColumn + " = ?", new String[]{String.valueOf(Value(key))}) == 0)
				{
					Database().insertOrThrow(table, null, values);
				}
			}
			catch (Exception e)
			{
				errors.add(e);
			}
		}
		return errors.isEmpty() ? null : (List<T>) errors;
	}

	public static synchronized boolean _Perform(String sql)
	{
		try
		{
			Database().execSQL(sql);
			return true;
		}
		catch (Exception e)
		{
			EMDebug._E(EMLocalRequest.class.getName(), "_Perform: ", sql, " ", "" + e);
			return false;
		}
	}

	/**
	 * Empties every table of the store except the given ones: their rows go, the tables stay.
	 */
	public static synchronized void _Clear(List<String> keepTables)
	{
		List<HashMap<String, String>> tables = _Load("sqlite_master", "name", new String[0],
				"WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'");
		if (tables == null) return;
		for (HashMap<String, String> table : tables)
		{
			if (!keepTables.contains(table.get("name")))
			{
				_Perform("DELETE FROM " + table.get("name"));
			}
		}
	}

	private static SQLiteDatabase Database()
	{
		return __helper.getWritableDatabase();
	}

	private static ContentValues Values(Map row, String[] columns)
	{
		ContentValues values = new ContentValues();
		Iterable<Object> keys = columns != null ? Arrays.asList((Object[]) columns) : new ArrayList<Object>(row.keySet());
		for (Object key : keys)
		{
			if (!row.containsKey(key)) continue;
			Object v = Value(row.get(key));
			if (v == null) values.putNull((String) key);
			else values.put((String) key, v.toString());
		}
		return values;
	}

	private static Object Value(Object value)
	{
		if (value instanceof Boolean) return (Boolean) value ? "1" : "0";
		return value;
	}
}
