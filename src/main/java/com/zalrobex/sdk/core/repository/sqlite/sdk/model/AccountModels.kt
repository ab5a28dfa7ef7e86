/*
 * Declares read-only shapes for stored account data, with small rules beside them. An account is
 * valid when both its account id and its line-plan id are positive. Opt-in validity also needs the
 * flag. A token has expired once its expire time is earlier than now.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.utils.date.WeplanDateUtils

/*
 * The account as the SDK database kept it until version 8 moved it out (MigrateAccountInfo): numeric
 * ids, the device relation and the opt-in flag.
 */

internal interface AccountExtra {
    val creationDate: WeplanDate
    val weplanAccountId: Int
    val relationLinePlanId: Int
    val relationWeplanDeviceId: Int
    val isOptIn: Boolean

    /** An account is valid once the server gave it an account and a line plan. */
    object Validator {
        /**
         * Example: account id 5 with line plan 0 is not valid.
         */
        fun isValid(account: AccountExtra): Boolean = account.weplanAccountId > 0 && account.relationLinePlanId > 0

        fun isValidOptIn(account: AccountExtra): Boolean = isValid(account) && account.isOptIn
    }
}

internal interface AccountInfo2 {
    val username: String?
    val password: String?

    fun isValid(): Boolean

    fun isValidOptIn(): Boolean
}

internal interface AccessToken2 {
    val token: String?
    val refreshToken: String?
    val type: String?

    fun getExpireTime(): WeplanDate

    object Expiration {
        /**
         * The comparison is strict, so a token whose expire time equals now has not yet expired.
         */
        fun hasExpired(token: AccessToken2): Boolean = token.getExpireTime().millis < WeplanDateUtils.nowMillis()
    }
}
