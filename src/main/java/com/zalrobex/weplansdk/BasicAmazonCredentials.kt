/*
 * Exposes the upload credentials as key, secret and expiry date, each through a getter.
 */
package com.zalrobex.weplansdk

import com.zalrobex.utils.date.WeplanDate

/** Key, secret and expiry of the credentials the SDK uploads with. */
interface BasicAmazonCredentials {
    fun getKey(): String
    fun getSecret(): String
    fun getExpireDate(): WeplanDate
}
