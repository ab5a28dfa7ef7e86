/*
 * Coordinates every ad format the app shows (interstitials, bottom banners, MREC banners, natives
 * and app-open ads) around activity lifecycle, user consent and Firebase Remote Config. inject
 * must run first because it fills the lateinit fields that almost every other path reads.
 * onCreate, onStart, onStop and onDestroy are counted across activities and drive a three-value
 * State; while consent is still needed they only remember the activity and banner container, so
 * onCmpConsentChanged can build and start the waterfalls later. Remote config fetches happen at
 * most once per 16 minutes, and each completion pushes fresh values into the use case, the
 * app-open wrapper and the native-ads flag. Every waterfall gets this object as its paid-event
 * listener, so revenue callbacks return through onPaidEvent.
 */
package com.garlano.ituner.ad

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import com.garlano.coreprovider.ads.appopen.AppOpenAdsWrapper
import com.garlano.coreprovider.ads.appopen.AppOpenRemoteParameters
import com.garlano.coreprovider.ads.banners.BannerDynamicParameters
import com.garlano.coreprovider.ads.banners.BannerWrapper
import com.garlano.coreprovider.ads.banners.factory.BannerFactory
import com.garlano.coreprovider.ads.domain.PaidAdType
import com.garlano.coreprovider.ads.domain.PaidAdValue
import com.garlano.coreprovider.ads.interstitials.InterstitialBaseWrapper
import com.garlano.coreprovider.ads.interstitials.InterstitialDynamicParameters
import com.garlano.coreprovider.ads.interstitials.InterstitialsCombinationRule
import com.garlano.coreprovider.ads.interstitials.PriorityInterstitialWrapper
import com.garlano.coreprovider.ads.listeners.AdsPaidEventListener
import com.garlano.coreprovider.ads.listeners.AppOpenEvents
import com.garlano.coreprovider.ads.listeners.InterstitialEvents
import com.garlano.coreprovider.ads.natives.NativeWrapper
import com.garlano.coreprovider.ads.natives.remoteconfig.NativeAdsRemoteConfig
import com.garlano.coreprovider.consent.AdsConsent
import com.garlano.coreprovider.preferences.AdPreferencesUseCase
import com.garlano.ituner.MyApplication
import com.garlano.ituner.ad.usecase.AdsUseCase
import com.garlano.ituner.ad.usecase.AdsUseCaseImpl
import com.garlano.ituner.ad.usecase.ReportAnalyticsLtvUseCase
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.media.service2.dependencies.crashreporter.CrashReporterImpl
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Passed as adsPaidEventListener to each waterfall it builds, so all paid-revenue callbacks from
 * banners, interstitials, natives and app-open ads arrive in onPaidEvent.
 */
object AdManager : AdsPaidEventListener {

    private lateinit var application: Application
    private lateinit var adPreferencesDataSource: AdPreferencesUseCase
    private lateinit var useCase: AdsUseCase
    private lateinit var adsConsent: AdsConsent

    /**
     * The active LTV reporter; onDestroy sets it to null, so paid events between the last
     * onDestroy and the next onCreate are not reported.
     */
    private var reportAnalyticsLtv: ReportAnalyticsLtvUseCase? = null
    /**
     * Keeps the reporter built in inject so onCreate can restore reportAnalyticsLtv after a
     * teardown.
     */
    private var injectedAnalyticsLtv: ReportAnalyticsLtvUseCase? = null

    private var userConsentInitCalled = false
    /**
     * Starts true, so every ad path stays gated until onAdsConsentPreloadStarted or
     * onCmpConsentChanged clears it.
     */
    private var needsUserConsent = true

    /**
     * Makes useCase.initAdSdks run once for the object's lifetime, even when waterfalls are torn
     * down and rebuilt.
     */
    private var initializedSDKs = false
    /**
     * Records which factory built the current bannerWaterfall; swapBannersIfNecessary compares it
     * with the live remote value.
     */
    private var usingCollapsibleBanners = false

    /**
     * Weak references let a late consent grant reuse the last activity and banner container
     * without keeping them from being collected.
     */
    private var consentActivity: WeakReference<Activity?>? = null
    private var consentBannerContainer: WeakReference<ViewGroup?>? = null

    private var interstitialWaterfall: InterstitialBaseWrapper? = null
    private var appOpenAdsWaterfall: AppOpenAdsWrapper? = null
    private var bannerWaterfall: BannerWrapper? = null
    private var mrecBannersWaterfall: BannerWrapper? = null
    /**
     * Counters let several activities share this singleton: with two activities created,
     * destroying one leaves createdCount at 1, so nothing is torn down until the last one goes.
     */
    private var createdCount = 0
    private var startedCount = 0

    private var nativeWaterfall: NativeWrapper? = null
    private val nativeAdsRemoteConfig: AtomicReference<NativeAdsRemoteConfig> = AtomicReference(NativeAdsRemoteConfig.DEFAULT)
    /**
     * Starts as the result of comparing DEFAULT with ALWAYS_SHOW, so it is true before the first
     * updateNativeAds only if those compare equal.
     */
    internal val mutableCanShowNativeAds: AtomicBoolean = AtomicBoolean(
        NativeAdsRemoteConfig.DEFAULT == NativeAdsRemoteConfig.ALWAYS_SHOW
    )

    private var state: State = State.NOT_INITIALIZED

    private val remoteConfig by lazy {
        FirebaseRemoteConfig.getInstance()
    }

    @Synchronized
    fun inject(
        application: Application, adsConsent: AdsConsent, analyticsManager: AnalyticsManager2,
        metadataBundle: Bundle?, appHarbrApiKey: String
    ) {
        this.application = application
        this.adsConsent = adsConsent

        // Everything built here depends on the application, so inject has to precede any call that
        // reaches these lateinit fields, or Kotlin throws UninitializedPropertyAccessException.
        adPreferencesDataSource = AdPreferencesUseCase(this.application)
        useCase = AdsUseCaseImpl(this.application, metadataBundle, appHarbrApiKey)
        useCase.initOrUpdateAppHarbr()

        reportAnalyticsLtv = ReportAnalyticsLtvUseCase(analyticsManager, adPreferencesDataSource, CrashReporterImpl)
        injectedAnalyticsLtv = reportAnalyticsLtv

        // The fetch completion calls useCase.updateRemoteConfig, so this must come after useCase
        // is assigned; app-open and native updates are harmless here because their wrappers do not
        // exist yet.
        remoteConfigFetch()
    }

    @Synchronized
    fun onAdsConsentPreloadStarted() {
        // Reads the consent requirement once the consent preload begins; when it is not needed, ad
        // calls stop being gated from this point on.
        needsUserConsent = adsConsent.needsUserConsent()
        userConsentInitCalled = true
        if (!needsUserConsent) {
            onCmpConsentChanged()
        }
    }

    @Synchronized
    fun onCmpConsentChanged() {
        // CMP Consent changed not raising AdManager initialization, we discard this call
        if (!needsUserConsent) {
            Timber.d("AdManager onCmpChanged(), was already initialized before")
            return
        }

        // Only a change that now allows ad requests continues; if the consent form still blocks
        // ads, the object stays gated and keeps its saved references.
        needsUserConsent = !canRequestAds()
        if (needsUserConsent) return

        // CMP Consent changed TO consented only now, late AdManager init.
        Timber.d("AdManager onCmpChanged(), executing late init")
        // Late init needs the activity remembered by onCreate or onStart; without it the method
        // returns before clearing anything.
        val activity = consentActivity?.get() ?: return
        // Repeats whatever lifecycle steps were skipped while gated: INITIALIZED only needs
        // creation, RUNNING needs creation and start with the saved banner container.
        when (state) {
            State.NOT_INITIALIZED -> { /* Nothing */ }
            State.INITIALIZED -> {
                onCreatePrivate(activity)
            }
            State.RUNNING -> {
                val bc = consentBannerContainer?.get()
                onCreatePrivate(activity)
                onStartPrivate(activity, bc)
                // Inside onCreatePrivate the native update is skipped when state is RUNNING,
                // because isInitialized is false there, so it is run explicitly.
                updateNativeAds()
            }
        }
        // The saved references are only for this one-time late init, so they are dropped once it
        // has run.
        clearConsentReferences()
    }

    @Synchronized
    fun onCreate(activity: Activity) {
        createdCount++
        state = State.INITIALIZED
        // Restores LTV reporting that an earlier onDestroy switched off.
        reportAnalyticsLtv = reportAnalyticsLtv ?: injectedAnalyticsLtv
        consentActivity = WeakReference(activity)
        // A new activity has not supplied a banner container yet; onStart sets it.
        consentBannerContainer = null

        // Without consent, only the activity reference is kept, and no waterfall or ad SDK is
        // created.
        if (needsUserConsent) {
            Timber.d("AdManager.onCreate(), we need user consent")
        } else {
            Timber.d("AdManager.onCreate(), we have consent")
            onCreatePrivate(activity)
        }
    }

    @Synchronized
    fun onDestroy() {
        createdCount--
        if (createdCount > 0) return

        state = State.NOT_INITIALIZED
        clearConsentReferences()

        // Waterfalls are only built after consent is granted, so with consent still needed there
        // is nothing to release.
        if (needsUserConsent) return

        interstitialWaterfall?.onDestroy()
        interstitialWaterfall = null

        bannerWaterfall?.onDestroy()
        bannerWaterfall = null
        // Resets the flag because no banner waterfall exists now; the next initBanners sets it
        // again from remote config.
        usingCollapsibleBanners = false

        appOpenAdsWaterfall?.onDestroy()
        appOpenAdsWaterfall = null

        // After teardown, paid events no longer reach LTV analytics until a later onCreate
        // restores it.
        reportAnalyticsLtv = null
    }

    @Synchronized
    fun onStart(activity: Activity, bannerContainer: ViewGroup?) {
        startedCount++
        state = State.RUNNING
        consentActivity = WeakReference(activity)
        // Saved even when consent is granted, so a later onCmpConsentChanged in RUNNING can start
        // banners in this container.
        consentBannerContainer = WeakReference(bannerContainer)

        if (needsUserConsent) return

        onStartPrivate(activity, bannerContainer)
    }

    @Synchronized
    fun onStop() {
        startedCount--
        if (startedCount > 0) return

        // With the last activity stopped, the state falls back to INITIALIZED, which disables
        // interstitial showing and app-open checks that require RUNNING.
        state = State.INITIALIZED

        if (needsUserConsent) return

        interstitialWaterfall?.onStop()
        bannerWaterfall?.onStop()
        // Banners are stopped at this point, so rebuilding them with a different factory is not
        // visible; the next onStart starts the new wrapper.
        swapBannersIfNecessary()
    }

    @Synchronized
    fun onAppForegrounded() {
        // Needs a created activity and a free-tier user before refreshing the use case's
        // ad-quality setup.
        if (!isAtLeastInitialized()) return
        useCase.initOrUpdateAppHarbr()
    }

    /**
     * Callers get null while consent is pending, even if a native wrapper was built earlier.
     */
    fun getNativeWrapper(): NativeWrapper? = if (needsUserConsent) null else nativeWaterfall

    /**
     * True only for a free user with a started activity, granted consent and a wrapper that itself
     * reports it can load.
     */
    fun canLoadInterstitials(): Boolean = isRunning() && !needsUserConsent && (interstitialWaterfall?.canLoadInterstitials() ?: false)
    fun showInterstitial() {
        if (!isRunning() || needsUserConsent) return
        interstitialWaterfall?.showInterstitial()
    }

    fun isAppOpenEnabled(): Boolean {
        if (needsUserConsent) return false
        return appOpenAdsWaterfall?.isEnabled ?: false
    }

    fun getAppOpenParameters(): AppOpenRemoteParameters? {
        val getRemoteParameters = appOpenAdsWaterfall?.remoteParameters
        return getRemoteParameters
    }

    fun preloadAppOpen() {
        if (needsUserConsent) return
        if (!isAtLeastInitialized()) return
        appOpenAdsWaterfall?.loadAd()
    }

    fun showAppOpen(activity: Activity, cameFromBackground: Boolean): Boolean {
        if (!isAtLeastInitialized() || needsUserConsent) return false
        return appOpenAdsWaterfall?.showAdIfAvailable(activity, cameFromBackground) ?: false
    }

    fun isShowingAppOpen(): Boolean {
        if (!isAtLeastInitialized() || needsUserConsent) return false
        return appOpenAdsWaterfall?.isShowing ?: false
    }

    @Synchronized
    fun startMrecBanners(activity: Activity, bannerContainer: ViewGroup) {
        if (needsUserConsent) return
        // MREC banners are started only while an activity is running; in other states the request
        // is dropped, not queued.
        if (state != State.RUNNING) return

        mrecBannersWaterfall?.onStart(activity, bannerContainer)
    }

    @Synchronized
    fun stopMrecBanners() {
        if (needsUserConsent) return
        mrecBannersWaterfall?.onStop()
    }

    /**
     * Reads the stored lifetime value from ad preferences; requires inject to have run.
     */
    fun getUserLTV(): Long = adPreferencesDataSource.getAnalyticsLtv()

    /**
     * Checks consent live through the application's AdsConsent rather than the cached
     * needsUserConsent flag.
     */
    fun needsConsent(): Boolean = !canRequestAds()

    fun getCanShowNativeAds(): Boolean = mutableCanShowNativeAds.get()

    private fun canRequestAds(): Boolean = MyApplication.getInstance().adsConsent.canRequestAds()

    /**
     * Paid users never count as running, so interstitials and banner starts stay off for them.
     */
    private fun isRunning(): Boolean = state == State.RUNNING && AppSettingsManager.isFree()

    private fun isInitialized(): Boolean = state == State.INITIALIZED && AppSettingsManager.isFree()

    /**
     * Like isRunning but also accepts INITIALIZED; used for app-open ads, which can load and show
     * between onCreate and onStart.
     */
    private fun isAtLeastInitialized(): Boolean {
        if (!AppSettingsManager.isFree()) return false
        return when (state) {
            State.NOT_INITIALIZED -> false
            State.INITIALIZED -> true
            State.RUNNING -> true
        }
    }

    private fun clearConsentReferences() {
        consentActivity?.clear()
        consentActivity = null
        consentBannerContainer?.clear()
        consentBannerContainer = null
    }

    /**
     * Optional extra receiver of paid events, called after the LTV reporter in onPaidEvent.
     */
    var onPaidEventListener: AdsPaidEventListener? = null
    /**
     * Builds or reuses every waterfall; each init helper keeps an existing instance, so calling
     * this again after a late consent grant does not duplicate wrappers.
     */
    private fun onCreatePrivate(activity: Activity) {
        if (!initializedSDKs) {
            initializedSDKs = true
            useCase.initAdSdks()
        }
        initInterstitials()
        initBanners()
        initMrecBanners()
        initNatives()
        // Only in the INITIALIZED state does this refresh remote config and native eligibility;
        // the RUNNING path of onCmpConsentChanged calls updateNativeAds itself, and onStartPrivate
        // fetches again.
        if (isInitialized()) {
            remoteConfigFetch()
            this.useCase.updateRemoteConfig()
            updateNativeAds()
        }
        // Runs last so the app-open wrapper is built after the interstitial wrapper its events
        // notify.
        initAppOpenAds(activity.application)
    }

    private fun onStartPrivate(activity: Activity, bannerContainer: ViewGroup?) {
        // For paid users, or when not RUNNING, the banner container is hidden and nothing starts.
        if (!isRunning()) {
            bannerContainer?.visibility = View.GONE
            return
        }
        interstitialWaterfall?.onStart(activity)
        bannerContainer?.let {
            it.visibility = View.VISIBLE
            bannerWaterfall?.onStart(activity, it)
        }
        // Each start gives remote config a chance to refresh; the 16-minute guard in
        // remoteConfigFetch keeps this cheap.
        remoteConfigFetch()
    }

    private fun initInterstitials() {
        // waitForPremium and the app-open coupling are read from remote config only when the
        // wrapper is first built; later config changes reach it only through
        // interstitialParameters, which are read live.
        val interstitialWaterfall = interstitialWaterfall ?: PriorityInterstitialWrapper(
            waitForPremium = useWaitForPremiumInterstitial(),
            hasAppOpenAffectsInterstitial = useAppOpenAffectsInterstitials(),
            interstitialFactory = useCase.interstitialFactory,
            dynamicParameters = interstitialParameters,
            adConsent = adsConsent,
            adPreferencesDataSource = this.adPreferencesDataSource,
            adsPaidEventListener = this,
            editableEvents = this.interstitialEvents
        )

        this.interstitialWaterfall = interstitialWaterfall
        // onCreate is called on every pass, both for a new wrapper and for a reused one.
        interstitialWaterfall.onCreate()
    }

    private fun initBanners() {
        // Argument order matters: getBannerVersion and getBannerFactory both set
        // usingCollapsibleBanners as a side effect before BannerWrapper is built.
        val bannerWaterfall = bannerWaterfall ?: BannerWrapper(
            waterfallName = getBannerVersion(),
            bannerFactory = getBannerFactory(),
            bannerDynamicParameters = bannerParameters,
            adConsent = adsConsent,
            adsPaidEventListener = this
        )

        this.bannerWaterfall = bannerWaterfall
        bannerWaterfall.onCreate()
    }

    private fun initMrecBanners() {
        // Built but not created or started here; only startMrecBanners starts it, with a container
        // supplied by the caller.
        val mrecBannersWaterfall = mrecBannersWaterfall ?: BannerWrapper(
            waterfallName = "MREC",
            bannerFactory = useCase.mrecBannerFactory,
            bannerDynamicParameters = bannerParameters,
            adConsent = adsConsent,
            adsPaidEventListener = this
        )

        this.mrecBannersWaterfall = mrecBannersWaterfall
    }

    private fun initNatives() {
        // Passes this object as the paid-event listener, like the other wrappers.
        nativeWaterfall = nativeWaterfall ?: NativeWrapper(useCase.nativeAdsFactory, this)
    }

    private fun initAppOpenAds(application: Application) {
        // The wrapper is built once; a new one triggers a fetch so its remote parameters are
        // filled as soon as config arrives.
        if (appOpenAdsWaterfall == null) {
            val appUsageTrackerModule = MyApplication.getInstance().appUsageTrackerModule
            appOpenAdsWaterfall = AppOpenAdsWrapper(
                adsFactory = useCase.appOpenAdsFactory,
                affectsInterstitial = useAppOpenAffectsInterstitials(),
                adsConsent = adsConsent,
                adPreferencesDataSource = adPreferencesDataSource,
                appOpenAdsCallback = appUsageTrackerModule::getSessionsCount,
                application = application,
                adsPaidEventListener = this,
                editableEvents = appOpenEvents,
            )
            remoteConfigFetch()
        }

        // Runs on every create so the existing wrapper also picks up the latest enable flag and
        // parameters.
        updateAppOpenState()
    }

    private fun updateAppOpenState() {
        // No-op until the app-open wrapper exists; the parameter string is parsed on each call.
        appOpenAdsWaterfall?.updateRemoteParameters(
            showAppOpenAds = remoteIsAppOpenEnabled(),
            newRemoteParameters = AppOpenRemoteParameters.parse(remoteConfig.getString("APP_OPEN_PARAMS"))
        )
    }

    /**
     * Default no-op events; the interstitial wrapper receives the object held here at
     * construction, so a replacement must be set before the first initInterstitials to reach it.
     */
    @get:Synchronized
    @set:Synchronized
    var interstitialEvents: InterstitialEvents = object : InterstitialEvents {
        override fun onLoadStart() {}
        override fun onDisplayed() {}
        override fun onShowFailed() {}
    }

    /**
     * Each getter reads remote config on every call, so a fetched change applies to the next
     * interstitial decision without rebuilding the wrapper.
     */
    private val interstitialParameters = object : InterstitialDynamicParameters {

        override fun getTimeToFirstInterstitialMillis(): Long {
            val value = remoteConfig.getValue("time_to_first_interstitial")
            // Only remote or in-app default values are used; a key with neither falls back to 600
            // seconds, which becomes 600,000 ms.
            val seconds = when (value.source) {
                FirebaseRemoteConfig.VALUE_SOURCE_REMOTE, FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> value.asLong()
                else -> 600L
            }
            return seconds * 1000
        }

        override fun getClicksNeededForZappingInterstitial(): Int {
            val value = remoteConfig.getValue("interactions_between_interstitials")
            return when (value.source) {
                FirebaseRemoteConfig.VALUE_SOURCE_REMOTE, FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> value.asLong()
                else -> 3L
            }.toInt()
        }

        // The value is trimmed and matched against the listed spellings: " AND " gives AND, while
        // "And" is not listed and gives OR, as does a missing key.
        override fun getClicksAndTimeCombination(): InterstitialsCombinationRule {
            val value = remoteConfig.getValue("ADS_RULE_CLICKS_AND_TIME")
            return when (value.source) {
                FirebaseRemoteConfig.VALUE_SOURCE_REMOTE, FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT ->
                    value.asString().run {
                        when (trim()) {
                            "and", "AND", "e", "E" -> InterstitialsCombinationRule.AND
                            "or", "OR", "ou", "OU" -> InterstitialsCombinationRule.OR
                            else -> InterstitialsCombinationRule.OR
                        }
                    }
                else -> InterstitialsCombinationRule.OR
            }
        }

        override fun getFixedTimeBetweenInterstitialsMillis(): Long {
            val value = remoteConfig.getValue("NEW_TIME_BETWEEN_INTERSTITIALS")
            val timeBetweenSeconds = when (value.source) {
                FirebaseRemoteConfig.VALUE_SOURCE_REMOTE, FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT ->
                    runCatching { value.asLong() }.getOrDefault(180L)
                else -> 180L
            }
            // Negative values are clamped: -5 gives 0 ms, while 180 gives 180,000 ms; a
            // non-numeric value falls back to 180 seconds through runCatching.
            return timeBetweenSeconds.coerceAtLeast(0L) * 1000
        }
    }

    /**
     * Tells the interstitial wrapper through onAppOpenDisplayed whenever an app-open ad is shown.
     */
    private val appOpenEvents = object : AppOpenEvents {
        override fun onShowSuccess() {
            interstitialWaterfall?.onAppOpenDisplayed()
        }
    }

    private val bannerParameters = object : BannerDynamicParameters {
        override fun getRestartTimeMillis(): Long {
            // Read on each call; without a remote or default value the restart delay is 120
            // seconds, that is 120,000 ms.
            val value = remoteConfig.getValue("HUAWEI_RESTART_BANNER_SECONDS")
            val seconds = when (value.source) {
                FirebaseRemoteConfig.VALUE_SOURCE_REMOTE, FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> value.asLong()
                else -> 120L
            }
            return seconds * 1000
        }
    }

    private fun remoteConfigFetch() {
        val lastFetchTime = remoteConfig.info.fetchTimeMillis
        val now = System.currentTimeMillis()
        // Skip fetching when the last fetch is less than 16 minutes old
        if (now - lastFetchTime <= 60_000L * 16.toLong()) {
            Timber.d("FirebaseRemoteConfig last fetch call was ${(now - lastFetchTime) / 1000} seconds ago, ignoring fetch")
            onRemoteFetchComplete()
            return
        }

        // The completion handler runs for both success and failure, so consumers always get
        // refreshed with whatever values are active.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                Timber.d("Firebase finished fetching -> SUCCESS=${task.isSuccessful}")
                onRemoteFetchComplete()
            }
    }

    /**
     * Single fan-out point for new config: the use case, the app-open wrapper and native
     * eligibility are updated together.
     */
    private fun onRemoteFetchComplete() {
        useCase.updateRemoteConfig()
        updateAppOpenState()
        updateNativeAds()
    }

    /**
     * Remote and default values are parsed as booleans; when neither exists, app-open ads default
     * to enabled.
     */
    private fun remoteIsAppOpenEnabled(): Boolean {
        val enableAppOpen = remoteConfig.getValue("APP_OPEN_ADS_ENABLED")
        return when (enableAppOpen.source) {
            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE -> enableAppOpen.asBoolean()
            FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> enableAppOpen.asBoolean()
            else -> true
        }
    }

    /**
     * Read only when the interstitial and app-open wrappers are built; defaults to true when the
     * key has no value.
     */
    private fun useAppOpenAffectsInterstitials(): Boolean {
        val enableAppOpenIsInter = remoteConfig.getValue("ADS_APP_OPEN_IS_INTERSTITIAL")
        return when (enableAppOpenIsInter.source) {
            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE -> enableAppOpenIsInter.asBoolean()
            FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> enableAppOpenIsInter.asBoolean()
            else -> true
        }
    }

    /**
     * Same source rule as the other flags; with no value, waiting is enabled.
     */
    private fun useWaitForPremiumInterstitial(): Boolean {
        val waitForPremium = remoteConfig.getValue("ADS_WAITING_FOR_PREMIUM")
        return when (waitForPremium.source) {
            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE -> waitForPremium.asBoolean()
            FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> waitForPremium.asBoolean()
            else -> true
        }
    }

    /**
     * Unlike the other flags, a missing value means false, so normal banners are used.
     */
    private fun useCollapsibleBanners(): Boolean {
        val collapsibleBanners = remoteConfig.getValue("USE_COLLAPSIBLE_BANNERS")
        return when (collapsibleBanners.source) {
            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE -> collapsibleBanners.asBoolean()
            FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> collapsibleBanners.asBoolean()
            else -> false
        }
    }

    /**
     * Collapsible banners need both use-case support and the remote flag; otherwise the waterfall
     * is named "normal".
     */
    private fun getBannerVersion(): String {
        if (!useCase.supportsCollapsibleBanners() || !useCollapsibleBanners()) {
            usingCollapsibleBanners = false
            return "normal"
        }

        usingCollapsibleBanners = true
        return "collapsible"
    }

    /**
     * Uses the same condition as getBannerVersion, so name and factory come out as a matching
     * pair.
     */
    private fun getBannerFactory(): BannerFactory {
        if (!useCase.supportsCollapsibleBanners() || !useCollapsibleBanners()) {
            usingCollapsibleBanners = false
            return useCase.bannerFactory
        }

        usingCollapsibleBanners = true
        return useCase.collapsibleBannerFactory
    }

    private fun swapBannersIfNecessary() {
        if (needsUserConsent ||
            !useCase.supportsCollapsibleBanners() ||
            useCollapsibleBanners() == usingCollapsibleBanners
        ) return

        bannerWaterfall?.onDestroy()
        bannerWaterfall = null
        // Example: banners were built with collapsible false and remote now says true, so the old
        // wrapper is destroyed and initBanners rebuilds it with the collapsible factory.
        usingCollapsibleBanners = false
        initBanners()
    }

    private fun updateNativeAds() {
        val remoteConfig: NativeAdsRemoteConfig = getRemoteNativeAds()
        // Stored right away, while the eligibility flag is computed on an IO coroutine, so
        // getCanShowNativeAds can return the old value for a moment.
        this.nativeAdsRemoteConfig.set(remoteConfig)

        GlobalScope.launch(Dispatchers.IO) {
            // A threshold at or below NEVER_SHOW's session value turns natives off regardless of
            // session count.
            if (remoteConfig.enableOnSession <= NativeAdsRemoteConfig.NEVER_SHOW.enableOnSession) {
                mutableCanShowNativeAds.set(false)
                return@launch
            }

            val sessionCount = MyApplication.getInstance().appUsageTrackerModule.sessionsCount
            // With a threshold of 3, sessions 2 gives false and 3 gives true; a count of 0 also
            // gives true.
            val newValue = sessionCount == 0 || sessionCount >= remoteConfig.enableOnSession
            mutableCanShowNativeAds.set(newValue)
        }
    }

    private fun getRemoteNativeAds(): NativeAdsRemoteConfig {
        val enableOnSession = remoteConfig.getValue("SHOW_NATIVE_ADS_SESSION")

        val defaultConfig = NativeAdsRemoteConfig.DEFAULT
        return when (enableOnSession.source) {
            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE -> {
                // The value is read as a long and narrowed to Int; any failure, including one
                // thrown while constructing the config, yields DEFAULT.
                runCatching { NativeAdsRemoteConfig(enableOnSession.asLong().toInt()) }
                    .getOrDefault(defaultConfig)
            }
            FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> {
                runCatching { NativeAdsRemoteConfig(enableOnSession.asLong().toInt()) }
                    .getOrDefault(defaultConfig)
            }
            else -> defaultConfig
        }
    }

    /**
     * Reports to LTV first, then to the optional external listener; each receiver is skipped while
     * it is null.
     */
    override fun onPaidEvent(type: PaidAdType, value: PaidAdValue) {
        reportAnalyticsLtv?.invoke(type, value)
        onPaidEventListener?.onPaidEvent(type, value)
    }

    /**
     * onCreate moves to INITIALIZED, onStart to RUNNING, the last onStop back to INITIALIZED, and
     * the last onDestroy to NOT_INITIALIZED.
     */
    enum class State {
        NOT_INITIALIZED, // AdManager ignores all calls
        INITIALIZED, // AdManager saves/destroys resources
        RUNNING; // AdManager full speed ahead
    }
}
