/*
 * Converts cells to and from JSON objects keyed by an integer "type". The concrete identity and
 * signal classes that CellType maps to are used to read and write those parts, and optional
 * connection info and a secondary signal travel alongside them. deserialize picks the classes from
 * "type", rebuilds the connection info as CellInfoImpl and passes everything to Cell.create.
 * serialize writes the same keys in reverse and leaves out absent parts. Both directions share one
 * lazily built Gson in the companion, so every instance reuses it.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.controller.data.cell.model.Cell
import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.CellConnection
import com.zalrobex.weplansdk.CellIdentity
import com.zalrobex.weplansdk.CellMetadata
import com.zalrobex.weplansdk.CellType
import com.zalrobex.weplansdk.ConnectionStatus
import com.zalrobex.weplansdk.GsonFactory
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class CellSerializer: ItemSerializer<Cell<CellIdentity, CellMetadata>> {

    companion object {
        /**
         * Built on first use from the identity and signal classes of NR, LTE, WCDMA, GSM and CDMA,
         * which are the same classes that deserialize and serialize later pass to it.
         */
        private val gsonLazy = lazy {
            GsonFactory.create(
                listOf(
                    CellType.NR.cellClasses.identityClazz,
                    CellType.NR.cellClasses.signalClazz,
                    CellType.LTE.cellClasses.identityClazz,
                    CellType.LTE.cellClasses.signalClazz,
                    CellType.WCDMA.cellClasses.identityClazz,
                    CellType.WCDMA.cellClasses.signalClazz,
                    CellType.GSM.cellClasses.identityClazz,
                    CellType.GSM.cellClasses.signalClazz,
                    CellType.CDMA.cellClasses.identityClazz,
                    CellType.CDMA.cellClasses.signalClazz
                )
            )
        }

        private val gson by gsonLazy
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Cell<CellIdentity, CellMetadata>? {
        if (json == null) return null
        // Non-object input throws ClassCastException here, and a missing "type" key throws when
        // read as an int, so callers get an exception rather than null.
        val jsonObject = json as JsonObject

        val type = CellType.fromValue(jsonObject["type"].asInt)

        val identity: CellIdentity = when (type) {
            // Serialize never writes "identity" or "signalStrength" for UNKNOWN cells, so the
            // fixed unknown identity and a null signal stand in for them.
            CellType.UNKNOWN -> Cell.UnknownCell.identity
            else -> {
                val identityJsonObject = jsonObject["identity"].asJsonObject
                // The class comes from the parsed type, so an LTE type reads "identity" with the
                // LTE identity class.
                gson.fromJson(identityJsonObject, type.cellClasses.identityClazz) as CellIdentity
            }
        }

        val signal: CellMetadata? = when (type) {
            CellType.UNKNOWN -> {
                null
            }
            else -> {
                // A missing "signalStrength" key gives a null signal rather than an error.
                jsonObject["signalStrength"]?.asJsonObject?.let { signalJsonObject ->
                    gson.fromJson(signalJsonObject, type.cellClasses.signalClazz) as CellMetadata
                }
            }
        }

        // A missing timestamp falls back to a date of 0 millis, and serialize only writes
        // timestamps above 0, so a zero date round-trips as an absent key; a missing
        // connectionStatus likewise becomes ConnectionStatus.Unknown.
        val timestamp = jsonObject["timestamp"]?.asLong?.let { WeplanDate(it) } ?: WeplanDate(0L)
        val connectionStatus = jsonObject["connectionStatus"]?.asInt?.let { connectionStatusInt ->
            ConnectionStatus.fromValue(connectionStatusInt)
        } ?: ConnectionStatus.Unknown

        val info = CellInfoImpl(timestamp, connectionStatus)

        return (Cell.create(identity, signal, info) as Cell<CellIdentity, CellMetadata>).also { cell ->
            jsonObject["secondaryType"]?.let {
                val secondaryType = CellType.fromValue(it.asInt)
                if (secondaryType != null && secondaryType != CellType.UNKNOWN) {
                    jsonObject["secondarySignalStrength"]?.asJsonObject?.let { signalJsonObject ->
                        val secondarySignal = gson.fromJson(signalJsonObject, secondaryType.cellClasses.signalClazz)
                        cell.setSecondaryCellSignal(secondarySignal)
                    }
                }
            }
        }
    }

    override fun serialize(
        src: Cell<CellIdentity, CellMetadata>?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        if (src == null) return null
        val jsonObject = JsonObject()
        jsonObject.addProperty("type", src.type.value)
        val info = src.getConnection()
        // Connection fields are written only for a non-empty connection; on read, their absence
        // yields date 0 and Unknown status.
        if (!info.isEmpty()) {
            if (info.date.millis > 0) {
                jsonObject.addProperty("timestamp", info.date.millis)
            }
            jsonObject.addProperty("connectionStatus", info.cellConnectionStatus.value)
        }

        // Identity and signal are skipped for UNKNOWN, matching the fixed values deserialize
        // substitutes.
        if (src.type != CellType.UNKNOWN) {
            val cellIdentity = src.identity
            // Passing the runtime class from clazz makes Gson write the concrete identity's fields
            // rather than only those of the declared interface.
            jsonObject.add("identity", gson.toJsonTree(cellIdentity, cellIdentity.clazz))

            val cellMetadata = src.signalStrength
            if (cellMetadata != null) {
                val cellMetadataJson = gson.toJsonTree(cellMetadata, cellMetadata.clazz)
                jsonObject.add("signalStrength", cellMetadataJson)
            }
        }

        val secondarySignal = src.secondaryCellSignal
        // secondaryType is written next to the signal so deserialize can choose the class to parse
        // it with.
        if (secondarySignal != null && secondarySignal.type != CellType.UNKNOWN) {
            jsonObject.addProperty("secondaryType", secondarySignal.type.value)
            val secondarySignalJson = gson.toJsonTree(secondarySignal, secondarySignal.clazz)
            jsonObject.add("secondarySignalStrength", secondarySignalJson)
        }

        return jsonObject
    }

    /**
     * Plain holder that lets deserialize rebuild connection info from the parsed date and status.
     */
    class CellInfoImpl(
        override val date: WeplanDate,
        override val cellConnectionStatus: ConnectionStatus
    ) : CellConnection
}
