/*
 * Reports the serving network and SIM of a sync as operator strings and integer codes, plus a
 * nested PreferredNetwork view.
 */
package com.zalrobex.weplansdk

/** The network and sim a sync is sent over. */
interface SdkSyncNetworkInfo {
    fun getNci(): String
    fun getNetworkOperator(): String
    fun getNetworkOperatorName(): String
    fun getSimCountryIso(): String
    fun getSimOperator(): String
    fun getSimOperatorName(): String
    fun getMcc(): Int
    fun getMnc(): Int
    fun getNetworkCoverageAccess(): Int
    fun getCellCoverageAccess(): Int
    fun getPreferredNetwork(): PreferredNetwork

    /** The preferred network mode and the generations it allows. */
    interface PreferredNetwork {
        /**
         * The raw mode integer. The generation flags sit beside it as separate booleans rather
         * than being derived here.
         */
        fun getMode(): Int
        fun has5G(): Boolean
        fun has4G(): Boolean
        fun has3G(): Boolean
        fun has2G(): Boolean
    }
}
