/*
 * Handles Firebase Cloud Messaging callbacks. On a new token it creates the configured
 * notification channels and starts EMTokenManager to store the token. On a message it passes a
 * non-empty data map to the subclass.
 */
package au.galdavo;

import android.content.Intent;

import au.lorronia.EMNotifications;
import au.quatetia.EMDebug;

import com.quametro.android_utilities.BuildConfig;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public abstract class EMNotificationListener extends FirebaseMessagingService
{
	@Override
	public void onNewToken(String s)
	{
		super.onNewToken(s);

		EMNotifications._InitNotificationChannels(BuildConfig._NOTIFICATIONS, getApplicationContext());

		EMDebug._E(getClass().getName(), "onNewToken");
		startService(new Intent(this, EMTokenManager.class));
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		Map<String, String> data = remoteMessage.getData();

		// Messages with an empty data map are dropped without reaching the subclass.
		if (data.size() > 0)
		{
			OnNotificationReceived(data);
		}
	}

	protected abstract void OnNotificationReceived(Map<String, String> data);
}
