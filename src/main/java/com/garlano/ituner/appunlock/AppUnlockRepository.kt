/*
 * Reads and updates whether the in-app unlock purchase is owned.
 */
package com.garlano.ituner.appunlock

/**
 * Stored state of the in-app purchase that unlocks the app.
 */
interface AppUnlockRepository {
    fun isAppPurchased(): Boolean
    fun purchasedInApp()
    fun purchaseVerificationFailed()
}
