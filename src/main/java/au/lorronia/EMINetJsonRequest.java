package au.lorronia;

import java.util.HashMap;
import java.util.Map;

/**
 * Listener forms of EMNetJsonRequest that take the parsed item as a HashMap.
 */
public interface EMINetJsonRequest
{
	interface EMIOnJsonItemParsed extends EMJsonParser.AUIParseEvent
	{
		void ItemParsed(HashMap<String, Object> itemInfo, int pos);

		@Override
		default void _OnItemParsed(Map<String, Object> item, int position) throws Exception
		{
			ItemParsed((HashMap<String, Object>) item, position);
		}
	}
}
