/*
 * A common face for the location sources: a one-time fix, periodic fixes and stopping them, with
 * getType naming which source it is.
 */
package com.bradania.android.sdk.location;

/** A location source: fused, LocationManager or passive (see LocationHelperFactory). */
public interface LocationHelper {
    void requestOneTimeLocation(LocationResultListener listener);

    void requestPeriodicLocation(long interval, LocationResultListener listener);

    void stopLocationUpdates();

    String getType();
}
