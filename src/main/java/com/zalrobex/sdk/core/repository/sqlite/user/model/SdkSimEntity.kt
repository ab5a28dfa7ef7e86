/*
 * Stores one SIM's identity, carrier and coverage data as a row of the sdk_sim table through
 * ORMLite. All properties have private setters. Values enter by invoking the entity with another
 * SdkSim, which copies every field except the generated id. They can also enter through the three
 * update methods, which change the carrier name, the coverage or the subscription id of an
 * existing row. Dates and coverage enums are kept as plain numbers in columns and converted in the
 * getters and setters.
 */
package com.zalrobex.sdk.core.repository.sqlite.user.model

import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.Coverage
import com.zalrobex.weplansdk.SdkSim
import com.zalrobex.weplansdk.SubscriptionCoverage
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "sdk_sim")
class SdkSimEntity : SdkSim, (SdkSim) -> SdkSimEntity {
    object Field {
        const val ID                                = "_id"
        const val USER_ACCOUNT                      = "user_account"
        const val SUB_ID                            = "sub_id"
        const val CREATION_TIMESTAMP                = "creation_timestamp"
        const val SUBSCRIPTION_ID                   = "subscription_id"
        const val COUNTRY_ISO                       = "country_iso"
        const val MCC                               = "mcc"
        const val MNC                               = "mnc"
        const val CARRIER_NAME                      = "carrier_name"
        const val DISPLAY_NAME                      = "display_name"
        const val NETWORK_COVERAGE                  = "network_coverage"
        const val CELL_COVERAGE                     = "cell_coverage"
    }

    @DatabaseField(columnName = Field.ID, generatedId = true, allowGeneratedIdInsert = true)
    var id: Int = 0

    @DatabaseField(columnName = Field.USER_ACCOUNT)
    override var weplanAccountId: String = ""
        private set

    @DatabaseField(columnName = Field.SUB_ID)
    override var relationLinePlanId: String = ""
        private set

    @DatabaseField(columnName = Field.CREATION_TIMESTAMP)
    private var creationTimestamp: Long = 0

    /**
     * Defaults to -1 until a subscription id is copied in or set by updateSubscriptionId.
     */
    @DatabaseField(columnName = Field.SUBSCRIPTION_ID)
    override var subscriptionId: Int = -1
        private set

    @DatabaseField(columnName = Field.COUNTRY_ISO)
    override var countryIso: String = ""
        private set

    @DatabaseField(columnName = Field.MCC)
    override var mcc: Int = 0
        private set

    @DatabaseField(columnName = Field.MNC)
    override var mnc: Int = 0
        private set

    @DatabaseField(columnName = Field.CARRIER_NAME)
    override var carrierName: String = ""
        private set

    @DatabaseField(columnName = Field.DISPLAY_NAME)
    override var displayName: String = ""
        private set

    /**
     * Coverage is persisted as its numeric value, and a fresh row starts with the unknown coverage
     * code in both columns.
     */
    @DatabaseField(columnName = Field.NETWORK_COVERAGE)
    private var networkCoverageCode = Coverage.COVERAGE_UNKNOWN.value

    @DatabaseField(columnName = Field.CELL_COVERAGE)
    private var cellCoverageCode = Coverage.COVERAGE_UNKNOWN.value

    /**
     * Each read builds a new WeplanDate from the stored millis, and each write keeps only
     * value.millis.
     */
    override var creationDate: WeplanDate
        get() = WeplanDate(creationTimestamp)
        private set(value) { creationTimestamp = value.millis }

    /**
     * Converts the stored code back through Coverage.fromValue on every read.
     */
    override var networkCoverage: Coverage
        get() = Coverage.fromValue(networkCoverageCode)
        private set(value) { networkCoverageCode = value.value }

    override var cellCoverage: Coverage
        get() = Coverage.fromValue(cellCoverageCode)
        private set(value) { cellCoverageCode = value.value }

    /**
     * Overwrites this row's fields from sim and returns the same instance. The id is not touched,
     * so an entity that was already loaded keeps its own id.
     */
    override fun invoke(sim: SdkSim): SdkSimEntity {
        this.weplanAccountId = sim.weplanAccountId
        this.relationLinePlanId = sim.relationLinePlanId
        this.creationDate = sim.creationDate

        this.subscriptionId = sim.subscriptionId
        this.countryIso = sim.countryIso
        this.mcc = sim.mcc
        this.mnc = sim.mnc
        this.carrierName = sim.carrierName
        this.displayName = sim.displayName
        this.networkCoverage = sim.networkCoverage
        this.cellCoverage = sim.cellCoverage
        return this
    }

    fun updateCarrierName(carrierName: String) {
        this.carrierName = carrierName
    }

    /**
     * Both coverage values are replaced together from one SubscriptionCoverage, and the rest of
     * the row stays as it was.
     */
    fun updateSubscriptionCoverageInfo(subscriptionCoverage: SubscriptionCoverage) {
        this.networkCoverage = subscriptionCoverage.networkCoverage
        this.cellCoverage = subscriptionCoverage.cellCoverage
    }

    fun updateSubscriptionId(subscriptionId: Int) {
        this.subscriptionId = subscriptionId
    }
}
