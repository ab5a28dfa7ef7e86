/*
 * Contract that a platform location client implements. It registers and unregisters callbacks that
 * receive native results of type T. wrap converts each result, together with the settings used,
 * into a WeplanLocationResultReadable. getClientTag names the client.
 */
package com.zalrobex.utils.location.repository.datasource

import com.zalrobex.utils.location.domain.model.WeplanLocation
import com.zalrobex.utils.location.domain.model.WeplanLocationCallback
import com.zalrobex.utils.location.domain.model.WeplanLocationResultReadable
import com.zalrobex.utils.location.domain.model.WeplanLocationSettings

/** A platform location client (Google or Huawei) with results of type T. */
interface ApiLocationClient<T> {
    fun requestLocationUpdates(weplanLocationSettings: WeplanLocationSettings, locationCallBack: ApiLocationCallback<T>)
    fun removeLocationUpdates(locationCallback: ApiLocationCallback<T>)
    fun isLocationAvailable(): Boolean
    fun getLastLocation(): WeplanLocation?
    fun getLastLocation(callback: WeplanLocationCallback)
    fun wrap(result: T, weplanLocationSettings: WeplanLocationSettings): WeplanLocationResultReadable
    fun getClientTag(): String
}
