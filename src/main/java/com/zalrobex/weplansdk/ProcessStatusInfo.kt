/*
 * The importance levels of the host app's and the SDK's processes, taken together.
 */
package com.zalrobex.weplansdk

/** The importance of the host app's and the SDK's processes. */
interface ProcessStatusInfo {
    val appImportance: ProcessImportance
    val sdkImportance: ProcessImportance
}
