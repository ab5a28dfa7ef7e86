/*
 * Each implementation performs one schema step when migrate is called.
 */
package com.zalrobex.weplansdk

/** One schema step of an SDK database, run when the database reaches its version. */
interface DatabaseChange {
    fun migrate()
}
