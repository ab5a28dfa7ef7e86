/*
 * Sets up the app's process-wide services in a fixed order inside onCreate: crash breadcrumbs,
 * image loading, preference defaults, network APIs, usage tracking, analytics, unlock state,
 * consent and the ad manager, billing, home tabs and the games repository. Consent gates the ad
 * stack. Each ad network adapter is initialized only after the consent preload has started, and
 * only when the app is not purchased. Each adapter then registers its own consent listener so
 * later changes reach it. Activity lifecycle callbacks count started activities to time the first
 * play click, detect returns from background and preload consent, while billing results update the
 * unlock repository and tear down the ad manager.
 */
package com.garlano.ituner

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import androidx.preference.PreferenceManager
import com.garlano.coreprovider.ads.listeners.AdsPaidEventListener
import com.garlano.coreprovider.ads.listeners.InterstitialEvents
import com.garlano.coreprovider.ads.networks.amazon.AmazonAdsInitializer
import com.garlano.coreprovider.ads.networks.applovin.AppLovinInitializer
import com.garlano.coreprovider.ads.networks.criteo.CriteoInitializer
import com.garlano.coreprovider.ads.networks.hybid.HyBidInitializer
import com.garlano.coreprovider.ads.networks.inmobi.InMobiInitializer
import com.garlano.coreprovider.ads.networks.ironsource.IronSourceInitializer
import com.garlano.coreprovider.ads.networks.tappx.TappxInitializer
import com.garlano.coreprovider.billing.BillingModule
import com.garlano.coreprovider.billing.model.AppSkuPrice
import com.garlano.coreprovider.consent.AdsConsent
import com.garlano.coreprovider.consent.AdsConsentModule
import com.garlano.coreprovider.consent.DefaultAdsConsentModule
import com.garlano.coreprovider.consent.GoogleAdsConsent
import com.garlano.coreprovider.consent.listeners.AdsConsentListener
import com.garlano.coreprovider.consent.listeners.PreloadConsentListener
import com.garlano.coreprovider.consent.model.AdsMode
import com.garlano.coreprovider.consent.model.CmpConsentResult
import com.garlano.coreprovider.consent.waitForPreloadStarted
import com.garlano.gamesapi.repository.GamesRepository
import com.garlano.ituner.ad.AdManager
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.analytics2.AnalyticsManagerProvider
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.application.DefaultActivityLifecycleCallbacks
import com.garlano.ituner.appunlock.AppUnlockRepository
import com.garlano.ituner.appunlock.AppUnlockRepositoryImpl
import com.garlano.ituner.repositories.hometabs.HomeTabsRepository
import com.garlano.ituner.usagetracker.AppUsageTrackerModule
import com.garlano.ituner.usagetracker.AppUsageTrackerModuleImpl
import com.garlano.ituner.utils.NightModeUtils
import com.garlano.ituner.utils.UserSleepTimerUseCase
import com.garlano.itunerlib.R
import com.garlano.mytuner.dataprovider.api.API
import com.garlano.mytuner.dataprovider.api.MetadataAPI
import com.garlano.mytuner.dataprovider.db.DatabaseManager
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.metrics.Trace
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Serves as the paid-event listener given to AdManager. Subclasses supply the abstract members,
 * and several of them are read while this onCreate runs (applicationId, appHarbrApiKey,
 * appUnlockSkus, getGamesApiRepository). They must therefore not depend on anything the subclass
 * sets up after calling super.onCreate.
 */
abstract class MyApplication : MultiDexApplication(), AdsPaidEventListener {

    /**
     * Guards both paths that open the database (preInitializeDatabase and the daoSession getter),
     * so two threads never call DatabaseManager.initialize at once through them.
     */
    private val daoSessionLock = Any()
    /**
     * Holds the current session. It is null until preInitializeDatabase or the first daoSession
     * read, and in the shown code it is only read and written while daoSessionLock is held.
     */
    private val mutableDaoSession = AtomicReference<DaoSession>()
    /**
     * Started in observeAdManagerEvents and stopped at most once in sendPlayClickedTrace, which
     * sets it back to null.
     */
    private var createdToPlayTrace: Trace? = null

    /**
     * These lateinit fields are assigned during onCreate, and reading one before its assignment
     * throws UninitializedPropertyAccessException. For example, analyticsManager must be set
     * before initConsentAndAdManager passes it to AdManager.
     */
    lateinit var appUsageTrackerModule: AppUsageTrackerModule
        private set
    lateinit var analyticsManager: AnalyticsManager2
        private set
    lateinit var appUnlockRepository: AppUnlockRepository
        private set
    lateinit var billingModule: BillingModule
        private set
    lateinit var gamesRepository: GamesRepository
        private set
    lateinit var adsConsent: AdsConsent
        private set
    lateinit var homeTabsRepository: HomeTabsRepository
        private set

    /** The older (pre-CMP) consent state, still read by the ad lists and the legacy consent screen. */
    val adsConsentModule: AdsConsentModule by lazy {
        // Built on first access. When the manifest meta-data or the publisher id key is missing,
        // it falls back to an empty string instead of failing.
        DefaultAdsConsentModule(this, metadataBundle?.getString(getString(R.string.manifest_key_pub_admob_publisher_id)).orEmpty())
    }

    override fun onCreate() {
        super.onCreate()

        // Set first so that code reached from the later init steps can already call getInstance.
        sInstance = this
        // Runs long before initGamesApi assigns gamesRepository, so an override here must not read
        // gamesRepository.
        initGamesApiTracking()

        FirebaseCrashlytics.getInstance().log("MyApplication onCreate()")

        ProcessLifecycleOwner.get().lifecycle.addObserver(ProcessLifecycleObserver())

        // Must run before any code obtains the Picasso singleton. Once that singleton exists,
        // setSingletonInstance throws IllegalStateException, which initPicasso catches.
        initPicasso()

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // With readAgain false, the XML defaults are applied only if they have not been applied
        // before, so values the user changed are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false)

        // Fills in the alarm time and sleep timer length only when they are absent, then cancels
        // any sleep timer left over from an earlier process.
        setCustomPreferencesValues()
        NightModeUtils.applyNightMode(this)

        API.init(this)
        MetadataAPI.init(this, getString(R.string.metadata_api_secret))

        // Created before registerAppForegroundEvents, the first-session coroutine and
        // AppSettingsManager.init, because all three use it.
        appUsageTrackerModule = AppUsageTrackerModuleImpl(this)
        registerAppForegroundEvents()
        analyticsManager = AnalyticsManagerProvider.getAnalyticsManager(this)
        // Must exist before initAppSettingsManager, the ad manager coroutine and the billing
        // callbacks, which all read or update it.
        appUnlockRepository = AppUnlockRepositoryImpl(this)

        // Runs on the IO dispatcher while onCreate continues. First-session properties are written
        // once: only when sessionsCount is at most 1 and the tracker reports they were not stored
        // yet. On a fresh install the timestamp and version go to both the tracker and analytics;
        // on the next launch the stored flag skips this block.
        GlobalScope.launch(Dispatchers.IO) {
            if (appUsageTrackerModule.sessionsCount <= 1 && !appUsageTrackerModule.hasSetFirstSessionProperties()) {
                // Uses seconds since the epoch, whereas the first launch time in
                // initFirstLaunchProperties is stored in milliseconds.
                val timestamp = Instant.now().epochSecond
                appUsageTrackerModule.setFirstSessionProperties(
                    timestamp,
                    versionName
                )
                analyticsManager.setFirstSessionTimestamp(timestamp)
                analyticsManager.setFirstSessionVersionName(versionName)
            }
        }

        // Order matters here. The settings manager needs appUnlockRepository and the tracker, and
        // the ad manager needs analyticsManager. Billing comes last of these four because its
        // callbacks call AdManager.onDestroy.
        initAppSettingsManager()
        initFirstLaunchProperties()
        initConsentAndAdManager()
        initBilling()

        homeTabsRepository = HomeTabsRepository(this)

        // Assigns gamesRepository, which the interstitial callback installed by
        // observeAdManagerEvents reads when an interstitial is shown.
        initGamesApi()

        observeAdManagerEvents()

        setupAppOpenFromBackground()

        // Report location permission to analytics on start
        reportLocationPermission()
    }

    /**
     * Opens the database eagerly under the lock and replaces any cached session without checking
     * it.
     */
    fun preInitializeDatabase() {
        synchronized(daoSessionLock) {
            DatabaseManager.initialize(this).also {
                mutableDaoSession.set(it)
            }
        }
    }

    /**
     * Returns the cached session unless it is null, or its database is null or closed. In those
     * cases a new session is opened and cached, so a closed database is reopened on the next read.
     */
    val daoSession: DaoSession get() {
        return synchronized(daoSessionLock) {
            var session = mutableDaoSession.get()
            if (session == null || session.database == null || !session.database.isOpen) {
                session = DatabaseManager.initialize(this).also {
                    mutableDaoSession.set(it)
                }
            }
            session
        }
    }

    /**
     * Reads the <application> meta-data from the manifest on every access. It is null when the
     * package lookup fails, and also when the manifest declares no meta-data.
     */
    val metadataBundle: Bundle?
        get() {
            val bundle: Bundle?
            try {
                bundle = packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.GET_META_DATA
                ).metaData
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                return null
            }

            return bundle
        }


    /**
     * True only when the platform reports an active network that is also connected; no active
     * network gives false.
     */
    val isNetworkAvailable: Boolean get() {
        val connectivityManager =
            applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }

    fun isTablet(): Boolean {
        // The value comes from a resource, so the qualified resource folders decide it per device
        // configuration.
        return resources.getBoolean(R.bool.is_tablet)
    }

    fun isAndroidTV(): Boolean {
        // In Kotlin the infix and binds tighter than ==, so the mode bits are masked first and
        // then compared with the television type.
        return resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    val versionName: String
        get() {
            try {
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                return packageInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                return ""
            }

        }

    /**
     * Finds this process by matching its pid in the running process list. It is null when that
     * list is null or has no matching entry.
     */
    private val selfProcessName: String?
        get() {
            val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val pid = Process.myPid()
            return manager.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
        }

    /**
     * Returns -1 when the package lookup fails.
     */
    val versionCode: Int
        get() {
            try {
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                return packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                return -1
            }

        }

    /**
     * The contains checks are read before the batch write, so existing user values are kept. Only
     * missing keys get "08:00" for the alarm and 15 for the sleep timer.
     */
    private fun setCustomPreferencesValues() {
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        val keyAlarmTime = getString(R.string.pref_key_alarm_time)
        val hasAlarm = sp.contains(keyAlarmTime)
        val keySleepTimerDuration = getString(R.string.pref_key_sleep_timer_duration)
        val hasSleepTimer = sp.contains(keySleepTimerDuration)


        PreferencesHelpers.setBatchSettings(this) { editor ->
            if (!hasAlarm) {
                editor.putString(keyAlarmTime, "08:00")
            }

            if (!hasSleepTimer) {
                editor.putInt(keySleepTimerDuration, 15)
            }
        }

        resetSleepTimerStarted()
    }

    private fun resetSleepTimerStarted() {
        // Continues only in the process whose name equals applicationId. Any other process, or a
        // null name, returns without touching the timer.
        if (selfProcessName != applicationId) {
            return
        }

        // A stored start time of 0 means no timer. Any nonzero value found here was left by an
        // earlier process and is cancelled, so a sleep timer never carries over a process restart.
        val timer = PreferencesHelpers.getLongSetting(
            this,
            R.string.pref_key_sleep_timer_started_timestamp,
            0L
        )
        if (timer != 0L) {
            UserSleepTimerUseCase.cancelSleepTimer(
                this,
                PreferenceManager.getDefaultSharedPreferences(this)
            )
        }
    }

    private fun initPicasso() {
        try {
            // Disk cache limit in bytes: 5 × 1024 × 1024 = 5,242,880.
            val downloader = OkHttp3Downloader(this, 5L * 1024 * 1024)
            val builder = Picasso.Builder(this)
                .downloader(downloader)

            Picasso.setSingletonInstance(builder.build())
        } catch (e: IllegalStateException) {
            Timber.e("Could not customize Picasso downloader, using default parameters")
        }
    }

    private fun initAppSettingsManager() {
        // Startup fails with an Error when the manifest meta-data is unreadable. It also fails
        // with a NullPointerException from !! when either the codename or the app URL key is
        // absent.
        val metaData = metadataBundle
            ?: throw Error("could not access metadata")

        val codename = metaData.getString(getString(R.string.manifest_key_app_def_codename))!!
        val appUrl = metaData.getString(getString(R.string.manifest_key_app_def_app_url))!!

        AppSettingsManager.init(codename, appUrl, appUnlockRepository, appUsageTrackerModule)
        // Geolocation codes are fetched on the IO dispatcher in a fire-and-forget coroutine;
        // nothing waits for the result.
        GlobalScope.launch(Dispatchers.IO) {
            AppSettingsManager.getGeolocationCodes(this@MyApplication)
        }
    }

    private fun initFirstLaunchProperties() {
        // Defaults to true, so a missing key counts as a first launch. The flag is cleared and the
        // launch time stored in milliseconds exactly once.
        val isFirstLaunch = PreferencesHelpers.getBooleanSetting(
            this,
            R.string.pref_key_is_first_launch,
            true
        )
        if (isFirstLaunch) {
            PreferencesHelpers.setBooleanSetting(this, R.string.pref_key_is_first_launch, false)
            PreferencesHelpers.setLongSetting(
                this,
                R.string.pref_key_first_launch_time,
                System.currentTimeMillis()
            )
        }
    }

    private fun initGamesApi() {
        gamesRepository = getGamesApiRepository()

        // GlobalScope.launch with no dispatcher runs on Dispatchers.Default and is not tied to any
        // lifecycle.
        GlobalScope.launch {
            gamesRepository.onAppCreated()
        }

        // Runs on every process start and stop. startGamesApiTracking runs only after
        // onApplicationStart returns, within the same coroutine. Start and stop coroutines are
        // separate, so their order is not guaranteed.
        val lifecycleObserver = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                GlobalScope.launch {
                    gamesRepository.onApplicationStart(this@MyApplication)
                    startGamesApiTracking()
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                GlobalScope.launch {
                    gamesRepository.onApplicationStop(this@MyApplication)
                }
            }
        }

        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
    }

    private fun initConsentAndAdManager() {
        adsConsent = GoogleAdsConsent(this)

        // This one-shot callback preloads consent with the first created activity and then
        // unregisters itself, so later activities do not repeat the preload.
        registerActivityLifecycleCallbacks(object : DefaultActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                this@MyApplication.adsConsent.preloadConsentInfo(activity)
                unregisterActivityLifecycleCallbacks(this)
            }
        })

        initAdManager()
    }

    private fun initAdManager() {
        // metadataBundle is evaluated again here, which means a fresh package manager lookup.
        AdManager.inject(
            application = this,
            adsConsent = adsConsent,
            analyticsManager = analyticsManager,
            metadataBundle = metadataBundle,
            appHarbrApiKey = appHarbrApiKey,
        )

        // Suspends until the consent preload has started. The only preload call in this class is
        // the one made from the first created activity.
        GlobalScope.launch {
            adsConsent.waitForPreloadStarted()

            AdManager.onAdsConsentPreloadStarted()

            // Purchased users skip adapter setup, but the consent bindings and the analytics
            // listener below are still registered.
            if (!appUnlockRepository.isAppPurchased()) {
                initAdAdapters()
            }
            bindAdManagerToCmpChangedEvents()

            observeCmpEventsForAnalytics()
        }

        ProcessLifecycleOwner.get().lifecycle.addObserver(AdManagerLifecycleObserver())
    }

    private fun bindAdManagerToCmpChangedEvents() {
        // Used so that changeConsentForNotGdprUsers runs on the main thread whatever thread
        // delivers the preload callback.
        val mainHandler = Handler(Looper.getMainLooper())

        adsConsent.observePreload(object : PreloadConsentListener {
            override fun onRequestFinished(
                preloadSuccess: Boolean,
                insideConsentRegion: Boolean,
                mustShowForm: Boolean,
            ) {
                // if user is not GDPR, and he's NOT consented yet,
                // show a message saying that consent is not needed and the app will be in personalized mode
                if (!insideConsentRegion) {
                    AdManager.onCmpConsentChanged()

                    // A null flag is treated like false. Only an explicit true skips the automatic
                    // consent, so null or false both post changeConsentForNotGdprUsers(true).
                    if (adsConsent.flagNonPersonalizedAds() != true) {
                        mainHandler.post {
                            adsConsent.changeConsentForNotGdprUsers(true)
                        }
                    }
                }
            }
        })

        adsConsent.addConsentListener(AdsConsentChangeListener())
    }

    private fun observeCmpEventsForAnalytics() {
        // report analytics events
        val isOutsideGdprRegion = !adsConsent.isUserInsideConsentRegion
        val needsUserConsent = AtomicBoolean(AdManager.needsConsent())
        // Users outside the region always start at false. Inside it, the stored TCF consent is
        // used, with null counting as false.
        val didUserConsentPersonalizedAds = if (isOutsideGdprRegion) {
            AtomicBoolean(false)
        } else {
            AtomicBoolean(adsConsent.gdprUserConsentedToTcfPersonalizedAds() ?: false)
        }

        adsConsent.addConsentListener(
            object : AdsConsentListener {
                override fun onCmpPopupDisplayed(triggeredByUser: Boolean) {
                    analyticsManager.cmpPopupDisplayed()

                    if (!adsConsent.needsUserConsent()) {
                        val hadAccepted = !didUserConsentPersonalizedAds.get()

                        if (!triggeredByUser && hadAccepted) {
                            analyticsManager.cmpPopupRepeatedDisplayed()
                        }
                    }
                }

                override fun onCmpConsentChanged(
                    triggeredByUser: Boolean,
                    result: CmpConsentResult
                ) {
                    // Only the first consent change after consent was needed sees true here; every
                    // later change sees false. Repeated-popup events are therefore reported only
                    // for changes after that first one, or when consent was not needed at
                    // registration.
                    val wasNeeded = needsUserConsent.getAndSet(false)
                    reportUserAnalyticsConsent()

                    when (result.adsMode) {
                        AdsMode.PERSONALIZED -> analyticsManager.cmpChosePersonalizedAds()
                        AdsMode.NON_PERSONALIZED -> analyticsManager.cmpChoseNonPersonalizedAds()
                        AdsMode.LIMITED_ADS -> analyticsManager.cmpChoseLimitedAds()
                        AdsMode.NONE -> analyticsManager.cmpChoseUnknown()
                        else -> {}
                    }

                    // The when covers every AdsMode value. PERSONALIZED maps to CONSENTED, and
                    // every other mode maps to REJECTED.
                    analyticsManager.setGdprAllowPersonalizedAds(
                        when (result.adsMode) {
                            AdsMode.PERSONALIZED -> AnalyticsManager2.GdprUserState.CONSENTED
                            AdsMode.NON_PERSONALIZED, AdsMode.LIMITED_ADS, AdsMode.NONE ->
                                AnalyticsManager2.GdprUserState.REJECTED
                        }
                    )

                    // For a change that is not user-triggered and not the first required one, this
                    // reports a repeated accept or reject. It also updates the flag that
                    // onCmpPopupDisplayed reads.
                    if (!wasNeeded && !triggeredByUser) {
                        val newConsented = when (result.adsMode) {
                            AdsMode.PERSONALIZED -> true
                            AdsMode.NON_PERSONALIZED, AdsMode.LIMITED_ADS, AdsMode.NONE -> false
                        }

                        didUserConsentPersonalizedAds.set(newConsented)
                        if (newConsented) {
                            analyticsManager.cmpPopupRepeatedAccepted()
                        } else {
                            analyticsManager.cmpPopupRepeatedRejected()
                        }
                    }
                }

                override fun onConsentChangedOutsideGdpr(allowPersonalizedAds: Boolean) {
                    // do nothing
                }
            }
        )
    }

    /**
     * Fire-and-forget: the caller gets the Job but does not wait for the report.
     */
    private fun reportUserAnalyticsConsent() = GlobalScope.launch {
        runWithCrashlytics(ReportUserAnalyticsConsentAction(this@MyApplication))
    }

    abstract fun getGamesApiRepository(): GamesRepository
    abstract val appHarbrApiKey: String

    abstract fun initGamesApiTracking()

    abstract suspend fun startGamesApiTracking()

    /**
     * coroutineScope returns only after every child launch finishes. An uncaught exception in any
     * child cancels the other children and is rethrown to the caller.
     */
    private suspend fun initAdAdapters() = coroutineScope {
        // Read once before the launches, so the adapter given these values sees one consistent
        // snapshot rather than reading them later.
        val insideGdpr = adsConsent.isUserInsideConsentRegion
        val consentString = adsConsent.cmpConsentString

        listOf(
            launch { initTappx() },
            launch { initHyBid() },
            launch { initIronSource() },
            launch { initAmazonAps() },
            launch { initUnityAds() },
            launch { initAppLovin() },
            launch { initDtExchange() },
            launch {
                initInMobi(
                    insideGdpr = insideGdpr,
                    tcString = consentString,
                )
            },
            launch { initCriteo() },
            launch { initPubmatic() },
            launch { initMintegral() },
            launch { initVungle() },
        ).joinAll()
    }

    /**
     * Uses the same pattern as most adapters below: initialize inside the Crashlytics wrapper,
     * then register a listener. That listener handles both the CMP result and the outside-region
     * boolean.
     */
    internal fun initTappx() {
        runWithCrashlytics {
            TappxInitializer.init(this@MyApplication)
        }

        adsConsent.addConsentListener(object : AdsConsentListener {
            override fun onCmpConsentChanged(
                triggeredByUser: Boolean,
                result: CmpConsentResult,
            ) {
                runWithCrashlytics(
                    TappxConsentChangedAction(
                        application = this@MyApplication,
                        result,
                    )
                )
            }

            override fun onConsentChangedOutsideGdpr(
                allowPersonalizedAds: Boolean,
            ) {
                // Exceptions are recorded to Crashlytics instead of being thrown back into the
                // consent dispatch.
                runCatching {
                    TappxInitializer.updateLegacyConsent(
                        application = this@MyApplication,
                        allowPersonalizedAds,
                    )
                }.onFailure { e ->
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        })
    }

    internal fun initHyBid() {
        runWithCrashlytics {
            HyBidInitializer.init(
                application = this,
                appToken = getString(R.string.hybid_app_token),
            )
        }
        adsConsent.addConsentListener(HyBidConsentListener())
    }

    internal fun initIronSource() {
        runWithCrashlytics {
            IronSourceInitializer.init(
                getString(R.string.ironsource_app_key),
            )
        }

        adsConsent.addConsentListener(IronSourceConsentListener())

        registerActivityLifecycleCallbacks(IronSourceActivityCallbacks())
    }

    /**
     * Slot ids are read from resources before the wrapped init call.
     */
    internal fun initAmazonAps() {
        val appId = getString(R.string.amazon_app_id)
        val amazonBannerPremiumSlot = getString(R.string.amazon_banner_premium_320x50)
        val amazonBannerSlot = getString(R.string.amazon_banner_320x50)
        val amazonInterstitialSlot = getString(R.string.amazon_interstitial)

        runWithCrashlytics {
            AmazonAdsInitializer.init(
                application = this,
                appId = appId,
                amazonBannerPremiumSlot = amazonBannerPremiumSlot,
                amazonBannerSlot = amazonBannerSlot,
                amazonInterstitialSlot = amazonInterstitialSlot,
            )
        }

        adsConsent.addConsentListener(AmazonApsConsentListener())
    }

    internal fun initUnityAds() {
        // No initializer is called here; only a listener is registered. Both handlers run on the
        // IO dispatcher, so the consent dispatch does not wait for them.
        adsConsent.addConsentListener(object : AdsConsentListener {
            override fun onCmpConsentChanged(
                triggeredByUser: Boolean,
                result: CmpConsentResult
            ) {
                GlobalScope.launch(Dispatchers.IO) {
                    onUnityCmpConsentChanged(this@MyApplication, result)
                }
            }

            override fun onConsentChangedOutsideGdpr(
                allowPersonalizedAds: Boolean,
            ) {
                GlobalScope.launch(Dispatchers.IO) {
                    onUnityConsentChangedOutsideGdpr(this@MyApplication, allowPersonalizedAds)
                }
            }
        })
    }

    internal fun initAppLovin() {
        runWithCrashlytics {
            AppLovinInitializer.init(application = this@MyApplication)
        }

        adsConsent.addConsentListener(object : AdsConsentListener {
            override fun onCmpConsentChanged(
                triggeredByUser: Boolean,
                result: CmpConsentResult
            ) {
                runWithCrashlytics(
                    AppLovinConsentChangedAction(
                        application = this@MyApplication,
                        result,
                    )
                )
            }

            override fun onConsentChangedOutsideGdpr(
                allowPersonalizedAds: Boolean,
            ) {
                runCatching {
                    AppLovinInitializer.updateLegacyConsent(
                        application = this@MyApplication,
                        allowPersonalizedAds,
                    )
                }.onFailure { e ->
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        })
    }

    internal fun initInMobi(insideGdpr: Boolean, tcString: String?) {
        runWithCrashlytics(InMobiInitAction(insideGdpr, tcString))

        adsConsent.addConsentListener(object : AdsConsentListener {
            override fun onCmpConsentChanged(
                triggeredByUser: Boolean,
                result: CmpConsentResult
            ) {
                runWithCrashlytics(InMobiConsentChangedAction(result))
            }

            override fun onConsentChangedOutsideGdpr(
                allowPersonalizedAds: Boolean,
            ) {
                runCatching {
                    // Reads the region flag when the callback fires, not the insideGdpr value
                    // given to initInMobi.
                    InMobiInitializer.updateLegacyConsent(
                        insideGdpr = adsConsent.isUserInsideConsentRegion,
                        allowPersonalizedAds,
                    )
                }.onFailure { e ->
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        })
    }

    internal fun initDtExchange() {
        runWithCrashlytics(DtExchangeInitAction)

        adsConsent.addConsentListener(DtExchangeConsentListener())
    }

    internal fun initCriteo() {
        runWithCrashlytics {
            CriteoInitializer.init(
                this,
                "CRITEO_PUBLISHER_ID",
            )
        }

        adsConsent.addConsentListener(CriteoConsentListener())
    }

    internal fun initPubmatic() {
        runWithCrashlytics(PubmaticInitAction)

        adsConsent.addConsentListener(PubmaticConsentListener())
    }

    internal fun initMintegral() {
        runWithCrashlytics(MintegralInitAction)

        adsConsent.addConsentListener(object : AdsConsentListener {
            override fun onCmpConsentChanged(
                triggeredByUser: Boolean,
                result: CmpConsentResult
            ) {
                // Only allowPersonalizedAds is taken from the result; the rest of it is not passed
                // on.
                runWithCrashlytics(
                    MintegralConsentChangedAction(
                        application = this@MyApplication,
                        allowPersonalizedAds = result.allowPersonalizedAds,
                    )
                )
            }

            override fun onConsentChangedOutsideGdpr(
                allowPersonalizedAds: Boolean,
            ) {
                runWithCrashlytics(
                    MintegralLegacyConsentAction(
                        application = this@MyApplication,
                        allowPersonalizedAds = allowPersonalizedAds,
                    )
                )
            }
        })
    }

    internal fun initVungle() {
        runWithCrashlytics(VungleInitAction)

        adsConsent.addConsentListener(VungleConsentListener())
    }

    @Synchronized
    fun sendPlayClickedTrace() {
        if (!AdManager.canLoadInterstitials()) {
            return
        }
        createdToPlayTrace?.apply {
            createdToPlayTrace = null
            stop()
        }
    }

    private fun observeAdManagerEvents() {
        // The trace starts at app creation, so its duration covers the time from creation until
        // sendPlayClickedTrace stops it.
        createdToPlayTrace = Trace.create("APP_CREATED_TO_PLAY_CLICKED_V2").apply { start() }

        // The first onActivityStarted is skipped and never counted. Example: launch activity A
        // starts (skipped, count 0), then B starts (getAndIncrement returns 0, trace sent, count
        // 1), then A stops (count 0). Later 0-to-1 starts call sendPlayClickedTrace again, but a
        // stopped trace is already null.
        val mIsFirstStart = AtomicBoolean(true)
        val mStartedCounts = AtomicInteger(0)

        registerActivityLifecycleCallbacks(object : DefaultActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (mIsFirstStart.getAndSet(false)) {
                    return
                }
                if (mStartedCounts.getAndIncrement() > 0) {
                    return
                }

                this@MyApplication.sendPlayClickedTrace()
            }

            override fun onActivityStopped(activity: Activity) {
                if (mIsFirstStart.get()) {
                    return
                }
                mStartedCounts.decrementAndGet()
            }
        })

        // Each shown or failed interstitial is reported to analytics, and a shown one is also
        // registered with the games repository.
        AdManager.interstitialEvents = object : InterstitialEvents {
            override fun onLoadStart() {
                // Does nothing
            }

            override fun onDisplayed() {
                analyticsManager.adsSawInterstitial()

                gamesRepository.registerInterstitial()
            }

            override fun onShowFailed() {
                analyticsManager.adsShowInterstitialFailed()
            }
        }

        AdManager.onPaidEventListener = this
    }

    private fun setupAppOpenFromBackground() {
        // Counts started activities. isFromBackground becomes true when the count drops to 0 and
        // is never reset. After that, every 0-to-1 start triggers the app-open check. Example: A
        // starts (1), A stops (0, flag set), A starts (1, check runs).
        val startedCount = AtomicInteger(0)
        val isFromBackground = AtomicBoolean(false)
        registerActivityLifecycleCallbacks(object : DefaultActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                val count = startedCount.incrementAndGet()
                if (count == 1 && isFromBackground.get()) {
                    processAppOpenFromBackground(activity)
                }
            }

            override fun onActivityStopped(activity: Activity) {
                val count = startedCount.decrementAndGet()
                if (count <= 0) {
                    isFromBackground.set(true)
                }
            }
        })
    }

    /**
     * The ad shows only when parameters exist, show-on-resume is enabled, and the session count
     * meets the threshold. With a threshold of 3, session 2 shows nothing and session 3 shows the
     * ad.
     */
    internal fun processAppOpenFromBackground(activity: Activity) {
        val sessionsCount = appUsageTrackerModule.sessionsCount

        AdManager.getAppOpenParameters()?.also { appOpenParameters ->
            if (appOpenParameters.isEnabledShowOnResume &&
                sessionsCount >= appOpenParameters.showOnResumeAfterSession
            ) {
                AdManager.showAppOpen(activity, true)
            }
        }
    }

    abstract fun registerAppForegroundEvents()

    private fun reportLocationPermission() {
        val hasLocationCoarse = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val hasLocationFine = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Fine takes precedence, so an app holding both permissions reports "FINE".
        val locationPermission = when {
            hasLocationFine -> "FINE"
            hasLocationCoarse -> "COARSE"
            else -> "REJECTED"
        }

        analyticsManager.setCurrentLocationPermission(locationPermission)
    }

    private fun initBilling() {
        // A missing key gives null here, which is passed on as an empty string.
        val publicKey = metadataBundle?.getString(
            getString(R.string.manifest_key_app_def_billing_public_key)
        )
        billingModule = BillingModule.getComponent(
            context = this@MyApplication,
            appUnlockSkus = appUnlockSkus,
            publicKey = publicKey.orEmpty(),
        )

        // If the purchase is confirmed, the app is marked purchased and ads are torn down.
        // Otherwise the repository records a failed verification.
        billingModule.connect(object : BillingModule.InitListener {
            override fun onInit(appWasPurchased: Boolean) {
                if (appWasPurchased) {
                    Timber.d("connect() wasPurchased=true")
                    appUnlockRepository.purchasedInApp()
                    AdManager.onDestroy()
                } else {
                    Timber.d("connect() wasPurchased=false")
                    appUnlockRepository.purchaseVerificationFailed()
                }
            }
        })

        billingModule.addPurchaseListener(object : BillingModule.PurchaseListener {
            // The subclass hook runs first, then the unlock is recorded and the ad manager is
            // destroyed.
            override fun onAppPurchased(appSkuPrice: AppSkuPrice?, alreadyOwned: Boolean) {
                onCountryRadiosPurchased(appSkuPrice, alreadyOwned)
                appUnlockRepository.purchasedInApp()
                AdManager.onDestroy()
            }
        })
    }

    abstract fun onCountryRadiosPurchased(
        appSkuPrice: AppSkuPrice?,
        alreadyOwned: Boolean
    )

    companion object {
        // Assigned at the start of onCreate; reading it earlier throws
        // UninitializedPropertyAccessException.
        lateinit var sInstance: MyApplication
            private set

        @JvmStatic
        fun getInstance(): MyApplication {
            return this.sInstance
        }

        /** The same instance as [getInstance], for Kotlin property-style callers. */
        val instance: MyApplication
            // Without @JvmName, this getter would compile to getInstance() and clash with the
            // @JvmStatic function above; Java sees it as instance() instead.
            @JvmName("instance") get() = sInstance
    }

    abstract val appUnlockSkus: List<String>

    /**
     * Compared with the running process name, so it must match the main process name for the sleep
     * timer reset to run.
     */
    abstract val applicationId: String
}

/** Leaves a Crashlytics breadcrumb each time the app process comes to the foreground or leaves it. */
private class ProcessLifecycleObserver : DefaultLifecycleObserver {
    /**
     * ProcessLifecycleOwner sends onStart when the first activity starts. It sends onStop shortly
     * after the last activity stops, so quick activity switches do not log a background event.
     */
    override fun onStart(owner: LifecycleOwner) {
        FirebaseCrashlytics.getInstance().log("Process foregrounded")
    }

    override fun onStop(owner: LifecycleOwner) {
        FirebaseCrashlytics.getInstance().log("Process backgrounded")
    }
}
