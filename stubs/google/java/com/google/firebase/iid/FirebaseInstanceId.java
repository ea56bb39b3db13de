/*
 * STAND-IN for Firebase instance ids, which need Google Play services on a device. It issues one
 * random push token for the process.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId
{
	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
	private final String token = "fcm-" + UUID.randomUUID();

	public static FirebaseInstanceId getInstance()
	{
		return INSTANCE;
	}

	public Task<InstanceIdResult> getInstanceId()
	{
		return Task.forResult(() -> token);
	}
}
