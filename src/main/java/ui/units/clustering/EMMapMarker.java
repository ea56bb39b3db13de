/*
 * Holds one map Marker in a public field for callers to use.
 */
package ui.units.clustering;

import com.google.android.gms.maps.model.Marker;

public class EMMapMarker
{
    public Marker _marker;
    public EMMapMarker(Marker marker)
    {
        _marker = marker;
    }
}
