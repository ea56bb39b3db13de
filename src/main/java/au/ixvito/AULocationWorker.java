/*
 * Subscribes to high-accuracy location updates through GPSConfig once fine-location permission is
 * granted, passes each LocationResult to the event listener and keeps the newest one in a static
 * field that _GetLastPosition reads. On creation run() checks the permission, builds the request
 * from integer resources and registers the callback. A missing permission, a listener that returns
 * false, or an exception reported while registering all go through NotifyError, which marks the
 * failure and calls onDestroy to stop the updates.
 */
package au.ixvito;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import au.lorronia.GPSConfig;
import au.quatetia.EMDebug;

import com.quametro.android_utilities.R;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

public class AULocationWorker extends AUWorker<LocationResult>{

    protected GPSConfig __gpsConfig;

    public AULocationWorker(Context context, String identifier, String name, AUWorkerEvents event_listener) {
        super(context, identifier, name, event_listener);
    }

    //Return Location Request for Workers
    public static LocationRequest _GetLocationRequest(Context context){
        // Both resources are in seconds and are multiplied by 1000 to give milliseconds, so a
        // position_rate of 5 gives a 5000 ms interval; the _max resource sets the fastest
        // interval.
        int position_rate = context.getResources().getInteger(R.integer.em_gps_position_rate);
        int position_rate_max = context.getResources().getInteger(R.integer.em_gps_position_rate_max);

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(position_rate * 1000/*seconds*/);
        locationRequest.setFastestInterval(position_rate_max * 1000/*Seconds*/);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    //Protected Location Request
    protected LocationRequest GetLocationRequest(){
        return _GetLocationRequest(getApplicationContext());
    }

    private final LocationCallback __locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Stored before the listener runs, so the position stays readable even when the
            // listener rejects it; the field is static and shared by every instance.
            __LAST_RESULT = locationResult;
            if(__eventListener != null && !__eventListener._OnData(locationResult, AULocationWorker.this)){
                NotifyError();
            }
        }
    };

    @Override
    protected void onCreate() {
        run();
    }

    @Override
    public void run() {
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            NotifyError();
            return;
        }
        EMDebug._I(this.getClass().getName(), "onCreate");
        __gpsConfig = new GPSConfig(getApplicationContext());
        LocationRequest locationRequest = GetLocationRequest();
        // GetLocationRequest can be overridden, and a null request skips registration without
        // raising any error.
        if(locationRequest != null) {
            __gpsConfig._AddLocationUpdatesListener(locationRequest, __locationCallback, (status, exception) -> {
                EMDebug._I(this.getClass().getName(), "GPS collection status:" + status);
                if (exception != null) {
                    exception.printStackTrace();
                    NotifyError();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // __gpsConfig is still null when run() returned early for lack of permission, so there are
        // no updates to stop.
        if (__gpsConfig != null) {
            __gpsConfig._StopLocationUpdates(__locationCallback);
        }
        super.onDestroy();
    }

    private void NotifyError(){
        __hasFailure = true;
        onDestroy();
    }

    //Last location update
    private static LocationResult __LAST_RESULT;
    public static double[] _GetLastPosition(){
        if(__LAST_RESULT == null){
            return null;
        }
        else{
            // Both coordinates come from the newest Location in the result, returned as {latitude,
            // longitude}.
            return new double[]{__LAST_RESULT.getLastLocation().getLatitude(), __LAST_RESULT.getLastLocation().getLongitude()};
        }
    }
}
