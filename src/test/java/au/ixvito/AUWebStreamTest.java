/*
 * Tests the stream service that links a WebSocket to a Bluetooth device. A CONNECT command names a
 * device. The service then opens a second socket on a path built from the device address and
 * relays lines both ways, and it broadcasts CONNECT and EXIT. The helpers read private fields by
 * reflection, take the "mensaje" field from JSON replies, and queue one socket upgrade per FarEnd,
 * served in order.
 */
package au.ixvito;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import data.ServerTest;

@RunWith(RobolectricTestRunner.class)
public class AUWebStreamTest
{
	static Object Field(Object owner, String name) throws Exception
	{
		// getDeclaredField looks only at the runtime class itself, not its superclasses, so the
		// name must be a field of that class.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static String Message(AUWebSocketClientTest.FarEnd end) throws Exception
	{
		// Waits up to 5 seconds. A missing message fails the test here rather than passing null to
		// the JSON parser.
		Object m = end.messages.poll(5, TimeUnit.SECONDS);
		assertNotNull("no message", m);
		return new JSONObject((String) m).getString("mensaje");
	}

	/** A far end that takes the stream's sockets, one after the other. */
	static MockWebServer FarEnds(AUWebSocketClientTest.FarEnd... ends) throws Exception
	{
		MockWebServer far = new MockWebServer();
		// Upgrades are served in the order they were queued, so the first connection goes to the
		// first end and the next one to the second.
		for (AUWebSocketClientTest.FarEnd end : ends) far.enqueue(new MockResponse().withWebSocketUpgrade(end));
		far.start();
		return far;
	}

	@Test
	public void relaysBetweenTheSocketAndTheBluetoothDevice() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		List<String> broadcasts = new CopyOnWriteArrayList<>();
		IntentFilter filter = new IntentFilter(AUWebStream._CONNECT);
		filter.addAction(AUWebStream._EXIT);
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent i) { broadcasts.add(i.getAction() + (i.hasExtra("device") ? " " + i.getStringExtra("device") : "")); }
		}, filter);
		AUWebSocketClientTest.FarEnd first = new AUWebSocketClientTest.FarEnd(), second = new AUWebSocketClientTest.FarEnd();
		MockWebServer far = FarEnds(first, second);
		Intent start = new Intent(app, AUWebStream.class).putExtra(AUWebStream._WSS_ADDRESS, far.url("/stream/abc").toString().replace("http", "ws"));
		AUWebStream stream = Robolectric.buildService(AUWebStream.class, start).create().startCommand(0, 1).get();
		ServerTest.Until(() -> first.socket != null);

		first.socket.send("CONNECT 00:11:22:33:44:55");
		// An address without the part after the hyphen is refused, with a message sent back on the
		// same socket.
		assertEquals("APP: INFORMACION DE CONEXIÓN INCOMPLETA", Message(first));

		first.socket.send("CONNECT 00:11:22:33:44:55-1234");
		ServerTest.Until(() -> second.socket != null);
		// The first recorded request is the initial socket. The second is the new socket, whose
		// path ends in the device address with the part after the hyphen dropped.
		far.takeRequest();
		assertEquals("/stream/00:11:22:33:44:55", far.takeRequest().getPath());
		ServerTest.Until(() -> broadcasts.contains("CONNECT 00:11:22:33:44:55"));

		// Reaches the shadow Bluetooth socket held in the service's private thread field, so the
		// test can play the device's side.
		BluetoothSocket device = (BluetoothSocket) Field(Field(stream, "__btT"), "__socket");
		shadowOf(device).getInputStreamFeeder().write("temp 21.5\n".getBytes(StandardCharsets.US_ASCII));
		// A newline-terminated line from the device reaches the socket as a JSON message without
		// its newline.
		assertEquals("temp 21.5", Message(second));

		second.socket.send("AT+GMR");
		InputStream sink = shadowOf(device).getOutputStreamSink();
		byte[] sent = new byte[6];
		// A read may return fewer bytes than asked, so the loop keeps reading until all six bytes
		// have arrived.
		for (int n = 0; n < 6; ) n += sink.read(sent, n, 6 - n);
		assertEquals("AT+GMR", new String(sent, StandardCharsets.US_ASCII));

		second.socket.send("EXIT");
		ServerTest.Until(() -> broadcasts.contains("EXIT"));
		stream.onDestroy();
		far.shutdown();
	}

	@Test
	public void aSecondStartWithAnAddressClosesTheFirstSocket() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		AUWebSocketClientTest.FarEnd first = new AUWebSocketClientTest.FarEnd(), second = new AUWebSocketClientTest.FarEnd();
		MockWebServer far = FarEnds(first, second);
		Intent start = new Intent(app, AUWebStream.class).putExtra(AUWebStream._WSS_ADDRESS, far.url("/stream/abc").toString().replace("http", "ws"));
		ServiceController<AUWebStream> stream = Robolectric.buildService(AUWebStream.class, start).create().startCommand(0, 1);
		ServerTest.Until(() -> first.socket != null);

		// A second start that carries an address makes the service open a new socket and close the
		// first one.
		stream.startCommand(0, 2);
		ServerTest.Until(() -> second.socket != null);
		// A socket closed by the service takes no more messages.
		ServerTest.Until(() -> !first.socket.send("hola"));
		stream.get().onDestroy();
		far.shutdown();
	}
}
