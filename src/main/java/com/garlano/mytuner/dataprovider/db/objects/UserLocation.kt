/*
 * Holds a latitude and longitude pair that subtitle getters may take.
 */
package com.garlano.mytuner.dataprovider.db.objects

data class UserLocation(val latitude: Double, val longitude: Double)
