/*
 * Stores SIM subscription records as SdkSim entities in the user database. create merges a phone
 * subscription with account extras into a SimParsed and saves a new SdkSim built from it. Both
 * update methods change the SdkSim passed in and write it back with saveRaw, logging each update.
 * getSimSubscriptionList returns every stored row, or an empty list after logging any exception.
 */
package com.zalrobex.sdk.core.repository.sqlite.user.datasource

import android.content.Context
import com.zalrobex.sdk.core.repository.sqlite.user.UserOrmLiteBasicDataSource
import com.zalrobex.sdk.core.repository.sqlite.user.model.SdkSim
import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.AccountExtra
import com.zalrobex.weplansdk.CoverageType
import com.zalrobex.weplansdk.PhoneSimSubscription
import com.zalrobex.weplansdk.SimDataSource
import com.zalrobex.weplansdk.SimDetails
import com.zalrobex.weplansdk.SimInfo
import com.zalrobex.weplansdk.SubscriptionCoverageInfo
import kotlin.collections.emptyList

class SqlSdkSimDataSource(context: Context) :
    UserOrmLiteBasicDataSource<SdkSim>(context, SdkSim::class.java),
    SimDataSource<SdkSim> {

    override fun updateSubscriptionCoverage(sim: SdkSim, subscriptionCoverageInfo: SubscriptionCoverageInfo) {
        Logger.Log.info("Subscription Coverage is being updated")
        // The caller's SdkSim is changed in place before it is persisted, so the caller's object
        // already holds the new coverage after this call.
        sim.updateSubscriptionCoverageInfo(subscriptionCoverageInfo)
        saveRaw(sim)
    }

    override fun updateSubscriptionId(sim: SdkSim, subscriptionId: Int) {
        Logger.Log.info("SdkSimSubscription is being updated")
        sim.updateSubscriptionId(subscriptionId)
        saveRaw(sim)
    }

    override fun create(
        phoneSimSubscription: PhoneSimSubscription,
        accountExtraData: AccountExtra
    ) {
        // The new entity is saved right after it is built and is not returned to the caller.
        SdkSim().invoke(SimParsed(phoneSimSubscription, accountExtraData))
            .also { saveRaw(it) }
    }

    override fun getSimSubscriptionList(): List<SdkSim> {
        return try {
            dao.queryBuilder().query()
        } catch (e: Exception) {
            Logger.Log.error(e, "Error getting SdkSim list")
            emptyList()
        }
    }

    /**
     * Adapter that gives the SdkSim builder a single object. Identity fields are read from
     * phoneSimSubscription on every access, and the AccountExtra members are forwarded to
     * accountExtraData by Kotlin class delegation.
     */
    class SimParsed(
        private val phoneSimSubscription: PhoneSimSubscription,
        private val accountExtraData: AccountExtra,
    ) : SimInfo, AccountExtra by accountExtraData, SimDetails {
        override val iccId: String get() = phoneSimSubscription.iccId
        override val simId: String get() = phoneSimSubscription.simId
        override val subscriptionId: Int get() = phoneSimSubscription.subscriptionId
        override val mcc: Int get() = phoneSimSubscription.mcc
        override val mnc: Int get() = phoneSimSubscription.mnc
        override val carrierName: String get() = phoneSimSubscription.carrierName
        override val displayName: String get() = phoneSimSubscription.displayName
        override val countryIso: String get() = phoneSimSubscription.countryIso
        /**
         * A SimParsed always reports COVERAGE_UNKNOWN for both cell and network coverage, whatever
         * the subscription holds.
         */
        override val cellCoverage: CoverageType get() = CoverageType.COVERAGE_UNKNOWN
        override val networkCoverage: CoverageType get() = CoverageType.COVERAGE_UNKNOWN
    }
}
