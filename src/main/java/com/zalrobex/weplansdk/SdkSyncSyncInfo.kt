/*
 * Per-sync metadata and SDK state for SdkSyncEvent. Two nested enums give the integer codes sent
 * for work mode and channel importance.
 */
package com.zalrobex.weplansdk

/** When and how a sync is sent, and the SDK's state then. */
interface SdkSyncSyncInfo {
    fun getTimestamp(): Long
    fun getTimezone(): String
    fun getSyncSdkVersion(): Int
    fun getSyncSdkVersionName(): String
    fun isWifi(): Boolean
    fun isFirehose(): Boolean
    fun getSecurityPatch(): String
    fun isSdkServiceAvailable(): Boolean
    /**
     * A raw int here; SdkNotificationType.fromInt turns it back into a kind, with None for
     * unlisted codes.
     */
    fun getSdkNotificationType(): Int
    fun isSdkLocationAllowAll(): Boolean
    fun getSdkWorkMode(): SdkWorkMode
    fun getChannelImportance(): ChannelImportance

    /** How the SDK runs; sent as its value. */
    enum class SdkWorkMode(private val value: Int) {
        Unknown(-1),
        Foreground(0),
        Background(1);

        fun getValue(): Int = value
    }

    /** The importance of the SDK's notification channel, with NotificationManager's codes. */
    enum class ChannelImportance(private val value: Int) {
        Unknown(-1000),
        None(0),
        Min(1),
        Low(2),
        Default(3),
        High(4);

        fun getValue(): Int = value
    }
}
