/*
 * The device section of SdkSyncEvent: OS level, root state, hardware identity, screen size and
 * language. Every value is non-null.
 */
package com.zalrobex.weplansdk

/** The device a sync is sent from. */
interface SdkSyncDeviceInfo {
    fun getOsVersion(): Int
    fun isRooted(): Boolean
    fun getDeviceBrand(): String
    fun getDeviceManufacturer(): String
    fun getDeviceOsVersion(): String
    fun getDeviceScreenSize(): Double
    fun getDeviceModel(): String
    fun getDeviceTac(): String
    fun getDeviceLanguageIso(): String
}
