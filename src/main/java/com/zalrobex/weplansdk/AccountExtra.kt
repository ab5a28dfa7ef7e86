/*
 * Adds to WeplanAccount the id of the line plan, held as a String.
 */
package com.zalrobex.weplansdk

/** An account with the line plan it belongs to. */
interface AccountExtra : WeplanAccount {
    val relationLinePlanId: String
}
