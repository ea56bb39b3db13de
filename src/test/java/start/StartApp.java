/*
 * Runs the app under Robolectric for a person to watch. It starts the local tracking server,
 * points requests at it, plays the device's first run, opens the manifest's launcher activity and
 * prints each screen's visible text. With start.user and start.password set, it also signs in and
 * prints either the login screen again or the next screen once its progress dialog settles. Every
 * activity built is kept in screens so the finally block can tear them down before the server
 * stops.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;

import au.lorronia.EMDataRequest;
import au.lorronia.EMLocalRequest;

import com.quatatia.spheregt.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import data.ServerTest;
import server.TrackingServer;

/**
 * Starts the app here (README: mvn -q test -Pstart): the tracking server stand-in on 127.0.0.1,
 * then the manifest's launcher activity under Robolectric, with the device's and Firebase's parts
 * played; prints each screen's visible text. With -Dstart.user and -Dstart.password it signs in
 * on Login and prints the screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Test
	public void start() throws Exception
	{
		// The port comes from the server.port property, or 0 when it is unset.
		TrackingServer server = new TrackingServer(Integer.getInteger("server.port", 0), TrackingServer.DEFAULT_DATA);
		System.setProperty(EMDataRequest._SERVER_PROPERTY, server.Url());
		System.out.println("Tracking server stand-in on " + server.Url());
		try
		{
			Application app = RuntimeEnvironment.getApplication();
			EMLocalRequest._Setup(app);
			Device.FirstRun(app);
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			// The start screen is the first activity answering a MAIN/LAUNCHER intent within the
			// app's own package.
			ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
			Activity screen = Show(Class.forName(info.activityInfo.name), null);

			String user = System.getProperty("start.user"), password = System.getProperty("start.password");
			if (user == null || password == null) return;
			((EditText) screen.findViewById(R.id.Login_userName)).setText(user);
			((EditText) screen.findViewById(R.id.Login_passwd)).setText(password);
			View button = screen.findViewById(R.id.Login_LoginButton);
			button.performClick();
			// Waits until either a new activity was asked for or the login button is visible
			// again. Peek leaves the intent queued for the next line to take.
			ServerTest.Until(() -> shadowOf(screen).peekNextStartedActivity() != null || button.getVisibility() == View.VISIBLE);
			Intent next = shadowOf(screen).getNextStartedActivity();
			// No new screen means sign-in stayed on the login screen, so that screen is printed as
			// it stands.
			if (next == null)
			{
				Print(screen);
				return;
			}
			Activity following = Show(Class.forName(next.getComponent().getClassName()), next);
			Dialog progress = ShadowDialog.getLatestDialog();
			if (progress != null)
			{
				// Waits until the progress dialog closes or shows its retry button, and only then
				// prints.
				ServerTest.Until(() -> !progress.isShowing() || progress.findViewById(R.id.btn_retry_progress).getVisibility() == View.VISIBLE);
				Print(following);
			}
		}
		finally
		{
			for (ActivityController<?> c : screens) c.pause().stop().destroy();
			server.Stop();
		}
	}

	private Activity Show(Class<?> screen, Intent intent)
	{
		ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) screen, intent).setup();
		screens.add(c);
		Device.GrantAsked(c.get());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Print(c.get());
		return c.get();
	}

	private static void Print(Activity screen)
	{
		View decor = screen.getWindow().getDecorView();
		// The decor is measured and laid out at exactly 1080 × 1920 before its text is read.
		decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 1080, 1920);
		System.out.println("== " + screen.getClass().getName() + ": " + screen.getTitle() + " ==");
		System.out.print(Device.Text(decor));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("-- dialog: " + shadowOf(dialog).getTitle() + " --");
			System.out.print(Device.Text(dialog.getWindow().getDecorView()));
		}
	}
}
