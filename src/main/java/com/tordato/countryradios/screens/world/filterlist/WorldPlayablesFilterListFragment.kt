/*
 * Shows the radios that match a genre id and a country id taken from navigation arguments. A view
 * model loads them, and its Loading, Success and Error states are shown by switching three views.
 * From onStart to onStop the fragment holds a media service connection, a broadcast receiver for
 * two event actions and a billing listener, and onStop removes them in reverse order. The playing
 * flag and the mapped metadata from the connection are cached in two fields and pushed to the
 * adapter, so the playing radio can be marked. Grid or list layout is read from a persistent store
 * and kept in sync between the toolbar menu and the adapter.
 */
package com.tordato.countryradios.screens.world.filterlist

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
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.findNavController
import com.garlano.android.asWeakReference
import com.garlano.android.fragment.autoCleared
import com.garlano.android.fragment.doOnDestroyView
import com.garlano.coreprovider.billing.BillingManager
import com.garlano.coreprovider.billing.model.BillingPurchase
import com.garlano.fullstory.FullStoryTracker
import com.garlano.ituner.BaseApplication
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MediaBrowserConnection
import com.garlano.ituner.media.service2.session.isPlaying
import com.garlano.ituner.media.service2.session.mapMetadata
import com.garlano.ituner.media.service2.session.mapping.MappedMetadata
import com.garlano.ituner.repositories.FavoritesRepository
import com.garlano.ituner.repositories.LocationRepository
import com.garlano.ituner.repositories.UserSelectedRepository
import com.garlano.ituner.usecases.location.LocationUseCase
import com.garlano.ituner.usecases.usercontent.UserContentUseCase
import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.R
import com.tordato.countryradios.base.viewmodel.ViewState
import com.tordato.countryradios.common.usecases.UserPlaybackRequest
import com.tordato.countryradios.databinding.CrFragmentWorldPlayablesFilterListBinding
import com.tordato.countryradios.screens.common.adapters.RadiosAdapterFactory
import com.tordato.countryradios.screens.common.listingtype.ListingTypeMenu
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingChanger
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingType
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingTypeStore
import com.tordato.countryradios.screens.home.tabitem.TabItemAdapter
import java.lang.ref.WeakReference

class WorldPlayablesFilterListFragment : Fragment() {

    companion object {
        /**
         * The receiver reacts to only these two actions, and onStart registers both in one call.
         */
        private const val ACTION_USER_SELECTED_UPDATE = "com.garlano.mytuner.events.USER_SELECTED_UPDATE"
        private const val ACTION_LIST_PRESENTATION_TYPE_CHANGED = "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED"
    }

    /**
     * Set only in onViewCreated, by parsing the string arguments with toLongOrNull, so a missing
     * or non-numeric value stays null and is passed on as null to the view model and the
     * statistics string.
     */
    private var genreId: Long? = null
    private var countryId: Long? = null
    private var title: String? = null

    /**
     * Created in setupRadiosList and released and nulled when the view is destroyed, which is why
     * every use goes through a safe call.
     */
    private var radiosAdapter: TabItemAdapter? = null

    /**
     * The factory lambda runs on first access to viewModel, in observeUiState, and builds its own
     * UserContentUseCase, separate from the lazy userContentUseCase field used for favorite taps.
     */
    private val viewModel: WorldPlayablesFilterListViewModel by viewModels {
        WorldPlayablesFilterListViewModel.Factory(
            LocationRepository(LocationUseCase),
            UserContentUseCase(FavoritesRepository(), UserSelectedRepository, analytics)
        )
    }

    private val analytics by lazy { BaseApplication.getInstance().getAnalyticsManager() }
    private val userContentUseCase by lazy {
        UserContentUseCase(FavoritesRepository(), UserSelectedRepository, analytics)
    }
    private val billing by lazy { BaseApplication.getInstance().getBillingManager() }

    private lateinit var mediaBrowserConnection: MediaBrowserConnection
    private lateinit var listingTypeMenuController: ListingTypeMenu

    /**
     * Both callback classes write these two values; each update path changes one value and reuses
     * the cached other, because state and metadata changes arrive separately.
     */
    private var playbackActive = false
    private var sessionMapping: MappedMetadata? = null

    private var binding: CrFragmentWorldPlayablesFilterListBinding by autoCleared()

    // Billing updates arrive off the main thread; reload the list on the main thread
    private val billingListener = object : BillingManager.Listener {
        override fun onPurchasesUpdated(purchase: BillingPurchase?, isPurchased: Boolean) {
            Handler(Looper.getMainLooper()).post { loadFilteredRadios() }
        }
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                // In grid mode this update is ignored; only list mode refreshes the adapter.
                ACTION_USER_SELECTED_UPDATE -> {
                    if (!isGridListingEnabled()) {
                        radiosAdapter?.refresh()
                    }
                }
                // Re-reads the stored type rather than trusting the event, and applyListingType
                // also rebuilds the adapter layout.
                ACTION_LIST_PRESENTATION_TYPE_CHANGED -> {
                    applyListingType(isGridListingEnabled())
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = CrFragmentWorldPlayablesFilterListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        // mediaBrowserConnection is lateinit and assigned in onViewCreated, which runs before
        // onStart, so this call depends on that lifecycle order.
        mediaBrowserConnection.connect()
        EventsHelper.registerReceiver(requireContext(), broadcastReceiver,
            ACTION_USER_SELECTED_UPDATE,
            ACTION_LIST_PRESENTATION_TYPE_CHANGED
        )
        billing.addListener(billingListener)
    }

    override fun onStop() {
        super.onStop()
        billing.removeListener(billingListener)
        EventsHelper.unregisterReceiver(requireContext(), broadcastReceiver)
        mediaBrowserConnection.disconnect()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no arguments bundle, all three fields keep their null defaults.
        arguments?.let {
            val args = WorldPlayablesFilterListFragmentArgs.fromBundle(it)
            genreId = args.genreId?.toLongOrNull()
            countryId = args.countryId?.toLongOrNull()
            title = args.title
        }

        FullStoryTracker.page("World (filtered radios)") {
            // Properties are added only when both ids are non-null; if either is null, the page is
            // sent with none.
            genreId?.let { gId ->
                countryId?.let { cId ->
                    put("genreId", gId)
                    put("countryId", cId)
                }
            }
        }

        // Uses the application context, and both listeners hold the fragment only through a weak
        // reference, so the connection does not keep it alive and the callbacks do nothing once it
        // is collected.
        mediaBrowserConnection = MediaBrowserConnection(
            view.context.applicationContext,
            MediaService2::class.java
        ).apply {
            setConnectionListener(ConnectionCallbacks(this@WorldPlayablesFilterListFragment.asWeakReference()))
            addControllerListener(MetadataCallback(this@WorldPlayablesFilterListFragment.asWeakReference()))
        }

        // Order matters: setupToolbar creates listingTypeMenuController and setupRadiosList
        // creates the adapter, and both are used by refreshListingType; the observer is attached
        // before the first load so no state is missed.
        setupToolbar(view)
        setupRadiosList()
        refreshListingType(isGridListingEnabled())
        observeUiState()
        loadFilteredRadios()

        analytics.trackWorldFilteredList()
        trackToolbar()
    }

    private fun setupToolbar(view: View) {
        val toolbar = binding.toolbar
        // The navigation icon and a tap anywhere on the toolbar both navigate up.
        val navigateBack = { view.findNavController().navigateUp() }

        toolbar.setNavigationIcon(R.drawable.ic_back)
        toolbar.setNavigationOnClickListener { navigateBack() }
        toolbar.setOnClickListener { navigateBack() }
        toolbar.inflateMenu(R.menu.cr_toolbar_menu)
        toolbar.title = title
        toolbar.menu.findItem(R.id.mi_player).setOnMenuItemClickListener {
            view.findNavController().navigate(R.id.action_WorldPlayablesFilterList_to_dest_player)
            true
        }

        listingTypeMenuController = ListingTypeMenu(
            gridModeMenuItem = toolbar.menu.findItem(R.id.mi_grid_list),
            listModeMenuItem = toolbar.menu.findItem(R.id.mi_dotted_list)
        )
        // A menu toggle by the user changes the adapter mode and persists the choice, but does not
        // call updateLayout the way applyListingType does.
        listingTypeMenuController.setOnGridModeChangedListener(::onGridModeChanged)
        toolbar.visibility = View.VISIBLE
    }

    private fun onGridModeChanged(isGridModeEnabled: Boolean) {
        radiosAdapter?.setGridMode(isGridModeEnabled)
        saveListingType(isGridModeEnabled)
    }

    private fun trackToolbar() {
        FullStoryTracker.trackView(binding.toolbar)
    }

    private fun setupRadiosList() {
        val context = requireContext()
        radiosAdapter = RadiosAdapterFactory.create(context, binding.rvRadiosList).also { adapter ->
            doOnDestroyView {
                radiosAdapter?.release()
                radiosAdapter = null
            }
            adapter.setListener(object : TabItemAdapter.Listener<Radio> {
                override fun onHeaderClick() {
                    // No-op
                }

                override fun onFavoriteClick(item: Radio) {
                    toggleFavorite(item)
                }

                override fun onItemClick(item: Radio) {
                    playRadio(item)
                }

                private fun toggleFavorite(item: Radio) {
                    // The returned value is the new favorite state, so the tracker is told only
                    // when a radio is added, not when it is removed.
                    val isFavorite = userContentUseCase.toggleFavorite(item)
                    if (isFavorite) {
                        CountryRadiosApplication.getInstance().getUserActionsTracker().onFavoriteAdded()
                    }
                }

                private fun playRadio(item: Radio) {
                    // First-session tracking runs even when no controller is available yet, in
                    // which case the tap starts no playback.
                    trackRadioPlayed(item)
                    mediaBrowserConnection.getMediaController()?.let { mediaController ->
                        val extras = Bundle(1)
                        // For example, genreId 12 with no country gives
                        // "WORLD:genre=12|country=null", since a null argument is formatted as the
                        // text null.
                        val stationTextInfo = String.format("WORLD:genre=%s|country=%s", genreId, countryId)
                        extras.putString("tordato.STATISTICS", stationTextInfo)
                        mediaController.transportControls?.playFromMediaId(item.getMediaID(), extras)
                        // The request flag is set only when a play command was sent through a
                        // controller.
                        UserPlaybackRequest.setRequested(true)
                    }
                }
            })
        }
        binding.rvRadiosList.setHasFixedSize(false)
    }

    private fun observeUiState() {
        val context = requireContext()

        viewModel.uiState.observe(viewLifecycleOwner) { state ->
            when (state) {
                is ViewState.Loading -> {
                    // Loading uses isGone, so the spinner takes layout space only in this state;
                    // Success and Error hide it with isInvisible, which keeps its space.
                    binding.loadingView.isGone = false
                    binding.rvRadiosList.isGone = true
                    binding.errorView.isInvisible = true
                }
                is ViewState.Success -> {
                    binding.errorView.isInvisible = true
                    binding.loadingView.isInvisible = true
                    binding.rvRadiosList.isGone = false

                    // The context was captured when observation started, and setItems is skipped
                    // if the adapter has already been released.
                    radiosAdapter?.setItems(context, state.items)
                }
                is ViewState.Error -> {
                    binding.loadingView.isInvisible = true
                    binding.rvRadiosList.isGone = true
                    binding.errorView.isGone = false
                }
            }
        }
    }

    private fun loadFilteredRadios() {
        viewModel.loadRadios(genreId, countryId)
    }

    private fun isGridListingEnabled(): Boolean {
        // The when is exhaustive over ListingType, so a new enum value would stop this from
        // compiling until it is mapped.
        return when (ListingTypeStore.getListingType(requireActivity().application)) {
            ListingType.LIST -> false
            ListingType.GRID -> true
        }
    }

    private fun saveListingType(isGridModeEnabled: Boolean) {
        ListingChanger(requireActivity().application, analytics).change(isGridModeEnabled)
    }

    /**
     * Used for external changes: unlike refreshListingType, it also asks the adapter to update its
     * layout for the new mode.
     */
    private fun applyListingType(isGridModeEnabled: Boolean) {
        listingTypeMenuController.setGridMode(isGridModeEnabled)
        radiosAdapter?.setGridMode(isGridModeEnabled)
        radiosAdapter?.updateLayout(requireContext())
    }

    private fun refreshListingType(isGridModeEnabled: Boolean) {
        listingTypeMenuController.setGridMode(isGridModeEnabled)
        radiosAdapter?.setGridMode(isGridModeEnabled)
    }

    private fun trackRadioPlayed(item: Playable) {
        BaseApplication.getInstance().getUsageTracker().apply {
            // The first-session play event fires at most once: the flag is set right away, so
            // later taps in the same session see hasPlayedInFirstSession as true.
            if (getSessionCount() <= 1 && !hasPlayedInFirstSession()) {
                setPlayedInFirstSession()
                analytics.trackFirstSessionPlay()
            }
        }
    }

    private class ConnectionCallbacks(
        private val owner: WeakReference<WorldPlayablesFilterListFragment>
    ) : MediaBrowserConnection.ConnectionListener {

        /**
         * Seeds both cached values from the controller's current state, so the adapter is correct
         * even before any change callback arrives.
         */
        override fun onConnected(mediaController: MediaControllerCompat) {
            owner.get()?.apply {
                playbackActive = isPlaying(mediaController.playbackState)
                sessionMapping = mapMetadata(mediaController.metadata)
                radiosAdapter?.updatePlayingState(playbackActive, sessionMapping)
            }
        }

        /**
         * Clears the cache so that no item stays marked as playing while disconnected.
         */
        override fun onDisconnected() {
            owner.get()?.apply {
                playbackActive = false
                sessionMapping = null
                radiosAdapter?.updatePlayingState(false, null)
            }
        }
    }

    private class MetadataCallback(
        private val owner: WeakReference<WorldPlayablesFilterListFragment>
    ) : MediaBrowserConnection.ControllerListener {

        /**
         * A metadata change keeps the last known playing flag and only replaces the mapping.
         */
        override fun onMetadataChanged(mediaMetadata: MediaMetadataCompat?) {
            owner.get()?.apply {
                sessionMapping = mapMetadata(mediaMetadata)
                radiosAdapter?.updatePlayingState(playbackActive, sessionMapping)
            }
        }

        /**
         * A state change keeps the last mapping, so the same radio stays marked while it is paused
         * or resumed.
         */
        override fun onPlaybackStateChanged(playbackState: PlaybackStateCompat?) {
            owner.get()?.apply {
                playbackActive = isPlaying(playbackState)
                radiosAdapter?.updatePlayingState(playbackActive, sessionMapping)
            }
        }
    }
}
