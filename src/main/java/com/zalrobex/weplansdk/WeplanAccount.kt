package com.zalrobex.weplansdk

import com.zalrobex.utils.date.WeplanDate

/** The account the SDK's data is stored under. */
interface WeplanAccount {
    val weplanAccountId: String
    val creationDate: WeplanDate
}
