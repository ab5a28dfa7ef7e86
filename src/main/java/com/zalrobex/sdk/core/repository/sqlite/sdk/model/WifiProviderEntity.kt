/*
 * Persists a cached Wi-Fi provider lookup and exposes it as WifiProviderData. Invoking the entity
 * with any WifiProviderData copies every field into this same instance and returns it, so a row
 * can be filled or refreshed in one call. The setters are private, which leaves invoke as the only
 * way to write them.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.WifiProviderData
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/** The internet provider seen behind one wifi network (by BSSID, or by private IP when the BSSID is unknown). */
@DatabaseTable(tableName = "wifi_provider")
class WifiProviderEntity : WifiProviderData, (WifiProviderData) -> WifiProviderEntity {

    @DatabaseField(generatedId = true, columnName = "_id")
    private var id: Int = 0

    @DatabaseField(columnName = "wifi_bssid")
    override var wifiBssid: String = ""
        private set

    @DatabaseField(columnName = "private_ip")
    override var privateIp: String = ""
        private set

    @DatabaseField(columnName = "provider_name")
    override var providerName: String = ""
        private set

    @DatabaseField(columnName = "asn")
    override var providerAsn: String = ""
        private set

    @DatabaseField(columnName = "range_start")
    override var rangeStart: String = ""
        private set

    @DatabaseField(columnName = "range_end")
    override var rangeEnd: String = ""
        private set

    /**
     * Expiry in epoch milliseconds. expireDate wraps it in a WeplanDate in the device's current
     * default zone, so the timezone of the source date is not kept.
     */
    @DatabaseField(columnName = "expires_at")
    private var expiresAt: Long = 0

    override val expireDate: WeplanDate get() = WeplanDate(expiresAt)

    override fun invoke(data: WifiProviderData): WifiProviderEntity = apply {
        wifiBssid = data.wifiBssid
        privateIp = data.privateIp
        providerName = data.providerName
        providerAsn = data.providerAsn
        rangeStart = data.rangeStart
        rangeEnd = data.rangeEnd
        expiresAt = data.expireDate.millis
    }
}
