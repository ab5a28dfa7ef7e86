/*
 * Sets up the app process: it plants a Timber tree, configures Firebase and Crashlytics, and gives
 * WebView its own data directory in secondary processes. It then stops early in SDK-owned and
 * non-main processes. In the main process it runs the base-class setup, then analytics,
 * attribution, a default country and the data-collection SDKs. Most of those SDKs read consent
 * state from the inherited adsConsent and remote-config flags, and many start fire-and-forget
 * coroutines on GlobalScope. It also watches foreground and background changes to relaunch the
 * splash screen, and publishes an auto-play radio through LiveData.
 */
package com.tordato.countryradios

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log
import android.webkit.WebView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.garlano.android.isMainProcess
import com.garlano.android.lifecycle.readOnly
import com.garlano.coreprovider.ads.domain.PaidAdType
import com.garlano.coreprovider.ads.domain.PaidAdValue
import com.garlano.coreprovider.billing.model.AppSkuPrice
import com.garlano.coreprovider.consent.listeners.AdsConsentListener
import com.garlano.coreprovider.consent.listeners.PreloadConsentListener
import com.garlano.coreprovider.consent.model.CmpConsentResult
import com.garlano.coreprovider.consent.waitForPreloadStarted
import com.garlano.coreprovider.preferences.LegacyAdPreferencesUseCase
import com.garlano.fullstory.FSWrapper
import com.garlano.gamesapi.GamesRepositoryFactory
import com.garlano.gamesapi.repository.GamesRepository
import com.garlano.ituner.MyApplication
import com.garlano.ituner.ad.AdManager
import com.garlano.ituner.application.foreground.AppForegroundObserver
import com.garlano.ituner.preference.Preferences
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.ituner.runWithCrashlytics
import com.garlano.ituner.usagetracker.AppUsageTrackerSessionUtils
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.usecases.playables.GetRemoteTopStationsUseCase
import com.garlano.ituner.utils.UserAlarmUseCase
import com.garlano.monedata.MonedataWrapper
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.tordato.adjust.AdjustWrapperFactory
import com.tordato.countryradios.analytics.facebook.FacebookGoalEvents
import com.tordato.countryradios.remoteconfig.CountryRadiosUIRemoteConfig
import com.tordato.countryradios.screens.datacollection.DataCollectionWarningRemote
import com.tordato.countryradios.screens.splash.SplashActivity
import com.tordato.countryradios.usecases.OpenSignalUseCases
import com.tordato.geotruth.GeotruthWrapper
import com.tordato.gamesapi.tracking.GamesApiLocationSdk
import com.tordato.insightcore.InsightCoreWrapper
import com.tordato.mytraffic.MyTrafficWrapper
import com.tordato.bradania.wrapper.BradaNiaWrapper
import com.tordato.topsmenu.TopsMenuFactory
import com.tordato.topsmenu.data.TopsMenuDataSource
import com.tordato.weplan.WeplanWrapperFactory
import com.garlano.weplan.data.WeplanWrapper
import com.google.android.gms.ads.AdActivity
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Process-wide entry point; the static instance reference and several lateinit fields are filled
 * in by onCreate, so they must not be read before it has run in that process.
 */
class CountryRadiosApplication: MyApplication() {

    companion object {
        /**
         * The consent lambda is stored rather than evaluated, so the consent lookup happens only
         * when the wrapper calls it, not at construction time.
         */
        fun provideWeplan(
            application: Application,
            getUserConsent: () -> Boolean
        ) = WeplanWrapperFactory.provide(
            application = application,
            clientId = "YOUR_WEPLAN_APP_TOKEN",
            clientSecret = "YOUR_WEPLAN_SECRET_APP_TOKEN",
            getUserConsent = getUserConsent
        )

        /**
         * Assigned in onCreate after the SDK-process check, so it stays uninitialized in processes
         * that return before that line; reading it there throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: CountryRadiosApplication

        /**
         * 60 * 60 * 1000 = 3,600,000 ms; checkRestartSplash uses it as the minimum time away
         * before the splash screen is shown again.
         */
        private const val ONE_HOUR_MS = 60 * 60 * 1000L
    }


    /**
     * Built on first access, which is initFacebookEvents in onCreate or a later onPaidEvent call;
     * it reads string resources, so it needs the Application context to be ready.
     */
    val facebookGoalEvents by lazy {
        FacebookGoalEvents(
            application = this,
            facebookAppID = getString(R.string.facebook_app_id),
            clientToken = getString(R.string.facebook_client_token)
        )
    }

    /**
     * Assigned only by initTopsMenu, which runs in the main process; reading it elsewhere throws.
     */
    internal lateinit var topsMenuDataSource: TopsMenuDataSource

    /**
     * Assigned after super.onCreate because it takes analyticsManager; checkRestartSplash reads it
     * on every foreground that is not from the splash screen.
     */
    lateinit var uiRemoteConfig: CountryRadiosUIRemoteConfig

    /**
     * Written once by loadAutoPlayRadio with postValue; it holds null when no recent or top radio
     * is found.
     */
    private val mutableAutoPlayRadio = MutableLiveData<Radio?>()
    /**
     * Read-only view of the mutable holder so observers cannot push values themselves.
     */
    val autoPlayRadio: LiveData<Radio?> = mutableAutoPlayRadio.readOnly()

    override val appHarbrApiKey: String
        get() = "YOUR_APPHARBR_API_KEY"

    override val applicationId: String
        get() = "radio.online.portugal"

    override val appUnlockSkus: List<String>
        get() = CountryRadiosBillingSkus.APP_UNLOCK_SKUS

    /**
     * True when the FLAG_DEBUGGABLE bit is set in the installed application's flags.
     */
    fun Application.isDebuggable() =
        (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * The order matters: logging and Firebase come first so later failures can be reported, then
     * processes that need no app setup return early, and only the main process reaches
     * super.onCreate and the rest.
     */
    override fun onCreate() {
        if (isDebuggable()) {
            Timber.plant(Timber.DebugTree())
        } else {
            // Release builds keep only warnings and above; see SevereLogsTree.
            Timber.plant(SevereLogsTree())
        }
        initFirebaseAndCrashlytics()
        // getProcessName exists only from API 28, which is also where WebView needs a separate
        // data directory for each process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName: String = getProcessName()
            if (packageName != processName) { // Check if not in main process
                // The path separator is replaced so the suffix is a single directory name, e.g.
                // "pkg:worker" becomes "pkg-worker".
                WebView.setDataDirectorySuffix(processName.replace(File.pathSeparatorChar, '-'))
            }
        }
        // Created before any process check, because the wrapper itself decides whether this
        // process belongs to its SDK.
        val weplanWrapper = provideWeplan(this) { hasUserConsentedToDataTracking() }
        if (weplanWrapper.isSdkProcess()) return // Weplan might create new processes, ignore them.

        BradaNiaWrapper.deactivateIfNecessary(this)

        instance = this

        // Everything after this point runs only in the main process.
        if (!isMainProcess()) return // Don't execute further

        runWithCrashlytics { UserAlarmUseCase.onApplicationCreated(this) }

        super.onCreate()

        // Needs analyticsManager, so it must follow super.onCreate.
        uiRemoteConfig = CountryRadiosUIRemoteConfig(this, analyticsManager)
        sendAlarmUserProperties()

        initAdjust()
        initFacebookEvents()
        initCountryCode()
        initDataCollectionSdks(weplanWrapper)
        observeSplashRestarts()

        // Errors from FSWrapper go to Crashlytics.
        FSWrapper.init { t ->
            FirebaseCrashlytics.getInstance().recordException(t)
        }

        loadAutoPlayRadio()

        disableAlarmIfPermissionLost()
    }

    /**
     * Starts and stops usage-tracking sessions on app foreground and background; SplashActivity
     * and AdActivity are passed to the observer as ignored activities.
     */
    override fun registerAppForegroundEvents() {
        val ignoredActivities = listOf(SplashActivity::class.java, AdActivity::class.java)

        val observer = object : AppForegroundObserver() {
            override fun onAppForegrounded(firstActivity: Activity) {
                AppUsageTrackerSessionUtils.onSessionStarted(appUsageTrackerModule)
            }

            override fun onAppBackgrounded(lastActivity: Activity) {
                AppUsageTrackerSessionUtils.onSessionStopped(appUsageTrackerModule)
            }
        }
        observer.setIgnoreActivities(ignoredActivities)
        AppForegroundObserver.register(this, observer)
    }

    /**
     * Only new purchases with a known price are reported; a restored purchase or a null price is
     * skipped, and reporting failures go to Crashlytics instead of being thrown.
     */
    override fun onCountryRadiosPurchased(appSkuPrice: AppSkuPrice?, alreadyOwned: Boolean) {
        if (alreadyOwned || appSkuPrice == null) return
        val adjustWrapper = AdjustWrapperFactory.provide()
        runCatching {
            adjustWrapper.reportInAppPurchased(
                skuId = appSkuPrice.sku,
                priceMicros = appSkuPrice.priceMicros,
                currencyCode = appSkuPrice.currencyCode
            )
        }.onFailure { t -> FirebaseCrashlytics.getInstance().recordException(t) }
    }

    /**
     * The two steps are wrapped separately, so a failed revenue report still lets the
     * lifetime-value check run.
     */
    override fun onPaidEvent(type: PaidAdType, value: PaidAdValue) {
        runCatching {
            val adjustWrapper = AdjustWrapperFactory.provide()
            adjustWrapper.reportAdmobAdsPaidEvent(value.valueMicros, value.currencyCode)
        }.onFailure { t -> FirebaseCrashlytics.getInstance().recordException(t) }
        runCatching {
            val ltv = AdManager.getUserLTV()
            facebookGoalEvents.checkLtvReachedTenCents(ltv)
        }.onFailure { t -> FirebaseCrashlytics.getInstance().recordException(t) }
    }

    /**
     * In non-main processes Firebase is initialized explicitly and crash collection is switched
     * on; in the main process performance collection is enabled. The device custom keys are set in
     * both cases.
     */
    fun initFirebaseAndCrashlytics() {
        if (!isMainProcess()) {
            FirebaseApp.initializeApp(this)
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        } else {
            FirebasePerformance.getInstance().isPerformanceCollectionEnabled = true
        }

        FirebaseCrashlytics.getInstance().setCustomKey("Build.MANUFACTURER", Build.MANUFACTURER)
        FirebaseCrashlytics.getInstance().setCustomKey("Build.BRAND", Build.BRAND)
        FirebaseCrashlytics.getInstance().setCustomKey("Build.MODEL", Build.MODEL)
    }

    /**
     * The same reporter is handed to the wrapper for its own errors and used for a failure thrown
     * by onCreate itself.
     */
    fun initAdjust() {
        val adjustWrapper = AdjustWrapperFactory.provide()
        val crashlyticsReporter: (Throwable) -> Unit = { e ->
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        runCatching {
            adjustWrapper.onCreate(
                this,
                "",
                applicationId,
                false,
                crashlyticsReporter
            )
        }.onFailure(crashlyticsReporter)
    }

    fun initFacebookEvents() {
        facebookGoalEvents.activateApp(application = this)
    }

    /**
     * A blank resource value is ignored, leaving any existing default country unchanged.
     */
    fun initCountryCode() {
        val countryCode = getString(R.string.cr_default_country).takeIf { s -> s.isNotBlank() }
        if (countryCode != null) {
            Preferences.setDefaultCountryCode(countryCode)
        }
    }

    /**
     * Each SDK below sets up its own consent handling; several return at once and continue in
     * coroutines.
     */
    fun initDataCollectionSdks(weplanWrapper: WeplanWrapper) {
        initGeotruthSdk()
        initTopsMenu()
        initMyTraffic()
        initWeplanSdk(weplanWrapper)
        initMonedata()
        initInsightCore()
        initOpenSignal()
    }

    fun initGeotruthSdk() {
        GlobalScope.launch {
            GeotruthWrapper.onApplicationCreated()
        }
    }

    /**
     * The field is assigned synchronously before the coroutine starts, so it is set by the time
     * onCreate returns, even if changeConsent has not run yet.
     */
    fun initTopsMenu() {
        topsMenuDataSource = TopsMenuFactory.provideInstance(application = this)
        GlobalScope.launch {
            topsMenuDataSource.changeConsent(true, true)
        }
    }

    /**
     * Initialization waits until the consent preload request starts. Inside the consent region,
     * the "dialog displayed" flag means the user has replied or no reply is required; outside it,
     * the flag means the local data-collection warning was shown.
     */
    fun initInsightCore() {
        adsConsent.observePreload(object : PreloadConsentListener {
            override fun onRequestStarted() {
                GlobalScope.launch {
                    val gdprDialogDisplayed = if (adsConsent.isUserInsideConsentRegion)
                        adsConsent.hasUserRepliedToConsentOrNotRequired()
                    else
                        DataCollectionWarningRemote.wasDialogDisplayed(this@CountryRadiosApplication)
                    InsightCoreWrapper.onApplicationCreated(gdprDialogDisplayed)
                }
            }

            override fun onRequestFinished(
                preloadSuccess: Boolean,
                insideConsentRegion: Boolean,
                mustShowForm: Boolean
            ) = Unit
        })
    }

    /**
     * Runs on the IO dispatcher. The SDK is stopped whenever the remote flag is off, and started
     * only when consent allows it.
     */
    fun initMyTraffic() = GlobalScope.launch(Dispatchers.IO) {
        val app = this@CountryRadiosApplication

        val startMyTraffic: () -> Unit = {
            MyTrafficWrapper.start(
                application = app,
                spoonToken = "",
                onError = { e ->
                    Timber.e(e)
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            )
        }

        val stopMyTraffic: () -> Unit = {
            MyTrafficWrapper.stop(
                application = app,
                onError = { e ->
                    Timber.e(e)
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            )
        }

        // Only a value from the fetched config or an in-app default counts; a static fallback (no
        // value at all) reads as disabled.
        fun isEnabledRemotely(): Boolean {
            val remoteConfigValue = FirebaseRemoteConfig.getInstance().getValue("ENABLE_MYTRAFFIC")
            return when (remoteConfigValue.source) {
                FirebaseRemoteConfig.VALUE_SOURCE_REMOTE,
                FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> remoteConfigValue.asBoolean()
                else -> false
            }
        }

        if (!isEnabledRemotely()) {
            stopMyTraffic()
            return@launch
        }

        // Suspends until the consent preload has started, so the consent-region and reply state
        // read below are meaningful.
        adsConsent.waitForPreloadStarted()

        // Checked again because the remote value may have changed during the wait.
        if (!isEnabledRemotely()) {
            stopMyTraffic()
            return@launch
        }

        if (adsConsent.hasUserRepliedToConsentOrNotRequired()) {
            // It's replied, start only inside the consent region
            if (adsConsent.isUserInsideConsentRegion) {
                startMyTraffic()
            } else {
                // Outside the consent region, stop
                stopMyTraffic()
            }
        } else {
            // It's not replied, let's wait for a reply
            adsConsent.addConsentListener(object : AdsConsentListener {
                // One-shot listener: on the first CMP consent change it starts the SDK if the flag
                // is on, then unregisters itself.
                override fun onCmpConsentChanged(
                    triggeredByUser: Boolean,
                    consentResult: CmpConsentResult
                ) {
                    if (isEnabledRemotely()) {
                        startMyTraffic()
                    }
                    app.adsConsent.removeConsentListener(this)
                }

                override fun onConsentChangedOutsideGdpr(allowPersonalizedAds: Boolean) = Unit
            })
        }
    }

    /**
     * Legacy ad-preference data marks an old user. Every GDPR consent change is forwarded in its
     * own coroutine. Non-GDPR changes are forwarded too, except that new users skip the first one.
     */
    fun initOpenSignal() = GlobalScope.launch {
        val app = this@CountryRadiosApplication

        // Users with legacy ad preferences are treated as old users
        val shouldUpdateActivation = LegacyAdPreferencesUseCase(this@CountryRadiosApplication).userDataExists()

        runWithCrashlytics {
            OpenSignalUseCases.onCreateApplication(this@CountryRadiosApplication)
        }

        // Example: with no legacy data the flag starts true, so the first non-GDPR change returns
        // early and getAndSet clears it; with legacy data it starts false and every change is
        // forwarded.
        val ignoreFirstCmpConsentChanged = AtomicBoolean(!shouldUpdateActivation)

        // Follow state on consent changes for all user types
        adsConsent.addConsentListener(object : AdsConsentListener {
            override fun onCmpConsentChanged(triggeredByUser: Boolean, consentResult: CmpConsentResult) {
                GlobalScope.launch {
                    runWithCrashlytics {
                        OpenSignalUseCases.onGdprConsentChanged(app)
                    }
                }
            }

            override fun onConsentChangedOutsideGdpr(allowPersonalizedAds: Boolean) {
                // Without legacy user data, the first call is ignored
                if (ignoreFirstCmpConsentChanged.getAndSet(false)) return

                GlobalScope.launch {
                    runWithCrashlytics {
                        OpenSignalUseCases.onNonGdprConsentChanged(app, allowPersonalizedAds)
                    }
                }
            }
        })

        // Wait for consent preload before enabling collection for old users
        adsConsent.waitForPreloadStarted()

        // Runs only after the consent preload has started.
        GlobalScope.launch {
            runWithCrashlytics {
                OpenSignalUseCases.enableCollectionForOldUsers(app, adsConsent)
            }
        }
    }

    // Games API
    override fun initGamesApiTracking() {
        // getBoolean yields false when the key has no value, so tracking stays off unless
        // TRACK_DATA is set.
        if (FirebaseRemoteConfig.getInstance().getBoolean("TRACK_DATA")) {
            GamesApiLocationSdk.onApplicationCreated(this)
        }
    }

    override suspend fun startGamesApiTracking() {
        if (FirebaseRemoteConfig.getInstance().getBoolean("TRACK_DATA")) {
            GamesApiLocationSdk.beginDataCollection(this)
        }
    }

    /**
     * A new factory and repository are built on each call.
     */
    override fun getGamesApiRepository(): GamesRepository {
        val repositoryFactory = GamesRepositoryFactory(
            application = this,
            packageName = applicationId,
            versionCode = versionName,
            debug = false
        )
        return repositoryFactory.provideRepository()
    }

    /**
     * lastExitTimestamp is 0 until the app goes to the background. The reference stays null until
     * the first foreground, and only that first foreground sets it, to whether SplashActivity was
     * the entry point.
     */
    fun observeSplashRestarts() {
        val lastExitTimestamp = AtomicLong(0)
        val wasAppCreatedFromSplashActivity = AtomicReference<Boolean?>(null)
        object : AppForegroundObserver() {
            override fun onAppBackgrounded(lastActivity: Activity) {
                lastExitTimestamp.set(System.currentTimeMillis())
            }

            override fun onAppForegrounded(firstActivity: Activity) {
                val timestamp = lastExitTimestamp.getAndSet(0)
                val launchedFromSplash = firstActivity is SplashActivity
                // compareAndSet records only the first entry point; later foregrounds leave it
                // alone.
                wasAppCreatedFromSplashActivity.compareAndSet(null, launchedFromSplash)
                if (launchedFromSplash) return
                // Never null here, because the compareAndSet above has filled it. Example: a cold
                // start from a non-splash activity passes false with timestamp 0, so the splash
                // screen is relaunched.
                checkRestartSplash(firstActivity, wasAppCreatedFromSplashActivity.get()!!, timestamp)
                // After the first non-splash foreground, later returns are treated as
                // splash-started, so only the elapsed time decides.
                wasAppCreatedFromSplashActivity.set(true)
            }
        }.let { AppForegroundObserver.register(this, it) }
    }

    /**
     * Example: with the remote switch on and the app started from splash, a return 30 min after
     * backgrounding is skipped, while a return after 2 h relaunches SplashActivity in a cleared
     * task.
     */
    fun checkRestartSplash(
        activity: Activity,
        wasAppCreatedFromSplashActivity: Boolean,
        lastExitTimestamp: Long
    ) {
        if (!uiRemoteConfig.shouldRestartSplash()) return
        if (wasAppCreatedFromSplashActivity &&
            (lastExitTimestamp <= 0L || System.currentTimeMillis() - lastExitTimestamp < ONE_HOUR_MS)
        ) return
        val intent = SplashActivity.launchIntent(activity)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
    }

    /**
     * Picks the most recent radio from user content; otherwise the first Radio among up to 6
     * remote top stations; otherwise null. postValue is used because this runs off the main
     * thread.
     */
    fun loadAutoPlayRadio() = GlobalScope.launch(Dispatchers.IO) {
        val lastRadio = UserContentRepository().getFirstRecentRadio()?.selectable
        if (lastRadio is Radio) {
            mutableAutoPlayRadio.postValue(lastRadio)
            return@launch
        }
        val topRadio = GetRemoteTopStationsUseCase(
            homeTabsRepository = getInstance().homeTabsRepository,
            contentRepository = CountryContentRepository(GetLastLocationAny),
        ).invoke(maxItems = 6).firstOrNull {
            it is Radio
        } as? Radio?
        mutableAutoPlayRadio.postValue(topRadio)
    }

    fun sendAlarmUserProperties() {
        UserAlarmUseCase.setAnalyticsUserProperty(this, analyticsManager)
    }

    /**
     * A stored alarm preference (false when absent) is switched off once the required alarm and
     * notification permissions are no longer held.
     */
    fun disableAlarmIfPermissionLost() {
        GlobalScope.launch(Dispatchers.IO) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this@CountryRadiosApplication)
            val prefKey = getString(R.string.pref_key_alarm)
            if (prefs.getBoolean(prefKey, false) && !UserAlarmUseCase.hasAlarmAndNotificationPermissions(this@CountryRadiosApplication)) {
                prefs.edit().putBoolean(prefKey, false).apply()
            }
        }
    }

    fun hasUserConsentedToDataTracking(): Boolean =
        adsConsent.hasUserConsentedToDataTracking()

    fun initWeplanSdk(weplanWrapper: WeplanWrapper) {
        weplanWrapper.tryInit()
    }

    /**
     * After init, each consent change is forwarded: the TC string for GDPR results, the
     * personalized-ads boolean outside GDPR, with failures reported through runWithCrashlytics.
     */
    fun initMonedata() {
        MonedataWrapper.init(this, "YOUR_MONEDATA_KEY")
        adsConsent.addConsentListener(object : AdsConsentListener {
            override fun onCmpConsentChanged(triggeredByUser: Boolean, consentResult: CmpConsentResult) {
                runWithCrashlytics {
                    MonedataWrapper.updateGdprConsent(consentResult.tcString)
                }
            }

            override fun onConsentChangedOutsideGdpr(allowPersonalizedAds: Boolean) {
                runWithCrashlytics {
                    MonedataWrapper.updateNonGdprConsent(allowPersonalizedAds)
                }
            }
        })
    }

    /**
     * Drops INFO, VERBOSE and DEBUG messages and passes all other priorities to DebugTree; e.g.
     * Timber.d is discarded while Timber.e is logged.
     */
    class SevereLogsTree : Timber.DebugTree() {

        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            when (priority) {
                Log.INFO,
                Log.VERBOSE,
                Log.DEBUG -> Unit
                Log.WARN,
                Log.ERROR,
                Log.ASSERT -> super.log(priority, tag, message, t)
                else -> super.log(priority, tag, message, t)
            }
        }

    }

}
