/*
 * Collects map markers added through _Add, and each _StartClustering call merges at most one group
 * of nearby markers into a single new marker. CreateCluster finds the group by screen distance
 * under the current map projection and hides its members. _StartClustering then removes them from
 * the pending list and places a marker titled with the group size at the first member's position.
 * It records the group under that new marker in __clusters.
 */
package ui.units.clustering;

import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EMClusterer
{
    private final List<Marker> __markers;
    private final HashMap<Marker, List<Marker>> __clusters;
    private final GoogleMap __map;

    public EMClusterer(GoogleMap map)
    {
        __map = map;
        __markers = new ArrayList<>();
        __clusters = new HashMap<>();
    }

    public void _Add(Marker marker)
    {
        __markers.add(marker);
    }

    public void _StartClustering()
    {
        List<Marker> list = CreateCluster();
        if(list == null) return;
        __markers.removeAll(list);
        Marker newMarker = __map.addMarker(new MarkerOptions().title("" + list.size()).position(list.get(0).getPosition()));
        __clusters.put(newMarker, list);
    }

    private List<Marker> CreateCluster()
    {
        if(__markers.size() < 2) return null;
        int i = 0;
        Projection projection = __map.getProjection();
        Point screenPoint;
        List<Marker> cluster = new ArrayList<>();
        // Gather the markers lying within 36 px of each candidate until a group of two or more is found
        do
        {
            // Members gathered for the previous, rejected candidate are made visible again before
            // the next candidate is tried.
            for(Marker previous : cluster)
            {
                previous.setVisible(true);
            }
            cluster.clear();
            screenPoint = projection.toScreenLocation(__markers.get(i).getPosition());
            for(Marker m : __markers)
            {
                Point screenPointM = projection.toScreenLocation(m.getPosition());
                // Each candidate is 0 px from itself, so every pass adds at least one marker; a
                // group also needs a second marker within 36 px.
                boolean isWithin = Math.sqrt(Math.pow(screenPoint.x - screenPointM.x, 2) + Math.pow(screenPoint.y - screenPointM.y, 2)) < 36.0;
                if (isWithin)
                {
                    // A member that is itself a recorded cluster marker loses its entry, so its
                    // earlier group mapping is discarded.
                    if (__clusters.containsKey(m))
                    {
                        __clusters.remove(m);
                    }
                    cluster.add(m);
                    m.setVisible(false);
                }
            }
            i++;
        } while(cluster.size() < 2 && i < __markers.size());
        if(cluster.size() < 2)
        {
            for(Marker previous : cluster)
            {
                previous.setVisible(true);
            }
            return null;
        }

        return cluster;
    }
}
