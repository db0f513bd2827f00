/*
 * Provides one shared LocationListener that, when built, checks location permission and registers
 * for network and GPS updates with no minimum time or distance. It then seeds location, latitude
 * and longitude from the providers' last known fixes. The listener callbacks only log, so those
 * public fields change only through updateCoordinates, which setup calls once for each enabled
 * provider. stop unregisters the listener; until it is called, the registrations stay active.
 */
package com.welnotec.app1100;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class LocationService implements LocationListener {

    private static LocationService instance = null;
    public static int MY_PERMISSION_ACCESS_COURSE_LOCATION = 123;
    // Flags for GPS and network status
    private boolean isGPSEnabled,isNetworkEnabled;

    // Whether any location provider is available
    private boolean locationServiceAvailable;

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 0;

    private static final boolean forceNetwork = false;


    private LocationManager locationManager;

    /**
     * Latitude and longitude stay 0 until a non-null fix is applied, and location may stay null.
     */
    public Location location; // location
    public double latitude; // latitude
    public double longitude; // longitude

    /**
     * The first call's context builds the instance, and contexts passed in later calls are
     * ignored.
     */
    public static LocationService getLocationManager(Context context) {
        if (instance == null) {
            instance = new LocationService(context);
        }
        return instance;
    }

    public LocationService(Context context) {
        initLocationService(context);
    }


    @TargetApi(Build.VERSION_CODES.M)
    private void initLocationService(Context context) {


        // Permission is checked at run time only on API 23 and above. If neither fine nor coarse
        // location is granted, setup stops with no manager, so stop has nothing to remove and the
        // coordinates stay 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED  ) {
            Log.e("LocationService","checkSelfPermission failed");
            return;
        }

        // Any exception here, including a SecurityException from a provider request, is logged and
        // leaves the fields as far as setup had reached.
        try
        {
            longitude = 0;
            latitude = 0;
            this.locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );

            // Get GPS status
            isGPSEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );

            // Get network status
            isNetworkEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );

            // The service counts as available when either provider is enabled; this flag does not
            // affect the registrations below.
            if(!isNetworkEnabled && ! isGPSEnabled)
            {
                // cannot get location
                locationServiceAvailable = false;
                Log.e("LocationService","Location service not available.");
            }
            else
            {
                Log.i("LocationService","Location service available.");
                this.locationServiceAvailable = true;
            }

            if(isNetworkEnabled)
            {
                Log.i("LocationService","Network service available.");


                // Registration comes before reading the last known fix; a null fix leaves the
                // coordinates at 0 because updateCoordinates ignores it.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                if (locationManager != null){
                    location = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    updateCoordinates(location);
                }
            }
            // GPS is handled after network, so when both are enabled, location ends up holding the
            // GPS last-known fix if there is one. getLastKnownLocation can return null.
            if(isGPSEnabled){
                Log.i("LocationService","GPS service available.");

                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                if (locationManager != null){
                    Location gpsLocation = locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (gpsLocation != null) {
                        location = gpsLocation;
                    }
                    updateCoordinates(location);
                }
            }
        }catch (Exception ex){
            Log.e("LocationService", "Error creating location service", ex);
        }
    }

    /**
     * A null location is ignored, so the previous coordinates are kept.
     */
    public void updateCoordinates(Location location){
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }


    @Override
    public void onLocationChanged(Location location) {

        Log.d("LocationManager", "onLocationChanged");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

        Log.d("LocationManager", "onStatusChanged");
    }

    @Override
    public void onProviderEnabled(String s) {
        Log.d("LocationManager", "onProviderEnabled");
    }

    @Override
    public void onProviderDisabled(String s) {
        Log.d("LocationManager", "onProviderDisabled");
    }

    /**
     * Unregisters this listener from every provider it was registered with; a SecurityException is
     * logged rather than thrown.
     */
    public void stop() {
        try {
            // Without the permission at creation there is no manager and nothing to remove.
            if (locationManager != null)
                locationManager.removeUpdates(this);
        } catch (SecurityException e) {
            Log.e("LocationManager", "failed to stop location updates", e);
        }
    }
}
