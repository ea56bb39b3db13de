/*
 * An IntentService that fetches the Firebase instance ID token and keeps three values in the
 * default SharedPreferences: the current token, the previous token and an uploaded flag.
 * onHandleIntent stores the token, moves the earlier one aside and clears the flag. _UploadToken
 * later posts the saved token with caller-supplied parameters to a web service. It sets the flag
 * only on a positive reply, and a static in-flight flag makes overlapping calls return early.
 * Static helpers check Google Play services and can show its resolution dialog.
 */
package au.galdavo;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

import au.lorronia.EMDataRequest;
import au.lorronia.EMNetJsonRequest;
import au.quatetia.EMDebug;

import com.quametro.android_utilities.BuildConfig;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.Map;

public final class EMTokenManager extends IntentService
{
	/**
	 * Request code for the Play services error dialog, so an activity can recognise the dialog's
	 * result.
	 */
	public static final int __PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String __TOKEN_LABEL = "GCM_TOKEN";
	private static final String __TOKEN_LABEL_LAST = "GCM_TOKEN_LAST";
	private static final String __TOKEN_UPLOADED = "TOKEN_UPLOADED";

	/**
	 * True from the start of an upload until its result handler runs, so calls made in between
	 * return early.
	 */
	private static boolean __UPLOADING_TOKEN;

	//region INSTANCE
	public class LocalBinder extends Binder
	{
		public EMTokenManager getService()
		{
			// Return this service instance so clients can call its public methods
			return EMTokenManager.this;
		}
	}

	public EMTokenManager()
	{
		super(EMTokenManager.class.getName());
	}
	//endregion

	//region INSTANCE
	@Nullable
	@Override
	public IBinder onBind(Intent intent)
	{
		return super.onBind(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		EMDebug._E(getClass().getName(), "onHandleIntent");

		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// The token arrives asynchronously after onHandleIntent has returned, and only the success
		// path writes anything.
		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>()
		{
			@Override
			public void onSuccess(InstanceIdResult result)
			{
				String token = result.getToken();

				EMDebug._E("NEW TOKEN:::: ", "received");

				String lastToken = EMTokenManager._GetSavedToken(EMTokenManager.this);

				EMDebug._W(getClass().getName(), "FCM Token refreshed. Had last token: " + (lastToken != null));

				// The previous token is read before __TOKEN_LABEL is overwritten. The uploaded
				// flag is reset even when the token is unchanged, so the next _UploadToken sends
				// it again.
				sharedPreferences.edit().putString(__TOKEN_LABEL_LAST, lastToken).apply();
				sharedPreferences.edit().putString(__TOKEN_LABEL, token).apply();
				sharedPreferences.edit().putBoolean(__TOKEN_UPLOADED, false).apply();
			}
		});
	}

	/**
	 * Returns true when no token is saved yet. With a saved token, it returns true only if Play
	 * services reports SUCCESS.
	 */
	public static boolean _IsFCMReady(Context c)
	{
		if (_GetSavedToken(c) != null)
		{
			int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(c);
			return  (resultCode == ConnectionResult.SUCCESS);
		}

		return true;
	}

	/**
	 * Returns true when services are available or a user-fixable error dialog was shown. The
	 * dialog's outcome comes back later under the request code. It returns false when the device
	 * cannot be fixed.
	 */
	public static boolean _RequestEnableFCM(final Activity act)
	{
		final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		final int resultCode = googleAPI.isGooglePlayServicesAvailable(act);
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (googleAPI.isUserResolvableError(resultCode))
			{
				googleAPI.getErrorDialog(act, resultCode,	__PLAY_SERVICES_RESOLUTION_REQUEST).show();
				return true;
			}
			else
			{
				EMDebug._E(EMTokenManager.class.getName(), "This device is not supported.");
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	public static String _GetSavedToken(Context c)
	{
		return PreferenceManager.getDefaultSharedPreferences(c).getString(__TOKEN_LABEL, null);
	}

	public static String _GetLastSavedToken(Context c)
	{
		return PreferenceManager.getDefaultSharedPreferences(c).getString(__TOKEN_LABEL_LAST, null);
	}

	private static boolean TokenUploaded(Context c)
	{
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(__TOKEN_UPLOADED, false);
	}

	/**
	 * Returns without calling responseHandler when rParams is null, an upload is in flight, the
	 * token is already uploaded, or no token is saved.
	 */
	public static void _UploadToken(Context c, HashMap<String, Object> rParams, EMDataRequest.EMIRequestResultHandler<Boolean> responseHandler)
	{
		if (rParams == null) return;

		if (__UPLOADING_TOKEN)
		{
			EMDebug._W(EMTokenManager.class.getName(), "Firebase token already uploading");
			return;
		}

		if (TokenUploaded(c)) return;

		String savedToken = _GetSavedToken(c);
		String lastToken  = _GetLastSavedToken(c);

		if (savedToken == null) return;

		// Copies the parameters so that adding the token key leaves the caller's map untouched.
		HashMap<String, Object> params = new HashMap<>(rParams);
		params.put(BuildConfig._FIREBASE_TOKEN_NAME, savedToken);

		__UPLOADING_TOKEN = true;

		new EMNetJsonRequest<Boolean, Map<String, Object>>("https://service.example/DataService/svc_ServicioDatos.svc/met_ActualizarKeyGCM")
				._SetCallback(responseHandler)
				._DoInBackground((requestResult, identifier, error) ->
						{
							EMDebug._E(EMTokenManager.class.getName(), "Token upload result:" + String.valueOf(requestResult));

							// Unwraps up to two levels by taking the first value of the reply map,
							// then the first value of a nested non-empty HashMap. For example
							// {"Result":{"Code":"1"}} yields "1".
							Object webResultValue = requestResult != null && !requestResult.isEmpty() ? requestResult.values().iterator().next() : null;
							if (webResultValue instanceof HashMap && !((HashMap)webResultValue).isEmpty())
							{
								webResultValue = ((HashMap)webResultValue).values().iterator().next();
							}

							// Success means "1" or any value whose text is a positive integer. Any
							// other value, a list or an empty object included, is a failure.
							boolean success = webResultValue != null && (webResultValue.equals("1") || String.valueOf(webResultValue).matches("\\+?0*[1-9][0-9]*")) ;

							if (success)
							{
								SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);

								sharedPreferences.edit().putBoolean(__TOKEN_UPLOADED, true).apply();
							}

							EMDebug._E(EMTokenManager.class.getName(), "Token upload success:" + success);

							// Cleared after every result, success or not, so a later call can
							// retry a failed upload.
							__UPLOADING_TOKEN = false;

							return success;
						})._Build(params);
	}

	/**
	 * Forces the next _UploadToken to send the saved token again.
	 */
	public static void _ResetTokenUploaded(Context c)
	{
		PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(__TOKEN_UPLOADED, false).apply();
	}
}
