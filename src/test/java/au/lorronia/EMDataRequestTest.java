/*
 * Uploads a multipart request to MockWebServer: form fields first, then a file streamed with its
 * given length. It checks the body text, the progress reports and that a stream returning short
 * reads still sends every byte. _SetBackgound(false) keeps the request on the calling thread, so
 * the server already holds the request when _Build returns.
 */
package au.lorronia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EMDataRequestTest
{
	@Test
	public void multipartUploadSendsFieldsAndFileWithRisingProgress() throws Exception
	{
		MockWebServer server = new MockWebServer();
		server.enqueue(new MockResponse().setBody("{\"ok\":\"1\"}"));
		server.start();
		byte[] file = new byte[5000];
		// A repeating a to z pattern keeps the bytes printable, so the whole file can be searched
		// for in the body as a string.
		for (int i = 0; i < file.length; i++) file[i] = (byte) ('a' + i % 26);
		List<Integer> progress = new ArrayList<>();
		EMNetJsonRequest<Object, HashMap<String, Object>> req = new EMNetJsonRequest<>(server.url("/upload").toString());
		req._AddStream(new ByteArrayInputStream(file), "photo.jpg", "image", file.length)
				._OnProgress((id, p, e) -> progress.add(p))
				._SetBackgound(false);
		req._Build(Collections.singletonMap("unit", (Object) "7"));
		// Progress reports are posted to the main looper, so idling it delivers them before the
		// list is checked.
		shadowOf(Looper.getMainLooper()).idle();

		RecordedRequest sent = server.takeRequest();
		String body = sent.getBody().readUtf8();
		assertTrue(sent.getHeader("Content-Type").startsWith("multipart/form-data"));
		// Each form field is a part header, a blank line, the value and a CRLF.
		assertTrue(body.contains("name=\"unit\"\r\n\r\n7\r\n"));
		assertTrue(body.contains("name=\"image\"; filename=\"photo.jpg\""));
		assertTrue(body.contains(new String(file)));
		// The last report is 99, not 100, and the reports rise strictly, so no percentage is
		// repeated.
		assertEquals(Integer.valueOf(99), progress.get(progress.size() - 1));
		for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) > progress.get(i - 1));
		server.shutdown();
	}

	@Test
	public void uploadFromAStreamThatReadsInShortPiecesSendsTheWholeFile() throws Exception
	{
		MockWebServer server = new MockWebServer();
		server.enqueue(new MockResponse().setBody("{\"ok\":\"1\"}"));
		server.start();
		byte[] file = new byte[3000];
		for (int i = 0; i < file.length; i++) file[i] = (byte) ('a' + i % 26);
		// As a content or network stream: nothing reported available, and at most 700 bytes a read.
		FilterInputStream stream = new FilterInputStream(new ByteArrayInputStream(file))
		{
			@Override public int available() { return 0; }
			@Override public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 700)); }
		};
		EMNetJsonRequest<Object, HashMap<String, Object>> req = new EMNetJsonRequest<>(server.url("/upload").toString());
		req._AddStream(stream, "photo.jpg", "image", file.length)._SetBackgound(false);
		req._Build();

		String body = server.takeRequest().getBody().readUtf8();
		// The whole file, followed by CRLF and the closing "*****" boundary, shows that no bytes
		// were lost when available() was 0 and reads were capped at 700.
		assertTrue(body.contains("\r\n\r\n" + new String(file) + "\r\n--*****--"));
		server.shutdown();
	}
}
