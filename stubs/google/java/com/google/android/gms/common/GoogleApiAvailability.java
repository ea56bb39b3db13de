/*
 * STAND-IN for Google Play services' availability check. This stand-in is the services, so it
 * reports them available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability
{
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance()
	{
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SUCCESS;
	}

	public boolean isUserResolvableError(int errorCode)
	{
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode)
	{
		return new AlertDialog.Builder(activity).setMessage("Google Play services no disponible (" + errorCode + ")").create();
	}
}
