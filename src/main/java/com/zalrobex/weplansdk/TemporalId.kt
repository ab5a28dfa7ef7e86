/*
 * Decides from an id and its start date whether a temporal id is still usable.
 */
package com.zalrobex.weplansdk

import com.zalrobex.utils.date.WeplanDate
import java.util.concurrent.TimeUnit

/** A temporal id that stands for the account for a number of days from its creation. */
interface TemporalId {
    fun getId(): String
    fun getRlpId(): Int
    fun getCreationDate(): WeplanDate

    /**
     * Expiry counts from here. An override that starts 10 days after creation therefore moves a
     * 30-day validity out to day 40.
     */
    fun getStartDate(): WeplanDate = getCreationDate()

    fun isValid(): Boolean = getId().isNotEmpty()

    /** Valid while set and younger than the given number of days. */
    fun isValid(maxLifCycleInDays: Int): Boolean =
        isValid() && getStartDate().millis + TimeUnit.DAYS.toMillis(maxLifCycleInDays.toLong()) > System.currentTimeMillis()
}
