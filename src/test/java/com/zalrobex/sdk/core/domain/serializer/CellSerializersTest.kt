/*
 * Checks the cell JSON converters. These are Cell.fromJson and toJsonString for one cell,
 * fromJsonList and toJson for mixed lists, SecondaryCell's list methods, and GsonFactory adapters
 * for records that hold cells. Most tests read hand-written JSON and write it back, then compare
 * parsed trees, so key order does not matter. However, every default key that writing adds must be
 * listed. lteJson is the shared fixture, reused by the record tests so that its cell id, 55, can
 * be traced through each holder.
 */
package com.zalrobex.sdk.core.domain.serializer

import com.zalrobex.sdk.core.domain.controller.data.cell.model.Cell
import com.zalrobex.sdk.core.domain.controller.data.cell.model.secondary.SecondaryCell
import com.zalrobex.weplansdk.CallDimension
import com.zalrobex.weplansdk.CallStatus
import com.zalrobex.weplansdk.CellConnection
import com.zalrobex.weplansdk.CellData2
import com.zalrobex.weplansdk.CellEnvironment
import com.zalrobex.weplansdk.CellIdentityData
import com.zalrobex.weplansdk.SignalStrengthData
import com.zalrobex.weplansdk.CellType
import com.zalrobex.weplansdk.ConnectionStatus
import com.zalrobex.weplansdk.GsmCellIdentity
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.LteCellIdentity
import com.zalrobex.weplansdk.LteSignalStrength
import com.zalrobex.weplansdk.NrCellSignalStrength
import com.zalrobex.weplansdk.CdmaCellIdentity
import com.zalrobex.weplansdk.WcdmaSignalStrength
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Cell serializers: a cell with its identity, signal, connection and secondary signal, and the lists built on them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CellSerializersTest {

    /**
     * An LTE cell with a primary connection and an NR secondary signal. The fixture leaves out
     * rsrq, asuLevel and bandwidth, so their defaults show up when it is read and written.
     */
    private val lteJson = "{\"type\":4,\"timestamp\":1000,\"connectionStatus\":1," +
        "\"identity\":{\"source\":1,\"mcc\":214,\"mnc\":7,\"ci\":55,\"pci\":3,\"tac\":9,\"earfcn\":1300,\"bands\":[3,7],\"operatorNameShort\":\"op\"}," +
        "\"signalStrength\":{\"source\":1,\"dbm\":-90,\"rsrp\":-100}," +
        "\"secondaryType\":5,\"secondarySignalStrength\":{\"source\":1,\"ssRsrp\":-80}}"

    @Test
    fun lteCellKeepsIdentitySignalConnectionAndSecondarySignal() {
        val cell = Cell.fromJson(lteJson)!!
        assertEquals(CellType.LTE, cell.type)
        // The cell id comes from the identity's ci, 55.
        assertEquals(55L, cell.cellId)
        // connectionStatus 1 reads as PrimaryServing.
        assertEquals(ConnectionStatus.PrimaryServing, cell.getConnection().cellConnectionStatus)
        val signal = cell.signalStrength as LteSignalStrength
        // The absent rsrq reads as Int.MAX_VALUE and the absent asuLevel as 99.
        assertEquals(Int.MAX_VALUE, signal.rsrq)
        assertEquals(99, signal.asuLevel)
        // secondaryType 5 makes the secondary signal an NR one.
        assertEquals(-80, (cell.secondaryCellSignal as NrCellSignalStrength).ssRsrp)

        // absent keys come back as their defaults: asuLevel 99, bandwidth unavailable
        val again = JsonParser.parseString(cell.toJsonString()).asJsonObject
        // The expected text is the fixture with three keys inserted: bandwidth in the identity and
        // asuLevel in both signals. rsrq is not added, so its Int.MAX_VALUE default is not
        // written.
        val expected = lteJson.replace("\"earfcn\":1300,", "\"earfcn\":1300,\"bandwidth\":2147483647,")
            .replace("\"dbm\":-90,", "\"dbm\":-90,\"asuLevel\":99,").replace("\"source\":1,\"ssRsrp\"", "\"source\":1,\"asuLevel\":99,\"ssRsrp\"")
        // Parsed JsonElement objects compare by key and value, regardless of key order.
        assertEquals(JsonParser.parseString(expected), again)
        // A second round trip keeps the bands array as [3, 7].
        assertEquals(listOf(3, 7), (Cell.fromJson(cell.toJsonString())!!.identity as LteCellIdentity).bands)
    }

    @Test
    fun unknownCellWritesOnlyItsTypeAndAbsentConnectionReadsAsUnknown() {
        // UnknownCell is written as type 0 alone and parses back to the same singleton.
        assertEquals("{\"type\":0}", Cell.UnknownCell.toJsonString())
        assertSame(Cell.UnknownCell, Cell.fromJson("{\"type\":0}"))
        // A GSM cell with only mcc and mnc: the missing timestamp reads as date 0 and the missing
        // signal as null.
        val gsm = Cell.fromJson("{\"type\":1,\"identity\":{\"mcc\":1,\"mnc\":2}}")!!
        assertEquals(0L, gsm.date.millis)
        assertNull(gsm.signalStrength)
        // without a cell id neither lac nor the radio channel are written
        assertEquals("{\"type\":1,\"identity\":{\"source\":0,\"mcc\":1,\"mnc\":2}}", gsm.toJsonString())
    }

    @Test
    fun cellListKeepsEachTechnology() {
        val gsm = "{\"type\":1,\"identity\":{\"source\":1,\"mcc\":1,\"mnc\":2,\"cid\":10,\"lac\":4,\"arfcn\":5,\"bsic\":6},\"signalStrength\":{\"source\":1,\"dbm\":-70,\"asuLevel\":20,\"bitErrorRate\":0}}"
        val wcdma = "{\"type\":3,\"identity\":{\"source\":1,\"mcc\":1,\"mnc\":2,\"cid\":11,\"lac\":4,\"psc\":8,\"uarfcn\":9},\"signalStrength\":{\"source\":2,\"dbm\":-85,\"asuLevel\":14,\"rscp\":-85}}"
        val cdma = "{\"type\":2,\"identity\":{\"source\":1,\"basestationId\":12,\"latitude\":3,\"longitude\":4,\"networkId\":5,\"systemId\":6},\"signalStrength\":{\"source\":1,\"dbm\":-95,\"asuLevel\":8,\"cdmadbm\":-95}}"
        // The NR id 4000000000 is larger than Int.MAX_VALUE, so it only fits as a Long. nciString
        // carries the same digits.
        val nr = "{\"type\":5,\"identity\":{\"source\":1,\"nci\":4000000000,\"nciString\":\"4000000000\",\"mcc\":1,\"mnc\":2,\"nrArfcn\":620000,\"pci\":1,\"tac\":2}}"
        val list = Cell.fromJsonList("[$gsm,$wcdma,$cdma,$nr]")
        assertEquals(listOf(CellType.GSM, CellType.WCDMA, CellType.CDMA, CellType.NR), list.map { it.type })
        assertEquals(6, (list[0].identity as GsmCellIdentity).bsic)
        assertEquals(-85, (list[1].signalStrength as WcdmaSignalStrength).dbm)
        // For CDMA the cell id comes from basestationId, 12.
        assertEquals(12L, (list[2].identity as CdmaCellIdentity).cellId)
        assertEquals(4000000000L, list[3].cellId)
        val written = JsonParser.parseString(Cell.toJson(list)).asJsonArray
        // WCDMA and NR come back unchanged. GSM and CDMA gain default keys when written, so they
        // are checked by key instead.
        assertEquals(JsonParser.parseString(wcdma), written[1])
        assertEquals(JsonParser.parseString(nr), written[3])
        // GSM signal strength defaults to 99 and EVDO level to 0 when absent
        assertEquals(99, written[0].asJsonObject["signalStrength"].asJsonObject["signalStrength"].asInt)
        assertEquals(0, written[2].asJsonObject["signalStrength"].asJsonObject["evdoLevel"].asInt)
        // A null list parses to an empty list.
        assertTrue(Cell.fromJsonList(null).isEmpty())
    }

    @Test
    fun secondaryCellsKeepSupportedTechnologiesOnly() {
        val lte = Cell.fromJson(lteJson)!!
        // A secondary cell built from the LTE fixture's identity and signal. The explicit type
        // arguments are the base interfaces.
        val secondary = SecondaryCell.create<CellIdentityData, SignalStrengthData>(lte.identity as LteCellIdentity, lte.signalStrength as LteSignalStrength)
        val json = SecondaryCell.toJson(listOf(secondary))
        // single() also asserts that exactly one secondary cell comes back.
        val back = SecondaryCell.fromJson(json).single()
        assertEquals(CellType.LTE, back.cellType)
        assertEquals(1300, (back.identity as LteCellIdentity).earfcn)
        assertEquals(-100, (back.signal as LteSignalStrength).rsrp)
        // the signal is optional; an unsupported technology reads back as null
        assertNull(SecondaryCell.fromJson("[{\"type\":3,\"identity\":{\"psc\":1}}]").single().signal)
        val cdma = SecondaryCell.fromJson("[{\"type\":2,\"identity\":{\"basestationId\":1}}]")
        // The list keeps a null entry for the CDMA cell rather than dropping it, so single() finds
        // exactly one element.
        assertNull(cdma.single())
        // A null input parses to an empty list.
        assertTrue(SecondaryCell.fromJson(null).isEmpty())
    }

    @Test
    fun cellEnvironmentLeavesOutEmptyListsAndDefaultsThePrimaryCell() {
        val gson = GsonFactory.create(listOf(CellEnvironment::class.java))
        // Only secondaryCells is given: the primary cell falls back to UnknownCell, and the
        // fallback cell stays null.
        val environment = gson.fromJson("{\"secondaryCells\":[$lteJson]}", CellEnvironment::class.java)
        assertSame(Cell.UnknownCell, environment.primaryCell)
        assertNull(environment.primaryFallbackCell)
        assertTrue(environment.secondaryNeighbourList.isEmpty())
        val written = JsonParser.parseString(gson.toJson(environment, CellEnvironment::class.java)).asJsonObject
        // When written back, only primaryCell and secondaryCells appear. The null fallback and the
        // empty neighbour list are left out.
        assertEquals(setOf("primaryCell", "secondaryCells"), written.keySet())
        // The secondary cell keeps its id, 55, through a second read.
        assertEquals(55L, gson.fromJson(written, CellEnvironment::class.java).secondaryCellList.single().cellId)
    }

    @Test
    fun cellDataWritesTheCellIdOnlyWithALocation() {
        val gson = GsonFactory.create(listOf(CellData2::class.java))
        // CellData2 reads the same LTE JSON that Cell reads, and that JSON has no user location.
        val data = gson.fromJson(lteJson, CellData2::class.java)
        assertNull(data.userLocation)
        // With userLocation null, cellId is not written, although the record still reports 55 from
        // its identity.
        assertFalse(JsonParser.parseString(gson.toJson(data, CellData2::class.java)).asJsonObject.has("cellId"))
        assertEquals(55L, data.cellId)
    }

    @Test
    fun cellConnectionDefaultsEveryAbsentKey() {
        val gson = GsonFactory.create(listOf(CellConnection::class.java))
        // An empty object reads as not registered with an Unknown status.
        val empty = gson.fromJson("{}", CellConnection::class.java)
        assertFalse(empty.isRegistered)
        assertEquals(ConnectionStatus.Unknown, empty.cellConnectionStatus)
        // The value is read, written and read again, so the checks show that registered, status 2
        // and timestamp 7 survive a full round trip.
        val back = gson.fromJson(gson.toJson(gson.fromJson("{\"registered\":true,\"connectionStatus\":2,\"timestamp\":7}", CellConnection::class.java), CellConnection::class.java), CellConnection::class.java)
        assertTrue(back.isRegistered)
        // Connection status 2 reads as SecondaryServing.
        assertEquals(ConnectionStatus.SecondaryServing, back.cellConnectionStatus)
        assertEquals(7L, back.date.millis)
    }

    @Test
    fun callDimensionKeepsStatusAndCellAndDefaultsAbsentKeys() {
        val gson = GsonFactory.create(listOf(CallDimension::class.java))
        // The status key is snake_case call_status, and the LTE fixture is nested under cell.
        val call = gson.fromJson("{\"date\":9,\"call_status\":2,\"cell\":$lteJson}", CallDimension::class.java)
        val back = gson.fromJson(gson.toJson(call, CallDimension::class.java), CallDimension::class.java)
        // call_status 2 reads as Offhook.
        assertEquals(CallStatus.Offhook, back.callStatus)
        assertEquals(9L, back.date.millis)
        assertEquals(55L, back.getCell().cellId)
        // An empty object gives an Unknown call status and the UnknownCell singleton as its cell.
        val empty = gson.fromJson("{}", CallDimension::class.java)
        assertEquals(CallStatus.Unknown, empty.callStatus)
        assertSame(Cell.UnknownCell, empty.getCell())
    }
}
