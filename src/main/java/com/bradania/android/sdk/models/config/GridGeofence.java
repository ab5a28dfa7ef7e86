/*
 * An immutable record of the grid cell the device is in for one job, fixed at construction: the
 * job name, the cell's corner coordinates, the cell size and its key.
 */
package com.bradania.android.sdk.models.config;

/** The grid cell of a job the device is in: its corner, size (m) and key "latIndex:lonIndex". */
public class GridGeofence {
    private final String jobName;
    private final double latitude;
    private final double longitude;
    private final long gridSize;
    private final String gridKey;

    public GridGeofence(String jobName, double latitude, double longitude, long gridSize, String gridKey) {
        this.jobName = jobName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.gridSize = gridSize;
        this.gridKey = gridKey;
    }

    public String getJobName() { return jobName; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public long getGridSize() { return gridSize; }
    public String getGridKey() { return gridKey; }

    /**
     * Lists every field on one line, for logs.
     */
    @Override
    public String toString() {
        return "GridGeofence{job=" + jobName + ", key=" + gridKey + ", lat=" + latitude + ", lon=" + longitude + ", size=" + gridSize + "}";
    }
}
