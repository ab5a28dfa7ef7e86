/*
 * Gives the BasicAmazonCredentials contract a placeholder source whose getters return the same
 * fixed values on every call.
 */
package com.zalrobex.weplansdk

import com.zalrobex.utils.date.WeplanDate

/** Where upload credentials come from; Default holds none, already expired. */
sealed class CredentialsSource : BasicAmazonCredentials {
    object Default : CredentialsSource() {
        override fun getKey(): String = ""
        override fun getSecret(): String = ""
        override fun getExpireDate(): WeplanDate = WeplanDate(0L)
    }
}
