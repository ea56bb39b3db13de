/*
 * Wraps a map Marker as an EMMapMarker, adding no state or behavior.
 */
package ui.units.clustering;

import com.google.android.gms.maps.model.Marker;

public class EMCluster extends EMMapMarker
{
    public EMCluster(Marker marker)
    {
        super(marker);
    }
}
