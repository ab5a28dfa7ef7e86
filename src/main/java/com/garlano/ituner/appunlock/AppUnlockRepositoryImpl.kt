/*
 * Keeps whether the in-app purchase was made as a boolean preference. It reads the flag with a
 * default of false, sets it to true on purchase and clears it when verification fails.
 */
package com.garlano.ituner.appunlock

import android.app.Application
import android.os.Build

import com.garlano.itunerlib.R
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers

import java.util.Locale

class AppUnlockRepositoryImpl(private val application: Application) : AppUnlockRepository {
    override fun isAppPurchased(): Boolean {
        return PreferencesHelpers.getBooleanSetting(
            application,
            R.string.pref_key_other_did_buy_inapp, false
        )
    }

    override fun purchasedInApp() {
        PreferencesHelpers.setBooleanSetting(
            application,
            R.string.pref_key_other_did_buy_inapp, true
        )
    }

    override fun purchaseVerificationFailed() {
        // On Huawei devices a failed verification never resets the purchase
        if (Build.MANUFACTURER.lowercase(Locale.ENGLISH) == "huawei") {
            return
        }

        PreferencesHelpers.setBooleanSetting(
            application,
            R.string.pref_key_other_did_buy_inapp, false
        )
    }
}
