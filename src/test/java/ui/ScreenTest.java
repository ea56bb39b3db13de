package ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import data.ServerTest;
import start.Device;

/**
 * Opens the app's screens against the server stand-in, and closes them after each test.
 */
public abstract class ScreenTest extends ServerTest
{
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

	@After
	public void closeScreens()
	{
		for (ActivityController<? extends Activity> c : opened) c.pause().stop().destroy();
	}

	protected <A extends Activity> A Open(Class<A> screen, Intent intent)
	{
		return Launch(screen, intent).get();
	}

	/** Opens the screen and gives its controller, to pause and resume it. */
	protected <A extends Activity> ActivityController<A> Launch(Class<A> screen, Intent intent)
	{
		ActivityController<A> c = Robolectric.buildActivity(screen, intent).setup();
		opened.add(c);
		Device.GrantAsked(c.get());
		return c;
	}

	/** An intent to the screen with the given extras (key, value, ...). */
	protected static Intent With(Class<? extends Activity> screen, Object... extras)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		Bundle b = new Bundle();
		for (int i = 0; i < extras.length; i += 2) b.putSerializable((String) extras[i], (Serializable) extras[i + 1]);
		return intent.putExtras(b);
	}
}
