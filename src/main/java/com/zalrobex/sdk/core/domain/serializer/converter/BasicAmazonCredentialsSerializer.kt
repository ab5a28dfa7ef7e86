/*
 * Turns credentials into a JSON object with key, secret and expiresAt fields for Gson, and back
 * again. When writing, the expiry is stored as the date's millis value. When reading, the object
 * is wrapped in AmazonCredentials, which reads each field once at construction. Any field that is
 * absent falls back on its own to CredentialsSource.Default.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.BasicAmazonCredentials
import com.zalrobex.weplansdk.CredentialsSource
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class BasicAmazonCredentialsSerializer: ItemSerializer<BasicAmazonCredentials> {

    override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext): BasicAmazonCredentials? {
        // A null element gives null. An element that is not a JSON object makes the cast throw
        // ClassCastException.
        return json?.let { AmazonCredentials(it as JsonObject) }
    }

    override fun serialize(src: BasicAmazonCredentials?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
        // A null source gives a null element instead of an empty object.
        return src?.let {
            JsonObject().apply {
                addProperty("key", src.getKey())
                addProperty("secret", src.getSecret())
                addProperty("expiresAt", src.getExpireDate().millis)
            }
        }
    }

    class AmazonCredentials(json: JsonObject) : BasicAmazonCredentials {
        private val key: String = json["key"]?.asString ?: CredentialsSource.Default.getKey()
        private val secret: String = json["secret"]?.asString ?: CredentialsSource.Default.getSecret()
        /**
         * For example, expiresAt 5000 becomes WeplanDate(5000). With the field missing, the
         * default source's date is used, so JSON with only a key still yields complete
         * credentials.
         */
        private val expireDate: WeplanDate = json["expiresAt"]?.asLong?.let { WeplanDate(it) } ?: CredentialsSource.Default.getExpireDate()

        override fun getKey(): String = key
        override fun getSecret(): String = secret
        override fun getExpireDate(): WeplanDate = expireDate
    }

    companion object

}
