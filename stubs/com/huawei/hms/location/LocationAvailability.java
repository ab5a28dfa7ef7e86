// Stand-in for Huawei HMS location (com.huawei.hms.location, Huawei's repository only): whether fixes can be had.
package com.huawei.hms.location;

public class LocationAvailability {
    private final boolean available;

    public LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() { return available; }
}
