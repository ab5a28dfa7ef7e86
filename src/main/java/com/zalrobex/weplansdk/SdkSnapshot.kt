/*
 * The common base of timestamped records. An implementer that doesn't override simConnectionStatus
 * reports SimConnectionStatus.Unknown.
 */
package com.zalrobex.weplansdk

import com.zalrobex.utils.date.WeplanDate

/** Anything the SDK records at a moment: its date and the SIM it was recorded under. */
interface SdkSnapshot {
    val date: WeplanDate
    val simConnectionStatus: SimConnectionStatus
        get() = SimConnectionStatus.Unknown
}
