/*
 * An immutable named circle given by centre latitude, longitude and radius; all values are fixed
 * at construction and only read back through the getters.
 */
package com.bradania.android.sdk.models.config;

/** A named circle (metres). */
public class Geofence {
    private final String name;
    private final double latitude;
    private final double longitude;
    private final float radius;

    public Geofence(String name, double latitude, double longitude, float radius) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public String getName() { return name; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
}
