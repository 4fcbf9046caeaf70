/*
 * Wraps the GoogleMap of a MapFragment, and calls its MapCallback once the map is usable. The
 * constructor requests the map asynchronously. With location permission granted, it enables the
 * my-location layer, wires the satellite and zoom buttons and notifies the callback. Otherwise it
 * queues itself in waitingForPermission until onSuccessPermissions runs. setPolyline draws a route
 * and stores its extent in the static bounds, which the zoom button and deferred camera moves
 * reuse. Every camera move made here first clears MapListener.nextCameraChangeIsManual, so
 * MapListener does not treat it as the user's move and stop following the user.
 */
package com.elnorex.map;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.elnorex.R;
import com.elnorex.ElnoRexApplication;
import com.elnorex.type.Route;
import com.elnorex.utility.RequestPermissionHandler;

import java.util.ArrayList;
import java.util.List;

public class MapManager {

    /**
     * ARGB colour with full alpha, the base colour for route lines.
     */
    protected final int color_blue = 0xFF0575B8;
    protected GoogleMap googleMap;
    public Polyline polyline = null;
    protected MapFragment mapFragment;
    public MapFromFile pointMapper = null;
    protected Marker lastMarker = null;
    /**
     * Static, so it is shared by every MapManager. setPolyline sets it, removeLastPolyline clears
     * it, and zoomToRoute and the layout retries read it.
     */
    public static LatLngBounds bounds;
    private boolean inSatelliteMode = false;
    /**
     * Static switch shared with MapListener, which sets and clears it; followUserLocation moves
     * the camera only while it is true.
     */
    public static boolean followLocation;
    public static LatLng lastSearchLocation;
    /** Maps that wait for the location permission; MainActivity calls onSuccessPermissions on them. */
    public static final List<MapManager> waitingForPermission = new ArrayList<>();
    private RequestPermissionHandler mRequestPermissionHandler;
    private MapCallback mapCallback;

    /**
     * googleMap stays null until the getMapAsync callback runs, so map calls made before
     * mapInitialized fires would have no map to act on.
     */
    public MapManager(final MapFragment mapFragment, MapCallback mapCallback) {
        this.mapCallback = mapCallback;
        this.mapFragment = mapFragment;
        mRequestPermissionHandler = new RequestPermissionHandler();

        MapManager manager=this;

        mapFragment.getMapAsync(googleMap -> {
                manager.googleMap = googleMap;
                manager.googleMap.getUiSettings().setZoomControlsEnabled(true);

                // Both paths end in the same setup steps and the same callback, either here or
                // later through onSuccessPermissions.
                if (ContextCompat.checkSelfPermission(this.mapFragment.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    manager.googleMap.setMyLocationEnabled(true);
                    manager.satelliteButtonSetup();

                    manager.zoomButtonSetup();

                    mapCallback.mapInitialized(manager);
                } else waitingForPermission.add(manager);
        });

    }

    /**
     * Assumes googleMap is set. A manager is only added to waitingForPermission inside the
     * getMapAsync callback, after the map was assigned.
     */
    public void onSuccessPermissions()
    {
        googleMap.setMyLocationEnabled(true);
        satelliteButtonSetup();
        zoomButtonSetup();
        mapCallback.mapInitialized(this);
    }

    public GoogleMap getMap(){
        return googleMap;}

    // If the map is not laid out yet, move the camera once layout has finished
    public void moveCameraAuto(final CameraUpdate camera){
        System.out.println("MOVE CAMERA");
        // Set before moving so the resulting camera change is not counted as the user's.
        MapListener.nextCameraChangeIsManual = false;
        try {
            googleMap.moveCamera(camera);
        }catch(IllegalStateException e){
            // moveCamera throws IllegalStateException for a bounds update before the map view is
            // laid out. The retry waits for layout, but it fits the static bounds with 75 px
            // padding instead of the given update. It stays registered until bounds is non-null.
            final View mapView = mapFragment.getView();
            if (mapView.getViewTreeObserver().isAlive()) {
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        if (bounds!=null) {
                            System.out.println("MOVE IT");

                            MapListener.nextCameraChangeIsManual = false;
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 75));
                            mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }

                });
            }
        }
    }

    /**
     * Animated twin of moveCameraAuto. Its layout retry removes itself after the first layout
     * pass, whether or not bounds was set.
     */
    public void animateCameraAuto(final CameraUpdate camera){
        System.out.println("ANIM CAMERA");

        MapListener.nextCameraChangeIsManual=false;
        try{
            googleMap.animateCamera(camera);
        }catch(IllegalStateException e) {
            final View mapView = mapFragment.getView();
            if (mapView.getViewTreeObserver().isAlive()) {
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        if (bounds!=null) {
                            MapListener.nextCameraChangeIsManual = false;
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 75));
                        }
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    }

                });
            }
        }
    }

    /**
     * inSatelliteMode belongs to each instance and starts false. The icon and description show the
     * mode a tap switches to, not the current one.
     */
    public void satelliteButtonSetup() {
        final ImageView satellite_button = (ImageView) mapFragment.getView().findViewById(R.id.satellite_button);

        satellite_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (inSatelliteMode) // currently satellite mode on
                {
                    inSatelliteMode = false;
                    satellite_button.setImageResource(R.drawable.btn_map_satellite);
                    satellite_button.setContentDescription(ElnoRexApplication.getAppResources().getString(R.string.run_satellite_mode));
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                else // currently satellite mode off
                {
                    inSatelliteMode = true;
                    satellite_button.setImageResource(R.drawable.btn_map_street);
                    satellite_button.setContentDescription(ElnoRexApplication.getAppResources().getString(R.string.run_map_mode));
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
            }
        });
    }

    public void zoomButtonSetup(){
        ImageView zoomButton = (ImageView) mapFragment.getView().findViewById(R.id.zoomRoute_button);

        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The zoom button fits the camera to the route and always turns off following, so
                // the next location update does not pull the camera away.
                zoomToRoute();
                MapManager.followLocation = false;
            }
        });
    }


    /**
     * Clearing bounds is what makes the next setPolyline compute fresh bounds.
     */
    public void removeLastPolyline(){
        if (polyline!=null){
            polyline.remove();}
        bounds = null;
    }

    public void followUserLocation(LatLng currLocation){
        if(followLocation) {
            // Keeps the user's zoom but caps it at 18: a camera at zoom 20 follows at 18, and one
            // at 15 stays at 15.
            float zoom = googleMap.getCameraPosition().zoom;

            if (zoom>18){
                zoom = 18;
            }

            System.out.println("FOLLOW");
            MapListener.nextCameraChangeIsManual = false;
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currLocation, zoom));
        }
    }

    /**
     * Does nothing when no route has been drawn since bounds was last cleared; the padding is 75
     * px, as in setPolyline.
     */
    public void zoomToRoute(){
        System.out.println("zoom to bounds:"+bounds);
        if (bounds!=null){
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 75));
        }
    }

    /**
     * Each call builds a new MapFromFile, which replaces the previous line through
     * removeLastPolyline.
     */
    public void displayRoute(Route route){
        pointMapper = new MapFromFile(this, route);
    }

    public void setPolyline(Route route, ArrayList<LatLng> coordinates){
        System.out.println("SET POLYLINE");
        //draw a line only for more than one point (a single point just gets zoomed to)
        if (coordinates!=null &&  coordinates.size()>0) {
            // A single point draws no line, but its bounds still cover that one point and the
            // camera fits to it.
            if (coordinates.size()>1){
                PolylineOptions options = new PolylineOptions()
                        .addAll(coordinates)
                        .width(8)
                        .color(getPolylineColor(route));
                polyline = googleMap.addPolyline(options);
            }
            // Bounds are computed only when empty. A second setPolyline without removeLastPolyline
            // keeps the first route's extent: drawing route B after route A without clearing still
            // fits the camera to A.
            if (bounds == null) {
                //update boundaries
                final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng ll : coordinates) {
                    builder.include(ll);
                }
                bounds = builder.build();
            }
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 75);
            // Moves at once while lastMarker is null, and animates otherwise.
            if (lastMarker == null){
                moveCameraAuto(cu);
            }
            else {
                animateCameraAuto(cu);
            }
        }
    }

    /**
     * Returns the base blue whatever route is given.
     */
    private int getPolylineColor(Route route) {
        return color_blue;
    }
}
