/*
 * Checks, under Robolectric, that a permissions screen asks only for the permissions not yet
 * granted, and counts one as missing until its request result arrives. The nested screen registers
 * two permissions after the base onCreate. The test grants the camera permission beforehand and
 * then feeds a granted result for the other one.
 */
package au.alrevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EMPermissionsControllerTest
{
	/** A screen that needs two permissions. */
	public static class TwoPermissions extends EMPermissionsController
	{
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Registration comes after super.onCreate, so the base controller is set up before any
			// permission is added.
			RegisterPermission(Manifest.permission.CAMERA, null);
			RegisterPermission(Manifest.permission.ACCESS_FINE_LOCATION, null);
		}
	}

	@Test
	public void aPermissionStillMissingCountsWhileTheOtherIsAlreadyGranted()
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ActivityController<TwoPermissions> screen = Robolectric.buildActivity(TwoPermissions.class).setup();
		assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
				shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions);
		assertTrue(screen.get()._HasMissingPermissions());

		// A grant result of 0 is PERMISSION_GRANTED. Once it arrives for the location permission,
		// no registered permission is left missing.
		screen.get().onRequestPermissionsResult(1000, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
		assertFalse(screen.get()._HasMissingPermissions());
	}
}
