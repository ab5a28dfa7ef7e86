/*
 * Reads the phone's active sim subscriptions and stores a sim for an account in the user database.
 * getSims copies each active SubscriptionManager entry into a PhoneSimSubscription. create merges
 * one with account ids into an SdkSim and inserts it through an OrmLite DAO. PhoneSims keeps no
 * state between calls.
 */
package com.zalrobex.weplansdk

import android.annotation.SuppressLint
import android.content.Context
import android.telephony.SubscriptionManager
import com.zalrobex.sdk.core.database.user.UserDatabaseHelper
import com.zalrobex.sdk.core.repository.sqlite.user.model.SdkSimEntity
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.utils.logger.Logger

/** The phone's sim subscriptions, and the stored sims of an account. */
interface SimRepositories {
    fun getSims(): List<PhoneSimSubscription>
    fun create(sim: PhoneSimSubscription, account: AccountExtra)

    companion object {
        // Holds the application context, so the repository does not keep an activity or service
        // context alive.
        fun get(context: Context, account: WeplanAccount): SimRepositories = PhoneSims(context.applicationContext, account)
    }

    private class PhoneSims(private val context: Context, private val account: WeplanAccount) : SimRepositories {

        /** Active subscriptions; none without the phone-state permission. */
        @SuppressLint("MissingPermission")
        override fun getSims(): List<PhoneSimSubscription> = try {
            // A missing service gives null here, and the list then ends up empty.
            val manager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager?
            manager?.activeSubscriptionInfoList.orEmpty().map {
                object : PhoneSimSubscription {
                    /**
                     * Values are copied when mapped, so later subscription changes do not show in
                     * the returned objects.
                     */
                    override val subscriptionId: Int = it.subscriptionId
                    override val mcc: Int = it.mcc
                    override val mnc: Int = it.mnc
                    override val carrierName: String = it.carrierName?.toString().orEmpty()
                    override val displayName: String = it.displayName?.toString().orEmpty()
                    override val countryIso: String = it.countryIso.orEmpty()
                }
            }
        } catch (e: SecurityException) {
            Logger.error(e, "No permission to read the sim subscriptions of ${account.weplanAccountId}")
            emptyList()
        }

        override fun create(sim: PhoneSimSubscription, account: AccountExtra) {
            // Sim fields come from sim by delegation. The ids and the creation date come from the
            // account argument, which shadows the repository's own account. Both coverages start
            // as unknown.
            val sdkSim = object : SdkSim, PhoneSimSubscription by sim {
                override val weplanAccountId: String = account.weplanAccountId
                override val relationLinePlanId: String = account.relationLinePlanId
                override val creationDate: WeplanDate = account.creationDate
                override val networkCoverage: Coverage = CoverageType.COVERAGE_UNKNOWN
                override val cellCoverage: Coverage = CoverageType.COVERAGE_UNKNOWN
            }
            UserDatabaseHelper.get(context).getRuntimeExceptionDao(SdkSimEntity::class.java).create(SdkSimEntity().invoke(sdkSim))
        }
    }
}
