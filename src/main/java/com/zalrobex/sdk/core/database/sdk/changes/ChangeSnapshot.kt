/*
 * Holds an account snapshot as an AccountExtra; the ids and the opt-in flag are kept as given, and
 * creationDate is rebuilt from the stored millis on each read.
 */
package com.zalrobex.sdk.core.database.sdk.changes

import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.AccountExtra

internal class ChangeSnapshot(

    // Snapshot Date
    private val creationMillis: Long,

    override val weplanAccountId: Int,

    override val relationLinePlanId: Int,

    override val relationWeplanDeviceId: Int,

    override val isOptIn: Boolean

): AccountExtra {

    override val creationDate: WeplanDate
        get() = WeplanDate(creationMillis)
}
