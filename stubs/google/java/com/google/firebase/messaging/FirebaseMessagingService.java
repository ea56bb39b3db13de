/*
 * STAND-IN for Firebase messaging, which needs Google Play services on a device. As the real
 * service, it is started with an intent: a new token (action NEW_TOKEN, extra "token") goes to
 * onNewToken, and a push (action MESSAGING_EVENT, its data as string extras) to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service
{
	public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
	public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction()))
		{
			onNewToken(intent.getStringExtra("token"));
		}
		else if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction()))
		{
			Map<String, String> data = new HashMap<>();
			Bundle extras = intent.getExtras();
			if (extras != null) for (String key : extras.keySet()) data.put(key, String.valueOf(extras.get(key)));
			onMessageReceived(new RemoteMessage(data));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	public void onNewToken(String token) { }

	public void onMessageReceived(RemoteMessage message) { }

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
