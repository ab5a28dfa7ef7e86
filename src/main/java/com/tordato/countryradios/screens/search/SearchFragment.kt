/*
 * Runs the search screen: typed text is debounced into SearchViewModel searches, and the view
 * model's state and UI actions drive the progress bar, FullStory page properties, navigation and
 * playback. The view model is scoped to the search navigation graph, and two child
 * SearchResultFragment instances show the station and podcast lists. The media browser connection,
 * the broadcast receiver and the billing purchase listener are registered in onStart and released
 * in onStop. Their callbacks update isPlaying and currentPlayable, or trigger a reload, and
 * updateSelectedItem pushes the playback state to the view model. Observation of the view model is
 * started through verifyObserveViewModel, which runs from two lifecycle paths but registers
 * observers only once per view.
 */
package com.tordato.countryradios.screens.search

import com.tordato.countryradios.CountryRadiosApplication
import com.garlano.android.showKeyboard
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels
import com.garlano.android.weak
import com.garlano.android.fragment.observeOnDestroyView
import com.garlano.android.fragment.viewBinding
import com.garlano.android.hideKeyboard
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
import com.garlano.ituner.repositories.search.SearchRepositoryImpl
import com.garlano.ituner.ui.view.listeners.textChanges
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.countryradios.R
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.common.usecases.ClickedPlayUseCase
import com.tordato.countryradios.databinding.CrFragmentSearchBinding
import com.tordato.countryradios.screens.common.usecases.listingtype.ChangeListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.GetListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingType
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class SearchFragment : Fragment() {
    private val analyticsManager: AnalyticsManager2 by lazy {
        MyApplication.getInstance().analyticsManager
    }

    var binding: CrFragmentSearchBinding by viewBinding()
    ////////////////////

    private val searchViewModel: SearchViewModel by navGraphViewModels(R.id.cr_nav_search_graph) {
        // The view model lives in the back stack entry of cr_nav_search_graph, so it outlives this
        // fragment's view and can be reached by other destinations of that graph; this factory
        // runs only when no instance exists there yet.
        SearchViewModelFactory(
            SearchRepositoryImpl,
            CountryContentRepository(GetLastLocationAny),
            RecentFavoritesUseCase(UserContentRepository(), PodcastsRepository, analyticsManager),
            MyApplication.getInstance().gamesRepository
        )
    }

    /**
     * Guards against registering the LiveData observers twice for the same view; it is reset when
     * the view is destroyed, so a recreated view observes again.
     */
    var isObservingNavGraph: Boolean = false

    // SHOPPING MODULE --> SUBSCRIPTIONS
    private val billingModule: BillingModule by lazy { MyApplication.getInstance().billingModule }
    val purchaseListener = object : BillingModule.PurchaseListener {
        override fun onAppPurchased(appSku: AppSkuPrice?, isRestore: Boolean) {
            // Posting to the main looper makes reloadSearchResults, which reads the view binding,
            // run on the UI thread whichever thread the billing module calls back on.
            Handler(Looper.getMainLooper()).post {
                reloadSearchResults()
            }
        }
    }

    // BROADCAST --> DATA SYNC
    val eventsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only the two actions passed to registerReceiver in onStart are handled; any other
            // action is ignored.
            when (intent.action) {
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE" ->
                    searchViewModel.userSelectableChanged()
                "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED" -> {
                    searchViewModel.listPresentationTypeChanged()
                }
            }
        }
    }

    // DATA FOR LIFECYCLE AND QUALITY
    var fsPage: FSWrapperPage? = null

    // PLAYBACK
    lateinit var mediaBrowserConnection: MyMediaBrowserConnection
    var currentPlayable: MediaServiceMediaId? = null
    var isPlaying: Boolean = false
    /**
     * Holds the fragment weakly, so callbacks that arrive after the fragment is gone do nothing
     * instead of keeping it alive.
     */
    class ConnectionListener(val owner: WeakReference<SearchFragment>) : MyMediaBrowserConnection.ConnectionListener {
        override fun onConnected(controller: MediaControllerCompat) {
            owner.get()?.let { safeOwner ->
                safeOwner.isPlaying = PlaybackStateUtils.isLoadingOrPlaying(controller.playbackState)
                safeOwner.currentPlayable = controller.metadata.let(MediaMetadataUtils::fromMetadataToId)
                safeOwner.updateSelectedItem()
            }
        }
        /**
         * Clearing both fields and forwarding them leaves no list item marked as playing while the
         * service is unreachable.
         */
        override fun onDisconnected() {
            owner.get()?.let { safeOwner ->
                safeOwner.isPlaying = false
                safeOwner.currentPlayable = null
                safeOwner.updateSelectedItem()
            }
        }

    }
    /**
     * Each callback refreshes just one of the two playback fields, but updateSelectedItem always
     * sends both, so the view model sees the latest pair.
     */
    class DataListener(val owner: WeakReference<SearchFragment>) : MyMediaBrowserConnection.DataListener {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            owner.get()?.let { safeOwner ->
                safeOwner.isPlaying = PlaybackStateUtils.isLoadingOrPlaying(state)
                safeOwner.updateSelectedItem()
            }
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            owner.get()?.let { safeOwner ->
                safeOwner.currentPlayable = metadata.let(MediaMetadataUtils::fromMetadataToId)
                safeOwner.updateSelectedItem()
            }
        }
    }
    ////////////////////

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        CrFragmentSearchBinding.inflate(inflater, container, false).run {
            binding = this
            root
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        requireActivity().run {
            // A Lifecycle replays missed events to a new observer, so onCreate fires even if the
            // activity is already created; the observer removes itself so it runs once. This path
            // or the call in onViewCreated, whichever finds both the activity created and the view
            // present, starts observation.
            lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onCreate(owner: LifecycleOwner) {
                    lifecycle.removeObserver(this)
                    verifyObserveViewModel()
                }
            })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The FullStory page is started in onResume and ended in onPause, and it is started again
        // with new properties after each successful search.
        fsPage = FSWrapper.page("Search")

        // A new connection is built for each view; its listeners reference the fragment only
        // weakly.
        mediaBrowserConnection = MyMediaBrowserConnection(requireContext(), MediaService2::class.java)
        mediaBrowserConnection.setConnectionListener(ConnectionListener(this.weak))
        mediaBrowserConnection.addMediaControllerListener(DataListener(this.weak))

        initSearchBox()
        initTopButtons()
        initListFragments()
        verifyObserveViewModel()
        maskFullStoryElements()
    }

    override fun onStart() {
        super.onStart()
        // Connecting here pairs with the disconnect in onStop, so the fragment tracks playback
        // only while visible.
        mediaBrowserConnection.connect()

        EventsHelper.registerReceiver(requireContext(), eventsReceiver,
            "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
            "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED")
        billingModule.addPurchaseListener(purchaseListener)
    }

    override fun onResume() {
        super.onResume()
        fsPage?.started()
    }

    override fun onPause() {
        super.onPause()
        fsPage?.ended()
    }

    override fun onStop() {
        super.onStop()
        // Teardown undoes the registrations made in onStart.
        billingModule.removePurchaseListener(purchaseListener)

        EventsHelper.unregisterReceiver(requireContext(), eventsReceiver)

        mediaBrowserConnection.disconnect()
    }

    fun initSearchBox() {
        val editText = binding.dynamicHeader.editText
        // Only text that stays unchanged for 400 ms is searched, so typing "rock" quickly yields
        // one search, not four. Blank text is dropped, so clearing the box keeps the last results;
        // collection stops when the view's lifecycle ends.
        editText.textChanges()
            .debounce(400)
            .filterNot { it.isNullOrBlank() }
            .onEach { searchTerm ->
                searchViewModel.search(searchTerm.toString(), isReload = false)
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Both the IME search action and a hardware Enter (IME_NULL with an Enter key event) just
        // hide the keyboard and consume the event; the search itself is driven only by the text
        // flow above.
        editText.setOnEditorActionListener { _, actionId, event ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                editText.hideKeyboard()
                handled = true
            } else if (actionId == EditorInfo.IME_NULL && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                editText.hideKeyboard()
                handled = true
            }
            handled
        }

        // The keyboard request runs in a coroutine of the view's lifecycle scope, so it is tied to
        // this view's lifetime.
        viewLifecycleOwner.lifecycleScope.launch {
            editText.showKeyboard()
        }
    }

    fun initTopButtons() {
        binding.dynamicHeader.backButton.setOnClickListener { findNavController().navigateUp() }
        val changeListingTypeUseCase = ChangeListingTypeUseCase(requireActivity().application, analyticsManager)
        // The use case receives the listing type the user selects in the header.
        binding.dynamicHeader.listingType.setOnListTypeSelected(changeListingTypeUseCase::invoke)

        // Maps the stored listing type onto the header's flag: GRID gives true and LIST gives
        // false.
        val useGrid = GetListingTypeUseCase(requireActivity().application).let {
            when (it) {
                ListingType.LIST -> false
                ListingType.GRID -> true
            }
        }
        binding.dynamicHeader.listingType.setListType(useGrid, false)

    }

    /**
     * Observers use viewLifecycleOwner, so a view must exist; the activity must be at least
     * CREATED; and the flag blocks repeat registration.
     */
    internal fun verifyObserveViewModel() {
        if (requireActivity().lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)
            && view != null
            && !isObservingNavGraph
        ) {
            observeViewModel()
            isObservingNavGraph = true
            observeOnDestroyView {
                isObservingNavGraph = false
            }
        }
    }
    private fun observeViewModel() {
        searchViewModel.searchState.observe(viewLifecycleOwner) { requestState ->
            render(requestState)
        }
        searchViewModel.searchUiActions.observe(viewLifecycleOwner) { uiActions ->
            renderUiActions(uiActions)
        }
    }

    /**
     * Example: a query "jazz" with 12 stations and 3 podcasts sets searchTerm="jazz",
     * stationsCount=12, podcastsCount=3, then restarts the page so the new properties are
     * recorded.
     */
    fun reportFullStoryPage(result: SearchViewModel.SearchResultResolved) {
        fsPage?.updateProperties(buildMap<String, Any> {
            put("searchTerm", result.query)
            put("stationsCount", result.stations.size)
            put("podcastsCount", result.podcasts.size)
        })
        fsPage?.started()
    }

    private fun maskFullStoryElements() {
        FSWrapper.unmask(binding.dynamicHeader)
    }

    fun initListFragments() {
        // Content type 1: stations, 2: podcasts
        childFragmentManager.beginTransaction()
            .replace(
                R.id.cr_search_list_stations, SearchResultFragment.newInstance(1))
            .commit()
        // Each list is placed by replace in its own transaction, so a recreated view puts new
        // result fragments into the two containers.
        childFragmentManager.beginTransaction()
            .replace(
                R.id.cr_search_list_podcasts, SearchResultFragment.newInstance(2))
            .commit()
    }

    /**
     * Re-runs the text currently in the box with isReload=true; null or blank text is skipped,
     * matching the filter on typed input.
     */
    fun reloadSearchResults() {
        val query = binding.dynamicHeader.editText.text?.toString()
        if (query != null && query.isNotBlank()) {
            searchViewModel.search(query, isReload = true)
        }
    }

    private fun render(requestState: AppAsyncRequest<SearchViewModel.SearchResultResolved>) {
        // Loading shows the progress bar. Success and Failed both count as a used search in
        // analytics and hide it, but only Success reports to FullStory.
        when (requestState) {
            is AppAsyncRequest.Loading -> {
                binding.pbLoading.isVisible = true
            }
            is AppAsyncRequest.Success -> {
                analyticsManager.usedSearch()
                binding.pbLoading.isVisible = false
                reportFullStoryPage(requestState.data)
            }
            is AppAsyncRequest.Failed -> {
                analyticsManager.usedSearch()
                binding.pbLoading.isVisible = false
            }
        }
    }

    private fun renderUiActions(uiActions: SearchUiActions) {
        when (uiActions) {
            is SearchUiActions.ShowMoreResults -> {
                showFullSearchResults(uiActions.contentType)
            }
            is SearchUiActions.SelectedListItem -> {
                (uiActions.item as? Podcast)?.run {
                    showPodcastDetail(this)
                } ?: (uiActions.item as? Playable)?.let { playable ->
                    mediaBrowserConnection.mediaController?.let { controller ->
                        val extras = Bundle(1)
                        extras.putString("tordato.STATISTICS", "SEARCH")
                        controller.transportControls?.playFromMediaId(playable.mediaID, extras)
                        // Launched in the fragment's lifecycle scope, not the view's, so it is not
                        // tied to the view's lifetime.
                        lifecycleScope.launch { ClickedPlayUseCase(CountryRadiosApplication.instance)() }
                    }
                }
            }
        }
    }

    private fun showPodcastDetail(podcast: Podcast) {
        findNavController().navigate(SearchFragmentDirections.actionSearchFragmentToPodcastDetailFragment(podcast))
    }

    fun showFullSearchResults(contentType: Int) {
        findNavController().navigate(SearchFragmentDirections.actionToSearchResultsFullFragment(contentType))
    }

    /**
     * Sends the current pair of playing flag and media ID, which may be null after a disconnect,
     * so the view model can mark the matching item.
     */
    private fun updateSelectedItem() {
        searchViewModel.playerStateChanged(isPlaying, currentPlayable)
    }
}
