/*
 * Describes the subscription a record was taken on through getters for its type, its sim and
 * network operator names and codes, their country codes, the most recent network country and the
 * preferred network type.
 */
package com.zalrobex.weplansdk

/** The sim and network operators of the subscription a record was taken on. */
interface SimConnectionStatus {
    fun getSubscriptionType(): SubscriptionType
    fun getSimOperatorName(): String
    fun getSimOperator(): String
    fun getSimCountryIso(): String
    fun getNetworkOperatorName(): String
    fun getNetworkOperator(): String
    fun getNetworkCountryIso(): String
    fun getLatestNetworkCountryIso(): String
    fun getPreferredNetwork(): PreferredNetworkType

    /** No subscription known. */
    object Unknown : SimConnectionStatus {
        /**
         * Every string getter returns an empty string and both enum getters return their Unknown
         * value, so callers never get null here.
         */
        override fun getSubscriptionType(): SubscriptionType = SubscriptionType.Unknown
        override fun getSimOperatorName(): String = ""
        override fun getSimOperator(): String = ""
        override fun getSimCountryIso(): String = ""
        override fun getNetworkOperatorName(): String = ""
        override fun getNetworkOperator(): String = ""
        override fun getNetworkCountryIso(): String = ""
        override fun getLatestNetworkCountryIso(): String = ""
        override fun getPreferredNetwork(): PreferredNetworkType = PreferredNetworkType.Unknown
    }
}
