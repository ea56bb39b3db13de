/*
 * A JSON variant of EMDataRequest that sets a JSON Content-Type header and parses the response
 * stream with EMJsonParser. Each parsed item goes to OnItemParsed, which first updates a running
 * maximum of one key at one level and then forwards the item to the listener. After parsing,
 * ParseDidEnd can reject the result when a status field is below a minimum. It saves an error and
 * returns the default result. RequestDidEnd reports to the delegate and then drops the delegate
 * and identifier, so one request notifies at most once.
 */
package au.lorronia;

import au.quatetia.EMDebug;
import au.quatetia.EMException;

import java.io.InputStream;
import java.util.Date;
import java.util.Map;

public class EMNetJsonRequest<ResultT, RequestT> extends EMDataRequest<ResultT, RequestT>
{
	//region EVENTS
	public interface AUItemEvent
	{
		void _OnItemParsed(Map<String, Object> item) throws Exception;
	}
	//endregion

	private AUItemEvent __itemEventListener;
	/**
	 * Takes precedence over __itemEventListener when both are set.
	 */
	private EMJsonParser.AUIParseEvent __parseEventListener;

	private final EMJsonParser __parser;
	private Exception __parseError;

	//region DATES (LastUpdate)
	private Object __maxValue;
	/**
	 * Only items reported with this level are compared against __maxValue.
	 */
	private int __valueLevel;
	private String __valueKey;
	//endregion

	//region VALIDATION
	private Integer __minStatus;
	private String __minStatusKey;
	//endregion

	//region CONSTRUCTOR
	public EMNetJsonRequest(String url)
	{
		super(url);
		// The parser routes each item to OnItemParsed and stores any parse error in __parseError.
		__parser = new EMJsonParser((map, idx) -> OnItemParsed(map, idx), jeErr -> __parseError = jeErr);

		__requestHeaders.put("Content-Type", "application/json;  charset=utf-8");

		_SetResponseReader((inStream, contentLength, contentType) -> Read(inStream, contentLength, contentType));
	}

	@Deprecated
	public EMNetJsonRequest(String url, boolean withUrlHeaders)
	{
		super(url, withUrlHeaders);
		__parser = new EMJsonParser((map, idx) -> OnItemParsed(map, idx), jeErr -> __parseError = jeErr);

		__requestHeaders.put("Content-Type", "application/json;  charset=utf-8");

		_SetResponseReader((inStream, contentLength, contentType) -> Read(inStream, contentLength, contentType));
	}
	//endregion

	private RequestT Read(InputStream inStream, int contentLength, String contentType) throws Exception
	{
		// The parser's result is cast unchecked to RequestT; the content length and type are not
		// used.
		return (RequestT) __parser.ParseStream(inStream);
	}

	@Override
	protected void RequestDidEnd(ResultT requestResult)
	{
		if (__delegate != null)
		{
			try
			{
				// If the delegate throws, it is called a second time with a null result and the
				// exception. Afterwards the delegate is cleared.
				__delegate.RequestEnd(__identifier, requestResult, GetError());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				__delegate.RequestEnd(__identifier, null, e);
			}
		}
		__delegate = null;
		__identifier = null;
	}

	@Override
	public EMNetJsonRequest<ResultT, RequestT> _SetIdentifier(Object identifier)
	{
		super._SetIdentifier(identifier);

		return this;
	}

	@Deprecated
	public EMNetJsonRequest<ResultT, RequestT> _OnItemParsed(AUItemEvent evtListener)
	{
		this.__itemEventListener = evtListener;
		return this;
	}

	public EMNetJsonRequest<ResultT, RequestT> _OnItemParsed(EMJsonParser.AUIParseEvent evtListener)
	{
		this.__parseEventListener = evtListener;
		return this;
	}

	private void OnItemParsed(Map<String, Object> map, int itemPosition) throws Exception
	{
		// Maximum tracking runs for every item, whether or not a listener is set.
		BuildMaxValue(map, itemPosition);
		if (__parseEventListener != null)
			__parseEventListener._OnItemParsed(map, itemPosition);
		else if (__itemEventListener != null)
			__itemEventListener._OnItemParsed(map);
	}

	//*** DATE (Last update use case) *************
	public EMNetJsonRequest<ResultT, RequestT> _SetStartValue(int level, Object value, String valueKey)
	{
		// The start value is the initial maximum, and its runtime type picks the comparison. With
		// null, the first matching item becomes the maximum.
		this.__valueLevel = level;
		this.__valueKey = valueKey;
		this.__maxValue = value;
		return this;
	}

	/**
	 * Compares by the type of the current maximum. A Number is compared as Long, a Date with
	 * after, and a String lexicographically. For example, with a maximum of "abc", an item value
	 * of "abd" gives compareTo < 0 and becomes the new maximum.
	 */
	private void BuildMaxValue(Map<String, Object> map, int itemLevel)
	{
		if (__valueKey == null || itemLevel != this.__valueLevel) return;

		Object itemValue = map.get(__valueKey);
		if (itemValue == null) return;

		if (__maxValue == null)
		{
			__maxValue = itemValue;
			return;
		}

		if (__maxValue instanceof Number)
		{
			// Both values are cast to Long, so this branch expects Long values.
			if ((Long)itemValue >  (Long)__maxValue)
			{
				__maxValue = itemValue;
			}
		}
		else if (__maxValue instanceof Date)
		{
			if (((Date )itemValue).after((Date) __maxValue))
			{
				__maxValue = itemValue;
			}
		}
		else if (__maxValue instanceof String)
		{
			if (((String )__maxValue).compareTo((String)itemValue) < 0)
			{
				__maxValue = itemValue;
			}
		}
		else EMDebug._W(getClass().getName(), "Tipo maximo no soportado:" + itemValue);
	}

	public Object _GetMaxValue()
	{
		return __maxValue;
	}

	//*** STATUS (Validation use case) ************
	public EMNetJsonRequest<ResultT, RequestT> _SetMinStatus(Integer minStatus, String statusKey)
	{
		__minStatus = minStatus;
		__minStatusKey = statusKey;
		return this;
	}

	/**
	 * Runs only when a status key is set. The status must be a String in a Map result. With a
	 * minimum of 1, a status of "0" or a missing status saves error 14 and returns
	 * __defaultResult. A null minimum skips the check.
	 */
	@Override
	protected ResultT ParseDidEnd(RequestT parseResult, String contentType)
	{
		if (__minStatusKey != null)
		{
			String statusValue = null;
			if (parseResult instanceof Map)
			{
				statusValue = (String) ((Map) parseResult).get(__minStatusKey);
			}

			if (__minStatus != null && (statusValue == null || Integer.parseInt(statusValue) < __minStatus))
			{
				SaveError(new EMException(14, "Status incorrecto: " + statusValue));
				return __defaultResult;
			}
		}

		return super.ParseDidEnd(parseResult, contentType);
	}
}
