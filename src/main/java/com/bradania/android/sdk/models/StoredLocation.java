/*
 * A plain copy of a Location's main fields, with public fields so Gson can write and read it.
 * ConfigManager stores these for the last location and for each job's start location.
 */
package com.bradania.android.sdk.models;

import android.location.Location;

/** A location in the form kept in preferences (as JSON). */
public class StoredLocation {
    public String provider;
    public double latitude;
    public double longitude;
    public float accuracy;
    public double altitude;
    public float speed;
    public long time;

    /**
     * Keeps only these seven fields; bearing, extras and the rest of the Location are dropped.
     */
    public static StoredLocation fromLocation(Location location) {
        StoredLocation s = new StoredLocation();
        s.provider = location.getProvider();
        s.latitude = location.getLatitude();
        s.longitude = location.getLongitude();
        s.accuracy = location.getAccuracy();
        s.altitude = location.getAltitude();
        s.speed = location.getSpeed();
        s.time = location.getTime();
        return s;
    }

    public Location toLocation() {
        // A record stored without a provider comes back under the provider name "stored".
        Location l = new Location(provider != null ? provider : "stored");
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAccuracy(accuracy);
        l.setAltitude(altitude);
        l.setSpeed(speed);
        l.setTime(time);
        return l;
    }
}
