/*
 * Base row for every stored SDK snapshot, holding the columns all tables share: a generated row
 * id, subscription id, capture time with its timezone, SDK version code and name, and SIM
 * connection status. Subclasses fill these through setCommonInfo, set their own columns through
 * setCustomData, and may replace the version through setSdkInfo. The getters map the stored values
 * back onto the SyncableInfo interface.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.SdkSnapshot
import com.zalrobex.weplansdk.SimConnectionStatus
import com.zalrobex.weplansdk.SyncableInfo
import com.j256.ormlite.field.DatabaseField

abstract class SyncableEntity<T: SdkSnapshot>: SyncableInfo {

    object Field {
        const val ID = "_id"
        const val SUBSCRIPTION_ID = "subscription_id"
        const val TIMESTAMP = "timestamp"
        const val TIMEZONE = "timezone"
        const val SDK_VERSION = "sdk_version"
        const val SDK_VERSION_NAME = "sdk_version_name"
        const val SIM_CONNECTION_STATUS = "sim_connection_status"
    }

    /**
     * With allowGeneratedIdInsert, ORMLite generates the id when it is left at 0 and inserts it as
     * given otherwise. rowId exposes it to subclasses.
     */
    @DatabaseField(generatedId = true, columnName = Field.ID, allowGeneratedIdInsert = true)
    private var id: Int = 0

    @DatabaseField(columnName = Field.SUBSCRIPTION_ID)
    private var subscriptionIdValue: Int = 0

    @DatabaseField(columnName = Field.TIMESTAMP)
    private var timestamp: Long = 0

    @DatabaseField(columnName = Field.TIMEZONE)
    private var timezone: String? = null

    /**
     * The version columns start at fixed defaults and change only through setSdkInfo.
     */
    @DatabaseField(columnName = Field.SDK_VERSION)
    private var sdkVersionValue: Int = 355

    @DatabaseField(columnName = Field.SDK_VERSION_NAME)
    private var sdkVersionNameValue: String = "3.5.17"

    @DatabaseField(columnName = Field.SIM_CONNECTION_STATUS)
    private var simConnectionStatusJson: String? = null

    /**
     * Rebuilt from the millis and timezone stored by setCommonInfo; a row without a timezone
     * reads in the device's default one.
     */
    override val date: WeplanDate
        get() = timezone?.let { WeplanDate(timestamp, it) } ?: WeplanDate(timestamp)

    val rowId: Int
        get() = id

    override val sdkVersion: Int
        get() = sdkVersionValue

    override val sdkVersionName: String
        get() = sdkVersionNameValue

    override val simConnectionStatus: SimConnectionStatus
        get() = EntityJson.from(simConnectionStatusJson, SimConnectionStatus::class.java) ?: SimConnectionStatus.Unknown

    override val subscriptionId: Int
        get() = subscriptionIdValue

    fun setSdkInfo(sdkVersion: Int, sdkVersionName: String) {
        this.sdkVersionValue = sdkVersion
        this.sdkVersionNameValue = sdkVersionName
    }

    abstract fun setCustomData(syncableInfo: T)

    /**
     * The snapshot's date is converted with toLocalDate, and its millis and timezone are stored
     * separately so that date can rebuild it in that same timezone.
     */
    open fun setCommonInfo(subscriptionId: Int, syncableInfo: T) {
        this.subscriptionIdValue = subscriptionId
        syncableInfo.date.toLocalDate().let {
            this.timestamp = it.millis
            this.timezone = it.timezone
        }
        this.simConnectionStatusJson = EntityJson.to(syncableInfo.simConnectionStatus, SimConnectionStatus::class.java)
    }

}
