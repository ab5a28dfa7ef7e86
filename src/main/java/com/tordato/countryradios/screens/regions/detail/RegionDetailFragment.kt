/*
 * Shows the radio stations of one region, whose id and name come from the navigation arguments, as
 * a list or grid, and highlights the station the media service is playing. The view model loads
 * the region's stations and its request state drives the loading, list and empty views. A media
 * browser connection feeds playback state and metadata into currentPlayable and isPlaying, and
 * each change is pushed to the adapter. The connection, the event broadcast receiver and the
 * purchase listener are attached in onStart and detached in onStop, so they are only active while
 * the fragment is started.
 */
package com.tordato.countryradios.screens.regions.detail

import kotlinx.coroutines.launch
import androidx.lifecycle.lifecycleScope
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
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.Navigation
import com.garlano.android.fragment.observeOnDestroyView
import com.garlano.android.fragment.viewBinding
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
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.ituner.usagetracker.AppUsageTrackerModule
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.R
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.common.usecases.ClickedPlayUseCase
import com.tordato.countryradios.databinding.CrFragmentRegionDetailBinding
import com.tordato.countryradios.screens.common.adapters.PlayableAdapters
import com.tordato.countryradios.screens.common.listingtype.ListingTypeMenuController
import com.tordato.countryradios.screens.common.usecases.listingtype.ChangeListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.GetListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingType
import com.tordato.countryradios.screens.home.tabitem.HomeTabItemAdapter
import java.lang.ref.WeakReference

class RegionDetailFragment : Fragment() {

    private lateinit var mediaBrowserConnection: MyMediaBrowserConnection

    private var fsPage: FSWrapperPage? = null

    var binding: CrFragmentRegionDetailBinding by viewBinding()
    val viewModel: RegionDetailViewModel by viewModels {
        RegionDetailViewModel.Factory(
            CountryContentRepository(GetLastLocationAny),
            RecentFavoritesUseCase(
                UserContentRepository(),
                PodcastsRepository,
                analyticsManager
            )
        )
    }
    private var adapter: HomeTabItemAdapter? = null
    private var regionId: Long? = null
    private var regionName: String? = null

    private var currentPlayable: MediaServiceMediaId? = null
    private var isPlaying = false

    lateinit var listingTypeMenuController: ListingTypeMenuController

    private val favoritesUseCase: RecentFavoritesUseCase by lazy {
        RecentFavoritesUseCase(
            UserContentRepository(),
            PodcastsRepository,
            analyticsManager
        )
    }

    /**
     * Holds the fragment through a weak reference so the connection does not keep a destroyed
     * fragment alive; if the fragment is gone, get() returns null and the callback does nothing.
     */
    class ConnectionListener(private val owner: WeakReference<RegionDetailFragment>) : MyMediaBrowserConnection.ConnectionListener {
        /**
         * Reads the controller's current state on connect, so a station already playing before
         * this screen opened is highlighted at once.
         */
        override fun onConnected(controller: MediaControllerCompat) {
            owner.get()?.apply {
                isPlaying = PlaybackStateUtils.isLoadingOrPlaying(controller.playbackState)
                currentPlayable = MediaMetadataUtils.fromMetadataToId(controller.metadata)
                adapter?.updateSelected(isPlaying, currentPlayable)
            }
        }

        /**
         * Clears both fields so nothing stays highlighted while there is no connection.
         */
        override fun onDisconnected() {
            owner.get()?.apply {
                isPlaying = false
                currentPlayable = null
                adapter?.updateSelected(isPlaying, currentPlayable)
            }
        }
    }

    /**
     * Each callback updates only one of the two playback fields and keeps the other, then passes
     * both to the adapter, so the highlight always reflects the latest metadata and the latest
     * playback state together.
     */
    class DataListener(private val owner: WeakReference<RegionDetailFragment>) : MyMediaBrowserConnection.DataListener {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            owner.get()?.apply {
                currentPlayable = MediaMetadataUtils.fromMetadataToId(metadata)
                adapter?.updateSelected(isPlaying, currentPlayable)
            }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            owner.get()?.apply {
                isPlaying = PlaybackStateUtils.isLoadingOrPlaying(state)
                adapter?.updateSelected(isPlaying, currentPlayable)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Assigned here before onViewCreated reads it; every later binding access depends on this
        // having run.
        binding = CrFragmentRegionDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no arguments, regionId and regionName stay null, so the toolbar has no title and
        // reloadListItems loads nothing.
        arguments?.let {
            val args = RegionDetailFragmentArgs.fromBundle(it)
            regionId = args.argRegionId
            regionName = args.argRegionName
        }
        // Region properties are attached to the page only when both id and name are present.
        fsPage = FSWrapper.page("Local Region") {
            val id = regionId
            val name = regionName
            if (id != null && name != null) {
                put("regionId", id)
                put("regionName", name)
            }
        }

        mediaBrowserConnection =
            MyMediaBrowserConnection(view.context.applicationContext, MediaService2::class.java).apply {
                setConnectionListener(ConnectionListener(weak(this@RegionDetailFragment)))
                addMediaControllerListener(DataListener(weak(this@RegionDetailFragment)))
            }

        // Order matters: initToolbar creates listingTypeMenuController and initRecyclerView
        // creates the adapter, and updateListUI uses both, so it must run after them; observing
        // comes before reloading so the Loading state is not missed.
        initToolbar(view)
        initRecyclerView()
        updateListUI(isGridModeEnabled)
        observeViewModel()
        reloadListItems()

        analyticsManager.viewedRegionDetail()

        maskFullStoryElements()
    }

    /**
     * Each subscription made here has a matching release in onStop.
     */
    override fun onStart() {
        super.onStart()

        mediaBrowserConnection.connect()

        EventsHelper.registerReceiver(
            requireContext(),
            eventsReceiver,
            "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
            "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED"
        )

        billingModule.addPurchaseListener(purchaseListener)
    }

    override fun onResume() {
        super.onResume()
        fsPage?.run { started() }
    }

    override fun onPause() {
        super.onPause()
        fsPage?.run { ended() }
    }

    override fun onStop() {
        super.onStop()

        // Unsubscribe
        billingModule.removePurchaseListener(purchaseListener)
        EventsHelper.unregisterReceiver(requireContext(), eventsReceiver)
        mediaBrowserConnection.disconnect()
    }

    /**
     * Read fresh on every access instead of cached, so the receiver and startup always see the
     * stored listing type.
     */
    private val isGridModeEnabled: Boolean
        get() = when (GetListingTypeUseCase(requireActivity().application)) {
            ListingType.LIST -> false
            ListingType.GRID -> true
        }

    fun initToolbar(view: View) {
        // Both the navigation icon and a tap anywhere on the toolbar go back.
        val navigateBack: () -> Unit = { Navigation.findNavController(view).navigateUp() }

        binding.toolbar.apply {
            setNavigationIcon(R.drawable.cr_grid_action_back)
            setNavigationOnClickListener { navigateBack() }
            setOnClickListener { navigateBack() }
            inflateMenu(R.menu.cr_menu_region_detail)

            title = regionName

            menu.findItem(R.id.action_search).setOnMenuItemClickListener {
                Navigation.findNavController(view)
                    .navigate(R.id.action_to_searchFragment)
                true
            }

            visibility = View.VISIBLE

            listingTypeMenuController = ListingTypeMenuController(
                menu.findItem(R.id.action_listing_type_list),
                menu.findItem(R.id.action_listing_type_grid)
            ).apply {
                // A user toggle changes the adapter's mode immediately and then persists the
                // choice.
                setChangedListener {
                    adapter?.isGridModeEnabled = (it)
                    saveListingType(it)
                }
            }
        }
    }

    private fun initRecyclerView() {
        adapter = PlayableAdapters.bindHomeTabItemAdapter(requireContext(), binding.rvRadiosList)
            .also {
                // When the view is destroyed the adapter is released and set to null; every other
                // use is null-safe, so late playback, event or purchase callbacks become no-ops.
                observeOnDestroyView {
                    adapter?.onDestroy()
                    adapter = null
                }
                it.onItemActionListener = (object :
                    HomeTabItemAdapter.OnItemActionListener<Radio> {
                    override fun onItemClicked(item: Radio) {
                        // The analytics check runs even when the click cannot start playback.
                        sendAnalyticsFirstSessionClick(item)

                        // Playback starts only if the media browser is connected and has a
                        // controller; otherwise the click only counts for analytics.
                        mediaBrowserConnection.mediaController?.let { controller ->
                            val bundle = Bundle(1).also { bundle ->
                                bundle.putString(
                                    "tordato.STATISTICS",
                                    String.format("RADIOLIST:%s", regionId))
                            }

                            controller.transportControls?.playFromMediaId(item.getMediaID(), bundle)

                            lifecycleScope.launch { ClickedPlayUseCase(CountryRadiosApplication.instance)() }
                        }
                    }

                    override fun onItemLongClicked() {}

                    override fun onFavoriteClicked(item: Radio) {
                        // The goal event is sent only when toggleFavoriteSync returns true.
                        if (favoritesUseCase.toggleFavoriteSync(item)) {
                            CountryRadiosApplication.instance
                                .facebookGoalEvents
                                .addedRadioToFavorites()
                        }
                    }
                })
            }
        // False because the item count and layout change when the region data arrives or the
        // listing mode switches.
        binding.rvRadiosList.setHasFixedSize(false)
    }

    private fun observeViewModel() {
        val context = requireContext()
        // Bound to the view lifecycle, so updates stop when the view is destroyed and the binding
        // is not touched afterwards.
        viewModel.detailRequest.observe(viewLifecycleOwner) {
            when (it) {
                is AppAsyncRequest.Loading -> {
                    binding.pbLoading.visibility = View.VISIBLE
                    binding.rvRadiosList.visibility = View.GONE
                    binding.tvEmptyMessage.visibility = View.INVISIBLE
                }
                is AppAsyncRequest.Success -> {
                    binding.tvEmptyMessage.visibility = View.INVISIBLE
                    binding.pbLoading.visibility = View.INVISIBLE
                    binding.rvRadiosList.visibility = View.VISIBLE
                    adapter?.setItems(context, it.data)
                }
                is AppAsyncRequest.Failed -> {
                    binding.pbLoading.visibility = View.INVISIBLE
                    binding.rvRadiosList.visibility = View.GONE
                    binding.tvEmptyMessage.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Used once at startup to sync the menu and adapter with the stored listing type.
     */
    private fun updateListUI(isGridModeEnabled: Boolean) {
        listingTypeMenuController.updateState(isGridModeEnabled)
        adapter?.isGridModeEnabled = (isGridModeEnabled)
    }

    private fun saveListingType(isGridModeEnabled: Boolean) {
        ChangeListingTypeUseCase(requireActivity().application, analyticsManager)
            .invoke(isGridModeEnabled)
    }

    /**
     * Unlike updateListUI, this also refreshes the native ad layout, because the mode can change
     * from elsewhere while the list is already filled.
     */
    private fun listPresentationTypeChanged(isGridModeEnabled: Boolean) {
        listingTypeMenuController.updateState(isGridModeEnabled)
        adapter?.isGridModeEnabled = (isGridModeEnabled)
        adapter?.refreshLayoutForNativeAds(requireContext())
    }

    fun reloadListItems() {
        // Without a region id there is nothing to load, so the view model is never asked.
        val regionId = regionId ?: return
        viewModel.loadDetail(regionId)
    }

    private val eventsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Intents with no action are ignored.
            val action = intent?.action ?: return
            when (action) {
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE" -> {
                    // A selection update only redraws the views in list mode; in grid mode it does
                    // nothing.
                    if (!isGridModeEnabled)
                        adapter?.updateAllViews()
                }
                "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED" -> {
                    listPresentationTypeChanged(isGridModeEnabled)
                }
            }
        }
    }

    private val analyticsManager: AnalyticsManager2 by lazy {
        MyApplication.getInstance().analyticsManager
    }

    private fun sendAnalyticsFirstSessionClick(item: UserSelectable?) {
        val appUsageTrackerModule: AppUsageTrackerModule = MyApplication.getInstance().appUsageTrackerModule
        // Logs the event only in the first session and only if no first click has been recorded;
        // disableFirstClick is called before the event is sent.
        if (appUsageTrackerModule.sessionsCount <= 1
                && !appUsageTrackerModule.hasExecutedFirstClick()
        ) {
            appUsageTrackerModule.disableFirstClick()
            analyticsManager.firstSessionFirstClickInRegions()
        }
    }

    private val billingModule: BillingModule by lazy {
        MyApplication.getInstance().billingModule
    }

    /**
     * Reloads the list on the main thread after a purchase
     */
    private val purchaseListener = object : BillingModule.PurchaseListener {
        // Reloads regardless of isPurchased and ignores skuPrice, so any purchase callback
        // refreshes the list.
        override fun onAppPurchased(skuPrice: AppSkuPrice?, isPurchased: Boolean) {
            Handler(Looper.getMainLooper()).post {
                reloadListItems()
            }
        }
    }

    // FullStory
    private fun maskFullStoryElements() {
        // Unmasks only the toolbar for session recording; the rest of the view keeps its default
        // masking.
        FSWrapper.unmask(binding.toolbar)
    }
}
