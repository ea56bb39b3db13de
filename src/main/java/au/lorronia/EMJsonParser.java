package au.lorronia;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Streaming JSON parser: objects become HashMap, arrays ArrayList, scalars String (booleans "1"/"0")
 * and null stays null. Each object is handed to the item listener with its nesting level (the root
 * is 0) once it is complete, before it is attached to its parent.
 */
public class EMJsonParser
{
	public interface AUIParseEvent
	{
		void _OnItemParsed(Map<String, Object> item, int position) throws Exception;
	}

	public interface AUIParseError
	{
		void _OnParseError(Exception e);
	}

	private final AUIParseEvent __onItem;
	private final AUIParseError __onError;

	public EMJsonParser(AUIParseEvent onItem, AUIParseError onError)
	{
		this.__onItem = onItem;
		this.__onError = onError;
	}

	/**
	 * @return the parsed root, or null after a parse error, which goes to the error listener
	 */
	public Object ParseStream(InputStream in) throws Exception
	{
		try (JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
		{
			return ReadValue(reader, 0);
		}
		catch (Exception e)
		{
			if (__onError != null) __onError._OnParseError(e);
			return null;
		}
	}

	private Object ReadValue(JsonReader reader, int level) throws Exception
	{
		JsonToken token = reader.peek();
		switch (token)
		{
			case BEGIN_OBJECT:
				HashMap<String, Object> map = new HashMap<>();
				reader.beginObject();
				while (reader.hasNext())
				{
					String name = reader.nextName();
					map.put(name, ReadValue(reader, level + 1));
				}
				reader.endObject();
				if (__onItem != null) __onItem._OnItemParsed(map, level);
				return map;
			case BEGIN_ARRAY:
				List<Object> list = new ArrayList<>();
				reader.beginArray();
				while (reader.hasNext())
				{
					list.add(ReadValue(reader, level + 1));
				}
				reader.endArray();
				return list;
			case BOOLEAN:
				return reader.nextBoolean() ? "1" : "0";
			case NULL:
				reader.nextNull();
				return null;
			default:
				return reader.nextString();
		}
	}
}
