/*
 * Shows the radio stations of a region chosen in a spinner, as a list or grid, and marks the
 * station that is playing. onViewCreated builds the header, spinner, adapter and media connection,
 * then observes the view model's regions and stations data. onStart and onStop pair up the media
 * browser connection, the broadcast receiver and the purchase listener. The playing state lives in
 * isPlaying and currentPlayable, which the nested listeners update through a weak reference. It is
 * pushed to the adapter on each change and again whenever new stations arrive. The chosen region
 * is kept in preferences and seeds the view model through its factory.
 */
package com.tordato.countryradios.screens.stations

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
import android.widget.AdapterView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.garlano.android.fragment.observeOnDestroyView
import com.garlano.android.fragment.viewBinding
import com.garlano.android.weak
import com.garlano.coreprovider.billing.BillingModule
import com.garlano.coreprovider.billing.model.AppSkuPrice
import com.garlano.fullstory.FSWrapper
import com.garlano.ituner.MyApplication
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.media.service2.session.MediaMetadataUtils
import com.garlano.ituner.media.service2.session.PlaybackStateUtils
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.tordato.countryradios.R
import com.tordato.countryradios.base.customviews.MainActivityDynamicHeader
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.databinding.CrFragmentStationsBinding
import com.tordato.countryradios.screens.common.adapters.PlayableAdapters
import com.tordato.countryradios.screens.common.usecases.listingtype.ChangeListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.GetListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingType
import com.tordato.countryradios.screens.home.tabitem.HomeTabItemAdapter
import com.tordato.countryradios.screens.main.MainActivityViewModel
import java.lang.ref.WeakReference

class StationsFragment : Fragment() {

    /**
     * Shared with the host activity, so search and item clicks are handled by the activity rather
     * than by this fragment.
     */
    private val activityViewModel: MainActivityViewModel by activityViewModels()

    /**
     * The factory runs lazily on first access in onViewCreated, so it reads the stored region id
     * and the already initialised analyticsManager at that moment.
     */
    val viewModel: StationsViewModel by viewModels {
        StationsViewModel.Factory(
            regionId = currentRegionId,
            repository = CountryContentRepository(GetLastLocationAny),
            favoritesUseCase = RecentFavoritesUseCase(
                userContentRepository = UserContentRepository(),
                podcastsRepository = PodcastsRepository,
                analyticsManager = analyticsManager
            )
        )
    }

    /**
     * Assigned in onCreateView; every other binding access happens while the view exists.
     */
    var binding by viewBinding<CrFragmentStationsBinding>()

    /**
     * Both adapters are cleared when the view is destroyed, which is why callbacks reach them
     * through safe calls.
     */
    private var regionsAdapter: RegionSpinnerAdapter? = null
    private var stationsAdapter: HomeTabItemAdapter? = null

    private val analyticsManager = MyApplication.getInstance().analyticsManager

    private val billingModule = MyApplication.getInstance().billingModule

    /**
     * Cached so a stations list that loads after the media connection reports its state can still
     * highlight the playing item.
     */
    private var isPlaying: Boolean = false
    private var currentPlayable: MediaServiceMediaId? = null
    /**
     * Created in onViewCreated, which the fragment lifecycle runs before onStart connects it.
     */
    private lateinit var mediaBrowserConnection: MyMediaBrowserConnection

    /**
     * The first spinner selection after a view is created only sets this flag, so the initial
     * selection is not reported as a user click.
     */
    private var canReportRegionsToAnalytics: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = CrFragmentStationsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Reset for every new view, so a recreated view again skips its first selection event.
        canReportRegionsToAnalytics = false
        initTopButtons()
        initRegionsSpinner()
        initRecyclerView()
        initMediaBrowserConnection()
        observeRegions()
        observeStations()
        maskFullStoryElements()
    }

    override fun onStart() {
        super.onStart()
        mediaBrowserConnection.connect()
        // The receiver hears only these two actions and only between onStart and onStop;
        // eventsReceiver matches the same strings.
        EventsHelper.registerReceiver(
            requireContext(),
            eventsReceiver,
            "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
            "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED",
        )
        // Removed again in onStop, so purchases only trigger reloads while the fragment is
        // started.
        billingModule.addPurchaseListener(purchaseListener)
    }

    override fun onStop() {
        super.onStop()
        mediaBrowserConnection.disconnect()
        EventsHelper.unregisterReceiver(requireContext(), eventsReceiver)
        billingModule.removePurchaseListener(purchaseListener)
    }

    private fun maskFullStoryElements() {
        FSWrapper.unmask(binding.dynamicHeader)
    }

    private fun initTopButtons(): MainActivityDynamicHeader {
        val header: MainActivityDynamicHeader = binding.dynamicHeader

        header.setOnSearchClickListener {
            activityViewModel.userClickedSearchBar()
        }

        val app = requireActivity().application
        val changeListingTypeUseCase = ChangeListingTypeUseCase(
            application = app,
            analyticsManager = analyticsManager,
        )
        // The listener is set before the stored type is restored, and notifyListener is false, so
        // restoring the type does not run the change use case.
        header.listingType.setOnListTypeSelected { changeListingTypeUseCase(it) }
        header.listingType.setListType(
            useGrid = when (GetListingTypeUseCase(app)) {
                ListingType.GRID -> true
                ListingType.LIST -> false
            },
            notifyListener = false
        )

        return header
    }

    /**
     * Defaults to 0 when nothing is stored. The getter tolerates a null context, but the setter
     * needs the fragment attached.
     */
    var currentRegionId: Long
        get() = PreferencesHelpers.getLongSetting(context, R.string.pref_key_cr_current_radio_list, 0)
        set(value) {
            PreferencesHelpers.setLongSetting(requireContext(), R.string.pref_key_cr_current_radio_list, value)
        }

    fun initRegionsSpinner() {
        regionsAdapter = RegionSpinnerAdapter(
            context = requireContext(),
            resource = R.layout.v_best_spinner,
            itemResource = R.layout.v_best_spinner_item,
            textViewId = R.id.tv_text,
        )
        // Drops the adapter with the view so it does not outlive the spinner.
        observeOnDestroyView { regionsAdapter = null }
        binding.regionSpinner.adapter = regionsAdapter
        binding.regionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Selection events can arrive while the fragment is detached; changing the region
                // then is skipped.
                if (!isAdded) return

                if (canReportRegionsToAnalytics) {
                    analyticsManager.clickedRegionList()
                } else {
                    canReportRegionsToAnalytics = true
                }

                // The adapter's item id is used directly as the region id.
                val newRegionId = binding.regionSpinner.getItemIdAtPosition(position)
                // With stored region 5, selecting id 5 rewrites the preference without reloading,
                // while selecting id 7 asks the view model to reload.
                val hasRegionChanged = currentRegionId != newRegionId

                currentRegionId = newRegionId
                if (hasRegionChanged) viewModel.userChangedRegion(newRegionId)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun initRecyclerView() {
        // The helper attaches the adapter to rvRadiosList and returns it, so the click listener
        // below is set on the bound instance.
        stationsAdapter = PlayableAdapters.bindHomeTabItemAdapter(requireContext(), binding.rvRadiosList)
        stationsAdapter?.onItemActionListener = (object : HomeTabItemAdapter.OnItemActionListener<Radio> {
            override fun onFavoriteClicked(item: Radio) {
                viewModel.toggleFavorite(item)
            }

            override fun onItemClicked(item: Radio) {
                sendAnalyticsFirstSessionClick(item)
                activityViewModel.userClickedItem(item, null)
            }

            override fun onItemLongClicked() {}
        })

        binding.rvRadiosList.apply {
            setHasFixedSize(true)
            setItemViewCacheSize(30)
        }

        // Applies the stored grid or list mode before any stations arrive.
        applyAdapterChanges()
        // Lets the adapter release its resources before the reference is dropped with the view.
        observeOnDestroyView { stationsAdapter?.onDestroy().also { stationsAdapter = null } }
    }

    fun initMediaBrowserConnection() {
        // The listeners are static nested classes holding only this weak reference, so the
        // connection does not keep a destroyed fragment alive.
        val weak = weak
        mediaBrowserConnection = MyMediaBrowserConnection(requireContext(), MediaService2::class.java).apply {
            setConnectionListener(ConnectionListener(weak))
            addMediaControllerListener(DataListener(weak))
        }
    }

    private fun applyAdapterChanges() {
        // Returns when the view is gone, for example when a broadcast arrives after the adapter
        // was cleared.
        stationsAdapter ?: return

        // Grid mode is the default when the preference is unset.
        stationsAdapter?.isGridModeEnabled = PreferencesHelpers.getBooleanSetting(
            context,
            R.string.pref_key_best_list_is_grid,
            true
        )

        // The non-null assertion relies on the early return above and on the code running on the
        // same thread in between.
        stationsAdapter!!.refreshLayoutForNativeAds(requireContext())
    }

    private val eventsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action ?: return
            when (action) {
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE" -> {
                    // A user selection update redraws all items only in list mode; grid mode is
                    // left as it is.
                    if (!PreferencesHelpers.getBooleanSetting(this@StationsFragment.context, R.string.pref_key_best_list_is_grid, true)) {
                        stationsAdapter?.updateAllViews()
                    }
                }
                "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED" -> {
                    // The presentation type changed elsewhere, so grid mode and ad layout are read
                    // again from preferences.
                    applyAdapterChanges()
                }
            }
        }
    }

    fun observeRegions() {
        // Bound to the view lifecycle, so updates stop once the binding is gone.
        viewModel.regions.observe(viewLifecycleOwner) { regionsRequest ->
            when (regionsRequest) {
                AppAsyncRequest.Loading -> {
                    binding.pbLoading.visibility = View.VISIBLE
                    binding.tvEmpty.visibility = View.GONE
                    // The region wrapper stays hidden while loading and comes back on success only
                    // when the data has states.
                    binding.regionsWrapper.visibility = View.GONE
                    binding.rvRadiosList.visibility = View.GONE
                }
                is AppAsyncRequest.Success -> {
                    val data = regionsRequest.data
                    binding.regionsWrapper.visibility = if (data.hasStates) View.VISIBLE else View.GONE
                    regionsAdapter?.setItems(data.regions)
                    // -1 means no position to select. Selecting a position can fire
                    // onItemSelected, where the region comparison prevents reloading the same
                    // region.
                    if (data.selectedPosition != -1) {
                        binding.regionSpinner.setSelection(data.selectedPosition, false)
                    }
                }
                is AppAsyncRequest.Failed -> {
                    // A failure keeps the wrapper and the list hidden from the Loading state and
                    // shows the error text instead.
                    binding.pbLoading.visibility = View.GONE
                    binding.tvEmpty.apply {
                        text = getString(R.string.TRANS_DATABASE_ERROR)
                        visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    fun observeStations() {
        // Taken once while the view exists and reused by every later emission.
        val context = requireContext()
        viewModel.stations.observe(viewLifecycleOwner) { stationsRequest ->
            when (stationsRequest) {
                AppAsyncRequest.Loading -> {
                    binding.pbLoading.visibility = View.VISIBLE
                    binding.tvEmpty.visibility = View.GONE
                    binding.rvRadiosList.visibility = View.GONE
                }
                is AppAsyncRequest.Success -> {
                    binding.pbLoading.visibility = View.GONE

                    stationsAdapter?.setItems(context, stationsRequest.data)
                    // setItems replaces the items, so the cached playing state is applied again to
                    // the new list.
                    stationsAdapter?.updateSelected(isPlaying, currentPlayable)

                    // For an empty result the list keeps the hidden state set during Loading and
                    // only the empty message shows.
                    if (stationsRequest.data.isEmpty()) {
                        binding.tvEmpty.apply {
                            text = getString(R.string.TRANS_GENERAL_LIST_EMPTY)
                            visibility = View.VISIBLE
                        }
                    } else {
                        binding.tvEmpty.visibility = View.GONE
                        binding.rvRadiosList.visibility = View.VISIBLE
                    }
                }
                is AppAsyncRequest.Failed -> {
                    binding.pbLoading.visibility = View.GONE
                    binding.tvEmpty.apply {
                        text = getString(R.string.TRANS_DATABASE_ERROR)
                        visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Counts as a first click only while at most one session has been recorded and the tracker has
     * not yet marked the first click as done.
     */
    private fun sendAnalyticsFirstSessionClick(obj: UserSelectable?) {
        val app = MyApplication.getInstance()
        val sessionsCount = app.appUsageTrackerModule.sessionsCount
        if (sessionsCount <= 1 && !app.appUsageTrackerModule.hasExecutedFirstClick()) {
            app.appUsageTrackerModule.disableFirstClick()  // So it's only executed once!
            analyticsManager.firstSessionFirstClickInLegacyStations()
        }
    }

    // region Static classes
    class ConnectionListener(
        private val owner: WeakReference<StationsFragment>
    ) : MyMediaBrowserConnection.ConnectionListener {

        /**
         * Reads the state the controller already holds, so the highlight is correct right after
         * connecting without waiting for a change callback.
         */
        override fun onConnected(controller: MediaControllerCompat) {
            owner.get()?.run {
                this.isPlaying = PlaybackStateUtils.isLoadingOrPlaying(controller.playbackState)
                this.currentPlayable = MediaMetadataUtils.fromMetadataToId(controller.metadata)
                this.stationsAdapter?.updateSelected(this.isPlaying, this.currentPlayable)
            }
        }

        /**
         * Clears the highlight, because no playback information is available without a connection.
         */
        override fun onDisconnected() {
            owner.get()?.run {
                this.isPlaying = false
                this.currentPlayable = null
                this.stationsAdapter?.updateSelected(this.isPlaying, this.currentPlayable)
            }
        }

    }

    class DataListener(
        private val owner: WeakReference<StationsFragment>
    ) : MyMediaBrowserConnection.DataListener {

        /**
         * A metadata change replaces only the playing id; the loading or playing flag keeps its
         * last value.
         */
        override fun onMetadataChanged(metadataCompat: MediaMetadataCompat?) {
            owner.get()?.run {
                this.currentPlayable = MediaMetadataUtils.fromMetadataToId(metadataCompat)
                this.stationsAdapter?.updateSelected(this.isPlaying, this.currentPlayable)
            }
        }

        /**
         * Loading counts as playing here, so the item is highlighted as soon as playback starts
         * loading.
         */
        override fun onPlaybackStateChanged(playbackStateCompat: PlaybackStateCompat?) {
            owner.get()?.run {
                this.isPlaying = PlaybackStateUtils.isLoadingOrPlaying(playbackStateCompat)
                this.stationsAdapter?.updateSelected(this.isPlaying, this.currentPlayable)
            }
        }
    }
    // endregion

    private val purchaseListener = object : BillingModule.PurchaseListener {
        override fun onAppPurchased(price: AppSkuPrice?, restored: Boolean) {
            // Posting to the main looper runs the reload on the main thread, whichever thread
            // calls the listener.
            Handler(Looper.getMainLooper()).post {
                viewModel.reloadStations()
            }
        }
    }

}
