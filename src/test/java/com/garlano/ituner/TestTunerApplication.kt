/*
 * Subclass of MyApplication that the Robolectric tests load through Config. It fills the abstract
 * members with no-ops, an empty key, an empty SKU list and a debug games repository, so
 * MyApplication's own onCreate can run in tests.
 */
package com.garlano.ituner

import com.garlano.coreprovider.ads.domain.PaidAdType
import com.garlano.coreprovider.ads.domain.PaidAdValue
import com.garlano.coreprovider.billing.model.AppSkuPrice
import com.garlano.gamesapi.GamesRepositoryFactory
import com.garlano.gamesapi.repository.GamesRepository
import androidx.preference.PreferenceManager

/**
 * MyApplication as an app built on it fills it in, for tests of this layer without the app's own
 * SDK start-up (analytics partners, data collection).
 */
class TestTunerApplication : MyApplication() {
    override fun onCreate() {
        // The settings screen's own widgets (alarm, sleep timer) are the app's classes, which this
        // layer's tests don't build: its defaults are marked as already read.
        getSharedPreferences(PreferenceManager.KEY_HAS_SET_DEFAULT_VALUES, MODE_PRIVATE).edit()
            .putBoolean(PreferenceManager.KEY_HAS_SET_DEFAULT_VALUES, true).commit()
        // The flag is written before super.onCreate. A PreferenceManager.setDefaultValues call
        // during start-up reads this flag from the file of the same name and, finding it true,
        // skips reading the preference XML.
        super.onCreate()
    }

    /**
     * Builds a new repository on each call, with the package name, version "1.0" and debug turned
     * on.
     */
    override fun getGamesApiRepository(): GamesRepository =
        GamesRepositoryFactory(this, packageName, "1.0", debug = true).provideRepository()

    override val appHarbrApiKey: String = ""
    override fun initGamesApiTracking() = Unit
    override suspend fun startGamesApiTracking() = Unit
    override fun registerAppForegroundEvents() = Unit
    override fun onCountryRadiosPurchased(appSkuPrice: AppSkuPrice?, alreadyOwned: Boolean) = Unit
    override fun onPaidEvent(adType: PaidAdType, adValue: PaidAdValue) = Unit
    override val appUnlockSkus: List<String> = emptyList()
    /**
     * Follows the package name the test runner gives the application.
     */
    override val applicationId: String get() = packageName
}
