/*
 * One section of SdkSyncEvent, holding the SDK build and identifiers. App user id and temp id may
 * be null, and the temp id, account and rlp each come with a Long timestamp.
 */
package com.zalrobex.weplansdk

/** The SDK build and the ids a sync is sent under. */
interface SdkSyncClientInfo {
    fun getSdkVersion(): Int
    fun getSdkVersionName(): String
    fun getClientId(): String
    fun getAppUserId(): String?
    fun getTempId(): String?
    fun getTempIdTimestamp(): Long
    fun getAccount(): Int
    fun getAccountCreationTimestamp(): Long
    fun getRlp(): Int
    fun getRlpCreationTimestamp(): Long
}
