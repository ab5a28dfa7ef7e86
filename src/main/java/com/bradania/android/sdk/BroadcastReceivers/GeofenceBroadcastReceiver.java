/*
 * Reacts to geofence transitions delivered by Google Play services location. It first checks the
 * SDK's permission flag and the event's error state, then reads the triggering location and sets
 * one flag per recognized request id, "MainArea" or "BigArea". A tracking event records the
 * transition and both flags. The transition then decides whether to append the location to the
 * stored point list, re-register geofences through GeofenceHelper and enqueue ConfigWorker through
 * WorkManager. Finally, the big geofence is rebuilt around the location whenever GeofenceHelper
 * reports that the location lies outside it.
 */
package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.gson.Gson;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Workers.ConfigWorker;
import com.bradania.android.sdk.core.AppSettings;

import com.bradania.android.sdk.models.StoredLocation;
import com.bradania.android.sdk.job.GeofenceHelper;
import com.bradania.android.sdk.network.ConfigManager;
import com.bradania.android.sdk.network.EventTracker;
import com.bradania.android.sdk.network.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EDebug.initWritableLogs(context);

        // The receiver's own context is only valid during onReceive, so the application context is
        // what gets handed to the singletons, GeofenceHelper and WorkManager.
        Context appContext = context.getApplicationContext();

        // Without the permission flag from AppSettings the event is dropped before it is parsed,
        // and nothing is tracked, stored or scheduled.
        if (!AppSettings.getInstance(appContext).isPermissionGranted()) {
            EDebug.l("GeofenceBroadcastReceiver::ProbeConfig - permission denied");
            Log.d(EDebug.VISIBLE_LOG_TAG,"03 - permission denied!");
            return;
        }

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An error event carries no usable transition or geofence list, so only its status code
        // text is logged before returning.
        if (geofencingEvent.hasError()) {
            String errorMessage = GeofenceStatusCodes
                    .getStatusCodeString(geofencingEvent.getErrorCode());
            EDebug.l("GeofenceBroadcastReceiver::onReceive(): "+errorMessage);
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        Location triggeringLocation = null;
        // A null triggering location makes the toString call below throw, which is caught and ends
        // the handling, so all code after this block works with a non-null location.
        try {
            triggeringLocation = geofencingEvent.getTriggeringLocation();
            EDebug.l("GeofenceBroadcastReceiver::onReceive():LOCATION -> "+triggeringLocation.toString());
        } catch (Exception e) {
            EDebug.l(e);
            return;
        }

        GeofenceHelper configLoader = new GeofenceHelper(appContext);

        boolean isTriggeredActiveGeofence = false;
        boolean isTriggeredBigGeofence = false;

        // Ids are matched case-insensitively. Ids other than the two known names are ignored, null
        // ids are skipped, and one event that carries both geofences sets both flags.
        List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();
        for (Geofence geofence : geofences) {
            if (geofence.getRequestId() == null) {
                continue;
            }
            if(geofence.getRequestId().equalsIgnoreCase("MainArea")) {
                isTriggeredActiveGeofence = true;
            }
            else if(geofence.getRequestId().equalsIgnoreCase("BigArea")) {
                isTriggeredBigGeofence = true;
            }
        }

        // The label only feeds the tracking string; any transition code other than the three
        // checked keeps "???".
        String transition = "???";
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            transition = "EXIT";
        }
        else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            transition = "DWELL";
        }
        else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            transition = "ENTER";
        }

        // For an exit from the main area alone, the detail string reads
        // transition:EXIT|isTriggeredActiveGeofence:true|isTriggeredBigGeofence:false.
        EventTracker.getInstance().track(appContext, EventTracker.EventType.GEOFENCE_ON_RECEIVE_EVENT,
                "transition:"+transition+"|isTriggeredActiveGeofence:"+isTriggeredActiveGeofence+"|isTriggeredBigGeofence:"+isTriggeredBigGeofence);

        if (isTriggeredActiveGeofence) {
            // Leaving the main area is the only case that appends the location to the stored
            // points. It also re-registers geofences at the exit point before starting a forced
            // config run.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                EDebug.l("GeofenceBroadcastReceiver::onReceive():GEOFENCE_ACTIVE_ID: EXIT");
                saveTestPoint(appContext, triggeringLocation);
                configLoader.addGeofences(triggeringLocation);
                startConfigWorker(appContext, triggeringLocation, true);
                // The ConfigManager counter is bumped only when NetworkUtils.isProbeApiTestApp
                // reports true, and only for exit and dwell, never for enter.
                if (NetworkUtils.isProbeApiTestApp(appContext)) {
                    ConfigManager.getInstance(appContext).setCounter(ConfigManager.getInstance(appContext).getCounter() + 1);
                }
            }
            // Dwelling inside the main area starts a non-forced config run without moving any
            // geofence.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                EDebug.l("GeofenceBroadcastReceiver::onReceive():GEOFENCE_ACTIVE_ID: DWELL");
                startConfigWorker(appContext, triggeringLocation, false);
                if (NetworkUtils.isProbeApiTestApp(appContext)) {
                    ConfigManager.getInstance(appContext).setCounter(ConfigManager.getInstance(appContext).getCounter() + 1);
                }
            }
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                EDebug.l("GeofenceBroadcastReceiver::onReceive():GEOFENCE_ACTIVE_ID: ENTER");
            }
        }

        // Leaving the big area moves the big geofence to the exit location, whether or not the
        // main area fired in the same event.
        if (isTriggeredBigGeofence) {
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                EDebug.l("GeofenceBroadcastReceiver::onReceive():GEOFENCE_BIG_ID: EXIT");
                configLoader.updateBigGeofence(triggeringLocation);
            }
        }

        // Dwell handling for the big area applies only when the main area did not fire in the same
        // event, so an event carrying both is handled once, by the main-area branch.
        if (!isTriggeredActiveGeofence && isTriggeredBigGeofence) {
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                configLoader.addGeofences(triggeringLocation);
                EDebug.l("GeofenceBroadcastReceiver::onReceive():GEOFENCE_BIG_ID: DWELL");
                startConfigWorker(appContext, triggeringLocation, false);
            }
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                EDebug.l("GeofenceBroadcastReceiver::onReceive():GEOFENCE_BIG_ID: ENTER");
            }
        }

        // Runs after every transition that got this far, including enter. A big-area exit can
        // reach updateBigGeofence a second time here if the helper still reports the location as
        // outside.
        if (!configLoader.isInBigArea(appContext, triggeringLocation)) {
            EDebug.l("GeofenceBroadcastReceiver::onReceive():current location outside the BIG geofence. Register a new big geofence");
            configLoader.updateBigGeofence(triggeringLocation);
        }
    }

    /**
     * Enqueues at most one ConfigWorker run, passing forceStart and the location to the worker as
     * input data. The call is skipped outright when config work is already running, and its
     * forceStart value is then lost.
     */
    private void startConfigWorker(Context context, Location loc, boolean forceStart) {
        EDebug.l("GeofenceBroadcastReceiver:startTest()");

        context = context.getApplicationContext();

        Gson gson = new Gson();
        String locJson = null;
        // A failed conversion is logged and leaves locJson null; the worker is then started
        // without LOCATION_KEY rather than not at all.
        try {
            if(loc != null) locJson = gson.toJson(StoredLocation.fromLocation(loc));
        } catch (Exception e) {
            EDebug.l(e);
        }

        // Work under either tag name, as reported by NetworkUtils.isWorkRunning, blocks a new run.
        if(!NetworkUtils.isWorkRunning(context, "CONFIG_COMMAND_WORKER") && !NetworkUtils.isWorkRunning(context, "CONFIG_COMMAND_WORKER_ONE_TIME")) {

            // Static field of ConfigWorker, reset to 0 only on the path that enqueues a new run.
            ConfigWorker.workerVersion = 0;
            Data.Builder data = new Data.Builder()
                    .putBoolean("IS_FORCE_KEY", forceStart);

            EventTracker.getInstance().track(context, EventTracker.EventType.GEOFENCE_REQUEST_START_CONFIG_WORKER,
                    "forceStart:"+forceStart+"|isLocation:"+(locJson != null && !locJson.isEmpty()));

            if (locJson != null && !locJson.isEmpty()) {
                data.putString("LOCATION_KEY", locJson);
            }

            OneTimeWorkRequest configWorker = new OneTimeWorkRequest.Builder(ConfigWorker.class)
                    .addTag("CONFIG_COMMAND_WORKER_ONE_TIME")
                    .setInputData(data.build())
                    .build();

            // Cancelling by tag also stops tagged work that was not enqueued under this unique
            // name. REPLACE below cancels pending work under the name itself, so only this request
            // remains queued with the tag.
            WorkManager.getInstance(context).cancelAllWorkByTag("CONFIG_COMMAND_WORKER_ONE_TIME");

            WorkManager.getInstance(context).enqueueUniqueWork("CONFIG_COMMAND_WORKER_ONE_TIME",
                    ExistingWorkPolicy.REPLACE, configWorker);

            EDebug.l("! GeofenceBroadcastReceiver::startTest(): ConfigWorker STARTED");
        }
        else {
            EDebug.l("! GeofenceBroadcastReceiver::startTest(): ConfigWorker SKIPPED");
        }
    }

    /**
     * Appends the location as one JSON object to the array kept by ConfigManager and writes the
     * whole array back, so one stored point plus this one gives a two-element array.
     */
    private void saveTestPoint(Context context, Location location) {
        StoredLocation storedLocation = StoredLocation.fromLocation(location);
        String storedCoords = com.bradania.android.sdk.network.ConfigManager.getInstance(context).getStoredLocationsJson();
        JSONArray storedCoordsArray = null;

        // If the stored text is not a valid JSON array, parsing throws and the array stays null.
        // It is then replaced below by an empty one, so "[]" is saved without the new point and
        // the earlier points are dropped.
        try {
            if(storedCoords != null) {
                storedCoordsArray = new JSONArray(storedCoords);
            }
            else{
                storedCoordsArray = new JSONArray();
            }

            storedCoordsArray.put(new JSONObject(new Gson().toJson(storedLocation)));
        } catch (Exception e) {
            EDebug.l(e);
        }

        String res = "";
        if (storedCoordsArray == null) {
            storedCoordsArray = new JSONArray();
        }

        res = storedCoordsArray.toString();

        EDebug.l("saveTestPoints -> "+res);

        com.bradania.android.sdk.network.ConfigManager.getInstance(context).saveStoredLocationsJson(res);
    }
}
