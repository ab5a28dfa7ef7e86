/*
 * One section of SdkSyncEvent, reporting the host app's build details and the permissions it
 * holds.
 */
package com.zalrobex.weplansdk

/** The host app a sync is sent from. */
interface SdkSyncAppHostInfo {
    fun getAppVersion(): Int
    fun getPackageName(): String
    fun getTargetSdk(): Int
    fun getGrantedPermissions(): List<String>
    fun isDebug(): Boolean
}
