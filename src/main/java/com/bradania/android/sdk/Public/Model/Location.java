/*
 * Reads the last location that ConfigManager stored when the object is built, so a request carries
 * coordinates without asking the device for a new fix.
 */
package com.bradania.android.sdk.Public.Model;

import android.content.Context;

import com.bradania.android.sdk.network.ConfigManager;

/** The location part of the server-list request: the last location the SDK stored. */
public class Location {
    public Double latitude;
    public Double longitude;

    public Location(Context context) {
        android.location.Location last = ConfigManager.getInstance(context).getLastLocation();
        // With no stored location both fields stay null rather than 0, so a missing location is
        // not confused with 0,0.
        if (last != null) {
            latitude = last.getLatitude();
            longitude = last.getLongitude();
        }
    }
}
