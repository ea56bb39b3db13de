/*
 * Tests push handling from the message to the notification. Push builds a Firebase messaging
 * intent from key/value pairs and runs MyFirebaseMessagingService on it, and Notifications reads
 * what the NotificationManager posted. INFO is the alert payload, with two %s slots filled per
 * test: the first changes the notification title and the last the sound choice.
 * SignedInWithSettings signs in and loads units and the user configuration before any push. The
 * later tests cover storing and uploading the push token, and keeping stored settings when their
 * load fails.
 */
package ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import au.galdavo.EMTokenManager;
import au.lorronia.EMLocalRequest;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import data.Alerts;
import data.UserConfiguration;
import data.Units;
import service.MyFirebaseMessagingService;
import start.Device;

public class PushTest extends ScreenTest
{
	/**
	 * A JSON array. Apart from the two slots, 7001 is the alert id Answer looks up. For the big
	 * text the tags are stripped and the link dropped with its text, giving "Exceso 40 km/h ".
	 */
	static final String INFO = "[\"x\",\"%s\",\"7001\",\"x\",\"ECO-01\",\"Exceso <b>40</b> km/h <a href=x>ver</a>\",\"x\",\"False\",\"%s\",\"null\"]";

	static void Push(String... data)
	{
		Intent push = new Intent(RuntimeEnvironment.getApplication(), MyFirebaseMessagingService.class).setAction(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
		// Arguments come in key, value pairs, so their count must be even.
		for (int i = 0; i < data.length; i += 2) push.putExtra(data[i], data[i + 1]);
		// startCommand hands the intent to the service as the system would on a delivered message.
		Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
	}

	static ShadowNotificationManager Notifications()
	{
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	void SignedInWithSettings()
	{
		SignIn();
		Call(h -> Units._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		Call(UserConfiguration::_LoadConfigUser);
	}

	@Test
	public void pushAlertBecomesOneNotificationWhoseActionsMarkReadAndShowAll() throws Exception
	{
		SignedInWithSettings();
		Push("info", String.format(INFO, "12", ""));
		// Notifications are posted under id 0, so a later alert replaces the shown one, as the
		// next test relies on.
		Until(() -> Notifications().getNotification(0) != null);
		Notification n = Notifications().getNotification(0);
		assertEquals("Alerta General", shadowOf(n).getContentTitle().toString());
		assertEquals("Exceso de velocidad", shadowOf(n).getContentText().toString());
		assertEquals("Exceso 40 km/h ", shadowOf(n).getBigText().toString());
		// Category 1 is configured with sound 4 (campana).
		assertEquals("CATEGORY_3_SOUND_" + com.quatatia.spheregt.R.raw.campana, n.getChannelId());

		// Action 1 opens AlertsVC with the "*" filter. Action 0 marks the alert read, which the
		// server counts once and which then removes the notification.
		n.actions[1].actionIntent.send(RuntimeEnvironment.getApplication(), 0, null);
		Intent all = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AlertsVC.class.getName(), all.getComponent().getClassName());
		assertEquals("*", all.getStringExtra("s_filterStr"));

		n.actions[0].actionIntent.send(RuntimeEnvironment.getApplication(), 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		Until(() -> server.Calls("ActualizarUsuarioRecibioAlerta_V2") == 1);
		Until(() -> Notifications().getNotification(0) == null);
	}

	static String Answer(String idAlerta)
	{
		// Respuesta comes from the local Alerts row for the id. In these tests "2" marks an
		// accepted alert and "0" one left unanswered.
		java.util.List<java.util.HashMap<String, String>> row = EMLocalRequest._Load("Alerts", "Respuesta", new String[0], "WHERE idAlerta = " + idAlerta);
		return row.get(0).get("Respuesta");
	}

	@Test
	public void acceptOnTheShownNotificationMarksItsOwnAlertRead() throws Exception
	{
		SignedInWithSettings();
		// Alerts are loaded first so both pushed ids have local rows whose Respuesta can change.
		Call(h -> Alerts._LoadNetworkData(RuntimeEnvironment.getApplication(), h));
		Push("info", String.format(INFO, "12", ""));
		Until(() -> Notifications().getNotification(0) != null);
		Push("info", String.format(INFO, "13", "").replace("7001", "7002"));
		Until(() -> "Alerta Seguridad".equals(shadowOf(Notifications().getNotification(0)).getContentTitle().toString()));
		// The shown notification belongs to the second alert, so its accept must set 7002 and
		// leave 7001 at "0".
		Notifications().getNotification(0).actions[0].actionIntent.send(RuntimeEnvironment.getApplication(), 0, null);
		Until(() -> "2".equals(Answer("7002")));
		assertEquals("0", Answer("7001"));
	}

	@Test
	public void soundFollowsTheUsersSettingsOrTheCategory()
	{
		SignedInWithSettings();
		Push("info", String.format(INFO, "13", "2"));
		Until(() -> Notifications().getNotification(0) != null);
		// A sound choice of "2" gives the silent NONE_SOUND channel. A choice of "3" below gives
		// the default channel with the rutas sound.
		assertEquals("NONE_SOUND", Notifications().getNotification(0).getChannelId());
		assertEquals("Alerta Seguridad", shadowOf(Notifications().getNotification(0)).getContentTitle().toString());
		((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Cancelling all notifications beforehand makes notification 0 the new one.
		Push("info", String.format(INFO, "14", "3"));
		Until(() -> Notifications().getNotification(0) != null);
		assertEquals("DEFAULT_SOUND_" + com.quatatia.spheregt.R.raw.rutas, Notifications().getNotification(0).getChannelId());
	}

	@Test
	public void pushWithoutDataOrSignedInUserShowsNothing()
	{
		// An empty push and an alert with no signed-in user are both dropped: no alert fetch and
		// no notification.
		Push();
		Push("info", String.format(INFO, "12", "1"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, server.Calls("ObtenerAlertasVigentes_V3"));
		assertEquals(0, Notifications().size());
	}

	@Test
	public void newTokenIsStoredAndUploadedOnceUntilLogOut()
	{
		android.app.Application app = RuntimeEnvironment.getApplication();
		Device.FirstRun(app);
		// FirstRun stores a token, and a second FirstRun must keep it as the last saved one.
		String first = EMTokenManager._GetSavedToken(app);
		Device.FirstRun(app);
		assertEquals(first, EMTokenManager._GetLastSavedToken(app));

		// Granted on Login, which reads the device id with it.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		SignIn();
		Main main = Open(Main.class, null);
		// Opening Main uploads the saved token under user "7" and the device id. The second Main
		// in the same session must not upload again.
		Until(() -> server.PushKey("7", "robolectric-device-1") != null);
		assertEquals(first, server.PushKey("7", "robolectric-device-1"));
		Open(Main.class, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, server.Calls("met_ActualizarKeyGCM"));

		// Logging out lets the token be uploaded again, so signing in and opening Main makes a
		// second upload.
		shadowOf(main).clickMenuItem(com.quatatia.spheregt.R.id.menu_main_logout);
		Until(() -> data.GeneralInfo._GetUserInfo() == null);
		SignIn();
		Open(Main.class, null);
		Until(() -> server.Calls("met_ActualizarKeyGCM") == 2);
	}

	@Test
	public void aTokenUploadThatTheServerRefusesLeavesTheNextOneFree()
	{
		android.app.Application app = RuntimeEnvironment.getApplication();
		Device.FirstRun(app);
		// Without a session the server answers an empty list, which is no success.
		assertEquals(false, Call(h -> EMTokenManager._UploadToken(app, new java.util.HashMap<>(), h))[1]);
		// A refused upload is not recorded as done, so the second call is sent too and the server
		// counts two.
		assertEquals(false, Call(h -> EMTokenManager._UploadToken(app, new java.util.HashMap<>(), h))[1]);
		assertEquals(2, server.Calls("met_ActualizarKeyGCM"));
	}

	@Test
	public void aSettingsLoadThatFailsKeepsTheStoredSettings() throws Exception
	{
		SignedInWithSettings();
		// A new start of the app: nothing loaded yet, the settings stored.
		java.lang.reflect.Field loaded = UserConfiguration.class.getDeclaredField("_USER_CONFIG_LIST");
		// Setting _USER_CONFIG_LIST to null leaves nothing in memory, so LoadUserConfig has to
		// come from what is stored.
		loaded.setAccessible(true);
		loaded.set(null, null);
		server.Outage(true);
		// With the outage on, the load fails and the stored settings must still be returned.
		Call(UserConfiguration::_LoadConfigUser);
		assertFalse(UserConfiguration.LoadUserConfig().isEmpty());
	}
}
