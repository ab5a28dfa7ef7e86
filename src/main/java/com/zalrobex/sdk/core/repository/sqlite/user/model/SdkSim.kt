/*
 * Maps one row of the sdk_sim table through ORMLite. A row keeps a SIM's network codes, carrier
 * and display names, card and subscription ids, coverage, and the account, line plan and device
 * ids it belongs to. Calling an instance with a SimInfo copies that snapshot into it. Later, the
 * update methods change only the carrier name, subscription id or coverage on the same instance
 * and leave the row id in place. Coverage values are stored as integers: writes store
 * CoverageType.value() and reads rebuild the enum with CoverageType.fromValue, so the two must
 * agree for every stored code.
 */
package com.zalrobex.sdk.core.repository.sqlite.user.model

import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.CoverageType
import com.zalrobex.weplansdk.OptInStatus
import com.zalrobex.weplansdk.SimInfo
import com.zalrobex.weplansdk.SubscriptionCoverage
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "sdk_sim")
internal class SdkSim: SimInfo, (SimInfo) -> SdkSim {

    /**
     * Zero lets the database assign the key; a value set beforehand through setId is kept on
     * insert because allowGeneratedIdInsert is on.
     */
    @DatabaseField(columnName = Field.ID, generatedId = true, allowGeneratedIdInsert = true)
    private var id: Int = 0

    @DatabaseField(columnName = Field.ID_RELATION_LINE_PLAN)
    private var relationLinePlanId: Int = 0

    @DatabaseField(columnName = Field.ID_RELATION_WEPLAN_DEVICE)
    private var relationWeplanDevice: Int = 0

    @DatabaseField(columnName = Field.ID_WEPLAN_ACCOUNT)
    private var weplanAccountId: Int = 0

    @DatabaseField(columnName = Field.CREATION_TIMESTAMP)
    private var creationTimestamp: Long = 0

    @DatabaseField(columnName = Field.MCC)
    private var mcc: Int = 0

    @DatabaseField(columnName = Field.MNC)
    private var mnc: Int = 0

    @DatabaseField(columnName = Field.COUNTRY_ISO)
    private var countryIso: String = ""

    @DatabaseField(columnName = Field.CARRIER_NAME)
    private var carrierName: String = ""

    @DatabaseField(columnName = Field.DISPLAY_NAME)
    private var displayName: String = ""

    @DatabaseField(columnName = Field.ICC_ID)
    private var iccId: String = ""

    @DatabaseField(columnName = Field.SUBSCRIBER_ID)
    private var subscriberId: String = ""

    /**
     * Stays -1 until invoke or updateSubscriptionId sets a value.
     */
    @DatabaseField(columnName = Field.SUBSCRIPTION_ID)
    private var subscriptionId: Int = -1

    /**
     * Holds CoverageType.value() rather than the enum, so the column is a plain integer; unknown
     * coverage is the starting value.
     */
    @DatabaseField(columnName = Field.NETWORK_COVERAGE)
    private var networkCoverage: Int = CoverageType.COVERAGE_UNKNOWN.value() 

    @DatabaseField(columnName = Field.CELL_COVERAGE)
    private var cellCoverage: Int = CoverageType.COVERAGE_UNKNOWN.value() 
    
    /**
     * Copies the snapshot's values field by field and keeps the row id. The creation date is
     * stored as its millisecond value and both coverages as their integer values.
     */
    override fun invoke(sim: SimInfo): SdkSim {
        this.weplanAccountId = sim.getWeplanAccountId()
        this.relationLinePlanId = sim.getRelationLinePlanId()
        this.relationWeplanDevice = sim.getRelationWeplanDeviceId()
        this.creationTimestamp = sim.getCreationDate().millis
        this.mcc = sim.getMcc()
        this.mnc = sim.getMnc()
        this.countryIso = sim.getCountryIso()
        this.carrierName = sim.getCarrierName()
        this.displayName = sim.getDisplayName()
        this.iccId = sim.getIccId()
        this.subscriptionId = sim.getSubscriptionId()
        this.networkCoverage = sim.getNetworkCoverage().value()
        this.cellCoverage = sim.getCellCoverage().value()
        return this
    }

    override fun getCarrierName(): String {
        return carrierName
    }

    override fun getCellCoverage(): CoverageType {
        // Rebuilt from the stored integer on every call; no enum instance is cached on the object.
        return CoverageType.fromValue(cellCoverage)
    }

    override fun getCountryIso(): String {
        return countryIso
    }

    override fun getCreationDate(): WeplanDate {
        return WeplanDate(creationTimestamp)
    }

    override fun getDisplayName(): String {
        return displayName
    }

    override fun getIccId(): String {
        return iccId
    }

    fun getId(): Int = id

    override fun getMcc(): Int {
        return mcc
    }

    override fun getMnc(): Int {
        return mnc
    }

    override fun getNetworkCoverage(): CoverageType {
        return CoverageType.fromValue(networkCoverage)
    }

    override fun getRelationLinePlanId(): Int {
        return relationLinePlanId
    }

    override fun getRelationWeplanDeviceId(): Int {
        return relationWeplanDevice
    }

    override fun getSimId(): String {
        return super.getSimId()
    }

    override fun getSubscriptionId(): Int {
        return subscriptionId
    }

    override fun getWeplanAccountId(): Int {
        return weplanAccountId
    }

    override fun isOptIn(): Boolean {
        return OptInStatus.Default.isOptIn()
    }

    override fun isValid(): Boolean = super.isValid()

    override fun isValidOptIn(): Boolean = super.isValidOptIn()

    fun setId(id: Int) { this.id = id }

    /**
     * Changes only the carrier name; the display name and network codes keep the values set by
     * invoke.
     */
    fun updateCarrierName(carrierName: String) {
        this.carrierName = carrierName
    }

    /**
     * Replaces both coverage values together from one SubscriptionCoverage and leaves the rest of
     * the SIM data as it was.
     */
    fun updateSubscriptionCoverageInfo(subscriptionCoverage: SubscriptionCoverage) {
        this.networkCoverage = subscriptionCoverage.getNetworkCoverage().value()
        this.cellCoverage = subscriptionCoverage.getCellCoverage().value()
    }

    fun updateSubscriptionId(subscriptionId: Int) {
        this.subscriptionId = subscriptionId
    }

    object Field {
        const val ID: String = "_id"
        const val ID_RELATION_LINE_PLAN = "id_relation_line_plan"
        const val ID_RELATION_WEPLAN_DEVICE = "id_relation_weplan_device"
        const val ID_WEPLAN_ACCOUNT = "id_weplan_account"
        const val CREATION_TIMESTAMP = "creation_timestamp"
        const val MCC = "mcc"
        const val MNC = "mnc"
        const val COUNTRY_ISO = "country_iso"
        const val CARRIER_NAME = "carrier_name"
        const val DISPLAY_NAME = "display_name"
        const val ICC_ID = "icc_id"
        const val SUBSCRIBER_ID = "subscriber_id"
        const val SUBSCRIPTION_ID = "subscription_id"
        const val NETWORK_COVERAGE = "network_coverage"
        const val CELL_COVERAGE = "cell_coverage"
    }
}
