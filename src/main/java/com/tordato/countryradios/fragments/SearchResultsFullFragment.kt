/*
 * Shows the full list of one kind of search result, either stations or podcasts, taken from a
 * search view model shared across the search navigation graph. From that list the user can play a
 * station, open a podcast, toggle favorites and switch between list and grid layout. onViewCreated
 * reads the content type from the navigation arguments and builds the toolbar and adapter. After a
 * short delay it either navigates back (when the view is restored) or starts observing the view
 * model, whose results, player state, events and UI actions all end in the adapter or in
 * renderUiActions. The media browser connection and a broadcast receiver are tied to onStart and
 * onStop.
 */
package com.tordato.countryradios.fragments

import com.tordato.countryradios.CountryRadiosApplication
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withCreated
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels
import com.garlano.android.fragment.observeOnDestroyView
import com.garlano.android.fragment.viewBinding
import com.garlano.fullstory.FSWrapper
import com.garlano.fullstory.page.FSWrapperPage
import com.garlano.ituner.MyApplication
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.ituner.repositories.search.SearchRepositoryImpl
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.tordato.countryradios.R
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.common.usecases.ClickedPlayUseCase
import com.tordato.countryradios.databinding.CrFragmentSearchResultsFullBinding
import com.tordato.countryradios.screens.common.UiGenericEvent
import com.tordato.countryradios.screens.common.adapters.PlayableAdapters
import com.tordato.countryradios.screens.common.listingtype.ListingTypeMenuController
import com.tordato.countryradios.screens.common.usecases.listingtype.ChangeListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.GetListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingType
import com.tordato.countryradios.screens.search.SearchAdapter
import com.tordato.countryradios.screens.search.SearchUiActions
import com.tordato.countryradios.screens.search.SearchViewModel
import com.tordato.countryradios.screens.search.SearchViewModelFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SearchResultsFullFragment : Fragment() {
    // 1 = stations, 2 = podcasts
    private var contentType = -1

    /**
     * The factory runs only if no instance exists yet in the graph's store, and it reads
     * analyticsManager, so it must not run before onViewCreated assigns that lateinit field.
     */
    val searchViewModel: SearchViewModel by navGraphViewModels(R.id.cr_nav_search_graph) {
        SearchViewModelFactory(
            SearchRepositoryImpl,
            CountryContentRepository(GetLastLocationAny),
            RecentFavoritesUseCase(
                UserContentRepository(), PodcastsRepository, analyticsManager
            ),
            MyApplication.getInstance().gamesRepository
        )
    }

    lateinit var analyticsManager: AnalyticsManager2
    private var fsPage: FSWrapperPage? = null


    lateinit var listingTypeMenuController: ListingTypeMenuController
    private var adapter: SearchAdapter? = null

    var binding: CrFragmentSearchResultsFullBinding by viewBinding()

    /* Player things */
    lateinit var mediaBrowserConnection: MyMediaBrowserConnection
    /**
     * Last known player state, cached so that every list refresh can re-mark the playing item
     * through updateSelected.
     */
    private var isPlaying: Boolean = false
    private var currentPlayable: MediaServiceMediaId? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = CrFragmentSearchResultsFullBinding.inflate(inflater, container, false)
        return binding.root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must come before the first use of searchViewModel below, because creating the view model
        // may read this field.
        analyticsManager = MyApplication.getInstance().analyticsManager
        // Send fs page tracking
        arguments?.let {
            this.contentType = SearchResultsFullFragmentArgs.fromBundle(it).contentType
        }
        // The page is tracked only when the current state already holds a non-blank query;
        // otherwise fsPage stays null and onResume/onPause skip tracking.
        val query = (searchViewModel.searchState.value as? AppAsyncRequest.Success)?.data?.query
        if (!query.isNullOrBlank()) {
            fsPage = FSWrapper.page("Search detail") {
                put("searchTerm", query)
                // title depends on contentType, so this relies on the arguments having been read
                // above.
                put("contentType", title)
            }
        }

        // Created here and connected in onStart, which always runs after onViewCreated, so the
        // lateinit is set by then.
        mediaBrowserConnection = MyMediaBrowserConnection(requireContext(), MediaService2::class.java)

        // Delay the view updater slightly
        lifecycleScope.launch {
            // Waits 100 ms, then runs the block once the lifecycle is at least CREATED.
            delay(100)
            lifecycle.withCreated {
                // A restored fragment is closed by navigating up instead of rebuilding its
                // results; only a fresh one observes the view model.
                if (savedInstanceState != null) {
                    findNavController().navigateUp()
                } else {
                    observeViewModel()
                }
            }

        }

        // Order matters: initToolbar creates listingTypeMenuController and initRecyclerView sets
        // adapter, and updateListUI needs both before it applies the stored listing type.
        initToolbar()
        initRecyclerView()
        updateListUI(isGridModeEnabled)

        // Unmask any sensitive element
        maskFullStoryElements()

    }

    override fun onStart() {
        super.onStart()

        mediaBrowserConnection.connect()
        // Registered here and unregistered in onStop, so broadcasts are handled only while the
        // fragment is started.
        EventsHelper.registerReceiver(
            requireContext(),
            eventsReceiver,
            "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
            "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED"
        )
    }

    override fun onResume() {
        super.onResume()
        // Both calls are skipped when no page was created in onViewCreated.
        fsPage?.started()
    }

    override fun onPause() {
        super.onPause()
        fsPage?.ended()
    }

    override fun onStop() {
        super.onStop()
        EventsHelper.unregisterReceiver(requireContext(), eventsReceiver)
        mediaBrowserConnection.disconnect()
    }

    /**
     * Chosen by contentType: 1 gives the stations label, 2 the podcasts label, anything else an
     * empty string.
     */
    val title: String
        get() = when (contentType) {
            1 -> getString(R.string.TRANS_DRAWER_ROW_STATIONS)
            2 -> getString(R.string.TRANS_DRAWER_ROW_PODCASTS)
            else -> ""
        }


    fun initToolbar() {
        binding.toolbar.apply {
            inflateMenu(R.menu.cr_menu_lists_only)

            setTitle(this@SearchResultsFullFragment.title)
            visibility = View.VISIBLE

            val onClick: () -> Unit = {
                Navigation.findNavController(this).navigateUp()
            }
            setNavigationIcon(R.drawable.cr_grid_action_back)
            setNavigationOnClickListener { onClick() }
            // A tap anywhere on the toolbar, not just the back icon, also navigates up.
            setOnClickListener { onClick() }

            listingTypeMenuController = ListingTypeMenuController(
                menu.findItem(R.id.action_listing_type_list),
                menu.findItem(R.id.action_listing_type_grid)
            ).apply {
                // A menu toggle applies the mode to the adapter at once and persists it through
                // ChangeListingTypeUseCase.
                setChangedListener { isGridEnabled ->
                    adapter?.isGridModeEnabled = isGridEnabled
                    saveListingType(isGridEnabled)
                }
            }
        }

    }

    private fun observeViewModel() {
        val context = requireContext()

        searchViewModel.searchState.observe(viewLifecycleOwner) { searchState ->
            when (searchState) {
                is AppAsyncRequest.Loading -> {
                }
                is AppAsyncRequest.Failed -> {
                    // A failed search clears the list rather than keeping stale results.
                    adapter?.let {
                        it.setItems(context, emptyList())
                        it.updateSelected(isPlaying, currentPlayable)
                    }
                }
                is AppAsyncRequest.Success -> {
                    // Picks the half of the result that this screen shows; for example contentType
                    // 2 shows data.podcasts and ignores data.stations.
                    val items: List<UserSelectable> = when (contentType) {
                        1 -> searchState.data.stations
                        2 -> searchState.data.podcasts
                        else -> throw IllegalArgumentException("Unrecognized search results")
                    }
                    adapter?.let{ adapter ->
                        adapter.setItems(context, items)
                        adapter.updateSelected(isPlaying, currentPlayable)
                    }
                }
            }
        }

        // Each player update is cached first, so later result lists can also re-apply the
        // selection.
        searchViewModel.playerState.observe(viewLifecycleOwner) { playerState ->
            isPlaying = playerState.isPlaying
            currentPlayable = playerState.currentPlayable
            adapter?.updateSelected(isPlaying, currentPlayable)
        }

        searchViewModel.genericEvent.observe(viewLifecycleOwner) { genEvent ->
            when (genEvent) {
                // UserSelectableChanged only redraws the existing rows, while
                // ListPresentationTypeChanged re-reads the stored listing type.
                UiGenericEvent.UserSelectableChanged -> adapter?.updateAllViews()
                UiGenericEvent.ListPresentationTypeChanged -> {
                    listPresentationTypeChanged(isGridModeEnabled)
                }
            }
        }

        // Clicks reach the view model through the adapter listener and come back here as
        // SearchUiActions.
        searchViewModel.searchUiActions.observe(viewLifecycleOwner) { uiAction ->
            renderUiActions(uiAction)
        }


    }


    private val eventsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE" -> {
                    // The preference defaults to true when unset, so rows are redrawn only when it
                    // is explicitly false.
                    val isGridEnabled = PreferencesHelpers.getBooleanSetting(
                        context, R.string.pref_key_best_list_is_grid, true
                    )
                    if (!isGridEnabled) {
                        adapter?.updateAllViews()
                    }
                }
                "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED" -> {
                    // Same handling as the view model's ListPresentationTypeChanged event.
                    listPresentationTypeChanged(isGridModeEnabled)
                }
            }
        }
    }

    /**
     * Maps the stored listing type to a Boolean on each read; requireActivity makes this throw if
     * the fragment is not attached.
     */
    val isGridModeEnabled get() = when (GetListingTypeUseCase(requireActivity().application)) {
        ListingType.LIST -> false
        ListingType.GRID -> true
    }

    /**
     * Used at setup; unlike listPresentationTypeChanged it does not refresh the native ad layout.
     */
    fun updateListUI(useGrid: Boolean) {
        listingTypeMenuController.updateState(useGrid)
        adapter?.isGridModeEnabled = useGrid
    }

    /**
     * Builds a new use case on each call and applies it to the given mode.
     */
    fun saveListingType(isGridModeEnabled: Boolean) = ChangeListingTypeUseCase(
        requireActivity().application, analyticsManager
    ).invoke(isGridModeEnabled)

    /**
     * Keeps the menu, the adapter mode and the native ad layout in step after an outside change of
     * listing type.
     */
    fun listPresentationTypeChanged(isGridModeEnabled: Boolean) {
        listingTypeMenuController.updateState(isGridModeEnabled)
        adapter?.isGridModeEnabled = isGridModeEnabled
        adapter?.refreshLayoutForNativeAds(requireContext())
    }

    fun initRecyclerView() {
        // When the view is destroyed the adapter is released and set to null, so later callbacks
        // that use adapter?. do nothing until a new view builds a new one.
        val adapter = PlayableAdapters.bindSearchAdapter(requireContext(), binding.resultsFullList).apply {
            this@SearchResultsFullFragment.observeOnDestroyView {
                this@SearchResultsFullFragment.adapter?.onDestroy()
                this@SearchResultsFullFragment.adapter = null
            }
            // Starts in list mode; onViewCreated then applies the stored mode through
            // updateListUI.
            isGridModeEnabled = false
            onItemActionListener = (object : SearchAdapter.OnItemActionListener {
                override fun onItemClicked(listId: Int, itemPosition: Int, item: UserSelectable) {
                    searchViewModel.userClickedListItem(itemPosition, item)
                }
                override fun onFavoriteClicked(item: UserSelectable) {
                    searchViewModel.toggleFavorite(item)
                }
            })
        }

        this.adapter = adapter
    }

    /* Ui Actions */

    fun renderUiActions(uiActions: SearchUiActions) {
        when (uiActions) {
            is SearchUiActions.SelectedListItem -> {
                val item = uiActions.item
                // The Podcast branch is tested first, so a podcast opens its detail screen even if
                // it also matches Playable.
                when (item) {
                    is Podcast -> {
                        showPodcastDetail(item)
                    }
                    is Playable -> {
                        // If the media browser has not connected yet there is no controller, and
                        // the click is dropped.
                        mediaBrowserConnection.mediaController?.let {
                            // The extras tag the playback request with SEARCH as its origin.
                            val statsExtras = Bundle(1).apply {
                                putString("tordato.STATISTICS", "SEARCH")
                            }
                            it.transportControls?.playFromMediaId(item.mediaID, statsExtras)
                            // Runs in the fragment's lifecycle scope, so it is cancelled if the
                            // fragment is destroyed first.
                            lifecycleScope.launch { ClickedPlayUseCase(CountryRadiosApplication.instance)() }
                        }
                    }
                }
            }
            // The full list has no "show more".
            is SearchUiActions.ShowMoreResults -> {}
        }
    }

    /**
     * Passes the podcast itself as the navigation argument of the detail screen.
     */
    fun showPodcastDetail(podcast: Podcast) {
        findNavController().navigate(
            SearchResultsFullFragmentDirections.actionSearchResultsFullFragmentToPodcastDetailFragment(podcast)
        )
    }



    /**
     * Only the toolbar is unmasked for FSWrapper recording.
     */
    private fun maskFullStoryElements() {
        FSWrapper.unmask(binding.toolbar)
    }

}
