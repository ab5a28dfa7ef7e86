/*
 * Describes one app's stats record over a period. type tells whether getData or getUsage holds the
 * figures, and either may be null.
 */
package com.zalrobex.weplansdk

import com.zalrobex.utils.date.WeplanDate

/** The data and usage stats of one app over one period (from date to endDate). */
interface AppStatsSyncable : Syncable {
    val endDate: WeplanDate
    val type: Type
    val uid: Int
    val appName: String
    val appPackage: String
    fun getAggregation(): Aggregation
    fun getInstallType(): App.InstallType
    fun getData(): Data?
    fun getUsage(): Usage?

    /** The period the stats are summed over, with UsageStatsManager's interval codes. */
    enum class Aggregation(private val value: Int) {
        // Unknown is -1, and the others match UsageStatsManager's INTERVAL_DAILY 0 to
        // INTERVAL_YEARLY 3.
        Unknown(-1), Daily(0), Weekly(1), Monthly(2), Yearly(3);
        fun getValue(): Int = value
    }

    /** Which stats the record holds. */
    enum class Type(private val value: Int) {
        /**
         * The values are the codes stored with the record, with -1 for an unknown type.
         */
        Unknown(-1), Usage(0), Data(1);
        fun getValue(): Int = value
    }

    /** The app's traffic on one connection. */
    interface Data {
        val connection: ConnectionType
        val state: State
        val bytesIn: Long
        val bytesOut: Long
        /**
         * Nullable, so a record can leave roaming and metered status unknown.
         */
        fun isRoaming(): Boolean?
        fun isMetered(): Boolean?
        fun getPacketsIn(): Long
        fun getPacketsOut(): Long

        /** Whether the traffic was in the foreground, with NetworkStats.Bucket's state codes. */
        enum class State(private val value: Int) {
            /**
             * All is -1, Default 1 and Foreground 2, matching STATE_ALL, STATE_DEFAULT and
             * STATE_FOREGROUND in NetworkStats.Bucket.
             */
            All(-1), Default(1), Foreground(2);
            fun getValue(): Int = value
        }
    }

    /** How the app was used. */
    interface Usage {
        fun getTimeInForeground(): Long
        /**
         * Launches and the other nullable figures may be absent from a record, while foreground
         * time and last use are always given.
         */
        fun getLaunches(): Int?
        fun getLastTimeUsed(): WeplanDate
        fun getTimeVisible(): Long?
        fun getTotalTimeInForeground(): Long?
        fun getLastTimeForegroundService(): WeplanDate?
    }
}
