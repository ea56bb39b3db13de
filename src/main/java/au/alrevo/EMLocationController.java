/*
 * Connects the location permission to fused location updates through GPSConfig. A screen asks for
 * the permission in onCreate only when it is an EMGPSStatusListener. Callbacks added before the
 * permission is granted wait in a queue and start once it is granted. OnGPSReady reports the
 * outcome either way.
 */
package au.alrevo;

import android.Manifest;
import android.location.Location;
import android.os.Bundle;

import au.lorronia.GPSConfig;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.OnCompleteListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen with location updates. A screen that is an EMGPSListener.EMGPSStatusListener asks for the
 * location permission; once it is granted, the listeners added start and OnGPSReady tells whether
 * the GPS is on.
 */
public abstract class EMLocationController extends EMPermissionsController
{
    private GPSConfig __gpsConfig;
    private boolean __locationGranted;
    /**
     * Callbacks added before the permission was granted; the queue is emptied when it is.
     */
    private final List<LocationCallback> __pendingListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        __gpsConfig = new GPSConfig(this);
        if (this instanceof EMGPSListener.EMGPSStatusListener)
        {
            final EMGPSListener.EMGPSStatusListener status = (EMGPSListener.EMGPSStatusListener) this;
            RegisterPermission(Manifest.permission.ACCESS_FINE_LOCATION, new EMIPermissionStatusListener()
            {
                @Override
                public void _OnPermissionGranted(String permission, boolean alreadyGranted)
                {
                    __locationGranted = true;
                    // The flag is set first, so callbacks added after this point start at once
                    // instead of joining a queue that is already emptied.
                    for (LocationCallback callback : __pendingListeners) StartUpdates(callback);
                    __pendingListeners.clear();
                    status.OnGPSReady(__gpsConfig._IsEnabled());
                }

                @Override
                public void _OnPermissionRejected(String permission)
                {
                    // Queued callbacks stay queued after a rejection.
                    status.OnGPSReady(false);
                }
            });
        }
    }

    protected void AddLocationListener(LocationCallback callback)
    {
        if (__locationGranted) StartUpdates(callback);
        else __pendingListeners.add(callback);
    }

    protected void StopLocationUpdates(LocationCallback callback)
    {
        // Removed from both places, because the caller may not know whether the updates have
        // started yet.
        __pendingListeners.remove(callback);
        __gpsConfig._StopLocationUpdates(callback);
    }

    protected void _GetCurrentPosition(OnCompleteListener<Location> listener)
    {
        __gpsConfig._GetLastLocation().addOnCompleteListener(listener);
    }

    private void StartUpdates(LocationCallback callback)
    {
        // Screens that are status listeners choose their own request; other screens get a default
        // LocationRequest.
        LocationRequest request = this instanceof EMGPSListener.EMGPSStatusListener
                ? ((EMGPSListener.EMGPSStatusListener) this).GetDesiredConfig() : new LocationRequest();
        __gpsConfig._AddLocationUpdatesListener(request, callback, (enabled, error) -> {
            // A failure is only logged, and the enabled flag is ignored here.
            if (error != null) _PrintE("Location updates failed: " + error);
        });
    }
}
