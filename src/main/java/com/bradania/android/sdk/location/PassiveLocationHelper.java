/*
 * Forwards locations that other requesters cause, without asking for fixes of its own. It uses the
 * fused client at no-power priority when Google Play services is available, otherwise the platform
 * passive provider. Without permission or with location off, requestPeriodicLocation instead sends
 * at most one last known fix. Both callbacks pass fixes to notifySubscriber, which filters them,
 * allows at most one every 5 s and forwards them to subscriber. There is no stopped flag, and
 * stopLocationUpdates only unregisters and leaves subscriber set.
 */
package com.bradania.android.sdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.network.ConfigManager;
import com.bradania.android.sdk.network.LocationUtils;

import java.util.List;

public class PassiveLocationHelper implements LocationHelper {

    Context context;
    LocationManager locationManager = null;
    LocationResultListener subscriber = null;
    Location lastLocation = null;
    HandlerThread handlerThread;
    FusedLocationProviderClient fusedClient;
    /**
     * Wall-clock time of the last forwarded fix; starting at 0 lets the first valid fix pass the 5
     * s gate.
     */
    long lastNotifyTime = 0;
    int minDistance = 5;
    private int minAccuracy;
    private long maxAge;

    public PassiveLocationHelper(Context context) {
        this.context = context.getApplicationContext();
        minAccuracy = ConfigManager.getInstance(context.getApplicationContext()).getMinAccuracy();
        maxAge = ConfigManager.getInstance(context.getApplicationContext()).getMaxLocationAge();
    }

    @Override
    public void requestOneTimeLocation(final LocationResultListener listener) {
        requestPeriodicLocation(1000, new LocationResultListener() {
            @Override
            public void onLocation(Location location) {
                listener.onLocation(location);
                stopLocationUpdates();
            }

            @Override
            public void onFailed(String e) {
                listener.onFailed(e);
                stopLocationUpdates();
            }
        });
    }

    @Override
    public void requestPeriodicLocation(final long interval, final LocationResultListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                EDebug.l("PassiveLocationHelper::startLocationUpdates()");
                subscriber = listener;
                if (LocationUtils.hasLocationPermission(context) && LocationUtils.isLocationEnabled(context)) {
                    if (LocationUtils.isGooglePlayServicesAvailable(context)) {
                        startFusedLocationUpdates(interval);
                    } else {
                        startManagerLocationUpdates(interval);
                    }
                } else {
                    EDebug.l("PassiveLocationHelper::startLocationUpdates: Permission not granted or disabled location service!");
                    Location location = LocationUtils.getLastKnownLocation(context);
                    if (LocationUtils.isLocationAccurateAndRecent(location, minAccuracy, maxAge)) {
                        notifySubscriber(location);
                    } else {
                        // Reached only after subscriber was set from listener, so listener must be
                        // non-null.
                        subscriber.onFailed("Permission not granted or disabled location service");
                    }
                }
            }
        }).start();
    }

    @Override
    public void stopLocationUpdates() {
        EDebug.l("PassiveLocationHelper:stopLocationUpdates()");
        // Each source is removed only if it was started; subscriber and lastNotifyTime are left
        // unchanged.
        if (fusedClient != null) fusedClient.removeLocationUpdates(fusedCallback);
        if (locationManager != null && locationListener != null) locationManager.removeUpdates(locationListener);
        if (handlerThread != null) handlerThread.quit();
    }

    @Override
    public String getType() {
        return "SC_PASSIVE";
    }

    /**
     * Runs on handlerThread's looper. Every location in a batch is filtered, but once the first
     * one is forwarded, the 5 s gate in notifySubscriber drops the rest of that batch.
     */
    private LocationCallback fusedCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            EDebug.l("PassiveLocationHelper::fusedLocationCallback::onLocationResult()");
            List<Location> locations = locationResult.getLocations();
            if (locations.isEmpty()) return;
            for (Location location : locations) {
                if (LocationUtils.isLocationAccurateAndRecent(location, minAccuracy, maxAge)) notifySubscriber(location);
            }
        }
    };

    /**
     * Only onLocationChanged acts; the provider status callbacks are empty overrides.
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            if (location == null) {
                EDebug.l("! PassiveLocationHelper::useLocationManager: Location == NULL");
                return;
            }
            if (LocationUtils.isLocationAccurateAndRecent(location, minAccuracy, maxAge)) notifySubscriber(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    private void startManagerLocationUpdates(long interval) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The PASSIVE provider only yields fixes that other requesters cause, with at least 5 m of
        // movement between fixes. This runs on a plain thread, so callbacks go to the main Looper.
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, interval, 5.0F, locationListener, Looper.getMainLooper());
    }

    private void startFusedLocationUpdates(long interval) {
        handlerThread = new HandlerThread("SDK_passive_location_helper_request");
        handlerThread.start();
        fusedClient = LocationServices.getFusedLocationProviderClient(context);

        // PRIORITY_NO_POWER makes this a passive request that receives only fixes computed for
        // other requests, at most once per interval.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(interval)
                .setFastestInterval(interval)
                .setPriority(LocationRequest.PRIORITY_NO_POWER);

        // wait until the handler thread is running
        while (!handlerThread.isAlive()) ;
        fusedClient.requestLocationUpdates(locationRequest, fusedCallback, handlerThread.getLooper());
    }

    /**
     * Called from the request thread, the fused handler thread and the main looper, and re-applies
     * the filter its callers already used. The 5 s gate means a fix 3 s after the last forwarded
     * one is dropped, while one 6 s after passes. An accepted fix is copied into lastLocation,
     * handed to storeWifiLocation on a new thread, then given to subscriber on the calling thread.
     */
    private void notifySubscriber(final Location location) {
        EDebug.l("====================================================");
        EDebug.l("PassiveLocationHelper::notifySubscriber(): " + LocationUtils.convertLocationToString(location));
        EDebug.l("====================================================");

        if (subscriber == null) {
            EDebug.l("@ subscriber == null");
            return;
        } else if (!LocationUtils.isLocationAccurateAndRecent(location, minAccuracy, maxAge)) {
            EDebug.l("! PassiveLocationHelper::notifySubscriber:: Location is NOT valid");
            return;
        }

        if (System.currentTimeMillis() - lastNotifyTime < 5000) {
            EDebug.l("! PassiveLocationHelper::notifySubscriber:: PREVENT SPAM LOCATION");
            return;
        } else {
            lastNotifyTime = System.currentTimeMillis();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                LocationUtils.storeWifiLocation(context, location);
            }
        }).start();
        lastLocation = new Location(location);
        subscriber.onLocation(location);
    }
}
