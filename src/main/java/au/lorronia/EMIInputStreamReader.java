package au.lorronia;

import java.io.InputStream;

/**
 * Reads a response stream into the request's data type.
 */
@FunctionalInterface
public interface EMIInputStreamReader<T>
{
	T _Read(InputStream in, int contentLength, String contentType) throws Exception;
}
