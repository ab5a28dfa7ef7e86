/*
 * Delivers locations through the platform LocationManager, listening to both the GPS and network
 * providers with fixed thresholds instead of config values. requestPeriodicLocation runs on a new
 * thread, re-delivers lastLocation if it is still fresh, then startLocationManagerUpdates
 * registers locationListener on the main thread for both providers. Each fresh fix goes through
 * onNewLocation to subscriber. stopLocationUpdates clears the listeners, sets stopped and
 * unregisters, and requestOneTimeLocation wraps the periodic path and stops after the first result
 * or failure. isFreshLocation is the filter for every check here.
 */
package com.bradania.android.sdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.bradania.android.sdk.Public.EDebug;

import java.util.concurrent.TimeUnit;

public class LocationManagerHelper implements LocationHelper {

    private LocationResultListener oneTimeListener = null;
    private LocationResultListener subscriber = null;
    private boolean stopped = false;
    private Context context;
    private int minAccuracy;
    private long maxAge;
    private LocationManager locationManager;
    private Location lastLocation;

    public LocationManagerHelper(Context context) {
        // Thresholds are fixed here rather than read from ConfigManager: accuracy must be under
        // 200 and age under 30 000 ms.
        this.context = context.getApplicationContext();
        minAccuracy = 200;
        maxAge = 30 * 1000; // 30 seconds
    }

    @Override
    public void requestPeriodicLocation(final long interval, final LocationResultListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EDebug.l("SCOldLocationManagerHelper::requestPeriodicLocation()");

                    subscriber = listener;
                    stopped = false;

                    // lastLocation is kept only in memory, so the first request after construction
                    // starts with nothing; a fix still fresh from an earlier request on this
                    // instance is delivered at once.
                    if (!isFreshLocation(lastLocation, minAccuracy, maxAge)) lastLocation = null;
                    else onNewLocation(lastLocation);
                    startLocationManagerUpdates(context, interval); // anyway start location updates

                } catch (Throwable e) {
                    EDebug.l(e);
                }
            }
        }).start();
    }

    @Override
    public void stopLocationUpdates() {
        EDebug.l("SCOldLocationManagerHelper:stopLocationUpdates()");
        oneTimeListener = null;
        subscriber = null;
        stopped = true;
        // One removeUpdates call removes both registrations, because the same listener was
        // registered for both providers.
        if (locationManager != null) locationManager.removeUpdates(locationListener);
    }

    @Override
    public String getType() {
        return "SC_OLD_LOCATION_MANAGER";
    }

    @Override
    public void requestOneTimeLocation(LocationResultListener listener) {
        EDebug.l("SCOldLocationManagerHelper:requestOneTimeLocation()");
        oneTimeListener = listener;
        requestPeriodicLocation(2000L, new LocationResultListener() {
            @Override
            public void onLocation(Location location) {
                EDebug.l("SCOldLocationManagerHelper:requestOneTimeLocation():onNewLocation");
                if (oneTimeListener != null) oneTimeListener.onLocation(location);
                stopLocationUpdates();
            }

            @Override
            public void onFailed(String e) {
                EDebug.l("SCOldLocationManagerHelper:requestOneTimeLocation():onFailed: " + e);
                if (oneTimeListener != null) oneTimeListener.onFailed(e);
                stopLocationUpdates();
            }
        });
    }

    /**
     * Called on the main thread for fixes from either provider, so GPS and network fixes
     * interleave and each fresh one reaches subscriber. A fix arriving after a stop unregisters
     * the listener instead.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            if (stopped) {
                EDebug.l("SCOldLocationManagerHelper::onLocationChanged::onLocationResult(): STOP!");
                stopLocationUpdates();
                return;
            }
            EDebug.l("SCOldLocationManagerHelper::onLocationChanged::onLocationResult()");
            if (isFreshLocation(location, minAccuracy, maxAge)) {
                onNewLocation(location);
                // Logs lastLocation, which onNewLocation has just set to this location.
                EDebug.l(
                        "SCOldLocationManagerHelper::locationCallback::onLocationResult(): %f %f acc = %f",
                        lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy()
                );
            } else {
                EDebug.l(
                        "! SCOldLocationManagerHelper::locationCallback::onLocationResult(): INVALID LOCATION -> %f %f acc = %f",
                        location.getLatitude(), location.getLongitude(), location.getAccuracy()
                );
            }
        }
    };

    /**
     * Synchronized because it is reached from the request thread and from the main thread; unlike
     * the fused helper, nothing is saved to ConfigManager.
     */
    private synchronized void onNewLocation(final Location location) {
        EDebug.l("==== NEW LOCATION! ====");
        EDebug.l("Location -> " + location);
        lastLocation = (location);
        if (subscriber != null) subscriber.onLocation(lastLocation);
    }

    /**
     * At least one provider must be enabled, otherwise the thrown Exception goes to the shared
     * handler below. Both providers are requested even when only one is enabled, and the minimum
     * distance of 0 makes updates depend on the interval alone.
     */
    private void startLocationManagerUpdates(Context context, long interval) {
        EDebug.l("SCOldLocationManagerHelper::requestLocationManagerLocation()");
        locationManager = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE
        );
        boolean isGPSEnabled = locationManager.isProviderEnabled(
                LocationManager.GPS_PROVIDER
        );
        boolean isNetworkEnabled = locationManager.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER
        );
        EDebug.l("SCOldLocationManagerHelper:: isGPSEnabled -> " + isGPSEnabled + " | isNetworkEnabled -> " + isNetworkEnabled);
        try {
            if (isGPSEnabled || isNetworkEnabled) {
                // Android R (API 30) and later take an Executor; older versions take a Looper, and
                // both forms deliver callbacks on the main thread.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            interval,
                            0,
                            context.getMainExecutor(),
                            locationListener
                    );
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            interval,
                            0,
                            context.getMainExecutor(),
                            locationListener
                    );
                } else {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            interval,
                            0,
                            locationListener,
                            Looper.getMainLooper()
                    );
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            interval,
                            0,
                            locationListener,
                            Looper.getMainLooper()
                    );
                }
            } else {
                throw new Exception("Disabled GPS and/or Network provides");
            }
        } catch (Exception e) {
            EDebug.l(e);
            // In a one-time request subscriber is the wrapper, whose onFailed calls
            // stopLocationUpdates and nulls oneTimeListener, so the check below is then false and
            // the caller hears the failure once.
            if (subscriber != null) subscriber.onFailed("FATAL ERROR: " + e.getMessage());
            if (oneTimeListener != null)
                oneTimeListener.onFailed("FATAL ERROR: " + e.getMessage());
            stopLocationUpdates();
        }
    }

    /**
     * Age comes from the monotonic elapsed-realtime clock when the fix carries a value there,
     * otherwise from wall-clock getTime. Both limits are strict: against 200 and 30 000, accuracy
     * 150 at age 10 000 ms passes, while accuracy exactly 200 fails. A null fix is never fresh.
     */
    public static boolean isFreshLocation(Location location, int minAccuracy, long maxAge) {
        if (location == null) return false;
        long locationAgeMillis = 0;
        if (location.getElapsedRealtimeNanos() != 0) {
            locationAgeMillis = TimeUnit.MILLISECONDS.convert(
                    SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos(),
                    TimeUnit.NANOSECONDS
            );
        } else {
            locationAgeMillis = System.currentTimeMillis() - location.getTime();
        }
        return location.getAccuracy() < minAccuracy && locationAgeMillis < maxAge;
    }
}
