/*
 * Extends the eventual-datable KPI fields with the VoLTE and VoWiFi availability and the
 * neighbouring cells captured at one moment of a call.
 */
package com.zalrobex.weplansdk

import com.zalrobex.sdk.core.domain.controller.data.cell.model.neighbour.NeighbourCell

/** The state at one moment of a phone call: the event fields plus VoLTE, VoWiFi and the neighbouring cells. */
interface PhoneCallEventualDatableInfo : EventualDatableKpi {
    val volteAvailable: Boolean
    val voWifiAvailable: Boolean
    val neighbouringCells: List<NeighbourCell<CellIdentityData, SignalStrengthData>>
}
