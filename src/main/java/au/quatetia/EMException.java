package au.quatetia;

/**
 * Error of the request layer, with the numbered step that failed.
 */
public class EMException extends Exception
{
	private final int __code;

	public EMException(int code, String message)
	{
		super(message);
		this.__code = code;
	}

	public EMException(int code, String message, Throwable cause)
	{
		super(message, cause);
		this.__code = code;
	}

	public int _GetCode()
	{
		return __code;
	}
}
