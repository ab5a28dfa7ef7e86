/*
 * Maps a CellConnection to a three-key JSON object and back: registered, connectionStatus as its
 * integer value, and timestamp as the date's millis. Both directions turn a null input into null,
 * and reading fills each missing key with a fixed default.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.CellConnection
import com.zalrobex.weplansdk.ConnectionStatus
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class CellConnectionInfoSerializer: ItemSerializer<CellConnection> {

    override fun serialize(src: CellConnection?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        if (src == null) return null

        return JsonObject().apply {
            addProperty("registered", src.isRegistered)
            addProperty("connectionStatus", src.cellConnectionStatus.value)
            addProperty("timestamp", src.date.millis)
        }
    }

    /**
     * A non-null element that is not a JSON object throws ClassCastException at the cast.
     */
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): CellConnection? {
        return if (json == null) {
            null
        } else JsonCellConnectionInfo(json as JsonObject)
    }

    companion object

    class JsonCellConnectionInfo(json: JsonObject): CellConnection {
        /**
         * Missing keys give false, ConnectionStatus.Unknown and WeplanDate(0); for example
         * {"registered":true} yields a registered connection with Unknown status and
         * WeplanDate(0).
         */
        override val isRegistered: Boolean = json["registered"]?.asBoolean ?: false
        override val cellConnectionStatus: ConnectionStatus = json["connectionStatus"]?.asInt?.let { ConnectionStatus.fromValue(it) } ?: ConnectionStatus.Unknown
        override val date: WeplanDate = json["timestamp"]?.asLong?.let { WeplanDate(it) } ?: WeplanDate(0)
    }
}
