/*
 * Three 5G NR availability flags from the serving cell, with an all-false Defaults.
 */
package com.zalrobex.weplansdk

/** What the serving cell says about 5G NR availability. */
interface NrInfo {
    fun isNrAvailable(): Boolean
    fun isDcNrRestricted(): Boolean
    fun isEnDcAvailable(): Boolean

    /** Nothing known: every flag is off, as in Defaults. */
    fun isDefault(): Boolean = !isNrAvailable() && !isDcNrRestricted() && !isEnDcAvailable()

    /**
     * A real reading with all three flags off also makes isDefault true, so it cannot be told
     * apart from Defaults.
     */
    object Defaults : NrInfo {
        override fun isNrAvailable(): Boolean = false
        override fun isDcNrRestricted(): Boolean = false
        override fun isEnDcAvailable(): Boolean = false
    }
}
