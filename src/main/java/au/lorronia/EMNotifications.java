/*
 * Builds Android notification channels and builders from config maps keyed by notification type.
 * Each map uses keys such as _CHANNEL, _NAME, _IMPORTANCE, _SOUND and _PRIORITY.
 * _InitNotificationChannels creates one channel per type. _GetNotificationBuilderV2 returns a
 * builder bound to the type's channel on Android 8+, or with sound and priority set on older
 * versions. _LaunchNotification posts through NotificationManager, with or without a tag.
 */
package au.lorronia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import au.quatetia.EMDebug;

import com.quametro.android_utilities.BuildConfig;

import java.util.Map;

public class EMNotifications
{
	public static void _InitNotificationChannels(Map<String, Map<String, String>> notifications, Context c)
	{
		EMDebug._W(EMNotifications.class.getName(), "_InitNotificationChannels");

		for (String nType : notifications.keySet())
		{
			_CreateChannel(notifications.get(nType), c);
		}
	}

	public static void _CreateChannel(Map<String, String> notificationInfo, Context ctx)
	{
		// Notification channels exist only from API 26, so older versions skip this.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;

		NotificationManager nManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		if (nManager == null) return;

		// _IMPORTANCE must be a numeric string, one of the NotificationManager importance values.
		// Recreating an existing channel ID keeps that channel's existing sound.
		NotificationChannel mChannel= new NotificationChannel(
				notificationInfo.get("_CHANNEL"), notificationInfo.get("_NAME"), Integer.parseInt(notificationInfo.get("_IMPORTANCE")));

		Uri soundURI = notificationInfo.containsKey("_SOUND") ?
		               Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/" + notificationInfo.get("_SOUND")) :
		               RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		mChannel.setSound(soundURI,
				new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_NOTIFICATION)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build());

		mChannel.setDescription("Default notifications channel");

		nManager.createNotificationChannel(mChannel);
	}

	@Deprecated
	public static Notification.Builder _GetNotificationBuilder(Context c, String channel)
	{
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) //8
		{
			return new Notification.Builder(c).setSound(soundUri);
		}
		else
			return new Notification.Builder(c, channel);
	}

	public static Notification.Builder _GetNotificationBuilderV2(Context c, String nType)
	{
		// nType must be a key of BuildConfig._NOTIFICATIONS.
		Map<String, String> nInfo = BuildConfig._NOTIFICATIONS.get(nType);

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) //8
		{
			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			Notification.Builder builder = new Notification.Builder(c).setSound(soundUri);

			// Before API 26 there are no channels, so the numeric _PRIORITY stands in for channel
			// importance.
			builder.setPriority(Integer.parseInt(nInfo.get("_PRIORITY")));

			return builder;
		}
		else
			return new Notification.Builder(c, nInfo.get("_CHANNEL"));
	}

	public static void _LaunchNotification(int notificationId, String fbKey, Context c, Notification notification)
	{
		NotificationManager nManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

		if (nManager == null)
		{
			EMDebug._E(EMNotifications.class.getName(), "No NotificationManager found!");
			return;
		}

		// Tag and id together identify a notification, so posting again with the same fbKey and id
		// replaces the earlier one.
		if (fbKey != null) nManager.notify(fbKey, notificationId, notification);
		else               nManager.notify(notificationId,        notification);
	}
}
