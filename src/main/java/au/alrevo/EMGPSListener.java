package au.alrevo;

import com.google.android.gms.location.LocationRequest;

public interface EMGPSListener
{
    /**
     * Screens of EMLocationController told when the location is ready to use.
     */
    interface EMGPSStatusListener
    {
        /**
         * @param enabled whether the GPS provider is on, once the location permission is granted
         */
        void OnGPSReady(boolean enabled);

        LocationRequest GetDesiredConfig();
    }
}
