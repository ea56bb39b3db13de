/*
 * Sends JSON requests to MockWebServer. It covers a POST whose parsed answer passes through item
 * listeners, a background step and the callback; a GET built from a URL ending in "?"; a status
 * below the minimum; a failed connection; and a malformed body. The last three fall back to the
 * default result. Await polls until the callback has stored its answer.
 */
package au.lorronia;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EMNetJsonRequestTest
{
	private MockWebServer server;

	@Before
	public void setUp() throws Exception
	{
		server = new MockWebServer();
		server.start();
	}

	@After
	public void tearDown() throws Exception
	{
		server.shutdown();
	}

	static <T> T Await(AtomicReference<T> ref)
	{
		data.ServerTest.Until(() -> ref.get() != null);
		return ref.get();
	}

	@Test
	public void postSendsJsonBodyAndParsedAnswerReachesEveryListener() throws Exception
	{
		server.enqueue(new MockResponse().setBody("{\"Result\":[{\"id\":\"1\",\"d\":\"2024-01-02\",\"on\":true},{\"id\":\"2\",\"d\":\"2024-03-04\",\"on\":null}]}"));
		List<Map<String, Object>> items = new ArrayList<>();
		AtomicReference<Object> end = new AtomicReference<>();
		EMNetJsonRequest<List<HashMap<String, Object>>, HashMap<String, Object>> req = new EMNetJsonRequest<>(server.url("/svc/met").toString());
		req._SetStartValue(2, null, "d")
				._OnItemParsed((item, level) -> items.add(item));
		// The background step returns the first value of the parsed top-level map, which is the
		// "Result" list.
		req._DoInBackground((data, ct, id, e) -> (List<HashMap<String, Object>>) data.values().iterator().next());
		// The callback receives the identifier, the result and the error, packed into an array so
		// Await can wait on one reference.
		req._SetIdentifier("tag")._SetCallback((id, result, error) -> end.set(new Object[]{id, result, error}));
		HashMap<String, Object> params = new HashMap<>();
		params.put("user", "ana");
		req._Build(params);

		Object[] res = (Object[]) Await(end);
		RecordedRequest sent = server.takeRequest();
		assertEquals("POST", sent.getMethod());
		assertEquals("{\"user\":\"ana\"}", sent.getBody().readUtf8());
		assertEquals("tag", res[0]);
		List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) res[1];
		assertEquals(2, list.size());
		// JSON true comes back as the string "1", while null stays null.
		assertEquals("1", list.get(0).get("on"));
		assertNull(list.get(1).get("on"));
		assertNull(res[2]);
		// The item listener fires three times for an answer with two array entries.
		assertEquals(3, items.size());
		// Field "d" was named in _SetStartValue, and its largest value seen, "2024-03-04", is
		// kept.
		assertEquals("2024-03-04", req._GetMaxValue());
	}

	@Test
	public void urlEndingInQuestionMarkSendsGetWithQuery() throws Exception
	{
		server.enqueue(new MockResponse().setBody("{\"status\":\"1\"}"));
		// A trailing "?" makes the request a GET with the parameters in the query. The array is
		// joined with a comma, encoded as %2C.
		EMNetJsonRequest<Object, HashMap<String, Object>> req = new EMNetJsonRequest<>(server.url("/svc/met").toString() + "?");
		req._SetBackgound(false);
		HashMap<String, Object> params = new HashMap<>();
		params.put("ids", new String[]{"a", "b"});
		Object res = req._Build(params);
		RecordedRequest sent = server.takeRequest();
		assertEquals("GET", sent.getMethod());
		assertEquals("/svc/met?ids=a%2Cb", sent.getPath());
		assertEquals("1", ((Map) res).get("status"));
	}

	@Test
	public void statusUnderMinimumIsRefused() throws Exception
	{
		server.enqueue(new MockResponse().setBody("{\"status\":\"1\"}"));
		EMNetJsonRequest<Object, HashMap<String, Object>> req = new EMNetJsonRequest<>(server.url("/a").toString());
		// The answer's status "1" is below the minimum 2, so _Build returns the default and sets
		// an error.
		req._SetMinStatus(2, "status")._SetDefaultResult("default")._SetBackgound(false);
		assertEquals("default", req._Build());
		assertNotNull(req.GetError());
	}

	@Test
	public void failedConnectionGivesDefaultResultAndError() throws Exception
	{
		String url = server.url("/a").toString();
		// The server is shut down first, so the connection fails; the callback gets the default
		// result and an EMException.
		server.shutdown();
		AtomicReference<Object[]> end = new AtomicReference<>();
		EMNetJsonRequest<String, HashMap<String, Object>> req = new EMNetJsonRequest<>(url);
		req._SetDefaultResult("none")._SetCallback((id, result, error) -> end.set(new Object[]{result, error}));
		req._Build();
		Object[] res = Await(end);
		assertEquals("none", res[0]);
		assertTrue(res[1] instanceof au.quatetia.EMException);
	}

	@Test
	public void malformedAnswerGoesToDefaultResult() throws Exception
	{
		// A truncated JSON body cannot be parsed, so the default result is returned.
		server.enqueue(new MockResponse().setBody("{\"a\":"));
		EMNetJsonRequest<Object, HashMap<String, Object>> req = new EMNetJsonRequest<>(server.url("/a").toString());
		req._SetDefaultResult("default")._SetBackgound(false);
		assertEquals("default", req._Build());
	}
}
