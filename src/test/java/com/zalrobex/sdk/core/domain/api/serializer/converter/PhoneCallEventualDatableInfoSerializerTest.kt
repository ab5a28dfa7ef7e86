/*
 * Round-trips one phone-call event through Gson with PhoneCallEventualDatableInfoSerializer
 * registered, once writing neighbour cells and once leaving them out. The record carries one GSM
 * neighbour with bsic 12, arfcn 60 and RSSI -75. A read-back can then be compared value by value.
 */
package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.sdk.core.domain.api.serializer.fake
import com.zalrobex.sdk.core.domain.controller.data.cell.model.neighbour.NeighbourCell
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.CallStatus
import com.zalrobex.weplansdk.ConnectionType
import com.zalrobex.weplansdk.GsmCellIdentityData
import com.zalrobex.weplansdk.GsmSignalStrengthData
import com.zalrobex.weplansdk.MobilityStatus
import com.zalrobex.weplansdk.PhoneCallEventualDatableInfo
import com.zalrobex.weplansdk.SamplingTrigger
import com.zalrobex.weplansdk.ScreenState
import com.google.gson.GsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneCallEventualDatableInfoSerializerTest {

    /**
     * The common event values plus the call's own flags and one GSM neighbour built through
     * NeighbourCell.create, so the neighbour has the same subtype create would give at run time.
     */
    private val info = fake<PhoneCallEventualDatableInfo>(
        "date" to WeplanDate(1_700_000_000_000L, "UTC"), "trigger" to SamplingTrigger.JobScheduler, "cellEnvironment" to null,
        "location" to null, "wifiData" to null, "connection" to ConnectionType.MOBILE, "screenState" to ScreenState.ACTIVE,
        "mobility" to MobilityStatus.WALKING, "callStatus" to CallStatus.Idle, "isDataSubscription" to true,
        "dataConnectivity" to null, "deviceSnapshot" to null, "serviceState" to null, "processStatusInfo" to null,
        "volteAvailable" to true, "voWifiAvailable" to false,
        "neighbouringCells" to listOf(NeighbourCell.create(fake<GsmCellIdentityData>("bsic" to 12, "arfcn" to 60), fake<GsmSignalStrengthData>("rssi" to -75))))

    /**
     * registerTypeHierarchyAdapter makes Gson use the serializer for the interface and every type
     * that implements it. That way the fake record and the interface type passed to fromJson both
     * go through it.
     */
    private fun gson(includeNeighbours: Boolean) = GsonBuilder()
        .registerTypeHierarchyAdapter(PhoneCallEventualDatableInfo::class.java, PhoneCallEventualDatableInfoSerializer(includeNeighbours = includeNeighbours))
        .create()

    @Test
    fun theNeighbouringCellsAreWrittenWithTheCallAndReadBack() {
        // With neighbours included, the list is written as an array holding the one cell.
        val json = gson(true).toJsonTree(info, PhoneCallEventualDatableInfo::class.java)
        assertEquals(1, json.asJsonObject["neighbouringCells"].asJsonArray.size())

        val read = gson(true).fromJson(json, PhoneCallEventualDatableInfo::class.java)

        assertTrue(read.volteAvailable)
        assertEquals(MobilityStatus.WALKING, read.mobility)
        // The neighbour reads back as a GsmCell, with its identity and signal values restored.
        val cell = read.neighbouringCells.single() as NeighbourCell.GsmCell
        assertEquals(listOf(12, 60, -75), listOf(cell.identity.bsic, cell.identity.arfcn, cell.signal!!.rssi))
    }

    @Test
    fun withoutNeighboursTheKeyIsLeftOutAndReadsBackEmpty() {
        val json = gson(false).toJsonTree(info, PhoneCallEventualDatableInfo::class.java)
        // With includeNeighbours false, the key is left out entirely.
        assertFalse(json.asJsonObject.has("neighbouringCells"))

        val read = gson(false).fromJson(json, PhoneCallEventualDatableInfo::class.java)
        // A missing key reads back as an empty list rather than null, and the call's other fields
        // are unaffected.
        assertTrue(read.neighbouringCells.isEmpty())
        assertTrue(read.volteAvailable)
    }
}
