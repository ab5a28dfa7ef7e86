/*
 * Registers two circular Play Services geofences that share one broadcast PendingIntent. "BigArea"
 * has a 100 km radius, is registered when no big centre is stored, and its centre is saved.
 * "MainArea" has a radius of about 70.7 m, and its centre is snapped to a 100 m grid anchored at a
 * stored origin. Each public entry point obtains the GeofencingClient before registering, because
 * the private register methods use that field. The first successful main registration stores its
 * centre as the origin, so later main centres align to that grid. isInBigArea reads the stored big
 * centre back to test whether a location lies inside it.
 */
package com.bradania.android.sdk.job;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.annotation.NonNull;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.bradania.android.sdk.BroadcastReceivers.GeofenceBroadcastReceiver;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.location.LocationResultListener;
import com.bradania.android.sdk.models.StoredLocation;
import com.bradania.android.sdk.network.ConfigManager;
import com.bradania.android.sdk.network.LocationUtils;

public class GeofenceHelper {

    /**
     * Set by each public entry point before any registration. The register methods rely on it
     * being already set.
     */
    GeofencingClient geofencingClient;
    /**
     * Built once and then reused, so both geofences deliver to the same receiver.
     */
    PendingIntent geofencePendingIntent = null;
    Context context;
    Gson gson;

    /**
     * 50 * sqrt(2) ≈ 70.71 m is half the diagonal of a 100 m square, so the circle covers the
     * whole grid cell its centre is snapped to.
     */
    public static final float mainAreaRadius = (float) (50 * Math.sqrt(2));

    /**
     * Keeps the application context so the helper does not hold on to the caller's component.
     */
    public GeofenceHelper(Context context) {
        this.context = context.getApplicationContext();
        gson = new Gson();
    }

    /**
     * Registration happens later, in the listener of a one-time location request.
     */
    public void startTracking() {
        geofencingClient = LocationServices.getGeofencingClient(context);
        requestLocationAndRegister();
    }

    /**
     * With a null location it falls back to requesting a fix. Otherwise BigArea is registered only
     * while no big centre is stored, and MainArea is registered every time.
     */
    public void addGeofences(Location location) {
        if (location == null) {
            startTracking();
            return;
        }

        geofencingClient = LocationServices.getGeofencingClient(context);
        if (getBigAreaLocation() == null) {
            EDebug.l("GeofenceHelper::addGeofence: register BIG geofence");
            registerBigGeofence(location);
        }
        registerMainGeofence(location);
    }

    /**
     * Registers BigArea at the new centre without checking what is stored. It reuses the "BigArea"
     * request id from the first registration.
     */
    public void updateBigGeofence(Location location) {
        geofencingClient = LocationServices.getGeofencingClient(context);
        registerBigGeofence(location);
    }


    private void requestLocationAndRegister() {
        LocationUtils.requestAsyncOneTimeLocation(context, new LocationResultListener() {
            @Override
            public void onLocation(Location location) {
                // Mirrors addGeofences: MainArea always, BigArea only while none is stored. A null
                // fix is only logged.
                if (location != null) {
                    registerMainGeofence(location);
                    if (getBigAreaLocation() == null) {
                        EDebug.l("GeofenceHelper::requestLocationAndRegisterGeofence: register BIG geofence");
                        registerBigGeofence(location);
                    }
                } else {
                    EDebug.l("@ GeofenceHelper::onLocationUpdateListener: location == null");
                }
            }

            @Override
            public void onFailed(String s) {
                EDebug.l("@ GeofenceHelper::requestOneTimeLocation:onFailed: " + s);
            }
        });
    }

    /**
     * The radius is 100000 m (100 km). The centre is stored only on success, so after a failure
     * getBigAreaLocation stays null and the next registration path tries again.
     */
    private void registerBigGeofence(final Location location) {
        geofencingClient.addGeofences(buildRequest(buildGeofence(location, 100000, "BigArea")), getPendingIntent())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        EDebug.l("GeofenceHelper::registerBigGeofence::onSuccess");
                        storeBigLocation(location);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        EDebug.l("@ GeofenceHelper::registerBigGeofence::onFailure");
                        EDebug.l(e);
                    }
                });
    }

    /**
     * When an origin is stored, the passed Location is changed in place to the snapped cell
     * centre. Any exception, such as unreadable JSON, is logged and skips the registration.
     */
    private void registerMainGeofence(final Location location) {
        try {
            ConfigManager configManager = ConfigManager.getInstance(context);
            String json = configManager.getOriginLocationJson();
            if (json != null) {
                StoredLocation loc = gson.fromJson(json, StoredLocation.class);
                Location bigType = loc.toLocation();

                // offset[0] and offset[1] are the two components from origin to fix, and they go
                // back into offsetToLatLon in the same order.
                long[] offset = ConfigJobHelper.latLonToOffset(bigType.getLatitude(), bigType.getLongitude(), location.getLatitude(), location.getLongitude());

                boolean longNegative = offset[0] < 0;
                boolean latNegative = offset[1] < 0;

                // round the offsets to the nearest 100 m grid cell
                offset[0] = Math.abs(offset[0]);
                offset[1] = Math.abs(offset[1]);

                // Adding 50 to the magnitude before the truncating division rounds half away from
                // zero. For example, 149 → 199 → 1, 150 → 200 → 2, and -149 → 199 → -199 → -1, so
                // negative offsets mirror positive ones.
                offset[0] += 50;
                offset[1] += 50;

                // The sign is restored before dividing. Java's long division truncates toward
                // zero, which keeps this mirroring.
                if (longNegative) offset[0] *= -1;
                if (latNegative) offset[1] *= -1;

                int x = (int) (offset[0] / 100);
                int y = (int) (offset[1] / 100);

                // Cell indices times 100 give the cell centre's offset from the origin, which is
                // converted back to latitude and longitude.
                double[] originCoordinates = ConfigJobHelper.offsetToLatLon(bigType.getLatitude(), bigType.getLongitude(), x * 100, y * 100);
                location.setLatitude(originCoordinates[0]);
                location.setLongitude(originCoordinates[1]);
            }

            // With no stored origin, the raw fix is used here and becomes the origin once this
            // registration succeeds.
            geofencingClient.addGeofences(buildRequest(buildGeofence(location, mainAreaRadius, "MainArea")), getPendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            EDebug.l("GeofenceHelper::registerGeofence::onSuccess");
                            storeMainLocation(location);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            EDebug.l("@ GeofenceHelper::registerGeofence::onFailure");
                            EDebug.l(e);
                        }
                    });
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * The origin is written only once, on the first success, while the main-area centre is
     * overwritten on every success.
     */
    private void storeMainLocation(Location location) {
        ConfigManager configManager = ConfigManager.getInstance(context);
        StoredLocation storedLocation = StoredLocation.fromLocation(location);
        if (configManager.getOriginLocationJson() == null)
            configManager.setOriginLocationJson(gson.toJson(storedLocation));
        configManager.setMainAreaLocationJson(gson.toJson(storedLocation));
        onLocationSaved(configManager, storedLocation);
    }

    private void storeBigLocation(Location location) {
        ConfigManager configManager = ConfigManager.getInstance(context);
        StoredLocation storedLocation = StoredLocation.fromLocation(location);
        configManager.setBigAreaLocationJson(gson.toJson(storedLocation));
    }

    /**
     * Returns null until a big registration has succeeded. That null is what triggers big
     * registration in addGeofences and in the location listener.
     */
    public Location getBigAreaLocation() {
        Location res = null;
        String json = ConfigManager.getInstance(context).getBigAreaLocationJson();
        if (json != null) {
            StoredLocation loc = gson.fromJson(json, StoredLocation.class);
            res = loc.toLocation();
        } else
            EDebug.l("GeofenceHelper::setBigTestAreaLocationsJson == NULL");

        return res;
    }

    private void onLocationSaved(ConfigManager configManager, StoredLocation storedLocation) {
    }

    /**
     * Request code 0 and the same receiver Intent are used each time. The intent is mutable so
     * that Play Services can add the transition data to the Intent it broadcasts.
     */
    private PendingIntent getPendingIntent() {
        if (geofencePendingIntent != null)
            return geofencePendingIntent;

        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        geofencePendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
        return geofencePendingIntent;
    }




    private GeofencingRequest buildRequest(Geofence geofence) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.addGeofence(geofence);
        return builder.build();
    }

    /**
     * Fires on enter, exit and dwell, with dwell after 3 minutes inside. Alerts may be delayed by
     * up to 5000 ms, and the geofence never expires, so it stays until removed.
     */
    private Geofence buildGeofence(final Location location, float radius, String name) {
        return new Geofence.Builder()
                .setRequestId(name)
                .setCircularRegion(
                        location.getLatitude(),
                        location.getLongitude(),
                        radius
                )
                .setNotificationResponsiveness(5000)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setLoiteringDelay(1000 * 60 * 3) //3 min
                .build();
    }

    /**
     * Uses the context argument rather than the field. It returns true when the fix lies under
     * 100000 m from the stored big centre, matching the BigArea radius. It returns false when no
     * centre is stored or the location is null.
     */
    public boolean isInBigArea(Context context, Location currentLocation) {
        String json = ConfigManager.getInstance(context).getBigAreaLocationJson();
        if (json != null && currentLocation != null && context != null) {
            StoredLocation loc = new Gson().fromJson(json, StoredLocation.class);
            Location bigType = loc.toLocation();

            float[] results = new float[3];
            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                    bigType.getLatitude(), bigType.getLongitude(), results);

            // results[0] holds the distance in metres that Location.distanceBetween computed.
            if (results[0] < 100000)
                return true;
        }
        return false;
    }
}
