/*
 * Tests the background service that holds workers, using a location worker fed by simulated GPS
 * fixes. Workers added with _AddWorker are saved under the "AUService" table and restored by a new
 * service. Workers started with _RunWorker are neither saved nor restored. A worker whose handler
 * refuses data is replaced, and a worker that fails is announced by broadcast. The last test
 * checks that a launcher screen starts the service in the foreground and binds to it.
 */
package au.ixvito;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import au.alrevo.EMILauncherController;
import au.alrevo.EMViewController;
import au.lorronia.EMLocalRequest;

import com.google.android.gms.location.LocationResult;
import com.quatatia.spheregt.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AUServiceTest
{
	/** Records the positions a location worker hands on; refuses them while accept is false. */
	public static class Positions extends AUWorkerEvents<LocationResult>
	{
		/**
		 * Static because the service is handed only the class and builds the events object itself.
		 * setUp clears the list before each test.
		 */
		static final List<Location> received = new ArrayList<>();
		/**
		 * Returned from _OnData; the second test sets it to false so the worker refuses a fix and
		 * ends.
		 */
		static boolean accept = true;

		public Positions(Context context)
		{
			super(context);
		}

		@Override
		public boolean _OnData(LocationResult data, AUWorker<LocationResult> worker)
		{
			received.add(data.getLastLocation());
			return accept;
		}
	}

	/** A launcher screen that names the service class and passes no icon of its own. */
	public static class Launcher extends EMViewController implements EMILauncherController<AUService> { }

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		Positions.received.clear();
		Positions.accept = true;
		// Points the local store at the app, so rows saved under "AUService" can be read back with
		// _Load.
		EMLocalRequest._Setup(app);
		// The GPS provider must be enabled, or the simulated fixes in Move do not reach location
		// listeners.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/**
	 * Simulates one GPS fix at the given latitude and a fixed longitude of -99.1, stamped with the
	 * current time. It then idles the main looper so listeners have received the fix before the
	 * caller checks.
	 */
	void Move(double lat)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(-99.1);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void workersAreSavedStartedRunRemovedAndStartAgainWithTheService() throws Exception
	{
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		AUService service = Robolectric.buildService(AUService.class).create().get();
		// _AddWorker starts the worker and saves a row for it, so the table holds one row. The
		// idle lets the worker's start-up run before the first fix arrives.
		AULocationWorker saved = service._AddWorker(AULocationWorker.class, Positions.class);
		assertNotNull(saved);
		assertEquals(1, EMLocalRequest._Load("AUService", "*").size());
		shadowOf(Looper.getMainLooper()).idle();
		Move(19.1);
		assertEquals(1, Positions.received.size());
		// The static last position is {latitude, longitude} of the latest fix, compared with zero
		// tolerance.
		assertArrayEquals(new double[]{19.1, -99.1}, AULocationWorker._GetLastPosition(), 0);

		// _RunWorker starts a second worker under its own identifier without saving a row, so the
		// count stays at 1.
		assertNotNull(service._RunWorker("gps2", "GPS 2", AULocationWorker.class, Positions.class));
		assertEquals(1, EMLocalRequest._Load("AUService", "*").size());
		// Adding a class that is already running returns null.
		assertNull("already running", service._AddWorker(AULocationWorker.class, Positions.class));
		assertTrue(service._RemoveWorker("AULocationWorker"));
		// _Load gives null, not an empty list, once no rows are left.
		assertNull(EMLocalRequest._Load("AUService", "*"));
		Positions.received.clear();
		Move(19.2);
		// After removal only gps2 still listens, so one fix gives exactly one recorded position.
		assertEquals("only the worker run without saving", 1, Positions.received.size());

		service._AddWorker(AULocationWorker.class, Positions.class);
		// The saved worker outlives onDestroy, and a new service restores it by class. gps2 was
		// never saved, so it is not found.
		service.onDestroy();
		AUService again = Robolectric.buildService(AUService.class).create().get();
		assertTrue(again._GetWorker(AULocationWorker.class) instanceof AULocationWorker);
		assertNull(again._GetWorker("gps2"));
	}

	@Test
	public void aWorkerThatDiesIsSpawnedAgain() throws Exception
	{
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		AUService service = Robolectric.buildService(AUService.class).create().get();
		AULocationWorker first = service._AddWorker(AULocationWorker.class, Positions.class);
		shadowOf(Looper.getMainLooper()).idle();
		Positions.accept = false;
		Move(19.3);
		// Refusing the fix ends the worker. Three seconds of main-looper time let the service
		// spawn a replacement, which must be a different instance.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Object second = service._GetWorker(AULocationWorker.class);
		assertNotNull(second);
		assertNotSame(first, second);
	}

	@Test
	public void withoutLocationPermissionTheLocationWorkerFails() throws Exception
	{
		List<String> dead = new ArrayList<>();
		// No location permission is granted in this test, so the worker fails. Its death is
		// broadcast with its identifier in the "identifier" extra.
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) { dead.add(intent.getStringExtra("identifier")); }
		}, new IntentFilter(AUWorker._WORKER_DEAD));
		AUService service = Robolectric.buildService(AUService.class).create().get();
		service._RunWorker("gps", "GPS", AULocationWorker.class, Positions.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dead.contains("gps"));
	}

	@Test
	public void aLauncherScreenStartsAndBindsItsServiceInTheForeground()
	{
		AUService bound = Robolectric.buildService(AUService.class).create().get();
		// Routes a bind to this service onto the binder of the instance already created, so the
		// launcher's bind can connect.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AUService.class), bound.onBind(null));
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		// Setting up the launcher starts the service with the foreground action and the launcher's
		// class name, and binds to it once.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(AUService._ACTION_FOREGROUND, start.getAction());
		assertEquals(Launcher.class.getName(), start.getStringExtra(AUService._EXTRA_NOTIFICATION_ACTIVITY_NAME));
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

		// Replaying that start intent on a new service posts the foreground notification. It
		// carries the default service icon, the app title and a content intent that opens the
		// launcher.
		AUService foreground = Robolectric.buildService(AUService.class, start).create().startCommand(0, 1).get();
		Notification n = shadowOf(foreground).getLastForegroundNotification();
		assertNotNull(n);
		assertEquals(R.mipmap.ic_service, n.getSmallIcon().getResId());
		assertEquals("SphereGT", shadowOf(n).getContentTitle().toString());
		assertEquals(Launcher.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertFalse(launcher.isFinishing());
	}
}
