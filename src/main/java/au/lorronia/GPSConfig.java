package au.lorronia;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

/**
 * Location updates of the fused provider, delivered on the main thread. The caller checks the
 * location permission first.
 */
public class GPSConfig
{
    public interface EMIGPSStatusListener
    {
        /**
         * @param enabled whether the GPS provider is on
         * @param error why the updates could not start, or null
         */
        void _OnStatus(boolean enabled, Exception error);
    }

    private final Context __context;
    private final FusedLocationProviderClient __client;

    public GPSConfig(Context context)
    {
        __context = context.getApplicationContext();
        __client = LocationServices.getFusedLocationProviderClient(__context);
    }

    public boolean _IsEnabled()
    {
        LocationManager manager = (LocationManager) __context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void _AddLocationUpdatesListener(LocationRequest request, LocationCallback callback, EMIGPSStatusListener status)
    {
        __client.requestLocationUpdates(request, callback, Looper.getMainLooper())
                .addOnCompleteListener(task -> status._OnStatus(_IsEnabled(), task.getException()));
    }

    public void _StopLocationUpdates(LocationCallback callback)
    {
        __client.removeLocationUpdates(callback);
    }

    public Task<Location> _GetLastLocation()
    {
        return __client.getLastLocation();
    }
}
