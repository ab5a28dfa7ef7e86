/*
 * The contract each passive module keeps. MeasurementThread calls start at each step, then
 * hasData, getJsonResult and reset when saving, and stop when it quits.
 */
package com.bradania.android.sdk.module;

import android.location.Location;

import com.bradania.android.sdk.cellinfo.PhoneState;

import org.json.JSONObject;

/**
 * A passive measurement: fed with the location and phone states at each collection step, it
 * writes its result into the log.
 */
public interface MeasurementModule {
    String getName();

    void start(Location location, PhoneState... phoneStates);

    void stop();

    void reset();

    boolean hasData();

    /**
     * Writes into the given root object rather than returning a new one.
     */
    void getJsonResult(JSONObject root, boolean addLocation, boolean addTimestamps);

    Location getLocation();

    /** 0: JSON string, 1: map, 2: totals (each module names what it gives). */
    Object getResult(int format);
}
