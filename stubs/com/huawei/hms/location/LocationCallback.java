// Stand-in for Huawei HMS location (com.huawei.hms.location, Huawei's repository only): receives updates.
package com.huawei.hms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }

    public void onLocationAvailability(LocationAvailability locationAvailability) {
    }
}
