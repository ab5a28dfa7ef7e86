/*
 * Subclassing TypeToken keeps the List<SensorEventInfo> element type available to Gson at runtime.
 */
package com.zalrobex.sdk.core.domain.controller.data.sensor.window

import com.zalrobex.sdk.core.domain.controller.data.sensor.generic.model.SensorEventInfo
import com.google.gson.reflect.TypeToken

class SingleSensorEventListType : TypeToken<List<SensorEventInfo>>()
