/*
 * Shows one route location on a map as a marker whose color depends on a state code. onCreate
 * reads the route name, latitude, longitude and state from the intent extras and requests the map.
 * onMapReady then centers on the point at zoom 12 and adds a titled, half-size marker whose info
 * window opens at once.
 */
package ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import au.alrevo.EMViewController;

import com.quatatia.spheregt.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class RoutesMapVC extends EMViewController implements OnMapReadyCallback {

    private Marker marker;
    private GoogleMap __mapView = null;
    private LinearLayout __mapContainer;

    /**
     * Filled from the extras in onCreate and read only in onMapReady, which runs later.
     */
    String __NameRoute, __state;
    Double __lat, __long;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_routes_map);


        __NameRoute = (String) getIntent().getExtras().get("NombreRuta");
        // Latitud and Longitud arrive as strings and must parse as numbers; the extras bundle must
        // be present.
        __lat = Double.parseDouble((String) getIntent().getExtras().get("Latitud"));
        __long = Double.parseDouble((String) getIntent().getExtras().get("Longitud"));
        __state = (String) getIntent().getExtras().get("Estado");

        __mapContainer = findViewById(R.id.routes_mapContainer);
        MapFragment __mapViewFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.routes_map);
        __mapViewFragment.getMapAsync(this);

    }


        @Override
        public void onMapReady(GoogleMap googleMap) {   //Operaciones con el fragmento
            __mapView = googleMap;
            LatLngBounds.Builder _boundsBuilder = new LatLngBounds.Builder();
            LatLng _location = new LatLng(__lat, __long);
            _boundsBuilder.include(_location);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(_location, 12.0F));
            Bitmap original = null;
            // State codes "0", "1" and "4" use the orange icon, "2" and "3" green, and "5" and "6"
            // red; these seven are the only values handled.
            switch (__state) {
                case "0":
                    original = BitmapFactory.decodeResource(getResources(), R.drawable.orange);
                    break;
                case "1":
                    original = BitmapFactory.decodeResource(getResources(), R.drawable.orange);
                    break;
                case "2":
                    original = BitmapFactory.decodeResource(getResources(), R.drawable.green);
                    break;
                case "3":
                    original = BitmapFactory.decodeResource(getResources(), R.drawable.green);
                    break;
                case "4":
                    original = BitmapFactory.decodeResource(getResources(), R.drawable.orange);
                    break;
                case "5":
                    original = BitmapFactory.decodeResource(getResources(), R.drawable.red);
                    break;
                case "6":
                    original = BitmapFactory.decodeResource(getResources(), R.drawable.red);
                    break;
            }

            // Integer halving of the icon size, so for example a 48x48 icon becomes 24x24, scaled
            // without filtering.
            int nh = original.getHeight() / 2;
            int nw = original.getWidth() / 2;
            original = Bitmap.createScaledBitmap(original, nw, nh, false);
            // The anchors center both the icon and its info window on the point, and the title is
            // the route name.
            marker = __mapView.addMarker(new MarkerOptions().title(__NameRoute).position(new LatLng(__lat, __long)).
                    icon(BitmapDescriptorFactory.fromBitmap(original)).anchor(0.5f, 0.5f).infoWindowAnchor(0.5f,0.5f));
            marker.showInfoWindow();


        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() )
        {
            // Home goes back; other items go to the base controller.
            case android.R.id.home:

                onBackPressed();
                break;

            default:

                return super.onOptionsItemSelected(item);

        }

        return true;

    }


}
