/*
 * Lets the user place candidate sites on a map and save them. A long press drops a draggable
 * marker with an 80 m circle; the details panel edits that circle's radius and a site name, and
 * its create button sends them to PointOfInteresting._CreateSite. _markers links each marker id to
 * its circle, and __circle is the one that the seek bar, drag handlers and create button act on,
 * chosen by LoadData. A saved marker gets a new icon, stops dragging and has its entry set to
 * null, which later taps treat as not editable. A GPS fix, when available, centers the camera on
 * the user.
 */
package ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import au.alrevo.EMGPSListener;
import au.alrevo.EMLocationController;
import au.quatetia.EMDebug;

import com.quatatia.spheregt.R;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import data.PointOfInteresting;

import java.util.HashMap;

public class PointOfInterestMap extends EMLocationController implements EMGPSListener.EMGPSStatusListener, OnMapReadyCallback  {

    /**
     * Marker id to circle; null until onMapReady, and a null value marks a saved site.
     */
    private HashMap<String,  Circle> _markers = null;
    /**
     * Set by OnGPSReady; if it arrives before the map is ready, onMapReady uses it for the first
     * camera position.
     */
    private LatLng __userLocation;
    private GoogleMap __mapView = null;
    private LinearLayout __mapContainer;
    /**
     * Circle of the site currently being edited; null right after a save.
     */
    private Circle __circle;
    private Marker __marker;
    private TextView __SizeRadio;
    private EditText _SiteName;
    private LinearLayout lyContenedor;
    private LinearLayout lyDatosSitio;
    private LocationRequest __LOCATION_REQUEST;

    /**
     * radio is the radius shown in the label, and __radius is the last value applied from the seek
     * bar.
     */
    private int radio = 0;
    private int __radius = 0;
    AlertDialog __SiteConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_pointof_interest);
        __mapContainer = findViewById(R.id.lyContenedor);
        MapFragment __mapViewFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.pointofinterest_map);
        // Map listeners are installed only once the map is ready, in onMapReady.
        __mapViewFragment.getMapAsync(this);
        lyDatosSitio = findViewById(R.id.lyContenedorDatosSitio);
        lyContenedor = findViewById(R.id.lyContenedor);
        // The details panel starts hidden and opens only for an unsaved marker.
        lyDatosSitio.setVisibility(View.GONE);
        __SizeRadio = findViewById(R.id.tvRed);
        _SiteName = findViewById(R.id.etNombre);
        // The callback is registered here and removed in onDestroy.
        AddLocationListener(locationCallback);
    }

    /**
     * Only logs each location result; camera moves come from OnGPSReady.
     */
    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            EMDebug._W("LOCATION RESULT", locationResult.toString());
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        StopLocationUpdates(locationCallback);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        _markers = new HashMap<String, Circle>();
        __mapView = googleMap;
        __mapView.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // A panel that was closed starts with an empty name.
                if(lyDatosSitio.getVisibility() == View.GONE)
                {

                    _SiteName.setText("");
                }

                // Tapping the marker already being edited reopens the panel without LoadData,
                // which keeps the typed name. A closed panel is loaded again, so that create acts
                // on this marker. Returning false keeps the map's default marker handling.
                if(__circle == _markers.get(marker.getId()) && _markers.get(marker.getId()) != null)
                {
                    if(lyDatosSitio.getVisibility() == View.GONE) LoadData(marker);
                    lyDatosSitio.setVisibility(View.VISIBLE);
                    return false;
                }

                // A different unsaved marker becomes current and the panel opens for it; a saved
                // marker, whose entry is null, closes the panel and keyboard instead.
                if(_markers.get(marker.getId()) != null)
                {

                    LoadData(marker);
                    lyDatosSitio.setVisibility(View.VISIBLE);
                }
                else // si el marker que toco esta vacio, lo escondo
                {
                    HideSoftKeyboard();
                    lyDatosSitio.setVisibility(View.GONE);
                }

                return false;
            }
        });

        __mapView.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                CameraUpdate center=CameraUpdateFactory.newLatLng(new LatLng(latLng.latitude, latLng.longitude));
                __mapView.moveCamera(center);
                // New site: the camera centers on the pressed point, and the marker uses the
                // unsaved icon, is centered on the point and is draggable.
                __marker = __mapView.addMarker(new MarkerOptions().position(new LatLng(latLng.latitude, latLng.longitude))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.siteunsave))
                        .anchor(0.5f,0.5f).draggable(true));
                // Every new site starts with an 80 m radius, a red outline and a translucent red
                // fill.
                __circle = __mapView.addCircle(new CircleOptions().center(new LatLng(latLng.latitude, latLng.longitude)).radius(80).strokeColor(Color.RED).strokeWidth(2).fillColor(0x40ff0000));
                // Registers the pair before LoadData, which looks up the circle by marker id.
                _markers.put(__marker.getId(), __circle);
                LoadData(__marker);

                lyDatosSitio.setVisibility(View.VISIBLE);
            }
        });

        __mapView.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

            @Override
            public void onMarkerDragStart(Marker marker) {

                // Dragging the marker of the current circle needs no switch.
                if(__circle == _markers.get(marker.getId())) //si el marker que muevo es igual al marker actual
                {

                    return;
                }
                else
                {
                    // Dragging another marker makes its circle current; an open panel is reloaded
                    // so its seek bar and button act on that marker.
                    __circle = _markers.get(marker.getId()); // si no es igual lo cambio


                    if(lyDatosSitio.getVisibility() == View.VISIBLE)
                    {

                        LoadData(marker);


                    }

                    __circle.setCenter(marker.getPosition());
                }



            }
            @Override
            public void onMarkerDrag(Marker marker) {

                // Keeps the circle centered on the marker while it moves; after onMarkerDragStart,
                // __circle belongs to the dragged marker.
                __circle.setCenter(marker.getPosition());

            }
            @Override
            public void onMarkerDragEnd(Marker marker) {

                __circle.setCenter(marker.getPosition());

            }
        });


        // Starts at the user's position at close zoom when it is already known, otherwise at a
        // fixed fallback point with a wide zoom.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom( __userLocation != null ? __userLocation : new LatLng(22.915835,-101.394571), (__userLocation != null) ? 17.1f : 4.8f ));

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() )
        {
            case android.R.id.home:

                onBackPressed();
                break;

            default:

                // Other items go to the base controller.
                return super.onOptionsItemSelected(item);

        }

        return true;

    }

    public void onBackPressed(){

        // Back first closes an open panel and the keyboard; only a second press leaves the screen.
        if (lyDatosSitio.getVisibility() == View.VISIBLE){
            HideSoftKeyboard();
            lyDatosSitio.setVisibility(View.GONE);
        }
        else {
            super.onBackPressed();
        }


    }



    /**
     * Makes the marker's circle current and rebinds the panel to it: the name is cleared, and the
     * seek bar and label take the circle's radius, for example 80 and "80 mts" for a new site. The
     * seek bar and create listeners are replaced on every call, so they act on __circle and on the
     * last loaded marker.
     */
    private void LoadData(Marker marker)
    {


        __circle = _markers.get(marker.getId());
        Log.d("lat " + __circle.getCenter().latitude, "long " + __circle.getCenter().longitude);

        final Button CrearSitio = findViewById(R.id.btnCreateSite);
        SeekBar radiCircle = findViewById(R.id.ly_propR);


        _SiteName.setText("");
        radiCircle.setProgress((int)__circle.getRadius());
        radio = (int)__circle.getRadius();
        __SizeRadio.setText((String.valueOf(radio))+" mts");
        __circle.setRadius(__circle.getRadius());

        radiCircle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Values under 15 are ignored, so the seek bar cannot set a radius below 15 m;
                // moving it to 10, for example, leaves the previous radius.
                if(progress >= 15){
                    radio = progress;
                    __SizeRadio.setText((String.valueOf(radio))+" mts");
                    __radius = radiCircle.getProgress();
                    __circle.setRadius(__radius);

                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        _markers.put(marker.getId(),__circle);

        CrearSitio.setOnClickListener(view -> {
            // Fields are sent in this order: name, radius in metres as a double string such as
            // "80.0", "1", an empty string, then longitude before latitude.
            String[] DatosSitio = new String[]{_SiteName.getText().toString(), String.valueOf(__circle.getRadius()), "1", "", String.valueOf(__circle.getCenter().longitude), String.valueOf(__circle.getCenter().latitude)};

            Log.d("lat " + __circle.getCenter().latitude, "long " + __circle.getCenter().longitude);
            // An empty name only shows a message, and no request is made.
            if (_SiteName.getText().toString().isEmpty()){

                _ShowToastMessage("Falta el nombre del sitio");
            }
            else {

                // Disabled while the request runs and enabled again when the reply arrives,
                // whatever the result.
                CrearSitio.setEnabled(false);
                PointOfInteresting._CreateSite((identifier, value, _error) -> {

                    String res = (String) value;
                    this._PrintW(""+res);
                    // Only the reply "1" counts as saved; null or any other value shows an error
                    // and leaves the marker editable.
                    if (res != null && res.equals("1")){

                        // After saving, the marker shows the saved icon and can no longer be
                        // dragged, and its null entry makes later taps close the panel.
                        __circle = null;
                        _SiteName.setText("");
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.sitesave02));
                        marker.setDraggable(false);
                        _markers.put(marker.getId(),null);
                        HideSoftKeyboard();
                        lyDatosSitio.setVisibility(View.GONE);

                        __SiteConfirm = new AlertDialog.Builder(this)
                                .setTitle("Sitio guardado")
                                .setMessage("Revisar la sección \"Sitios Móviles\" en la plataforma web para finalizar la configuración.")
                                .setPositiveButton("Aceptar", null)
                                .create();
                        __SiteConfirm.show();
                    }
                    else
                    {
                        _ShowToastMessage("Error al crear sitio");
                    }
                    CrearSitio.setEnabled(true);



                },DatosSitio);
            }



        });



    }


    @Override
    public void OnGPSReady(boolean enabled) {

        // Asks once for the current position, and a null result leaves the camera alone. If the
        // map is ready the camera animates there at zoom 15; otherwise the stored location is used
        // when the map loads.
        _GetCurrentPosition((task) -> {
            if(task.getResult() == null){
                return ;
            }
            __userLocation = new LatLng(task.getResult().getLatitude(), task.getResult().getLongitude());
            if( __mapView != null ){
                __mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(__userLocation, 15f));
            }
        });


    }

    @Override
    public LocationRequest GetDesiredConfig(){


        // One high-accuracy request is built lazily and reused on later calls.
        if (__LOCATION_REQUEST == null) {
            __LOCATION_REQUEST = new LocationRequest();
            __LOCATION_REQUEST.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        return __LOCATION_REQUEST;


    }
}
