// Stand-in for Huawei HMS location (com.huawei.hms.location, Huawei's repository only). Without Huawei
// Mobile Services on this machine there is no fix: requests are answered "unavailable", last location is null.
package com.huawei.hms.location;

import android.location.Location;
import android.os.Looper;
import com.huawei.hmf.tasks.Task;

public class FusedLocationProviderClient {
    private LocationCallback callback;

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        this.callback = callback;
        // Always reports unavailable at once and never delivers a location.
        callback.onLocationAvailability(new LocationAvailability(false));
        return new Task<>(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        if (this.callback == callback) this.callback = null;
        return new Task<>(null);
    }

    public Task<LocationAvailability> getLocationAvailability() {
        return new Task<>(new LocationAvailability(false));
    }

    public Task<Location> getLastLocation() {
        return new Task<>(null);
    }
}
