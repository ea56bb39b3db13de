package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import au.galdavo.EMTokenManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import data.ServerTest;
import service.MyFirebaseMessagingService;

/**
 * Plays the device's and Firebase's parts around the app: permissions, the device id, the first
 * push token; and reads the screen as a person would.
 */
public final class Device
{
	private Device() { }

	/** A first run: the device has an id and Firebase hands the app its first push token. */
	public static void FirstRun(Application app)
	{
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device-1");
		Intent token = new Intent(app, MyFirebaseMessagingService.class).setAction(FirebaseMessagingService.ACTION_NEW_TOKEN)
				.putExtra("token", FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken());
		Robolectric.buildService(MyFirebaseMessagingService.class, token).create().startCommand(0, 1);
		// The messaging service starts the token manager, which fetches and stores the token.
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(EMTokenManager.class, started).create().startCommand(0, 1);
		ServerTest.Until(() -> EMTokenManager._GetSavedToken(app) != null);
	}

	/** Grants the permissions that the activity asked for, as the user would. */
	public static void GrantAsked(Activity activity)
	{
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		if (asked == null) return;
		shadowOf(activity).getNextStartedActivity(); // the system's permission screen
		shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
		int[] results = new int[asked.requestedPermissions.length];
		Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
	}

	/** The visible text of the view tree, one line a view. */
	public static String Text(View view)
	{
		StringBuilder out = new StringBuilder();
		Collect(view, out);
		return out.toString();
	}

	private static void Collect(View view, StringBuilder out)
	{
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView)
		{
			TextView t = (TextView) view;
			CharSequence text = t.getText().length() > 0 ? t.getText() : (t instanceof EditText ? "[" + t.getHint() + "]" : "");
			if (text.length() > 0) out.append(text).append('\n');
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) Collect(group.getChildAt(i), out);
		}
	}
}
