/*
 * Runs the app's main screen: a bottom navigation bar that drives a navigation host, a banner ad
 * slot, and a media browser connection used to start playback. onCreate sets things up in a fixed
 * order. It binds the layout and locks orientation, then checks the survey link and registers the
 * view-model observer. Next it builds the bottom menu from remote config, then inflates the
 * navigation graph, whose start destination is the menu's first item, then creates the media
 * connection and handles the launch intent. Launch and new intents are parsed into AppProxyAction
 * values that select tabs, navigate, or queue a radio in the view model, which plays once a media
 * controller exists. onStart and onStop pair the media connection, the banner ads and the
 * playback-success broadcast receiver.
 */
package com.tordato.countryradios.screens.main

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.MenuItem
import android.view.View
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.onNavDestinationSelected
import androidx.navigation.ui.setupWithNavController
import com.garlano.android.weak
import com.garlano.coreprovider.ads.banners.getAdaptiveBannerSize
import com.garlano.coreprovider.ads.notgdpr.PrivacyPolicy
import com.garlano.coreprovider.consent.AdsConsent
import com.garlano.coreprovider.consent.listeners.PreloadConsentListener
import com.garlano.coreprovider.preferences.AdPreferencesUseCase
import com.garlano.fullstory.FSWrapper
import com.garlano.gamesapi.model.GameBottomMenuType
import com.garlano.gamesapi.repository.GamesRepository
import com.garlano.ituner.MyApplication
import com.garlano.ituner.ad.AdManager
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.billing.BillingUseCase
import com.garlano.ituner.data.APISyncService
import com.garlano.ituner.location.MytunerLocationManager
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.CrNavGraphMainDirections
import com.tordato.countryradios.R
import com.tordato.countryradios.base.ui.SnackbarUtils
import com.tordato.countryradios.common.usecases.ClickedPlayUseCase
import com.tordato.countryradios.databinding.CrActivityMainBinding
import com.tordato.countryradios.notifications.recentcontent.RecentContentAlarmScheduler
import com.tordato.countryradios.parsers.applinks.AppLinksParser
import com.tordato.countryradios.parsers.messaging.RemoteNotificationParser
import com.tordato.countryradios.parsers.model.AppProxyAction
import com.tordato.countryradios.remoteconfig.CountryRadiosUIRemoteConfig
import com.tordato.countryradios.remoteconfig.nearme.NearMePopupLocation
import com.tordato.countryradios.remoteconfig.nearme.shouldRequestLocationPermission
import com.tordato.countryradios.remoteconfig.nearme.toAnalytics
import com.tordato.countryradios.screens.common.tooltips.TooltipUtils
import com.tordato.countryradios.screens.common.tooltips.parsing.TooltipData
import com.tordato.countryradios.screens.common.usecases.listingtype.GetListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingType
import com.tordato.countryradios.screens.datacollection.DataCollectionWarningDialog
import com.tordato.countryradios.screens.datacollection.DataCollectionWarningRemote
import com.tordato.countryradios.screens.survey.RemoteSurveyDialog
import com.tordato.countryradios.usecases.OpenSignalUseCases
import com.tordato.insightcore.InsightCoreWrapper
import com.tordato.bradania.wrapper.BradaNiaWrapper
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Implements DataCollectionWarningDialog.Listener, so the data-collection dialog reports its
 * privacy-policy click and its dismissal through clickedShowPrivacyPolicy and dismissedDialog
 * below.
 */
class MainActivity : AppCompatActivity(), DataCollectionWarningDialog.Listener {

    /**
     * Assigned in onCreate after observeViewModel has registered its observer. The observer only
     * runs once the activity is started, so openSearch finds it set. Any synchronous use earlier
     * in onCreate would throw.
     */
    private lateinit var analytics: AnalyticsManager2
    val viewModel: MainActivityViewModel by viewModels()
    private lateinit var binding: CrActivityMainBinding
    /**
     * Only cleared, in onDestroy through cancelDatabaseUpdate; no subscription is added to it
     * here.
     */
    private val rxDisposable = CompositeDisposable()
    /**
     * Created once in onCreate. Connected in onStart and disconnected in onStop, so its
     * mediaController can be null outside that window; every caller below checks for that.
     */
    private lateinit var connection: MyMediaBrowserConnection

    /**
     * Ensures the location permission is requested at most once per activity instance. It is not
     * saved in the Bundle, so a recreated activity may ask again.
     */
    private var requestedLocationBefore = false

    // region < Lifecycle >
    // -------------------------------------------------------------------------------------------
    private val gamesRepository: GamesRepository by lazy { MyApplication.getInstance().gamesRepository }
    /**
     * Lazy, so the remote UI config is first read when it is used (location popup, consent timing)
     * rather than at construction.
     */
    private val uiRemoteConfig: CountryRadiosUIRemoteConfig by lazy { CountryRadiosApplication.instance.uiRemoteConfig }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Access the decor view before super.onCreate
        window.decorView
        super.onCreate(savedInstanceState)

        binding = CrActivityMainBinding.inflate(this.layoutInflater)
        this.setContentView(binding.root)
        // Tablets and TV follow the sensor in every direction; every other device is kept in
        // portrait.
        val isTabletOrTv = MyApplication.getInstance().isTablet() || MyApplication.getInstance().isAndroidTV()
        this.requestedOrientation =
            if (isTabletOrTv) ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Check if we should show surveys via startup and what they should be
        this.checkFirebaseSurvey(this.intent)

        // Reserves the adaptive banner's pixel height before any ad loads, so content does not
        // jump when the banner appears.
        this.calculateBannerHeight()
        this.observeViewModel()

        this.analytics = MyApplication.getInstance().analyticsManager
        // Starts the sync service one second later, on the lifecycle scope; see
        // startUpdateService.
        this.startUpdateService()

        // The bottom menu must exist before the navigation graph is inflated, because the graph's
        // start destination is taken from the menu's first item.
        this.initBottomMenu()
        this.configureNavigationController()
        // The connection listener calls verifyDeeplinkPlayRadio on connect, so a radio deep link
        // parsed below, before the controller exists, still plays once the service connects. The
        // data listener holds the activity only through a WeakReference.
        this.connection = MyMediaBrowserConnection(this, MediaService2::class.java).also {
            it.setConnectionListener(MainActivityConnectionListener())
            it.addMediaControllerListener(MainActivityDataListener(weak(this)))
        }
        // Sends the user's list-or-grid listing preference to analytics.
        this.reportAnalyticsListingType()

        // Start Banner Ads
        AdManager.onCreate(this)

        // Runs after the menu and the navigation controller are set up, because several actions
        // change the bottom bar's selectedItemId.
        this.verifyUserNavigation(this.intent)

        // Schedules the recent-content notification alarm through the application context.
        RecentContentAlarmScheduler.scheduleSuggestedNotification(this.application)

        // May do nothing on this launch; see the time gate in observeAdsGdprForm.
        this.observeAdsGdprForm()
        BradaNiaWrapper.init(this)
        this.maskFullStoryElements()
    }

    /**
     * Shows the consent popup once the activity is resumed (skipped for paid users)
     */
    suspend fun showConsentPopup() {
        // Paid users never see the consent popup. For everyone else, withResumed suspends until
        // the lifecycle reaches RESUMED and then runs the block, so the popup is never shown to a
        // paused or stopped activity.
        if (AppSettingsManager.isPaid()) return
        withResumed {
            MyApplication.getInstance().adsConsent.loadAndShowConsentPopup(this, false)
        }
    }

    // -------------------------------------------------------------------------------------------

    override fun onNewIntent(intent: Intent) {
        // The new intent is passed directly to both checks; it is not stored with setIntent, so
        // this.intent still holds the launch intent.
        super.onNewIntent(intent)

        // Check if intent has fresh deeplink navigation data
        this.verifyUserNavigation(intent)
        this.checkFirebaseSurvey(intent)
    }

    /**
     * Skips entirely when no first-launch time is stored (-1) or when fewer whole minutes have
     * passed than the remote CMP configuration requires. Otherwise it waits for the consent
     * preload, and only a successful preload schedules the popup handling on the lifecycle scope.
     */
    private fun observeAdsGdprForm() {
        // Wait for the consent preload and handle the consent form once enough time
        // has passed since the first launch
        val adPreferencesUseCase = AdPreferencesUseCase(this.applicationContext)
        val firstLaunchTimestamp = adPreferencesUseCase.getFirstLaunchTimestamp()
        if (firstLaunchTimestamp == -1L) return

        val timeNow = System.currentTimeMillis()
        // Integer division truncates: 150,000 ms since first launch gives 2 minutes, so a remote
        // threshold of 3 would return at the next check.
        val timeSinceFirstLaunchMinutes = (timeNow - firstLaunchTimestamp) / (1000 * 60)

        val cmpConfiguration = uiRemoteConfig.cmpConfiguration
        if (timeSinceFirstLaunchMinutes < cmpConfiguration.timeSinceFirstLaunchMinutes) return

        val ads = MyApplication.getInstance().adsConsent

        // timeNow is captured now, not when the preload finishes, so onRequestFinished receives
        // the time of observation.
        ads.observePreload(object : PreloadConsentListener {
            override fun onRequestFinished(success: Boolean, needsConsent: Boolean, fromCache: Boolean) {
                if (!success) return

                this@MainActivity.lifecycleScope.launch {
                    // The listener's needsConsent is passed as insidePopupConsentRegion and
                    // fromCache as requiresNewPopup; this is a plain positional mapping of the two
                    // flags.
                    this@MainActivity.onRequestFinished(
                        insidePopupConsentRegion = needsConsent,
                        requiresNewPopup = fromCache,
                        adsConsent = ads,
                        currentTime = timeNow,
                        popupConfiguration = cmpConfiguration
                    )
                }

            }
        })
    }

    /**
     * Registers a CmpDialogFinishedListener that holds both the consent object and this activity.
     */
    fun observeCmpDialogFinished(ads: AdsConsent) {
        ads.addConsentListener(CmpDialogFinishedListener(ads, this))
    }

    /**
     * @param[location] Parameter is used to see where we can really request location and check
     * if this spot (other popup locations) is enabled
     */
    fun checkShowLocationPopup(location: NearMePopupLocation) {
        // The flag is set before the request is triggered, so a second call during the same
        // instance returns at once even while the system dialog is still open.
        if (requestedLocationBefore) return
        // Remote config decides from the calling location and the usage tracker whether this
        // location may ask. SHOW_AT_MAIN_ACTIVITY is passed from onStart.
        val shouldRequest = uiRemoteConfig.showNearMePermission().shouldRequestLocationPermission(
            location,
            CountryRadiosApplication.instance.appUsageTrackerModule
        )
        if (shouldRequest) {
            this.requestedLocationBefore = true
            MytunerLocationManager.triggerLocationUpdate(this, REQUEST_CODE_COARSE_LOCATION)
        }
    }

    private fun reportAnalyticsListingType() {
        // Both ListingType values are handled, and they map to useGrid false and true.
        val listingType = GetListingTypeUseCase(this.application)

        when (listingType) {
            ListingType.LIST -> this.analytics.setCurrentListingType(useGrid = false)
            ListingType.GRID -> this.analytics.setCurrentListingType(useGrid = true)
        }
    }

    /**
     * A data URI takes precedence over extras. An http or https scheme is labelled APP_LINKS
     * ("https" also contains "http"), any other scheme DEEP_LINKS, and extras alone
     * PUSH_NOTIFICATION. Only PlayRadio uses this label, as the playback statistics source.
     */
    private fun verifyUserNavigation(intent: Intent?) {
        if (intent == null) return

        val data = intent.data
        val extras = intent.extras
        // A val with no initializer: Kotlin requires each branch of the when below to assign it
        // exactly once.
        val deepLinkAction: String
        val appAction: AppProxyAction? = when {
            data != null -> {
                // Check if this is web landing page link
                val action = AppLinksParser.parse(data)
                deepLinkAction = if (data.scheme?.contains("http", ignoreCase = true) == true) {
                    "APP_LINKS"
                } else {
                    "DEEP_LINKS"
                }
                action
            }

            extras != null -> {
                // Otherwise the launch may come from a push notification
                val targetPush = RemoteNotificationParser.parseLaunchActivity(extras)
                deepLinkAction = "PUSH_NOTIFICATION"
                targetPush
            }

            else -> {
                // An intent with neither data nor extras yields no action, so the empty label is
                // never used.
                deepLinkAction = ""
                null
            }
        }

        if (appAction != null) {
                when (appAction) {
                    AppProxyAction.MenuPodcasts -> {
                        this.binding.crBottombar.selectedItemId = R.id.tab_podcasts
                    }
                    AppProxyAction.MenuStationsOrLocals -> {
                        // Setting an id that is not in the current menu leaves the selection
                        // unchanged. Whichever of the stations or regions tabs exists ends up
                        // selected, and if both exist regions wins because it is set last.
                        this.binding.crBottombar.selectedItemId = R.id.tab_stations
                        this.binding.crBottombar.selectedItemId = R.id.tab_regions
                    }
                    is AppProxyAction.OpenHomeTab -> {
                        // Double hit otherwise it does nothing (already selected).
                        this.binding.crBottombar.selectedItemId = R.id.tab_home
                        // As with stations and regions, whichever of home or nationals is present
                        // stays selected, and nationals wins if both are present.
                        this.binding.crBottombar.selectedItemId = R.id.tab_nationals

                        // Let the view model select the requested home tab
                        val tabKey = appAction.tabKey
                        // This activity's own observer ignores DeeplinkSelectHomeTab, so the tab
                        // key takes effect only wherever else that action is observed.
                        this.viewModel.deeplinkSelectHomeTab(tabKey)
                    }
                    is AppProxyAction.PlayRadio -> {
                        // Only this action receives the APP_LINKS, DEEP_LINKS or PUSH_NOTIFICATION
                        // label computed above.
                        this.loadDeepLinkRadio(appAction, deepLinkAction)
                    }
                    is AppProxyAction.ShowPodcastEpisodes -> {
                        this.loadDeepLinkPodcast(appAction)
                    }
                    AppProxyAction.PresentBuyPro -> {
                        // Starts the purchase flow through the billing module with the
                        // "pro_upgrade" identifier.
                        BillingUseCase.triggerAppPurchase(MyApplication.getInstance().billingModule, this, "pro_upgrade")
                    }
                    else -> {}
                }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the composite disposable and lets AdManager release its resources for this
        // activity.
        this.cancelDatabaseUpdate()
        AdManager.onDestroy()
    }

    override fun onStart() {
        super.onStart()

        // Connecting on each start means the deep-link radio path through onConnected can fire
        // again after the app returns from the background. verifyDeeplinkPlayRadio returns early
        // once the pending data is cleared.
        this.connection.connect()

        // Banner Ads
        AdManager.onStart(this, binding.bannerContainer)

        // Registered on start and unregistered in onStop, so the rater and location popups only
        // follow playback successes while the activity is visible.
        EventsHelper.registerReceiver(this, eventsReceiver, "com.garlano.mytuner.events.PLAYABLE_START_SUCCESS")
        // Guarded by requestedLocationBefore, so this asks at most once per instance even though
        // onStart repeats.
        this.checkShowLocationPopup(NearMePopupLocation.SHOW_AT_MAIN_ACTIVITY)
    }

    override fun onStop() {
        super.onStop()
        EventsHelper.unregisterReceiver(this, eventsReceiver)

        // Banner Ads
        AdManager.onStop()

        // Disconnects after the ad and receiver teardown, mirroring onStart in reverse.
        this.connection.disconnect()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Analytics record a grant, or a rejection only when the system would show a rationale. A
        // denial that needs no rationale is not reported.
        when (requestCode) {
            REQUEST_CODE_COARSE_LOCATION -> {
                MytunerLocationManager.onRequestPermissionsResult(this, permissions, grantResults)
                val locationGranted = MytunerLocationManager.hasCoarseOrFinePermission(this)
                val config = uiRemoteConfig.showNearMePermission()

                when {
                    // Report to analytics as well if the user allowed a permission or not
                    locationGranted -> {
                        this.analytics.permissionLocationGranted(config.popupLocation.toAnalytics())
                    }

                    MytunerLocationManager.needsAnyPermissionRationale(this) -> {
                        this.analytics.permissionLocationRejected(config.popupLocation.toAnalytics())
                    }
                }
            }
        }

        // Update the top data menu consent
        val hasCoarseLocationPermission = grantResults
            .getOrNull(permissions.indexOf(Manifest.permission.ACCESS_COARSE_LOCATION)) == PackageManager.PERMISSION_GRANTED
        val hasFineLocationPermission = grantResults
            .getOrNull(permissions.indexOf(Manifest.permission.ACCESS_FINE_LOCATION)) == PackageManager.PERMISSION_GRANTED

        if (hasCoarseLocationPermission || hasFineLocationPermission) {
            // Passes false, the same value dismissedDialog uses, because this change comes from a
            // permission result and not from the GDPR dialog.
            this.changeTopsMenuConsent(false)
        }
    }

    private fun calculateBannerHeight() {
        val bannerSize = getAdaptiveBannerSize()
        // The container's minimum height is set to the adaptive banner's height for this activity,
        // converted to pixels.
        binding.bannerContainer.minimumHeight = bannerSize.getHeightInPixels(this)
    }
    // endregion

    // region < UI >
    // -------------------------------------------------------------------------------------------
    private fun inflateBottomMenu(useNewMenu: Boolean) {
        // Remote config picks between the nationals menu resource and the legacy one.
        val menuRes =
            if (useNewMenu) R.menu.bottombar_tabs_nationals
            else R.menu.bottombar_tabs_legacy
        this.binding.crBottombar.inflateMenu(menuRes)
        // A null tint list keeps each icon's own colours instead of the bottom bar's tint.
        this.binding.crBottombar.itemIconTintList = null
    }


    private fun initBottomMenu() {
        val bottomBarView = this.binding.crBottombar
        // Read again in showTooltipFavorites, so both places agree on whether the regionals menu
        // is in use for the session.
        val remotePreferences = FirebaseRemoteConfig.getInstance()

        // Get whether this session needs the regional products
        val hasEnabledRegionals = remotePreferences.getBoolean("BETA_REGIONALS_ENABLED")

        // Initialize the UI with the default legacy or regionals menu
        this.inflateBottomMenu(hasEnabledRegionals)
        if (hasEnabledRegionals) {
            // Snapshots the inflated items before the menu is cleared, because the remote order
            // refers to them by position.
            val oldItems = bottomBarView.menu.let { oldMenu ->
                val oldCount = oldMenu.size()
                ArrayList<MenuItem>(oldCount).also {
                    for (i in 0 until oldCount) it.add(oldMenu.getItem(i))
                }
            }
            var hasHome = false
            var hasFavorites = false
            var hasPreferences = false
            var failed = false
            try {
                // Get the menu order
                val menuOrder = remotePreferences
                    .getString("BETA_REGIONALS_MENU_ORDER")
                    .split(",")

                // Re-create the menu and set the elements back again
                // So we basically create a menu as similar to the items as possible
                bottomBarView.menu.clear()
                for (item in menuOrder) {
                    // Empty entries, such as from a trailing comma in "1,2,", are skipped rather
                    // than parsed.
                    if (item.isEmpty()) continue
                    // Entry "2" maps to oldItems[1]. A non-numeric entry, or a position past the
                    // end, throws here and is caught below as a failure.
                    val oldItem = oldItems[item.toInt() - 1]
                    // The group, id, order value, title and icon are copied from the inflated
                    // item. Because the order value is kept, display order follows each item's
                    // original order value, and list position only matters when those values are
                    // equal.
                    bottomBarView.menu.add(oldItem.groupId, oldItem.itemId, oldItem.order, oldItem.title)
                        .let { it.icon = oldItem.icon }

                    // Ensure when we have verified that it has the menu items required
                    when (oldItem.itemId) {
                        R.id.tab_preferences -> { hasPreferences = true }
                        R.id.tab_favorites -> { hasFavorites = true }
                        // Any one of these four tabs is enough to satisfy the main-tab
                        // requirement.
                        R.id.tab_home, R.id.tab_stations, R.id.tab_nationals, R.id.tab_regions -> { hasHome = true }
                    }
                }
            } catch (ex: Exception) {
                failed = true
            }

            // The menu must have at least one main tab (home, stations, nationals or regions),
            // the favorites tab and the preferences tab; otherwise fall back to the default menu
            if (failed || !hasHome || !hasFavorites || !hasPreferences) {
                bottomBarView.menu.clear()
                // The fallback is the same nationals menu that was inflated first, so any bad
                // remote order leaves the default regionals layout.
                this.inflateBottomMenu(useNewMenu = true)
            }
        }

        // Hide the podcasts item if disabled atm
        if (!this.arePodcastsEnabled()) {
            // Runs after any fallback, so the podcasts tab is removed whichever menu ended up
            // inflated.
            bottomBarView.menu.removeItem(R.id.tab_podcasts)
        }

        // Detect when the elements got posted
        this.binding.root.post {
            // Posted so the tooltip setup runs after the root view's pending layout work; the
            // suspend call then runs on the lifecycle scope.
            this.lifecycleScope.launch {
                this@MainActivity.initBottomMenuTooltip()
            }
        }
    }

    private fun configureNavigationController() {
        val navController = findNavController(R.id.nav_host_fragment)

        this.inflateNavigationGraphDynamically(navController)
        // setupWithNavController is called first so its destination-change syncing applies. The
        // item-selected listener set next replaces its click handling.
        this.binding.crBottombar.setupWithNavController(navController)
        this.binding.crBottombar.also { bottomBar ->
            bottomBar.setOnItemSelectedListener {
                // Each tab click is reported to analytics and the games repository before
                // navigating. Returning true marks the item selected whatever
                // onNavDestinationSelected returns.
                this.reportScreen(it.itemId)
                it.onNavDestinationSelected(navController)
                true
            }
            // An empty reselect listener makes tapping the current tab do nothing, instead of the
            // reselection falling through to the selection listener.
            bottomBar.setOnItemReselectedListener { }
        }

        // Override the default back press behavior
        this.onBackPressedDispatcher.addCallback(this, onBackPressed = ConfigureNavigationControllerCallback(navController, this))
    }

    private fun inflateNavigationGraphDynamically(navController: NavController) {
        val navInflater = navController.navInflater
        val inflatedGraph = navInflater.inflate(R.navigation.cr_nav_graph_main)
        // The first menu item's id is used as a graph destination id, so menu ids must match
        // destination ids. For example, a remote order starting with the favorites position makes
        // favorites the start screen.
        inflatedGraph.setStartDestination(this.binding.crBottombar.menu.getItem(0).itemId)
        navController.graph = inflatedGraph
    }
    // endregion

    // region < View Model >
    // -------------------------------------------------------------------------------------------
    private fun observeViewModel() {
        this.viewModel.userActions.observe(this) { userAction ->
            when (userAction) {
                // A null action, such as after the view model resets its value, is ignored.
                null -> {}
                MainActivityViewModel.UserAction.ClickedSearchBar -> {
                    this.openSearch()
                }

                is MainActivityViewModel.UserAction.ClickedItem -> {
                    this.processClickedItem(userAction)
                }

                is MainActivityViewModel.UserAction.DeeplinkSelectHomeTab -> {
                    // Nothing to do here really
                }

                is MainActivityViewModel.UserAction.TooltipHighlightHomeTab -> {
                    // Nothing to do here
                }
            }
        }
    }

    private fun processClickedItem(userAction: MainActivityViewModel.UserAction.ClickedItem) {
        // Podcast is tested before Playable, so an item that is a Podcast always opens its detail
        // screen.
        when (val clicked = userAction.item) {
            is Podcast -> {
                val navController = this.findNavController(R.id.nav_host_fragment)
                val podcastSelected = CrNavGraphMainDirections.actionToPodcastDetailFragment(clicked)
                navController.navigate(podcastSelected)
            }
            is Playable -> {
                // we send to the [MediaService2] the ID of the Station (where all the data is)
                val mediaController = this.connection.mediaController
                // Without a connected controller the click is dropped silently and
                // ClickedPlayUseCase is not called.
                val transportControls = mediaController?.transportControls ?: return
                // The statistics source travels as an extra under "tordato.STATISTICS", the same
                // key verifyDeeplinkPlayRadio uses for deep-link labels.
                val bundle = Bundle(1).also { it.putString("tordato.STATISTICS", userAction.statisticsOpenSource) }
                transportControls.playFromMediaId(clicked.mediaID, bundle)

                // Notify the use case that we clicked to play a radio
                lifecycleScope.launch { ClickedPlayUseCase(CountryRadiosApplication.instance)() }
            }
        }
    }

    private fun openSearch() {
        val appUsageTracker = MyApplication.getInstance().appUsageTrackerModule
        // Only sessions counted as the first (count 0 or 1) report. The first-click event fires
        // once, because disableFirstClick flips the flag hasExecutedFirstClick checks. The
        // any-click event fires on every search during that session.
        if (appUsageTracker.sessionsCount <= 1) {
            if (!appUsageTracker.hasExecutedFirstClick()) {
                appUsageTracker.disableFirstClick()
                this.analytics.firstSessionFirstClickSearch()
            }

            this.analytics.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.Search)
        }

        val navController = this.findNavController(R.id.nav_host_fragment)
        val searchSelected = CrNavGraphMainDirections.actionToSearchFragment()
        navController.navigate(searchSelected)
    }

    // -------------------------------------------------------------------------------------------
    private fun startUpdateService() {
        // If the activity is destroyed within the one-second delay, the lifecycle scope is
        // cancelled and the sync service never starts. ensureActive checks again before the start.
        this.lifecycleScope.launch {
            delay(1000)
            ensureActive()
            val context = this@MainActivity
            val intent = Intent(context, APISyncService::class.java)
            // Uses the application context to start APISyncService as a foreground service.
            ContextCompat.startForegroundService(context.application, intent)
        }
    }

    private fun cancelDatabaseUpdate() {
        this.rxDisposable.clear()
    }
    // endregion

    // region < Listeners >
    // -------------------------------------------------------------------------------------------
    private val eventsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.garlano.mytuner.events.PLAYABLE_START_SUCCESS" -> {
                    this@MainActivity.lifecycleScope.launch {
                        this@MainActivity.showRaterThenLocationPopup()
                    }
                }
            }
        }
    }

    private inner class MainActivityConnectionListener : MyMediaBrowserConnection.ConnectionListener {
        override fun onConnected(controller: MediaControllerCompat) {
            Timber.d("onConnected()")
            // Plays a radio deep link that was loaded before the media service was connected.
            this@MainActivity.verifyDeeplinkPlayRadio()
        }

        override fun onDisconnected() {
            Timber.d("onDisconnected()")
        }
    }

    private class MainActivityDataListener(val activity: WeakReference<MainActivity>) :
        MyMediaBrowserConnection.DataListener {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {}
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {}
    }

    // -------------------------------------------------------------------------------------------
    private fun arePodcastsEnabled(): Boolean {
        // The resource flag is fixed per build configuration, unlike the remote flags used for the
        // menu layout.
        return this.resources.getBoolean(R.bool.cr_podcasts_enabled)
    }

    /**
     * Consent Dialog - Opens the Privacy Policy
     */
    override fun clickedShowPrivacyPolicy() {
        PrivacyPolicy.showScreen(this)
    }

    /**
     * Consent Dialog - DISMISSED - NO CLICK
     */
    override fun dismissedDialog() {
        // Dismissing counts as acceptance: the consent marker is updated and InsightCoreWrapper is
        // told the form was accepted.
        this.changeTopsMenuConsent(false)
        InsightCoreWrapper.onConsentFormAccepted(true)

        // Handle anything required during consent handling (e.g. show Open Signal Permissions Panel)
        GlobalScope.launch(Dispatchers.IO) {
            OpenSignalUseCases.onPrivacyPopupAccepted(this@MainActivity.application)
        }
    }


    /**
     * Updates the consent status on the top data menu info marker
     */
    fun changeTopsMenuConsent(fromGdprDialog: Boolean): Job = GlobalScope.launch {
        applyTopsMenuConsent(fromGdprDialog)
    }

    /**
     * Clicking on the top data menu info marker shows the Dialog
     */
    fun showTopsMenuDialog() {
        DataCollectionWarningRemote.showDynamicDialog(this)
    }
    // endregion

    // region < Deep Links / Links / Push Notifications Parsing >
    // -------------------------------------------------------------------------------------------
    private fun hasMediaSessionControls(): Boolean {
        val controller = this.connection.mediaController
        // True only when connected and the controller exposes transport controls; deep-link
        // playback is dispatched on this condition.
        return controller?.transportControls != null
    }

    /**
     * Processes incoming deep links to play Radios over Mobile
     */
    private fun loadDeepLinkRadio(value: AppProxyAction.PlayRadio, deepLinkActionType: String) {
        // Prepare the observer (do this here so less chance of multiple observers being triggered on orientation changes?)
        this.viewModel.loadRadioDeepLink(value, deepLinkActionType)
        // Whichever path runs first, this observer or onConnected, consumes the pending value
        // through verifyDeeplinkPlayRadio; the other then finds it cleared.
        this.viewModel.deepLinkPlayRadio.observe(this, object : Observer<Pair<String?, RadioDeeplinkInfo>?> {
            override fun onChanged(deeplinkInfo: Pair<String?, RadioDeeplinkInfo>?) {
                // one-time observer - prevents multiple firing of the service on subsequent existing deeplink data
                this@MainActivity.viewModel.deepLinkPlayRadio.removeObserver(this)

                val radioInfo = deeplinkInfo?.second ?: return

                // Verify the deeplink if we have media session connections already
                if (this@MainActivity.hasMediaSessionControls()) {
                    this@MainActivity.verifyDeeplinkPlayRadio()
                }

                // Show the user the prompt to add this
                if (value.addFavorite && !radioInfo.isFavorite) {
                    val snackTitle = this@MainActivity.getString(R.string.TRANS_FAVORITE_ADD_PROMPT, radioInfo.title)
                    SnackbarUtils.showTwoActions(
                        view = this@MainActivity.binding.root,
                        message = snackTitle,
                        duration = Snackbar.LENGTH_INDEFINITE,
                        action1Text = this@MainActivity.getString(R.string.TRANS_LOGOUT_CONFIRMATION_YES),
                        action2Text = this@MainActivity.getString(R.string.TRANS_LOGOUT_CONFIRMATION_NO),
                        onAction1Clicked = {
                             this@MainActivity.viewModel.addRadioToFavorites(radioInfo)
                        },
                        onAction2Clicked = { }
                    )
                }
            }
        })
    }

    private fun verifyDeeplinkPlayRadio() {
        // Reads the pending deep link and clears it in the view model, so one deep link plays once
        // however many callers arrive.
        val deeplinkInfo = this@MainActivity
            .viewModel.deepLinkPlayRadio.value ?: return
        this@MainActivity.viewModel.clearDeeplinkData()

        // we send to the [MediaService2] the ID of the Station (where all the data is)
        val deepLinkActionType = deeplinkInfo.first
        // first is the label such as "DEEP_LINKS"; second carries the radio id and is used to
        // build the media id.
        val radioInfo = deeplinkInfo.second
        val mediaController = this@MainActivity.connection.mediaController
        val transportControls = mediaController?.transportControls ?: return

        // Clear the data of the current intent so we do not run into the same deeplink later
        val currentIntent = this@MainActivity.intent
        currentIntent.data = null
        this@MainActivity.intent = currentIntent

        // Now send to play the radio from deep link intent
        val bundle = bundleOf("tordato.STATISTICS" to deepLinkActionType)
        transportControls.playFromMediaId(
            MediaServiceMediaId.RadioId(radioInfo.id).toMediaSessionId(), bundle
        )

        // Notify the use case that we clicked to play a radio
        lifecycleScope.launch { ClickedPlayUseCase(CountryRadiosApplication.instance)() }
    }

    /**
     * Handles the deeplink pin action for a specific podcast
     */
    private fun loadDeepLinkPodcast(value: AppProxyAction.ShowPodcastEpisodes) {
        // A deep link with no usable podcast id is only logged; nothing is shown.
        val podcastId = value.eitherPodcastID
        if (podcastId != null) {
            this.showDeeplinkPodcast(podcastId)
        } else {
            Timber.d("failed podcast parse")
        }
    }

    private fun showDeeplinkPodcast(podcastId: Long) {
        // Prepare the observer (do this here so less chance of multiple observers being triggered on orientation changes?)
        this.viewModel.loadPodcastInfo(podcastId)
        this.viewModel.podcastInfo.observe(this, object : Observer<PodcastDeeplinkInfo?> {
            override fun onChanged(deeplinkInfo: PodcastDeeplinkInfo?) {
                // one-time observer - prevents multiple firing of the service on subsequent existing deeplink data
                this@MainActivity.viewModel.podcastInfo.removeObserver(this)

                // Show the details of the podcast in the podcast fragment page
                val podcast = deeplinkInfo?.podcast ?: return

                // Cleared only after a podcast arrives, so a null emission leaves the deep-link
                // data untouched.
                this@MainActivity.viewModel.clearDeeplinkData()

                // Click on the podcasts item first, and then go to the podcast
                this@MainActivity.binding.crBottombar
                    .selectedItemId = R.id.tab_podcasts
                val podcastSelected = CrNavGraphMainDirections.actionToPodcastDetailFragment(podcast)
                this@MainActivity.findNavController(R.id.nav_host_fragment).navigate(podcastSelected)

                // Now send a snack suggesting the user can favorite the podcast if required
                // If the user clicks on the action provided, we will directly add the favorite
                if (!deeplinkInfo.isFavorite) {
                    val snackTitle = this@MainActivity.getString(R.string.TRANS_FAVORITE_ADD_PROMPT, podcast.name)
                    SnackbarUtils.showTwoActions(
                        view = this@MainActivity.binding.root,
                        message = snackTitle,
                        duration = Snackbar.LENGTH_INDEFINITE,
                        action1Text = this@MainActivity.getString(R.string.TRANS_LOGOUT_CONFIRMATION_YES),
                        action2Text = this@MainActivity.getString(R.string.TRANS_LOGOUT_CONFIRMATION_NO),
                        onAction1Clicked = {
                            this@MainActivity.viewModel.addPodcastToFavorites(deeplinkInfo)
                        },
                        onAction2Clicked = { }
                    )
                }
            }
        })
    }

    /**
     * Shows the remote survey when the intent carries a survey link
     */
    private fun checkFirebaseSurvey(intent: Intent?) {
        val cleanFirebaseData = intent?.data ?: return
        // Only the "survey" scheme is handled. The survey id is the URI's last path segment, and a
        // URI with no path segment shows nothing.
        val isSurveyParsed = cleanFirebaseData.scheme == "survey"
        if (isSurveyParsed) {
            val surveyId = cleanFirebaseData.lastPathSegment
            if (surveyId != null) {
                RemoteSurveyDialog.newInstance(surveyId)
                    .show(this.supportFragmentManager, "REMOTE_SURVEY")
            }
        }
    }

    /**
     * Switches to the home tab first if needed, so the view model highlight targets the visible
     * home screen.
     */
    fun showTooltipHomeTab(message: String, component: TooltipData.HighlightHomeTab, preferenceName: String) {
        // Ensure we are currently at the home tab to show the tooltip data
        if (binding.crBottombar.selectedItemId != R.id.tab_home) {
            binding.crBottombar.selectedItemId = R.id.tab_home
        }
        this.viewModel.showTooltipHomeTab(message, component, preferenceName)
    }

    fun showTooltipFavorites(message: String, preferenceName: String) {
        val remotePreferences = FirebaseRemoteConfig.getInstance()
        // Get whether this session needs the regional products (and the current bottom menu)
        val hasEnabledRegionals = remotePreferences.getBoolean("BETA_REGIONALS_ENABLED")
        if (hasEnabledRegionals) {
            // The tab view is found by its menu item id. If the view does not exist, the tooltip
            // is skipped.
            val favoritesTab = binding.crBottombar.findViewById<View?>(R.id.tab_favorites) ?: return
            TooltipUtils.showTooltip(
                activity = this,
                message = message,
                icon = R.drawable.icon_favorites_white,
                target = favoritesTab,
                preferenceName = preferenceName,
                onTargetClicked = {
                    binding.crBottombar.selectedItemId = R.id.tab_favorites
                }
            )
        } else {
            // Ensure we are currently at the home tab to show the tooltip data
            if (binding.crBottombar.selectedItemId != R.id.tab_home) {
                binding.crBottombar.selectedItemId = R.id.tab_home
            }
            // With the legacy menu, the home tab is selected and the view model highlights its
            // "FAVORITES" key instead of a bottom tab.
            this.viewModel.showTooltipHomeTab(
                message,
                TooltipData.HighlightHomeTab.tabKey("FAVORITES"),
                preferenceName
            )
        }
    }

    fun showTooltipPodcasts(message: String, preferenceName: String) {
        // Skips the tooltip when the podcasts tab is not in the menu, for example when podcasts
        // are disabled and the item was removed.
        val podcastsTab = binding.crBottombar.findViewById<View?>(R.id.tab_podcasts) ?: return
        TooltipUtils.showTooltip(
            activity = this,
            message = message,
            icon = R.drawable.icon_podcasts_white,
            target = podcastsTab,
            preferenceName = preferenceName
        ) {
            binding.crBottombar.selectedItemId = R.id.tab_podcasts
        }
    }

    fun showTooltipPreferences(message: String, preferenceName: String) {
        // Tapping the tooltip's target selects the preferences tab.
        val podcastsTab = binding.crBottombar.findViewById<View?>(R.id.tab_preferences) ?: return
        TooltipUtils.showTooltip(
            activity = this,
            message = message,
            icon = R.drawable.icon_settings_white,
            target = podcastsTab,
            preferenceName = preferenceName
        ) {
            binding.crBottombar.selectedItemId = R.id.tab_preferences
        }
    }

    fun reportScreen(menuId: Int) {
        // Each known tab records a games-repository click, a per-tab analytics click, and a
        // first-session event when the session count is 1 or less. Home and nationals share the
        // HomeOrNationals first-session category, and an unknown id reports nothing.
        if (menuId == R.id.tab_home) {
            this.gamesRepository.registerBottomMenuClick(GameBottomMenuType.HOME)
            this.analytics.clickedHome()
            if (MyApplication.getInstance().appUsageTrackerModule.sessionsCount <= 1) {
                this.analytics.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.HomeOrNationals)
            }
        } else if (menuId == R.id.tab_stations) {
            this.gamesRepository.registerBottomMenuClick(GameBottomMenuType.STATIONS)
            this.analytics.clickedStations()
            if (MyApplication.getInstance().appUsageTrackerModule.sessionsCount <= 1) {
                this.analytics.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.StationsList)
            }
        } else if (menuId == R.id.tab_nationals) {
            this.gamesRepository.registerBottomMenuClick(GameBottomMenuType.NATIONALS)
            this.analytics.clickedNationals()
            if (MyApplication.getInstance().appUsageTrackerModule.sessionsCount <= 1) {
                this.analytics.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.HomeOrNationals)
            }
        } else if (menuId == R.id.tab_regions) {
            this.gamesRepository.registerBottomMenuClick(GameBottomMenuType.REGIONALS)
            this.analytics.clickedRegionals()
            if (MyApplication.getInstance().appUsageTrackerModule.sessionsCount <= 1) {
                this.analytics.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.RegionList)
            }
        } else if (menuId == R.id.tab_podcasts) {
            this.gamesRepository.registerBottomMenuClick(GameBottomMenuType.PODCASTS)
            this.analytics.clickedPodcasts()
            if (MyApplication.getInstance().appUsageTrackerModule.sessionsCount <= 1) {
                this.analytics.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.Podcasts)
            }
        } else if (menuId == R.id.tab_favorites) {
            this.gamesRepository.registerBottomMenuClick(GameBottomMenuType.FAVORITES)
            this.analytics.clickedFavorites()
            if (MyApplication.getInstance().appUsageTrackerModule.sessionsCount <= 1) {
                this.analytics.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.Favorites)
            }
        } else if (menuId == R.id.tab_preferences) {
            this.gamesRepository.registerBottomMenuClick(GameBottomMenuType.PREFERENCES)
            this.analytics.clickedSettings()
            if (MyApplication.getInstance().appUsageTrackerModule.sessionsCount <= 1) {
                this.analytics.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.Preferences)
            }
        }
    }
    // endregion

    // region < FullStory >
    // -----------------------------------------------------------------------------------------
    private fun maskFullStoryElements() {
        // Masks the banner container in FSWrapper and unmasks the bottom bar and mini-player
        // container.
        FSWrapper.mask(this.binding.bannerContainer)
        FSWrapper.unmask(this.binding.crBottombar)
        FSWrapper.unmask(this.binding.crMiniplayerContainer)
    }
    // endregion
}

/**
 * The request code passed to triggerLocationUpdate and matched in onRequestPermissionsResult. It
 * is private to this file.
 */
private const val REQUEST_CODE_COARSE_LOCATION = 21845
