/*
 * Shows units on a Google map as clustered markers and, when the intent asks for it, draws one
 * unit's route with stop, visit and other event markers plus a scrollable list of route points.
 * onCreate fills _DATA from the intent extras or the local "Units" table before the map arrives
 * asynchronously, and onMapReady sets up the cluster manager, frames the camera and starts
 * BuildRoad if "roadOptions" was passed. BuildRoad requests route points and then, per category,
 * extra route info; each category's markers are kept in __roadInfo under its request key so the
 * options menu, filled in onCreateOptionsMenu, can toggle them. A local broadcast reloads the
 * units and re-clusters them, and the points list, the info windows and the dialogs read the same
 * shared maps of strings.
 */
package ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.alrevo.EMViewController;
import au.lorronia.EMDataRequest;
import au.lorronia.EMLocalRequest;
import au.quatetia.EMDebug;

import collections.adapter.item.holder.AdapterListPoints;
import collections.adapter.item.holder.units.ListTouchExpand;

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
import com.google.android.gms.maps.model.PolylineOptions;

import data.GeneralInfo;
import data.PointOfInteresting;
import data.Tags;
import data.Units;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Pantalla de mapa de la unidad
 *
 */

public class UnitsMapVC extends EMViewController implements
        OnMapReadyCallback, GoogleMap.OnCameraChangeListener {

    /**
     * Renders local times with a 12-hour clock and AM/PM marker, in the time zone that was the
     * default when the class loaded; _UniversalDateToLocalMS uses it.
     */
    private final static SimpleDateFormat __FMT_LOCAL = new SimpleDateFormat( "dd/MM/yyyy hh:mm:ss a" );

    /**
     * Units shown on the map, each a map of strings with at least "dLatitud" and "dLongitud"; a
     * route is always built for the unit at index 0.
     */
    private List<HashMap> _DATA = new ArrayList<HashMap>();

    /**
     * Set only from the "selectedUnit" extra; when present, a reload broadcast fetches just this
     * unit by its "idUnit".
     */
    private java.util.HashMap __selectedUnit;
    /**
     * Value of the "road" extra; "0" keeps the route menu from being inflated in
     * onCreateOptionsMenu.
     */
    private String __roadOption = "0";

    /**
     * Data of the last cluster item tapped, read by DidTapInfoWindow to pick what the dialog
     * shows.
     */
    public HashMap<String,String> __info;
    AlertDialog __alertInfo;

    /**
     * Created in SetUpClusterer, so every use of it must come after onMapReady.
     */
    private com.google.maps.android.clustering.ClusterManager<TCluster> mClusterManager;

    private RelativeLayout __mapContainer;
    private TextView __textSite;
    private TextView __textTitle;
    /**
     * Bounds of the drawn route, kept so OnHideView can frame the route again after the points
     * list closes.
     */
    private LatLngBounds.Builder boundsOrig;

    /**
     * Markers for each route info category, keyed by the request key string ("1", "2", ...), which
     * ToggleMapInfo uses to flip their visibility.
     */
    private HashMap<String, List<com.google.android.gms.maps.model.Marker>> __roadInfo =
            new java.util.HashMap<String, List<Marker>>();
    private com.google.android.gms.maps.GoogleMap __mapView = null;
    private Dialog builder = null;
    private String __s_filter = "";

    /**
     * Set in onDestroy so late request callbacks skip showing a dialog on a finished activity.
     */
    private boolean __destroyed = false;

    /**
     * On a Main._LoadUnits broadcast, reloads either the single selected unit or the units
     * matching the screen's filter, and replaces the clusters with them.
     */
    private BroadcastReceiver __mainlistener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
                if(action.equals(Main._LoadUnits)){
                    List units = null;
                    if( __selectedUnit != null )
                        units = Units._GetUnitsFromIds(
                            new String []{ (String)__selectedUnit.get( "idUnit" ) } );
                    else
                        units = EMLocalRequest._Load( "Units", "*", new String[0], __s_filter );
                    // A null or empty reload leaves the units already on the map in place.
                    if( units != null && units.size() > 0 ) {
                        final List list = units;
                        __handler.post(
                                () -> {
                                    // _DATA is cleared and refilled in place, so the list object
                                    // keeps its identity for other readers.
                                    _DATA.clear();
                                    _DATA.addAll(list);
                                    // Passing no bounds builder means the camera is not reframed
                                    // to the new units.
                                    SetClusterItems(_DATA, null);
                                    mClusterManager.cluster();
                                    // Animates to the current target, so the view stays where the
                                    // user left it.
                                    CameraUpdate center =
                                            CameraUpdateFactory.newLatLng(__mapView.getCameraPosition().target);
                                    __mapView.animateCamera(center);
                                }
                        );
                    }
                }
        }
    };

    /**
     * Created with the activity, on the main thread, so posted work runs there and may touch views
     * and the map.
     */
    private android.os.Handler __handler = new android.os.Handler();
    /**
     * Route menu items in inflation order; index n holds option n+1, which matches request key n+1
     * and ToggleMapInfo option n+1.
     */
    private List<MenuItem> __roadMenu = new ArrayList<>(3);

    private LinearLayout __lytContentPoints;
    private ListView __lstPoints;
    private AdapterListPoints __adapter;
    /**
     * Rows for the points list, shared with __adapter; each row carries "Date", "Speed", "Command"
     * and a "location" LatLng.
     */
    private List<HashMap<String, Object>> __listItems;
    /**
     * One reused marker that shows the position picked in the points list; null while none is
     * shown.
     */
    private Marker __markerListPosition;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView( R.layout.ly_units_map );

        Bundle b = this.getIntent( ).getExtras( );
        if( b != null ) {
            if ( b.containsKey( "road" ) )
                __roadOption = (String) b.get( "road" );
            if ( b.containsKey( "s_filterStr" ) ) {
                String filter = (String) b.get( "s_filterStr" );
                // "*" means no filter; anything else becomes a WHERE clause, so "idUnit = 5" gives
                // "WHERE idUnit = 5", and the string is kept for reloads.
                __s_filter = filter.equals( "*" ) ? "" : String.format( "WHERE %s", filter );
                List list = EMLocalRequest._Load( "Units", "*", new String[0], __s_filter );
                // A null load closes the screen; an empty list instead falls through to loading
                // all units below.
                if ( list == null ) {
                    this.finish( );
                    return;
                }
                _DATA.addAll( list );
            }
            // The selected unit is appended after any filtered units, so with both extras the
            // route unit at index 0 is the first filtered one.
            if( b.containsKey( "selectedUnit" ) ) {
                __selectedUnit = (HashMap) b.getSerializable( "selectedUnit" );
                _DATA.add(__selectedUnit);
            }
        }
        // Runs when neither extra yielded a unit, including a filter that matched nothing.
        if( _DATA.size() < 1 ) {
            List all = EMLocalRequest._Load( "Units", "*", new String[0], "" );
            // As with a filter, no units close the screen.
            if ( all == null ) {
                this.finish( );
                return;
            }
            _DATA.addAll( all );
        }

        __mapContainer = findViewById( R.id.units_mapContainer );

        MapFragment mf = (MapFragment) this.getFragmentManager().findFragmentById(R.id.units_map);
        // _DATA is complete before the map is requested, since onMapReady reads it.
        mf.getMapAsync( this );

        LocalBroadcastManager.getInstance( this ).registerReceiver( __mainlistener,
                new IntentFilter( Main._LoadUnits ) );

        __lytContentPoints = findViewById( R.id.lly_content_points );
        __lstPoints = findViewById( R.id.lsv_unitsmap );
        __listItems = new ArrayList<HashMap<String, Object>>();
        __adapter = new AdapterListPoints(getApplicationContext(), R.layout.lyt_adapter_lstpoints, __listItems );
        __lstPoints.setAdapter(__adapter);

        Tags._LoadTags( );


        // ListTouchExpand gets the list container, the map view and the drag handle so it can
        // resize the list by touch; OnHideView later restores the map if it was hidden.
        __lytContentPoints.setOnTouchListener( new ListTouchExpand(
                __lytContentPoints,
                findViewById( R.id.units_map ),
                findViewById( R.id.img_move_list ),
                this )
        );
        // A tap on a route point moves the shared list marker there.
        __lstPoints.setOnItemClickListener(
                (AdapterView<?> parent, View view, int position, long id) -> SetMarker( parent, view, position, id )
        );
    }

    @Override
    protected void onDestroy( ) {
        super.onDestroy( );
        // Set before the receiver is unregistered; callbacks still pending check it before showing
        // dialogs.
        __destroyed = true;
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( __mainlistener );
    }

    @Override
    public void onMapReady( com.google.android.gms.maps.GoogleMap gMap ) {
        __mapView = gMap;

        __mapView.setOnMarkerClickListener((com.google.android.gms.maps.model.Marker marker) -> {
            _PrintW( "touch marker" );
            return false;
        });


        // The cluster manager must exist before SetClusterItems adds units to it.
        SetUpClusterer();

        gMap.setOnInfoWindowClickListener( (com.google.android.gms.maps.model.Marker marker) -> DidTapInfoWindow(marker));

        // With several units the camera fits all of them into a 100 by 100 pixel area with no
        // padding; with one unit it centers on it at zoom 12.
        if( _DATA.size() > 0 ) {
            com.google.android.gms.maps.model.LatLngBounds.Builder builder = new com.google.android.gms.maps.model.LatLngBounds.Builder( );
            SetClusterItems( _DATA, builder );
            CameraUpdate cu = null;
            int count = _DATA.size( );
            if( count > 1 )
                cu = CameraUpdateFactory.newLatLngBounds( builder.build( ), 100, 100, 0 );
            else {
                // The single unit's coordinates are stored as strings and parsed here, as
                // AddClusterItem does.
                java.util.HashMap unit = _DATA.get( 0 );
                LatLng center = new LatLng(
                        Double.parseDouble( (String) unit.get( "dLatitud" ) ),
                        Double.parseDouble( (String) unit.get( "dLongitud" ) )
                );
                cu = CameraUpdateFactory.newLatLngZoom( center, 12 );
            }
            gMap.moveCamera( cu );
        }

        // A route is built only when the "roadOptions" extra is present, and only after the map is
        // ready because BuildRoad adds markers to it.
        Bundle bundle = this.getIntent( ).getExtras( );
        if( bundle != null && bundle.containsKey( "roadOptions" ) ) {

            HashMap<String, String> info = (HashMap<String,String>) bundle.getSerializable("roadOptions");
            BuildRoad( info );
        }
    }

    /**
     * Replaces every cluster item with the given units; when a builder is passed, each unit's
     * position is also added to it for camera framing.
     */
    private void SetClusterItems( List<HashMap> list, com.google.android.gms.maps.model.LatLngBounds.Builder builder ) {
        mClusterManager.clearItems();
        for( HashMap unit : list ) {
            LatLng center = AddClusterItem( unit );
            if( builder != null )
                builder.include( center );
        }
    }



    /**
     * Parses the unit's coordinate strings, adds a cluster item that keeps the whole map for the
     * renderer and the dialogs, and returns the position; a value that is not a number throws
     * NumberFormatException.
     */
    private LatLng AddClusterItem( HashMap<String,String> info ) {

        LatLng center = new LatLng(
                Double.parseDouble( info.get( "dLatitud" ) ),
                Double.parseDouble( info.get( "dLongitud" ) ) );

        mClusterManager.addItem( new TCluster( center, info ) );

        return center;
    }

    /**
     * Requests route points for the first unit in _DATA, either between the "startDate" and
     * "endDate" millisecond strings or, when "startDate" is empty, for today; when points arrive
     * it requests route info and draws the route.
     */
    private void BuildRoad( HashMap<String, String> options ) {
        _PrintW( "Building road" );
        String startMillis = (String) options.get( "startDate" );
        String endMillis = (String) options.get( "endDate" );

        Date endDate, startDate;
        // Both dates are epoch milliseconds as text; an empty "startDate" leaves "endDate" unread.
        if( !startMillis.isEmpty( ) ) {
            startDate = new Date( Long.parseLong( startMillis ) );
            endDate = new Date( Long.parseLong( endMillis ) );
        }
        else {
            // Sin fechas: desde el inicio del día actual hasta ahora
            endDate = new Date( );
            java.util.Calendar today = java.util.Calendar.getInstance( );
            today.set( java.util.Calendar.HOUR_OF_DAY, 0 );
            today.set( java.util.Calendar.MINUTE, 0 );
            today.set( java.util.Calendar.SECOND, 0 );
            today.set( java.util.Calendar.MILLISECOND, 0 );
            startDate = new Date( today.getTimeInMillis( ) );
        }

        // Called with the route points; a non-empty result starts the info request over the same
        // period and draws the route, an empty one reports that nothing was found.
        EMDataRequest.EMIRequestResultHandler roadPointsHandler = (Object requestKey, Object result, Object error) -> {
                List<HashMap> points = (List<HashMap>) result;
                if( points != null && points.size( ) > 0 ) {
                    EMDebug._W( UnitsMapVC.this.getClass( ).getName( ), "Road points received" );
                    EMDataRequest.EMIRequestResultHandler roadInfoHandler = (Object infoKey, Object infoResult, Object infoError) -> {
                            _PrintW( String.format("Info received, id:%s", infoKey) );
                            String qty;
                            List<HashMap> data = null;
                            if( infoResult != null ) {
                                data = (List<HashMap>) infoResult;

                                // The count shown in the menu is capped as text: 12 entries give
                                // "+9", 4 give "4", and a null result gives "0".
                                qty = data.size( ) > 9 ? "+9" : "" + data.size( );
                            }
                            else
                                qty = "0";

                            String key = (String)infoKey;
                            // The request key is a one-based category number; key "2" with 12
                            // entries turns menu item 1's title into "+9" followed by its old
                            // title. This needs __roadMenu filled by onCreateOptionsMenu first.
                            byte index = (byte)(Byte.parseByte( key ) - 1);
                            __roadMenu.get(index).setTitle( String.format("%s %s", qty, __roadMenu.get(index).getTitle()));

                            BuildRoadInfo((String)infoKey, data == null ? new ArrayList<>() : (List<HashMap>)infoResult, infoError);
                    };

                    // Info is asked for the span between the idPosition of the first and last
                    // route points and the same start and end times.
                    Units._GetRoadInfoForUnit(
                            (String) _DATA.get( 0 ).get( "idUnit" ),
                            (String) points.get( 0 ).get( "idPosition" ),
                            (String) points.get( points.size( ) - 1 ).get( "idPosition" ),
                            startDate.getTime( ), endDate.getTime( ), roadInfoHandler );
                    DrawRoad( points );
                }
                else if( ! __destroyed ) {
                    // Reached when no points came back; the route menu's fourth item, which opens
                    // the points list, is hidden because there would be nothing to list.
                    new AlertDialog.Builder( UnitsMapVC.this )
                            .setTitle( "Recorrido" ).setMessage( "Sin resultados" ).show( );
                    if( __roadMenu.size() > 0 )
                        __roadMenu.get( 3 ).setVisible( false );
                }
        };
        String idElement = (String) _DATA.get( 0 ).get( "idUnit" );
        // The point request uses the same two millisecond values parsed again, or the today
        // request when no start was given.
        if( ! startMillis.isEmpty( ) ) {
            Date dateFrom = new Date( Long.parseLong( startMillis ) ), dateTo = new Date( Long.parseLong( endMillis ) );
            Units._GetUnitRoadPoints( idElement, dateFrom, dateTo, roadPointsHandler );
        }
        else
            Units._GetTodayRoadPoints( idElement, roadPointsHandler );
    }

    /**
     * Adds one marker per entry for a route info category and stores them in __roadInfo under the
     * request key; key 1 entries are stops, key 2 are site visits and key 3 are messages.
     */
    private void BuildRoadInfo( String requestKey, List<HashMap> list, Object error ) {
        Bitmap image = null;
        byte key = Byte.parseByte( requestKey );
        // Icons: 1 red circle, 2 blue circle, any other key green triangle.
        switch( key ) {
        case 1:
            image = BitmapFactory.decodeResource(
                    this.getResources( ),
                    R.drawable.red_circle64 );
            break;
        case 2:
            image = BitmapFactory.decodeResource(
                    this.getResources( ),
                    R.drawable.blue_circle64 );
            break;
        default:
            image = BitmapFactory.decodeResource(
                    this.getResources( ),
                    R.drawable.green_triangle64 );
            break;
        }
        // Scaled to a third of the decoded size with no filtering.
        image = Bitmap.createScaledBitmap( image, image.getWidth( ) / 3, image.getHeight( ) / 3, false );
        com.google.android.gms.maps.model.Marker marker = null;
        MarkerOptions options = null;
        // Every marker in the category gets the route unit's name as title when that name is not
        // null.
        String title = (String) _DATA.get( 0 ).get( "sName" );
        String snippet = "";
        java.util.ArrayList<com.google.android.gms.maps.model.Marker> markersList =
                new java.util.ArrayList<com.google.android.gms.maps.model.Marker>( );

        LatLng center = null;
            for( java.util.HashMap item : list ) {
                // Category 3 shows the "Mensaje" text with each "<br>" turned into a line break;
                // other categories show dates and duration.
                if( key == 3 )
                    snippet = ((String) item.get( "Mensaje" )).replace( "<br> ", "\n" )
                            .replace( "<br>", "\n" );
                else {
                    SimpleDateFormat fmt = new SimpleDateFormat( "yyy-MM-dd HH:mm:ss.SSSZ" );
                    Date dateFrom = null, dateTo = null;
                    try {
                        String dateFromStr = (String) item.get( "FechaInicio" );
                        // The server time text is reshaped to fit the pattern before parsing; a
                        // ParseException leaves both dates null and the snippet then shows the raw
                        // text.
                        dateFrom = fmt.parse(dateFromStr.replace( "T", " " ).replace( "Z", "UTC" ));
                        String dateToStr = (String) item.get( "FechaFin" );
                        // An entry without "FechaFin" is shown as ending now.
                        dateTo = ( dateToStr != null )?
                                fmt.parse( dateToStr.replace( "T", " " ).replace( "Z", "UTC" ) ):new Date();
                    } catch( java.text.ParseException e ) {
                        e.printStackTrace( );
                    }
                    fmt.setTimeZone( TimeZone.getDefault( ) );
                    SimpleDateFormat fmtShort = new SimpleDateFormat(  "dd/MM/yy hh:mm a" );
                    String txtSiteVisited = "";
                    // Visits show the site name from PointOfInteresting, or "Sitio no cargado"
                    // when the site is not found.
                    if( key == 2 ) {
                        HashMap poi = PointOfInteresting._FindPOI( (String) item.get( "idSitio" ) );
                        txtSiteVisited = String.format( "Sitio visitado: %s\n", poi == null ? "Sitio no cargado" : poi.get( "Nombre" ) );
                    }
                    String stopOrVisit = ( key == 1 ) ? "Fecha de paro":"Visita";
                    String goOrToLeave = ( key == 1 ) ? "Fecha de arranque":"Salida";
                    String duration = (String)item.get( "Duracion" );
                    // "Duracion" is in minutes and its fractional part is dropped before splitting
                    // into days, hours and minutes; "1505.7" gives 1505, which is 25 h 5 m and
                    // then 1 d 1 h, printed "1d-1h-5m", while "90" prints "1h-30m" and "45" prints
                    // "45m".
                    duration = duration.split( "\\." )[ 0 ];
                    int iduration = Integer.parseInt( duration );
                    int dayDelta = 0, hoursDelta = 0;
                    if( iduration >= 60 ) {
                        hoursDelta = iduration / 60;
                        iduration = iduration % 60;
                    }
                    if( hoursDelta >= 24 ) {
                        dayDelta = hoursDelta / 24;
                        hoursDelta = hoursDelta % 24;
                    }
                    duration = iduration + "m";
                    if( hoursDelta > 0 && hoursDelta <= 24 )
                        duration = hoursDelta + "h-" + iduration + "m";
                    if( dayDelta >= 1 )
                        duration = dayDelta + "d-" + hoursDelta + "h-" + iduration + "m";
                    snippet = String.format(
                            "%s%s: %s\n%s: %s\nDuración: %s", txtSiteVisited, stopOrVisit,
                            // A date that does not parse shows as received.
                            dateFrom == null ? item.get( "FechaInicio" ) : fmtShort.format( dateFrom ),
                            goOrToLeave, dateTo == null ? item.get( "FechaFin" ) : fmtShort.format( dateTo ), duration );
                }
                // Route info entries use "Latitud" and "Longitud" keys, unlike units and route
                // points, which use "dLatitud" and "dLongitud".
                center = new LatLng(
                        Double.parseDouble( (String) item.get( "Latitud" ) ),
                        Double.parseDouble( (String) item.get( "Longitud" ) )
                );

                options = new MarkerOptions( ).position( center )
                        .icon( BitmapDescriptorFactory.fromBitmap( image ) )
                        .anchor( 0.5f, 0.5f )
                        .snippet( snippet );
                if( title != null )
                    options.title( title );
                marker = __mapView.addMarker( options );
                markersList.add( marker );
            }
        // A later result with the same key replaces the stored list; the earlier markers stay on
        // the map but can no longer be toggled.
        __roadInfo.put( requestKey, markersList );
    }

    /**
     * Draws the route: a marker per point, a blue polyline through all of them, a row per point in
     * the list, and a camera move that frames the whole route.
     */
    private void DrawRoad( List<java.util.HashMap> list ) {

        final PolylineOptions polyOptions = new PolylineOptions( ).width( 3 ).color( Color.BLUE );

        com.google.android.gms.maps.model.LatLngBounds.Builder builder =
                new com.google.android.gms.maps.model.LatLngBounds.Builder( );
        // The same builder is kept so OnHideView can rebuild these bounds later.
        boundsOrig = builder;

        com.google.android.gms.maps.model.LatLng point = null;

        Bitmap image = BitmapFactory.decodeResource(
                this.getResources( ),
                R.drawable.grown_arrow64 );
        // The arrow is an eighth of its source size; the first point's icon is sized from the same
        // source image at a quarter.
        Bitmap arrow = Bitmap.createScaledBitmap( image, image.getWidth() / 8, image.getHeight() / 8, false );
        Bitmap imageDbg = BitmapFactory.decodeResource(
                this.getResources(),
                R.drawable.green
        );
        imageDbg = Bitmap.createScaledBitmap( imageDbg, image.getWidth() / 4, image.getHeight() / 4, false );
        Marker firstMarker = null;

        // Points are joined in list order, so the polyline follows the order the request returned.
        for( HashMap item : list ) {
            point = new LatLng(
                    Double.parseDouble( item.get( "dLatitud" ).toString( ) ),
                    Double.parseDouble( item.get( "dLongitud" ).toString( ) ) );

            // El primer punto lleva un icono propio; los demás, una flecha orientada
            if( firstMarker == null )
                firstMarker = __mapView.addMarker( new MarkerOptions( ).position( point )
                    .anchor( 0.5f, 0.5f )
                    .icon( BitmapDescriptorFactory.fromBitmap( imageDbg ) )
                );
            else
                __mapView.addMarker( new MarkerOptions( ).position( point )
                    .rotation( Float.parseFloat(item.get("iAngle").toString()) )
                    .anchor( 0.5f, 0.5f )
                    .icon( BitmapDescriptorFactory.fromBitmap( arrow ) )
            );

            // Each point widens the framing bounds and extends the polyline.
            builder.include( point );

            polyOptions.add( point );

            // For original commands "0", "33" and "34" the list shows "idCommandType" instead; if
            // that key is missing, the NullPointerException is caught and the original value
            // stays.
            String type = item.get( "ComandoOriginal" ).toString( );

            try {
                if( type.equals( "0" ) || type.equals( "33" ) || type.equals( "34" ) )
                    type = item.get( "idCommandType" ).toString( );
            } catch( Exception e ) {
                e.printStackTrace( );
            }

            // The "location" LatLng is what SetMarker reads when this row is tapped.
            HashMap data = new HashMap( );
            String date = item.get( "Fecha" ).toString( );
            data.put( "Date", date );
            data.put( "Speed", item.get( "iSpeed" ).toString( ) );
            data.put( "Command", "" + type );
            data.put( "location", new LatLng( Double.parseDouble( item.get( "dLatitud" ).toString( ) ),
                    Double.parseDouble( item.get( "dLongitud" ).toString( ) ) ) );
            __listItems.add( data );
        }

        // Frames the route into the map container's size less 20 pixels each way with no padding;
        // the container must already be laid out.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds( builder.build( ),
                __mapContainer.getWidth( ) - 20,
                __mapContainer.getHeight( ) - 20,
                0 );
        __mapView.moveCamera( cu );

        __mapView.addPolyline( polyOptions );

        __adapter.notifyDataSetChanged();
        // From here on this adapter builds the info windows for every marker on the map.
        __mapView.setInfoWindowAdapter( new PointsInfoWindowAdapter( ) );
    }

    /**
     * Opción 4 muestra u oculta la lista de puntos; las demás alternan la visibilidad de sus marcadores
     */
    private void ToggleMapInfo( int menuOption ) {
        // Option 4 opens the list at half the screen height, as height minus half of it, so 1081
        // pixels gives 540 and then 541.
        if( menuOption == 4 ) {
            if( __lytContentPoints.getVisibility() == View.GONE ) {
                int half = (__lytContentPoints.getResources().getDisplayMetrics().heightPixels / 2);
                __lytContentPoints.getLayoutParams().height = __lytContentPoints.getResources().getDisplayMetrics().heightPixels - half;
                __lytContentPoints.setVisibility( View.VISIBLE );
            }
            else
                this.OnHideView( );
        }
        else {
            // Other options flip each stored marker, so a marker already hidden another way comes
            // back on the next toggle.
            List markers = __roadInfo.get( "" + menuOption );
            if( markers != null ) {
                for( Object item : markers ) {
                    Marker marker = (Marker) item;
                    marker.setVisible( !marker.isVisible( ) );
                }
            }
        }
    }



    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        // The route menu is inflated only when a route was asked for and extras exist; the four
        // items are added in the order that matches request keys 1 to 4.
        if( ! __roadOption.equals( "0" ) && this.getIntent( ).getExtras( ) != null ) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate( R.menu.unis_map, menu );
            __roadMenu.add( menu.findItem( R.id.menu_units_option1 ) );
            __roadMenu.add( menu.findItem( R.id.menu_units_option2 ) );
            __roadMenu.add( menu.findItem( R.id.menu_units_option3 ) );
            __roadMenu.add( menu.findItem( R.id.menu_units_option4 ) );
        }
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item ) {
        int id = item.getItemId( );
        if( id == android.R.id.home ) {
            this.onBackPressed( );
            return true;
        }

        // Items outside the route menu give index -1, so option 0, which looks up markers under
        // key "0"; the call still falls through to the superclass.
        byte option = (byte)__roadMenu.indexOf( item );
        ToggleMapInfo( option + 1 );
        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onBackPressed( ) {
        // Back first closes an open points list and only otherwise leaves the screen.
        if( __lytContentPoints.getVisibility() == View.VISIBLE ) {
            this.OnHideView();
            return;
        }
        super.onBackPressed( );
    }

    @SuppressWarnings("unchecked")
    private void SetMarker( AdapterView<?> parent, View view, int position, long id )
    {
        MarkerOptions options = null;
        // Reads the tapped row; its map becomes the marker's tag so PointsInfoWindowAdapter can
        // render it.
        HashMap<String,Object> cont = __listItems.get( position );
        LatLng markerLatLng = (LatLng)cont.get( "location" );

        // The list marker is created on the first tap and moved on later taps, so at most one
        // exists.
        if(__markerListPosition == null)
        {
            options = new MarkerOptions();
            options.position( markerLatLng );
            options.snippet( null );

            __markerListPosition = __mapView.addMarker( options );
        }
        else
            __markerListPosition.setPosition(markerLatLng);

        __markerListPosition.setTag( cont );
        __markerListPosition.showInfoWindow();
        // Centers on the picked point at zoom 12.
        __mapView.moveCamera( CameraUpdateFactory.newLatLngZoom( markerLatLng, 12 ) );
    }

    /**
     * Oculta la lista y restaura el mapa
     */
    public void OnHideView() {
        // Hides the list, shows the map again if it was left invisible, removes the list marker
        // and reframes the route when one was drawn.
        __lytContentPoints.setVisibility( View.GONE );

        if( this.findViewById( R.id.units_map ).getVisibility() == View.INVISIBLE )
            this.findViewById( R.id.units_map ).setVisibility( View.VISIBLE );

        if( __markerListPosition != null ){
            __markerListPosition.remove( );
            __markerListPosition = null;
        }

        // boundsOrig is null until DrawRoad runs, so with no route the camera stays put.
        if( boundsOrig != null ) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds( boundsOrig.build( ),
                    __mapContainer.getWidth( ) - 20,
                    __mapContainer.getHeight( ) - 20,
                    0 );
            __mapView.moveCamera( cu );
        }
    }

    @SuppressWarnings("unchecked")
    class PointsInfoWindowAdapter implements com.google.android.gms.maps.GoogleMap.InfoWindowAdapter {

        /**
         * One inflated view reused for every info window this adapter fills.
         */
        private final View myContentsView;
        private String title;
        private String vel;
        private String date;

        public PointsInfoWindowAdapter() {

            myContentsView = getLayoutInflater().inflate(R.layout.custom_marker, null);

        }

        @Override
        public View getInfoContents(Marker marker) {

            // The tag is the row map set by SetMarker.
            HashMap row = (HashMap)marker.getTag();

            TextView tvTitle;

            // Untagged markers return null, which makes the map use its default window with the
            // marker's title and snippet.
            if(marker.getTag() == null)
                return null;

            title = row.get("commandValue").toString( );
            vel = row.get( "Speed" ).toString( ) + " KM";

            date = row.get( "Date" ).toString( );

            tvTitle = myContentsView.findViewById(R.id.title_custom_marker);
            tvTitle.setText( title );

            tvTitle = myContentsView.findViewById(R.id.vel_custom_marker);
            tvTitle.setText( vel );

            TextView tv = myContentsView.findViewById( R.id.date_custom_marker );
            // The row's date is converted to local time before display.
            tv.setText( UnitsMapVC._UniversalDateToLocalMS( date ) );

            return myContentsView;
        }

        /**
         * Null keeps the default window frame, filled by getInfoContents.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }

    @Override
    public void onCameraChange( com.google.android.gms.maps.model.CameraPosition position ) {
    }

    private void DidTapInfoWindow(com.google.android.gms.maps.model.Marker marker) {
        // Returns without a dialog when no cluster item was tapped and the marker carries a tag,
        // as the list marker does.
        if(__info == null && marker.getTag() != null)
            return;

        __alertInfo = new AlertDialog.Builder( this ).setTitle("").setMessage("").create();

        // Without tapped unit data the dialog shows the marker's own title and snippet, as set for
        // route markers.
        if( __info == null ) {
            __alertInfo.setTitle( marker.getTitle( ) );
            __alertInfo.setMessage(marker.getSnippet());
        }
        else {
            __alertInfo.setTitle( __info.get( "sName" ) );
            __alertInfo.setMessage(
                                String.format("%s\nVel: %s km/h",
                                    __info.get("sPOIPosition"),
                                    __info.get("iSpeed")));
            // When "i_siteDescription" is "1", an address lookup runs and, once it answers,
            // replaces the message of the dialog held in __alertInfo, which is already showing by
            // then.
            if( __info.get( "i_siteDescription" ).equals( "1" ) ) {
                Units._GetPositionUnit( __info, __info.get( "dLatitud" ), __info.get( "dLongitud" ),
                    (Object requestKey, Object result, Object error) -> {
                        List list = (List) result;
                        // Without an address the message stays as it is.
                        if( list == null || list.isEmpty( ) ) return;
                        HashMap info = (HashMap) list.get( 0 );
                        String address = (String) info.get( "Ubicacion" );
                        __alertInfo.setMessage(
                                String.format(
                                        "Sitio de interes: %s\nLugar: %s\nVel: %s km/h",
                                        __info.get( "sPOIPosition" ),
                                        address,
                                        __info.get( "iSpeed" )
                                )
                        );
            });
        }
        }
        __alertInfo.show();
    }

    /**
     * Inicializar clusterer
     */
    private void SetUpClusterer() {
        // The manager takes over camera idle events, to re-cluster after each camera move, and
        // marker clicks, which it hands to the listeners set below.
        mClusterManager = new com.google.maps.android.clustering.ClusterManager<TCluster>( getApplicationContext( ), __mapView );
        __mapView.setOnCameraIdleListener( mClusterManager );
        __mapView.setOnMarkerClickListener( mClusterManager );

        TRenderer renderer =
                new TRenderer( getApplicationContext( ), __mapView, mClusterManager );
        mClusterManager.setRenderer( renderer );
        // Tapping one unit remembers its data for DidTapInfoWindow; returning false lets the map
        // also open its info window.
        mClusterManager.setOnClusterItemClickListener(
                (TCluster item) -> {
                    __info = item._info;
                    _PrintI( "abcdsefg" );
                    return false;
                }
        );

        // Tapping a cluster lists the names of its units; picking one zooms to that unit at the
        // map's maximum zoom, and returning true keeps the map from acting further.
        mClusterManager.setOnClusterClickListener(
                (com.google.maps.android.clustering.Cluster<TCluster> cluster) -> {
                    String []sitesNames = new String[cluster.getSize()];
                    final List<TCluster> sites = new ArrayList<TCluster>( cluster.getItems() );
                    TCluster current;
                    for( int x = 0; x < sites.size(); x++ ) {
                        current = sites.get( x );
                        sitesNames[x] = (String)current._info.get( "sName" );
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder( UnitsMapVC.this )
                            .setTitle( "" )
                            .setItems( sitesNames,
                                    (DialogInterface dialog, int which) -> {
                                        TCluster item = sites.get( which );
                                        CameraUpdate center =
                                                CameraUpdateFactory.newLatLngZoom( item.getPosition( ),
                                                        __mapView.getMaxZoomLevel( ) );
                                        __mapView.animateCamera( center );
                                    });
                    builder.show( );
                    return true;
                }
        );
    }

    /**
     * Cluster item holding a unit's position and its data map; title and snippet stay null here
     * because TRenderer sets them on the marker.
     */
    class TCluster implements com.google.maps.android.clustering.ClusterItem {

        private final LatLng __position;
        public final HashMap<String,String> _info;

        public TCluster( LatLng position, HashMap<String,String> info ) {
            __position = position;
            _info = info;
        }

        @Override
        public LatLng getPosition() {
            return __position;
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public String getSnippet() {
            return null;
        }
    }

    /**
     * Custom handling cluster markers
     */
    class TRenderer extends com.google.maps.android.clustering.view.DefaultClusterRenderer<TCluster> {

        public TRenderer( Context context, com.google.android.gms.maps.GoogleMap map,
                         com.google.maps.android.clustering.ClusterManager<TCluster> clusterManager ) {
            super( context, map, clusterManager );
        }

        /**
         * Picks the drawable named "unit_" plus the unit's "idUnitType", so type "3" uses "unit_3"
         * and an unknown type falls back to "unit_0", at half size.
         */
        @Override
        protected void onBeforeClusterItemRendered( TCluster item, MarkerOptions markerOptions ) {
            super.onBeforeClusterItemRendered( item, markerOptions );
            // getIdentifier returns 0 when no drawable has that name, which triggers the fallback.
            String strUnitTypeID = "unit_" + item._info.get( "idUnitType" );
            int resID = getResources( ).getIdentifier(strUnitTypeID, "drawable", getPackageName( ) );
            if( resID == 0 )
                resID = getResources().getIdentifier( "unit_0","drawable",getPackageName() );
            Bitmap icon = BitmapFactory.decodeResource( getResources(), resID );
            // The marker is rotated by "iAngle" minus 90 degrees, so an angle of "90" draws the
            // icon unrotated.
            icon = Bitmap.createScaledBitmap( icon, icon.getWidth( ) / 2, icon.getHeight( ) / 2, false );
            markerOptions
                    .title( item._info.get("sName") )
                    . snippet( String.format("%s\nVel: %s km/h", item._info.get("sPOIPosition"), item._info.get("iSpeed") ) )
                    .anchor( 0.5f, 0.5f )
                    .infoWindowAnchor( 0.5f, 0.5f )
                    .icon( BitmapDescriptorFactory.fromBitmap( icon ) )
                    .rotation( Float.parseFloat( item._info.get( "iAngle" ) ) - 90f );
        }
    }

    /**
     * Parses with GeneralInfo._ParseDate and formats with __FMT_LOCAL into local day, month, year
     * and 12-hour time.
     */
    public static String _UniversalDateToLocalMS( String value ) {
        Date date = GeneralInfo._ParseDate( value );
        // A date that does not parse is returned as received.
        return date == null ? value : UnitsMapVC.__FMT_LOCAL.format( date );
    }
}
