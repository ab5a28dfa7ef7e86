/*
 * Shows one home tab's list of playable items and marks the item the media service is currently
 * playing. The tab type is read from the fragment arguments in onCreate and must be set before the
 * view model is first used, because the view model factory and several handlers read it with !!.
 * The view model's items LiveData drives the loading, list and error views. Between onStart and
 * onStop the fragment holds a media browser connection, a broadcast receiver and a billing
 * listener, and these trigger reloads or adapter refreshes. The latest playback state is cached in
 * isPlaying and currentPlayable so that a newly loaded list can mark the playing item again.
 */
package com.tordato.countryradios.screens.home.tabitem

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.garlano.android.fragment.observeOnDestroyView
import com.garlano.android.weak
import com.garlano.coreprovider.billing.BillingModule
import com.garlano.coreprovider.billing.model.AppSkuPrice
import com.garlano.fullstory.FSWrapper
import com.garlano.fullstory.page.FSWrapperPage
import com.garlano.ituner.MyApplication
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.media.service2.session.MediaMetadataUtils
import com.garlano.ituner.media.service2.session.PlaybackStateUtils
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.ituner.repositories.AppContentRepository
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.tordato.countryradios.R
import com.tordato.countryradios.analytics.fullstory.FSConstants
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.databinding.CrFragmentHomeTabItemBinding
import com.tordato.countryradios.screens.common.adapters.PlayableAdapters
import com.tordato.countryradios.screens.main.MainActivityViewModel
import java.lang.ref.WeakReference

class HomeTabItemFragment : Fragment() {

    companion object {
        private const val ARGS_HOME_TAB_TYPE = "HomeTabItemFragment.ARGS_HOME_TAB_TYPE"

        /**
         * Only factory that fills the arguments bundle. onCreate calls requireArguments and uses
         * !!, so a fragment created without this argument throws there.
         */
        fun newInstance(homeTabType: String): HomeTabItemFragment {
            return HomeTabItemFragment().apply {
                arguments = bundleOf(ARGS_HOME_TAB_TYPE to homeTabType)
            }
        }
    }

    private val activityViewModel: MainActivityViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model factory reads this value, so it has to be assigned before viewModel is
        // first accessed. That first access happens in observeViewModel, which runs from
        // onViewCreated.
        homeTabType = requireArguments().getString(ARGS_HOME_TAB_TYPE)!!
    }

    lateinit var binding: CrFragmentHomeTabItemBinding

    var homeTabType: String? = null
    /**
     * The factory runs only once, on first access of the lazy delegate, and it builds new
     * repositories at that point. A single userContentRepository instance is passed to both
     * AppContentRepository and RecentFavoritesUseCase. The factory also touches analyticsManager,
     * so that lazy value is created here as well.
     */
    val viewModel by viewModels<HomeTabItemViewModel> {
        val userContentRepository = UserContentRepository()
        val countryContentRepository = CountryContentRepository(GetLastLocationAny)
        val appContentRepository = AppContentRepository(countryContentRepository, userContentRepository)
        HomeTabItemViewModel.Factory(
            homeTabType!!, MyApplication.getInstance().homeTabsRepository, appContentRepository, RecentFavoritesUseCase(
                userContentRepository,
                PodcastsRepository,
                analyticsManager
            )
        )
    }
    /**
     * Set in configureRecyclerView and cleared when the view is destroyed. Every use goes through
     * ?., so callbacks that arrive when there is no view do nothing.
     */
    private var itemsAdapter: HomeTabItemAdapter? = null

    private var mediaBrowserConnection: MyMediaBrowserConnection? = null
    /**
     * Holds the last playback state reported by the media connection. It is reapplied to the
     * adapter whenever a new list arrives.
     */
    private var isPlaying = false
    private var currentPlayable: MediaServiceMediaId? = null

    private var fsPage: FSWrapperPage? = null

    private val analyticsManager by lazy { MyApplication.getInstance().analyticsManager }
    private val billingModule by lazy { MyApplication.getInstance().billingModule }
    /**
     * The reload is posted to the main looper. This makes loadItems run on the main thread no
     * matter which thread the billing module uses to call back.
     */
    private val purchaseListener = object : BillingModule.PurchaseListener {
        override fun onAppPurchased(price: AppSkuPrice?, restored: Boolean) {
            Handler(Looper.getMainLooper()).post {
                viewModel.loadItems()
            }
        }
    }

    // ======================================================
    // LIFECYCLE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = CrFragmentHomeTabItemBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // If no tab matches the type, fsPage stays null and the FullStory start and end calls in
        // onResume and onPause are skipped.
        val tab = MyApplication.getInstance().homeTabsRepository.getTabWithType(homeTabType!!)
        if (tab != null) {
            fsPage = FSWrapper.page(FSConstants.PAGE_HOME_TAB(tab.name))
        }
        configureRecyclerView()
        // This has to follow configureRecyclerView, because itemsAdapter is only assigned there.
        // Before that the call would do nothing.
        updateAdapterLayout()
        observeViewModel()

        val context = requireContext()
        // Both listeners share a weak reference so the connection doesn't keep the fragment alive
        val weakFragment = weak
        // The connection is only built here. connect and disconnect are called in onStart and
        // onStop, and the listeners fire only while it is connected.
        mediaBrowserConnection = MyMediaBrowserConnection(context, MediaService2::class.java).apply {
            setConnectionListener(ConnectionListener(owner = weakFragment))
            addMediaControllerListener(DataListener(owner = weakFragment))
        }
    }

    override fun onStart() {
        super.onStart()
        mediaBrowserConnection?.connect()
        val context = requireContext()
        // The action list has to stay in sync with the when branches in eventsReceiver. The
        // receiver is unregistered in onStop, which keeps registration and removal paired.
        EventsHelper.registerReceiver(
            context, eventsReceiver,
            "com.garlano.mytuner.events.FINISH_UPDATE_DB",
            "com.garlano.mytuner.events.HOME_TABS_LOADED",
            "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED",
            "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
            "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED"
        )
        // Added in onStart and removed in onStop, so purchases only trigger reloads while the
        // fragment is started.
        billingModule.addPurchaseListener(purchaseListener)
    }

    override fun onResume() {
        super.onResume()
        // Starts the FullStory page on resume and ends it on pause, so the page covers the time
        // the tab is in the foreground.
        fsPage?.started()
    }

    override fun onPause() {
        super.onPause()
        fsPage?.ended()
    }

    override fun onStop() {
        super.onStop()
        mediaBrowserConnection?.disconnect()
        val context = requireContext()
        EventsHelper.unregisterReceiver(context, eventsReceiver)
        billingModule.removePurchaseListener(purchaseListener)
    }

    // ======================================================
    // RECYCLER VIEW CONFIGURATION

    private fun configureRecyclerView() {
        val adapter = binding.rvList.apply {
            setHasFixedSize(true)
            setItemViewCacheSize(30)
        }.let {
            PlayableAdapters.bindHomeTabItemAdapter(requireContext(), recyclerView = it)
        }

        // When the view is destroyed, this detaches the click listener, lets the adapter release
        // its resources and drops the reference. Nothing then points back to the old view.
        observeOnDestroyView {
            itemsAdapter?.onItemActionListener = (null)
            itemsAdapter?.onDestroy()
            itemsAdapter = null
        }

        adapter.onItemActionListener = (object : HomeTabItemAdapter.OnItemActionListener<UserSelectable> {
            override fun onFavoriteClicked(item: UserSelectable) {
                viewModel.toggleFavorite(item)
            }
            override fun onItemLongClicked() { }
            override fun onItemClicked(item: UserSelectable) {
                // The position is found with indexOf on the adapter's current items. It gives the
                // first matching index, or -1 if the item is missing, and it is null only when the
                // adapter is gone.
                processItemClicked(item, itemsAdapter?.getItems()?.indexOf(item))
            }
        })
        this.itemsAdapter = adapter
    }

    fun processItemClicked(item: UserSelectable, position: Int?) {
        sendAnalyticsFirstSessionClick(item, position)
        // For example, tab type COUNTRY_TOP gives the source "HOMETAB:COUNTRY_TOP". An empty type
        // gives null.
        val from = when {
            homeTabType!!.isEmpty() -> null
            else -> "HOMETAB:$homeTabType"
        }
        activityViewModel.userClickedItem(item, from)
    }


    private fun updateAdapterLayout() {
        itemsAdapter?.let { adapter ->
            val isGrid = PreferencesHelpers.getBooleanSetting(context, R.string.pref_key_best_list_is_grid, true)
            adapter.isGridModeEnabled = (isGrid)
            requireContext().let { context ->
                adapter.refreshLayoutForNativeAds(context)
            }
        }
    }

    // ======================================================
    // VIEW MODEL

    private fun observeViewModel() {
        val context = requireContext()
        viewModel.items.observe(viewLifecycleOwner) { request ->
            when (request) {
                is AppAsyncRequest.Loading -> {
                    // While loading, the old items and the selection are cleared, and the spinner
                    // shows over the empty list.
                    binding.pbLoading.isVisible = true
                    binding.tvEmpty.isVisible = false
                    binding.rvList.isVisible = true
                    itemsAdapter?.apply {
                        setItems(context, emptyList())
                        updateSelected(false, null)
                    }
                }
                is AppAsyncRequest.Success -> {
                    binding.pbLoading.isVisible = false

                    binding.tvEmpty.apply {
                        setText(R.string.TRANS_GENERAL_LIST_EMPTY)
                        isVisible = request.data.isEmpty()
                    }
                    itemsAdapter?.apply {
                        setItems(context, request.data)
                        // The list has just been replaced, so the cached playback state is applied
                        // again to mark the playing item.
                        updateSelected(isPlaying, currentPlayable)
                    }
                    binding.rvList.isVisible = true
                }
                is AppAsyncRequest.Failed -> {
                    // On failure the adapter's items are not touched. Only the spinner is hidden
                    // and the error text is shown.
                    binding.pbLoading.isVisible = false
                    binding.tvEmpty.apply {
                        setText(R.string.TRANS_DATABASE_ERROR)
                        isVisible = true
                    }
                }
            }
        }
    }

    // ======================================================
    // ANALYTICS

    fun sendAnalyticsFirstSessionClick(item: UserSelectable, position: Int?) {
        // A null position sends nothing. The index is made 1-based, so raw position 0 is reported
        // as 1 and -1 is reported as 0.
        position?.let { rawPosition ->
            val trueIndex = rawPosition + 1
            // Only these two tab types count as top-station tabs in the analytics events.
            val isTopTab: Boolean = homeTabType == "REGIONAL_APP_COUNTRY_TOP" || homeTabType == "COUNTRY_TOP"
            val appUsageTracker = MyApplication.getInstance().appUsageTrackerModule
            // Everything below runs only while the session count is at most 1. The first-click
            // event is sent only when hasExecutedFirstClick is false, and disableFirstClick is
            // called before it is sent.
            if (appUsageTracker.sessionsCount <= 1) {
                if (!appUsageTracker.hasExecutedFirstClick()) {
                    appUsageTracker.disableFirstClick()
                    if (isTopTab) {
                        analyticsManager.firstSessionFirstClickInTopStations()
                    } else {
                        analyticsManager.firstSessionFirstClickInCustomTab()
                    }
                }
                // In top tabs every first-session click also sends an any-click event carrying the
                // 1-based index. Only Radio and PodcastEpisode items produce this event.
                if (isTopTab) {
                    when (item) {
                        is Radio -> {
                            analyticsManager.firstSessionAnyClick(
                                AnalyticsManager2.FirstSessionClicks.RadioItem(
                                    trueIndex
                                )
                            )
                        }
                        is PodcastEpisode -> {
                            analyticsManager.firstSessionAnyClick(
                                AnalyticsManager2.FirstSessionClicks.PodcastItem(
                                    trueIndex
                                )
                            )
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    // ======================================================
    // MEDIA CONTROLLER

    private class ConnectionListener(
        private val owner: WeakReference<HomeTabItemFragment>
    ) : MyMediaBrowserConnection.ConnectionListener {

        /**
         * On connect, the controller's current state and metadata are read so the list is marked
         * right away. It does not wait for the first change callback.
         */
        override fun onConnected(controller: MediaControllerCompat) {
            owner.get()?.apply {
                isPlaying = PlaybackStateUtils.isLoadingOrPlaying(controller.playbackState)
                currentPlayable = MediaMetadataUtils.fromMetadataToId(controller.metadata)
                itemsAdapter?.updateSelected(isPlaying, currentPlayable)
            }
        }

        /**
         * When the connection drops, the cached state is reset to not playing with no item, which
         * clears the mark in the list.
         */
        override fun onDisconnected() {
            owner.get()?.apply {
                isPlaying = false
                currentPlayable = null
                itemsAdapter?.updateSelected(isPlaying, currentPlayable)
            }
        }
    }

    private class DataListener(
        private val owner: WeakReference<HomeTabItemFragment>
    ) : MyMediaBrowserConnection.DataListener {

        /**
         * A metadata change updates only the current item and keeps the cached isPlaying value.
         */
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            owner.get()?.apply {
                currentPlayable = MediaMetadataUtils.fromMetadataToId(metadata)
                itemsAdapter?.updateSelected(isPlaying, currentPlayable)
            }
        }

        /**
         * A playback state change updates only isPlaying and keeps the cached current item.
         */
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            owner.get()?.apply {
                isPlaying = PlaybackStateUtils.isLoadingOrPlaying(state)
                itemsAdapter?.updateSelected(isPlaying, currentPlayable)
            }
        }
    }

    // ======================================================
    // EVENTS

    private val eventsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent has no action to match, so it is ignored.
            if (intent == null) return
            when (intent.action) {
                "com.garlano.mytuner.events.FINISH_UPDATE_DB",
                "com.garlano.mytuner.events.HOME_TABS_LOADED" -> {
                    viewModel.loadItems()
                }
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE" -> {
                    // This refresh happens only in list mode, that is, when the grid preference is
                    // false. In grid mode the event is ignored.
                    if (!PreferencesHelpers.getBooleanSetting(this@HomeTabItemFragment.context, R.string.pref_key_best_list_is_grid, true)) {
                        itemsAdapter?.updateAllViews()
                    }
                }
                "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED" -> {
                    // The old country's items are cleared first, so they are not shown while the
                    // new country's items load.
                    itemsAdapter?.setItems(requireContext(), emptyList())
                    viewModel.onCountryChanged()
                }
                "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED" -> {
                    // The grid preference has changed, so the adapter's grid mode and ad layout
                    // are applied again.
                    updateAdapterLayout()
                }
            }
        }
    }
}
