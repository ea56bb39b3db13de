/*
 * Runs the WebSocket worker against a local MockWebServer that upgrades one request and hands the
 * server side to a FarEnd listener. Text and bytes sent by the worker arrive in the far end's
 * queue. Text, bytes and the close code sent by the far end arrive, in that order, in the static
 * list of the events class.
 */
package au.ixvito;

import static org.junit.Assert.*;

import android.content.Context;

import au.lorronia.EMLocalRequest;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import data.ServerTest;

@RunWith(RobolectricTestRunner.class)
public class AUWebSocketClientTest
{
	/** Records what the socket worker hands on. */
	public static class Socket extends AUSocketEvents
	{
		/**
		 * Copy-on-write because the socket's thread adds to the list while the test thread checks
		 * its size.
		 */
		static final List<Object> received = new CopyOnWriteArrayList<>();

		public Socket(Context context)
		{
			super(context);
		}

		@Override
		public boolean _OnData(String data, AUWorker<String> worker)
		{
			// List add returns true, so every text message is reported as accepted.
			return received.add(data);
		}

		@Override
		public boolean _OnData(ByteBuffer data, AUWorker<String> worker)
		{
			return received.add(ByteString.of(data));
		}

		@Override
		public void OnClose(int code, AUWorker<String> worker)
		{
			received.add(code);
		}
	}

	/** The far end of a socket: what it receives, and the socket to answer on. */
	static class FarEnd extends WebSocketListener
	{
		/**
		 * A blocking queue lets the test poll with a timeout for messages that arrive on the
		 * server's thread.
		 */
		final LinkedBlockingQueue<Object> messages = new LinkedBlockingQueue<>();
		/**
		 * Volatile because it is set on the server's thread and read by the test thread.
		 */
		volatile WebSocket socket;

		@Override public void onOpen(WebSocket webSocket, Response response) { socket = webSocket; }

		@Override public void onMessage(WebSocket webSocket, String text) { messages.add(text); }

		@Override public void onMessage(WebSocket webSocket, ByteString bytes) { messages.add(bytes); }

		/**
		 * Answers the close handshake with the same code so both sides finish closing.
		 */
		@Override public void onClosing(WebSocket webSocket, int code, String reason) { webSocket.close(code, null); }
	}

	@Test
	public void connectsSendsTextAndBytesHandsOnMessagesAndReportsTheClose() throws Exception
	{
		Socket.received.clear();
		EMLocalRequest._Setup(RuntimeEnvironment.getApplication());
		MockWebServer far = new MockWebServer();
		FarEnd end = new FarEnd();
		far.enqueue(new MockResponse().withWebSocketUpgrade(end));
		far.start();
		// MockWebServer gives an http URL; replacing the scheme prefix turns it into a ws URL.
		String address = far.url("/ws").toString().replace("http", "ws");
		AUService service = Robolectric.buildService(AUService.class).create().get();
		AUWebSocketClient client = service._RunWorker(address, "socket", AUWebSocketClient.class, Socket.class);
		// Waits for the connection before sending, so the two sends are not made on a socket that
		// is not yet open.
		ServerTest.Until(client::_IsWorking);

		client._Send("hola");
		client._Send(ByteString.of((byte) 1, (byte) 2));
		assertEquals("hola", end.messages.poll(5, TimeUnit.SECONDS));
		assertEquals(ByteString.of((byte) 1, (byte) 2), end.messages.poll(5, TimeUnit.SECONDS));

		end.socket.send("eco");
		end.socket.send(ByteString.of((byte) 3));
		// Close code 1000 is a normal closure, and it is the value expected last in the list.
		end.socket.close(1000, "bye");
		ServerTest.Until(() -> Socket.received.size() == 3);
		assertEquals(List.of("eco", ByteString.of((byte) 3), 1000), Socket.received);
		assertFalse(client._IsWorking());
		far.shutdown();
	}
}
