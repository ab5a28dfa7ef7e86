/*
 * One circle of a job's testAreas list, filled by Gson; any field whose key is absent stays at
 * zero.
 */
package com.bradania.android.sdk.models.config;

/** A circle (metres) in which a job tests. */
public class TestAreaPoint {
    public double latitude;
    public double longitude;
    public float radius;

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
}
