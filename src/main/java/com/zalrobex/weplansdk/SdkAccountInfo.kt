/*
 * Read-only credentials, creation date and weplan account id of the SDK's account, plus
 * account-validity and opt-in checks whose rules the implementing class decides.
 */
package com.zalrobex.weplansdk

import com.zalrobex.utils.date.WeplanDate

/** The SDK's account: its credentials and the weplan account they belong to. */
interface SdkAccountInfo {
    val creationDate: WeplanDate
    val password: String
    val username: String
    val weplanAccountId: Int
    fun hasValidWeplanAccount(): Boolean
    fun isOptIn(): Boolean
}
