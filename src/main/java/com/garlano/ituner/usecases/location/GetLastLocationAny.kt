/*
 * Converts the location manager's last fix from any source into a UserLocation carrying latitude
 * and longitude, or returns null when there is none.
 */
package com.garlano.ituner.usecases.location

import com.garlano.ituner.location.MytunerLocationManager
import com.garlano.mytuner.dataprovider.db.objects.UserLocation

object GetLastLocationAny {

    operator fun invoke(): UserLocation? {
        val lastLocation = MytunerLocationManager.lastLocationAnySource

        if (lastLocation != null) {
            return UserLocation(lastLocation.latitude, lastLocation.longitude)
        }

        return null
    }

}
