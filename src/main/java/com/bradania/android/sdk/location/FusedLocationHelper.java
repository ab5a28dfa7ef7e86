/*
 * Delivers device locations to a listener through the Google Play services fused provider, and
 * tries to start from an existing fix before live updates arrive. requestPeriodicLocation runs on
 * a new thread and first checks permission and the ConfigManager use-location setting. It then
 * tries the cached fix, then the provider's last location, and finally calls startFusedUpdates,
 * which waits on a settings check and registers locationCallback on its own HandlerThread. Every
 * fix that passes the minAccuracy/maxAge filter goes through onNewLocation, which saves it and
 * forwards it to subscriber. stopLocationUpdates clears both listeners, sets stopped and tears
 * down the thread and the registration.
 */
package com.bradania.android.sdk.location;

import android.content.Context;
import android.location.Location;
import android.os.HandlerThread;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.network.ConfigManager;
import com.bradania.android.sdk.network.LocationUtils;
import com.bradania.android.sdk.network.NetworkUtils;

import java.util.List;

public class FusedLocationHelper implements LocationHelper {

    /**
     * Caller's listener for requestOneTimeLocation; the wrapper listener forwards to it, and
     * stopLocationUpdates nulls it so later results reach nobody.
     */
    private LocationResultListener oneTimeListener = null;
    private LocationResultListener subscriber = null;
    /**
     * Set by stopLocationUpdates and cleared at the start of each periodic request;
     * locationCallback reads it to unregister itself when a batch arrives after a stop.
     */
    private boolean stopped = false;
    private Context context;
    /**
     * minAccuracy and maxAge are read once from ConfigManager and passed to every
     * LocationUtils.isLocationAccurateAndRecent check in this class.
     */
    private int minAccuracy;
    private long maxAge;
    private FusedLocationProviderClient fusedClient;
    private HandlerThread handlerThread;
    /**
     * Most recent accepted fix; seeded from ConfigManager in the constructor and replaced by
     * onNewLocation.
     */
    private Location lastLocation;

    public FusedLocationHelper(Context context) {
        // The thresholds are assigned before loadCachedLocation runs, because that method filters
        // the stored fix with them.
        minAccuracy = ConfigManager.getInstance(context.getApplicationContext()).getMinAccuracy();
        maxAge = ConfigManager.getInstance(context.getApplicationContext()).getMaxLocationAge();
        EDebug.l("SCLocationHelper::MIN_ACCURACY = " + minAccuracy);
        this.context = context.getApplicationContext();
        lastLocation = loadCachedLocation(this.context);
    }

    @Override
    public void requestPeriodicLocation(final long interval, final LocationResultListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EDebug.l("SCLocationHelper::requestPeriodicLocation()");
                    // subscriber is set before the checks so that a permission or setting failure
                    // is reported to this listener.
                    subscriber = listener;
                    if (!LocationUtils.hasLocationPermission(context)) {
                        EDebug.l("SCLocationHelper::requestPeriodicLocation: Permission not granted!");
                        if (subscriber != null) {
                            subscriber.onFailed("Permission not granted!");
                        }
                        return;
                    }
                    if (!ConfigManager.getInstance(context).isUseLocationEnabled()) {
                        EDebug.l("SCSCLocationHelper::requestPeriodicLocation: SettingsUseLocation == false!");
                        if (subscriber != null) {
                            subscriber.onFailed("SettingsUseLocation == false");
                        }
                        return;
                    }
                    // Cleared so that results from the registration about to be made are not
                    // discarded as belonging to a stopped session.
                    stopped = false;

                    // get cached location
                    if (lastLocation == null) lastLocation = loadCachedLocation(context);
                    // A cached fix that has aged past maxAge since construction is dropped here,
                    // so the provider is asked instead.
                    if (!LocationUtils.isLocationAccurateAndRecent(lastLocation, minAccuracy, maxAge)) lastLocation = null;

                    // try to get new location
                    if (lastLocation == null) {
                        // The Task is polled with 1 s sleeps: counter reaches 4 after the fourth
                        // sleep and the loop breaks, so the wait is about 4 s at most; a task
                        // still pending then reports isSuccessful false and its answer is skipped.
                        Task<Location> task = LocationServices.getFusedLocationProviderClient(context).getLastLocation();
                        int counter = 0;
                        while (!task.isComplete()) {
                            EDebug.l("SCLocationHelper::requestPeriodicLocation(): task is working...");
                            NetworkUtils.sleep(1000L);
                            counter += 1;
                            if (counter > 3) break;
                        }

                        EDebug.l("SCLocationHelper::requestPeriodicLocation():getLastLocation()");
                        if (task.isSuccessful()) {
                            Location fusedLastLocation = task.getResult();
                            if (LocationUtils.isLocationAccurateAndRecent(fusedLastLocation, minAccuracy, maxAge)) {
                                EDebug.l("SCLocationHelper::requestPeriodicLocation():getLastLocation(): valid fusedLastLocation");
                                lastLocation = fusedLastLocation;
                            }
                        }
                    }

                    // A fix that still passes the filter is delivered at once, and updates start
                    // regardless, so a subscriber can receive this fix followed by live ones.
                    if (LocationUtils.isLocationAccurateAndRecent(lastLocation, minAccuracy, maxAge)) onNewLocation(lastLocation);
                    startFusedUpdates(context, interval); // anyway start location updates

                } catch (Throwable e) {
                    EDebug.l(e);
                }
            }
        }).start();
    }

    @Override
    public void stopLocationUpdates() {
        EDebug.l("SCLocationHelper:stopLocationUpdates()");
        oneTimeListener = null;
        subscriber = null;
        stopped = true;
        if (handlerThread != null) handlerThread.quit();
        if (fusedClient != null) fusedClient.removeLocationUpdates(locationCallback);
    }

    @Override
    public String getType() {
        // Matches the default type used by LocationHelperFactory.
        return "SC_MAIN";
    }

    @Override
    public void requestOneTimeLocation(LocationResultListener listener) {
        EDebug.l("SCLocationHelper:requestOneTimeLocation()");
        oneTimeListener = listener;
        requestPeriodicLocation(2000L, new LocationResultListener() {
            @Override
            public void onLocation(Location location) {
                EDebug.l("SCLocationHelper:requestOneTimeLocation():onNewLocation");
                if (oneTimeListener != null) oneTimeListener.onLocation(location);
                stopLocationUpdates();
            }

            @Override
            public void onFailed(String e) {
                EDebug.l("SCLocationHelper:requestOneTimeLocation():onFailed: " + e);
                if (oneTimeListener != null) oneTimeListener.onFailed(e);
                stopLocationUpdates();
            }
        });
    }

    /**
     * Returns the fix stored in ConfigManager only when it passes the same accuracy and age
     * filter, otherwise null.
     */
    private Location loadCachedLocation(Context context) {
        Location location = ConfigManager.getInstance(context).getLastLocation();
        if (!LocationUtils.isLocationAccurateAndRecent(location, minAccuracy, maxAge)) return null;
        return location;
    }

    /**
     * Runs on the HandlerThread's looper for each batch the provider sends. A batch arriving after
     * a stop unregisters the callback and is dropped. Each location is filtered on its own, so a
     * batch of three fixes with one failing gives two onNewLocation calls, in order.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (stopped) {
                EDebug.l("SCLocationHelper::locationCallback::onLocationResult(): STOP!");
                stopLocationUpdates();
                return;
            }
            List<Location> locations = locationResult.getLocations();
            if (locations.isEmpty()) return;
            for (Location location : locations) {
                if (LocationUtils.isLocationAccurateAndRecent(location, minAccuracy, maxAge)) {
                    onNewLocation(location);
                    // Logs lastLocation, which onNewLocation has just set to this location.
                    EDebug.l(
                            "SCLocationHelper::locationCallback::onLocationResult(): %f %f acc = %f",
                            lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy()
                    );
                } else {
                    EDebug.l(
                            "! SCLocationHelper::locationCallback::onLocationResult(): INVALID LOCATION -> %f %f acc = %f",
                            location.getLatitude(), location.getLongitude(), location.getAccuracy()
                    );
                }
            }
        }
    };

    /**
     * Synchronized because it is reached both from the request thread and from the callback looper
     * thread. The fix is written to ConfigManager, where loadCachedLocation finds it in a later
     * request or in a new helper.
     */
    private synchronized void onNewLocation(final Location location) {
        ConfigManager.getInstance(context).setLastLocation(location);

        EDebug.l("==== NEW LOCATION! ====");
        EDebug.l("Location -> " + location);

        // storeWifiLocation runs on its own short-lived thread, so the calling thread, possibly
        // the callback looper, is not held up by it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LocationUtils.storeWifiLocation(context, location);
            }
        }).start();

        lastLocation = (location);
        if (subscriber != null) subscriber.onLocation(lastLocation);
    }

    /**
     * Runs on the request thread and blocks it while the settings check is pending. High-accuracy
     * priority is chosen when Wi-Fi is not connected, balanced power when it is.
     */
    private void startFusedUpdates(final Context context, long interval) {
        int locationPriority = (!NetworkUtils.isWifiConnected(context)) ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        EDebug.l("SCLocationHelper::startWithFusedLocationMethod: priority -> " + ((locationPriority == LocationRequest.PRIORITY_HIGH_ACCURACY) ? "PRIORITY_HIGH_ACCURACY" : "PRIORITY_BALANCED_POWER_ACCURACY"));

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(interval)
                .setFastestInterval(interval)
                .setPriority(locationPriority);

        // The settings check is made against a separate balanced-power request with default
        // interval, not against locationRequest, which is the one registered for updates.
        LocationRequest locationRequest2 = new LocationRequest();
        locationRequest2.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest2);
        SettingsClient client = LocationServices.getSettingsClient(context);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        // Polls with 1 s sleeps until counter passes 5, so up to six sleeps, about 6 s.
        int counter = 0;
        while (!task.isComplete()) {
            EDebug.l("SCLocationHelper::startWithFusedLocationMethod(): LocationSettings task is working...");
            NetworkUtils.sleep(1000L);
            counter += 1;
            if (counter > 5) break;
        }

        try {
            // If the check is still pending after the wait, updates are requested anyway; a failed
            // check makes getResult(ApiException.class) throw, which skips registration and goes
            // to the handlers below.
            if (task.isComplete()) {
                LocationSettingsResponse response = task.getResult(ApiException.class);
                EDebug.l("SCLocationHelper::startWithFusedLocationMethod(): All location settings are satisfied.");
            } else {
                EDebug.l("@ SCLocationHelper::startWithFusedLocationMethod(): Task not complete. Can't get device settings but let's try to get location...");
            }
            try {
                // Updates need a Looper, and the calling thread is a plain thread that ends after
                // this method, so a dedicated HandlerThread supplies one; stopLocationUpdates
                // quits it.
                handlerThread = new HandlerThread("SDK_location_helper_request_thread");
                handlerThread.start();
                fusedClient = LocationServices.getFusedLocationProviderClient(context);
                fusedClient.requestLocationUpdates(locationRequest, locationCallback, handlerThread.getLooper());
            } catch (Throwable e) {
                EDebug.l(new Exception(e));
            }
        } catch (ApiException exception) {
            // Only the two listed status codes are reported to subscriber; any other code is only
            // logged, but every ApiException ends with stopLocationUpdates.
            switch (exception.getStatusCode()) {
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    EDebug.l("@ SCLocationHelper::startWithFusedLocationMethod(): Location settings are not satisfied. But could be fixed");
                    if (subscriber != null)
                        subscriber.onFailed("Location settings are not satisfied. But could be fixed");
                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    EDebug.l("@ SCLocationHelper::startWithFusedLocationMethod(): Location settings are not satisfied. We have no way to fix this");
                    if (subscriber != null)
                        subscriber.onFailed("Location settings are not satisfied. We have no way to fix this");
                    break;
            }
            stopLocationUpdates();
        } catch (Exception e) {
            // Other exceptions, such as the RuntimeException getResult throws when the task failed
            // with a non-ApiException, are reported with their message and also stop updates.
            EDebug.l(e);
            if (subscriber != null) subscriber.onFailed("FATAL ERROR: " + e.getMessage());
            stopLocationUpdates();
        }
    }
}
