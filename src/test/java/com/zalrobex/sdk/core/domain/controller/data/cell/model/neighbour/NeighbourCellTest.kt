/*
 * Tests NeighbourCell.create, which picks a cell subtype from the identity's technology, and the
 * toJson and parseList pair that writes a neighbour list and reads it back. When the signal's
 * technology differs from the identity's, create returns the shared UnknownCell object. Parsing
 * returns that same object too, so a mismatched cell does not keep its identity through a round
 * trip.
 */
package com.zalrobex.sdk.core.domain.controller.data.cell.model.neighbour

import com.zalrobex.sdk.core.domain.api.serializer.fake
import com.zalrobex.weplansdk.CellIdentityData
import com.zalrobex.weplansdk.CellType
import com.zalrobex.weplansdk.GsmCellIdentityData
import com.zalrobex.weplansdk.LteCellIdentityData
import com.zalrobex.weplansdk.LteSignalStrengthData
import com.zalrobex.weplansdk.NrCellIdentityData
import com.zalrobex.weplansdk.NrSignalStrengthData
import com.zalrobex.weplansdk.SignalStrengthData
import com.zalrobex.weplansdk.WcdmaCellIdentityData
import com.zalrobex.weplansdk.WcdmaSignalStrengthData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class NeighbourCellTest {

    /**
     * One LTE identity and one LTE signal, shared by both tests.
     */
    private val lte = fake<LteCellIdentityData>("pci" to 7, "earfcn" to 1_300)
    private val lteSignal = fake<LteSignalStrengthData>("rssi" to -60, "rsrp" to -95, "rsrq" to -11)

    private fun cell(identity: CellIdentityData, signal: SignalStrengthData?) = NeighbourCell.create(identity, signal)

    @Test
    fun createPicksTheCellOfTheIdentityTechnologyWhenTheSignalMatchesOrIsMissing() {
        // Comparing javaClass checks the exact subtype, not just that the cell is a NeighbourCell.
        assertEquals(NeighbourCell.LteCell::class.java, cell(lte, lteSignal).javaClass)
        // A null signal still gives the identity's technology.
        assertEquals(NeighbourCell.GsmCell::class.java, cell(fake<GsmCellIdentityData>(), null).javaClass)
        // An LTE identity with an NR signal does not match, so create returns the UnknownCell
        // singleton. assertSame checks that it is the same object.
        assertSame(NeighbourCell.UnknownCell, cell(lte, fake<NrSignalStrengthData>()))
        assertEquals(CellType.UNKNOWN, cell(lte, fake<NrSignalStrengthData>()).getNetworkType())
    }

    @Test
    fun aNeighbourListReadsBackWithItsTechnologiesIdentitiesAndSignals() {
        // Four cells: a matched LTE pair, a matched NR pair, WCDMA with no signal, and GSM with a
        // WCDMA signal.
        val cells = listOf(
            cell(lte, lteSignal),
            cell(fake<NrCellIdentityData>("nrArfcn" to 632_628, "pci" to 501), fake<NrSignalStrengthData>("ssRsrp" to -90, "ssRsrq" to -10, "ssSinr" to 12)),
            cell(fake<WcdmaCellIdentityData>("psc" to 300, "uarfcn" to 10_700), null),
            cell(fake<GsmCellIdentityData>("bsic" to 12, "arfcn" to 60), fake<WcdmaSignalStrengthData>())
        )

        val read = NeighbourCell.parseList(NeighbourCell.toJson(cells))

        // Order is kept, and the mismatched GSM cell reads back as UNKNOWN.
        assertEquals(listOf(CellType.LTE, CellType.NR, CellType.WCDMA, CellType.UNKNOWN), read.map { it.getNetworkType() })
        val readLte = read[0] as NeighbourCell.LteCell
        assertEquals(listOf(7, 1_300), listOf(readLte.identity.pci, readLte.identity.earfcn))
        assertEquals(listOf(-60, -95, -11), readLte.signal!!.run { listOf(rssi, rsrp, rsrq) })
        val readNr = read[1] as NeighbourCell.NrCell
        assertEquals(listOf(632_628, 501, -90, -10, 12), listOf(readNr.identity.nrArfcn, readNr.identity.pci, readNr.signal!!.ssRsrp, readNr.signal!!.ssRsrq, readNr.signal!!.ssSinr))
        val readWcdma = read[2] as NeighbourCell.WcdmaCell
        assertEquals(listOf(300, 10_700), listOf(readWcdma.identity.psc, readWcdma.identity.uarfcn))
        // A neighbour written without a signal reads back with a null signal.
        assertNull(readWcdma.signal)
        assertSame(NeighbourCell.UnknownCell, read[3])
        // A null input parses to an empty list, not null.
        assertTrue(NeighbourCell.parseList(null).isEmpty())
    }
}
