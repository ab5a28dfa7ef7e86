/*
 * Flattens an SdkSyncDeviceInfo into one JSON object of OS version, root flag and device details;
 * a null input yields an empty object.
 */
package com.zalrobex.sdk.core.repository.server.serializer

import com.zalrobex.weplansdk.SdkSyncDeviceInfo
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class SdkSyncDeviceInfoSerializer : JsonSerializer<SdkSyncDeviceInfo> {

    override fun serialize(deviceInfo: SdkSyncDeviceInfo?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement =
        JsonObject().apply {
            deviceInfo?.let {
                addProperty("osVersion", it.getOsVersion())
                addProperty("isRooted", it.isRooted())

                // The device fields are written under "device"-prefixed keys in the same flat
                // object, not as a nested block. deviceOsVersion comes from a separate getter from
                // the osVersion written above.
                addProperty("deviceBrand", it.getDeviceBrand())
                addProperty("deviceManufacturer", it.getDeviceManufacturer())
                addProperty("deviceOsVersion", it.getDeviceOsVersion())
                addProperty("deviceScreenSize", it.getDeviceScreenSize())
                addProperty("deviceModel", it.getDeviceModel())
                addProperty("deviceTac", it.getDeviceTac())
                addProperty("deviceLanguageIso", it.getDeviceLanguageIso())
            }
        }
}
