package data;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import au.lorronia.EMDataRequest;
import au.lorronia.EMLocalRequest;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.TrackingServer;

/**
 * Starts the tracking server stand-in on this machine and points the app's requests at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest
{
	protected TrackingServer server;

	@Before
	public void startServer() throws Exception
	{
		server = new TrackingServer(0, TrackingServer.DEFAULT_DATA);
		System.setProperty(EMDataRequest._SERVER_PROPERTY, server.Url());
		EMLocalRequest._Setup(RuntimeEnvironment.getApplication());
		// Each test is a new install: what an earlier test cached in the process goes.
		Reset(GeneralInfo.class, "USER_INFO");
		Reset(au.lorronia.EMGeneralInfo.class, "__IMEI");
		Reset(au.galdavo.EMTokenManager.class, "__UPLOADING_TOKEN");
		Reset(Commands.class, "__CLEAN");
		Reset(UserConfiguration.class, "_USER_CONFIG_LIST");
	}

	private static void Reset(Class<?> owner, String field) throws Exception
	{
		java.lang.reflect.Field f = owner.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, f.getType() == boolean.class ? (Object) false : null);
	}

	@After
	public void stopServer()
	{
		// Requests still under way end here, not in the next test.
		for (int i = 0; i < 50; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException ignored) { }
		}
		server.Stop();
		System.clearProperty(EMDataRequest._SERVER_PROPERTY);
	}

	/** Runs the call with a result handler and waits for it: {identifier, result, error}. */
	public static Object[] Call(Consumer<EMDataRequest.EMIRequestResultHandler> call)
	{
		AtomicReference<Object[]> end = new AtomicReference<>();
		call.accept((id, result, error) -> end.compareAndSet(null, new Object[]{id, result, error}));
		Until(() -> end.get() != null);
		return end.get();
	}

	/** Signs in as the stand-in's first user and keeps the session. */
	public static void SignIn()
	{
		Object[] res = Call(h -> GeneralInfo._LoginUserV2("demo", "demo123", "push-key", "imei-1", true, h));
		if (!Byte.valueOf((byte) 1).equals(res[1])) throw new AssertionError("sign in failed: " + res[1]);
	}

	/** Signs in and loads the units, their sites and the route assignments. */
	public static void LoadRoutes()
	{
		SignIn();
		Call(h -> Units._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		Until(() -> PointOfInteresting._FindPOI("503") != null);
		Routes._ClearData();
		Call(h -> Routes._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
	}

	/** Waits until the condition holds, running the main looper meanwhile. */
	public static void Until(java.util.function.BooleanSupplier condition)
	{
		Until(condition, 10);
	}

	public static void Until(java.util.function.BooleanSupplier condition, int seconds)
	{
		for (int i = 0; i < seconds * 100 && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException ignored) { }
		}
		if (!condition.getAsBoolean()) throw new AssertionError("condition not met");
	}
}
