/*
 * Callback of the location sources; onFailed does nothing by default, so a listener may handle
 * only onLocation.
 */
package com.bradania.android.sdk.location;

import android.location.Location;

/** Receives a location (null when none could be had) or a failure. */
public interface LocationResultListener {
    void onLocation(Location location);

    default void onFailed(String message) {
    }
}
