/*
 * Shows alerts on a map from the static _DATA list, which AlertsVC fills with the tapped alert
 * just before opening this screen. Started with no list and no extras, it loads every stored alert
 * instead. Once the map is ready, the camera fits all entries, but only the first entry gets a
 * marker, a category icon and a tap dialog.
 */
package ui;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import au.alrevo.EMViewController;
import au.lorronia.EMLocalRequest;

import com.quatatia.spheregt.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import data.GeneralInfo;

import java.util.HashMap;
import java.util.List;

public class AlertsMapVC extends EMViewController implements OnMapReadyCallback{

    private LinearLayout __mapContainer;
    private GoogleMap __mapView = null;
    /**
     * Shared between screens: AlertsVC writes it right before presenting this screen, and
     * onDestroy clears it when finishing.
     */
    public static List<HashMap<String, Object>> _DATA;
    Marker marker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ly_alerts_map);

        // Extras, such as alertOptions from AlertsVC, suppress the fallback load of all alerts.
        if(_DATA==null && getIntent().getExtras()==null){
            _DATA = EMLocalRequest._Load("Alerts", "*", new String[]{}, "");
        }

        __mapContainer = findViewById(R.id.alerts_mapContainer);
        ((MapFragment) getFragmentManager().findFragmentById(R.id.alerts_map)).getMapAsync(AlertsMapVC.this);
    }

    @Override
    public void onMapReady(GoogleMap aMapObject) {
        this.__mapView = aMapObject;

        // Returning false lets the map's default marker handling run after the dialog opens.
        __mapView.setOnMarkerClickListener(marker -> {
            DidTapInfoWindow(marker);
            return false;
        });


        if(_DATA==null) return;
        /**
         * Load objects onto map
         */
        HashMap<String, Object> tmpCell;
        LatLngBounds.Builder tmpBoundsBuilder = new LatLngBounds.Builder();
        LatLng tmpLatLng = null;

        Bitmap tmpBackgroundImage = null;
        Bitmap tmpNewImage;

        // Every entry extends the bounds; tmpLatLng ends as the last entry's position, which is
        // used when only one entry exists.
        for(int i = 0; i< _DATA.size();i++){
            tmpCell =  _DATA.get(i);
            tmpLatLng = new LatLng(Double.parseDouble((String) tmpCell.get("Latitud")), Double.parseDouble((String) tmpCell.get("Longitud")));
            tmpBoundsBuilder.include(tmpLatLng);
        }

        /**
         * Adjust area
         */
        CameraUpdate cu = _DATA.size()>1 ?  CameraUpdateFactory.newLatLngBounds(tmpBoundsBuilder.build(), 100, 100, 0) : CameraUpdateFactory.newLatLngZoom(tmpLatLng, 12);
        // More than one entry fits a bounds box 100 by 100 pixels with no padding; a single entry
        // is centred at zoom 12.
        aMapObject.moveCamera(cu);

        // The icon is chosen by the first entry's idCategoria, 1, 2 or 3.
        if(_DATA.get(0).get("idCategoria").equals("1")) tmpBackgroundImage = BitmapFactory.decodeResource(getResources(), R.drawable.alerta_general);
        if(_DATA.get(0).get("idCategoria").equals("2")) tmpBackgroundImage = BitmapFactory.decodeResource(getResources(), R.drawable.alerta_seguridad);
        if(_DATA.get(0).get("idCategoria").equals("3")) tmpBackgroundImage = BitmapFactory.decodeResource(getResources(), R.drawable.alerta_rutas);

        // The icon is scaled to half its decoded width and height.
        tmpNewImage = Bitmap.createScaledBitmap(tmpBackgroundImage, tmpBackgroundImage.getWidth() /2, tmpBackgroundImage.getHeight() /2, false);

        marker = __mapView.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble((String) _DATA.get(0).get("Latitud")), Double.parseDouble((String) _DATA.get(0).get("Longitud")))).icon(BitmapDescriptorFactory.fromBitmap(tmpNewImage)).anchor(0.5f, 0.5f).infoWindowAnchor(0.5f, 0.5f));
    }

    private void DidTapInfoWindow(Marker aMarker){
        // The dialog always shows the first entry's date, converted to local time, and its message
        // with "<br> " turned into line breaks.
        String tmpDate = GeneralInfo._UniversalDateToLocal((String) _DATA.get(0).get("Fecha"));
        String tmpMessage = _DATA.get(0).get("Mensaje").toString().replace("<br> ", "\n");
        new AlertDialog.Builder(AlertsMapVC.this).setTitle(aMarker.getTitle()).setMessage("Fecha: "+tmpDate+"\n\n"+tmpMessage).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen rebuilt after a rotation shows the same alerts again.
        if(isFinishing()) _DATA = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        switch (aItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(aItem);
    }
}
