/*
 * Writes an SdkSyncAppHostInfo as a JSON object with app version, package name, target SDK,
 * granted permissions and debug flag; a null input yields an empty object, not JSON null.
 */
package com.zalrobex.sdk.core.repository.server.serializer

import com.zalrobex.weplansdk.SdkSyncAppHostInfo
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class SdkSyncAppHostInfoSerializer : JsonSerializer<SdkSyncAppHostInfo> {

    companion object {
        /**
         * Created on first use and shared by all instances; it is used only to turn the permission
         * list into a JSON array.
         */
        private val gsonLazy = lazy {
            GsonBuilder().create()
        }

        private val gson: Gson get() = gsonLazy.value

        /**
         * Keeps the List<String> element type at runtime for toJsonTree.
         */
        private val grantedPermissionsType = object : TypeToken<List<String>>() {}.type
    }

    override fun serialize(appHostInfo: SdkSyncAppHostInfo?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {

        return JsonObject().apply {
            appHostInfo?.let {

                addProperty("appVersion", it.getAppVersion())
                addProperty("packageName", it.getPackageName())
                addProperty("targetSdk", it.getTargetSdk())

                add("grantedPermissions", gson.toJsonTree(it.getGrantedPermissions(), grantedPermissionsType))
                addProperty("debug", it.isDebug())
            }
        }
    }
}
