/*
 * Drives the Login screen under Robolectric. Each test opens it through Open and fills both fields
 * and clicks the button through Type. It then checks what followed: the next started activity, the
 * stored User row, the error label or a toast, along with the calls the server counted. Most tests
 * call Device.FirstRun first and expect the login request to go out. The test that skips it
 * expects a toast and no call to the login method at all.
 */
package ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import au.lorronia.EMLocalRequest;

import com.quatatia.spheregt.R;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import data.ServerTest;
import start.Device;

public class LoginTest extends ServerTest
{
	/**
	 * setup() takes the activity through create, start and resume before Device.GrantAsked runs on
	 * it. This class keeps no list of controllers, so nothing here pauses or destroys the screen
	 * after a test.
	 */
	static ActivityController<Login> Open()
	{
		ActivityController<Login> login = Robolectric.buildActivity(Login.class).setup();
		Device.GrantAsked(login.get());
		return login;
	}

	/**
	 * Both fields are set before the click so the click sees the new values. MainTest also calls
	 * this to sign in again after a log out.
	 */
	static void Type(Login login, String user, String password)
	{
		((EditText) login.findViewById(R.id.Login_userName)).setText(user);
		((EditText) login.findViewById(R.id.Login_passwd)).setText(password);
		login.findViewById(R.id.Login_LoginButton).performClick();
	}

	@Test
	public void goodDataOpensMain()
	{
		Device.FirstRun(RuntimeEnvironment.getApplication());
		Login login = Open().get();
		Type(login, "demo", "demo123");
		// The result comes later, so the test waits with peek, which leaves the intent in place
		// for getNextStartedActivity to take on the next line.
		Until(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		// After a successful sign-in the button stays hidden, unlike the wrong-password case where
		// it comes back.
		assertEquals(View.GONE, login.findViewById(R.id.Login_LoginButton).getVisibility());
	}

	@Test
	public void signingInAgainFromLoginStoresTheSecondUser()
	{
		Device.FirstRun(RuntimeEnvironment.getApplication());
		Login first = Open().get();
		Type(first, "demo", "demo123");
		Until(() -> shadowOf(first).peekNextStartedActivity() != null);
		// The first Main intent is taken here. The second sign-in must then replace the stored
		// User row instead of adding one, so exactly one row holding "norte" is expected.
		shadowOf(first).getNextStartedActivity();
		Login second = Open().get();
		Type(second, "norte", "norte123");
		Until(() -> shadowOf(second).peekNextStartedActivity() != null);
		List<HashMap<String, String>> stored = EMLocalRequest._Load("User", "*");
		assertEquals(1, stored.size());
		assertEquals("norte", stored.get(0).get("user"));
	}

	@Test
	public void wrongPasswordShowsTheMessageAndTheButtonAgain()
	{
		Device.FirstRun(RuntimeEnvironment.getApplication());
		Login login = Open().get();
		Type(login, "demo", "nope");
		// The button becoming visible again marks the end of the failed attempt, so the error
		// label is read only after it.
		Until(() -> login.findViewById(R.id.Login_LoginButton).getVisibility() == View.VISIBLE);
		TextView error = login.findViewById(R.id.login_errorMessage);
		assertEquals("Datos incorrectos", error.getText().toString());
		assertEquals(View.VISIBLE, error.getVisibility());
		// getNextStartedActivity gives null when nothing was started, so a wrong password must not
		// lead to Main.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void withoutPushTokenOrDeviceIdNothingIsSent()
	{
		// Without Device.FirstRun the click must stop before any request. The login method's call
		// count stays 0 and the button stays visible.
		Login login = Open().get();
		Type(login, "demo", "demo123");
		assertEquals("Problema al procesar el acceso, intentar de nuevo", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.Calls("met_LoginUsuarioMovil"));
		assertEquals(View.VISIBLE, login.findViewById(R.id.Login_LoginButton).getVisibility());
	}
}
