/*
 * Shows the world screen as one grid: a row of category entries that open the top-by-genre or
 * top-by-country screens, followed by playables loaded by ListViewModel. List data flows from the
 * view model's viewState into tabAdapter, while media browser callbacks keep isPlaying and
 * sessionMapping current and push them to the same adapter to mark what is playing. onViewCreated
 * builds the header, grid and connection before onStart connects it, registers the broadcast
 * receiver and adds the billing listener. onStop undoes all three in the same pairing.
 */
package com.tordato.countryradios.screens.world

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
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import com.garlano.android.asWeakReference
import com.garlano.android.fragment.autoCleared
import com.garlano.android.fragment.doOnDestroyView
import com.garlano.coreprovider.billing.BillingManager
import com.garlano.coreprovider.billing.model.Purchase
import com.garlano.fullstory.FullStoryTracker
import com.garlano.ituner.ITunerApp
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MediaBrowserConnection
import com.garlano.ituner.media.service2.session.MetadataMapper
import com.garlano.ituner.media.service2.session.PlaybackStateMapper
import com.garlano.ituner.media.service2.session.mapping.SessionPlayable
import com.garlano.ituner.repositories.DiscoverRepository
import com.garlano.ituner.repositories.ListsRepository
import com.garlano.ituner.repositories.UserContentStorage
import com.garlano.ituner.usecases.location.LocationProvider
import com.garlano.ituner.usecases.usercontent.UserContentQueries
import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.garlano.mytuner.dataprovider.helpers.BroadcastsHelper
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.DrawableResources
import com.tordato.countryradios.StringResources
import com.tordato.countryradios.base.customviews.MainActivityDynamicHeader
import com.tordato.countryradios.base.ui.WrapContentGridLayoutManager
import com.tordato.countryradios.base.viewmodel.ViewState
import com.tordato.countryradios.databinding.CrFragmentWorldPlayablesBinding
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingChanger
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingType
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingTypeStore
import com.tordato.countryradios.screens.home.tabitem.TabItemAdapter
import com.tordato.countryradios.screens.main.MainViewModel
import java.lang.ref.WeakReference

class WorldPlayablesFragment : Fragment() {
    /**
     * Assigned in onCreateView; every access below happens from view lifecycle callbacks or
     * observers tied to the view.
     */
    private var binding: CrFragmentWorldPlayablesBinding by autoCleared()

    private val playablesViewModel: MainViewModel by activityViewModels()

    /**
     * The factory lambda runs on first access of listViewModel, after construction, so
     * analyticsTracker is already initialised even though it is declared further down.
     */
    private val listViewModel: ListViewModel by viewModels {
        ListViewModel.Factory(
            ListsRepository(LocationProvider),
            UserContentQueries(DiscoverRepository(), UserContentStorage, analyticsTracker)
        )
    }

    /**
     * Last known session state is cached here so a fresh Success list can be highlighted at once
     * (see observeViewState) without waiting for the next media callback.
     */
    private var isPlaying: Boolean = false
    /**
     * Assigned in setupMediaConnection from onViewCreated, which the fragment lifecycle runs
     * before onStart calls connect(); each new view gets a new connection.
     */
    private lateinit var mediaBrowserConnection: MediaBrowserConnection
    /**
     * Nulled when the view is destroyed, so late broadcasts or media callbacks then become no-ops
     * through the safe calls.
     */
    private var tabAdapter: TabItemAdapter<Playable>? = null
    private var sessionMapping: SessionPlayable? = null
    private val analyticsTracker = ITunerApp.getInstance().analyticsManager
    private val billingManager = ITunerApp.getInstance().billingManager

    private val billingListener = object : BillingManager.Listener {
        override fun onBillingUpdated(purchase: Purchase?, isActive: Boolean) {
            // Posting to the main looper keeps reload() on the main thread whatever thread
            // delivered the billing update.
            Handler(Looper.getMainLooper()).post { listViewModel.reload() }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        binding = CrFragmentWorldPlayablesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        analyticsTracker.onWorldScreenResumed()
    }

    override fun onStart() {
        super.onStart()
        mediaBrowserConnection.connect()
        // Listens for two actions handled in broadcastReceiver; unregistered in onStop so it is
        // active only while the fragment is started.
        BroadcastsHelper.registerReceiver(
            requireContext(), broadcastReceiver, "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
            "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED"
        )
        billingManager.addListener(billingListener)
    }

    override fun onStop() {
        super.onStop()
        mediaBrowserConnection.disconnect()
        BroadcastsHelper.unregisterReceiver(requireContext(), broadcastReceiver)
        billingManager.removeListener(billingListener)
    }

    /**
     * setupRecyclerView must precede observeViewState so tabAdapter exists when the first state is
     * delivered, and setupMediaConnection must run before onStart touches the lateinit connection.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        FullStoryTracker.logScreen("World")
        setupHeader()
        setupRecyclerView()
        setupMediaConnection()
        observeViewState()
        attachFullStory()
    }

    private fun onSearchClick(view: View) {
        playablesViewModel.openSearch()
    }

    private fun setupHeader(): MainActivityDynamicHeader {
        val listHeader = binding.dynamicHeader
        listHeader.setOnSearchClickListener(::onSearchClick)

        val listingChanger = ListingChanger(requireActivity().application, analyticsTracker)
        listHeader.listingType.onListTypeSelected = { isGridType -> listingChanger.change(isGridType) }
        // Restores the stored listing type; the when is exhaustive over ListingType, so a new enum
        // value will fail to compile here.
        val shouldBeGrid = when (ListingTypeStore.load(requireActivity().application)) {
            ListingType.LIST -> false
            ListingType.GRID -> true
        }
        // Header selections afterwards go to ListingChanger, which persists the choice.
        listHeader.listingType.setGridSelected(shouldBeGrid, false)

        return listHeader
    }

    private fun setupRecyclerView() {
        val context = requireContext()

        val remoteConfig = CountryRadiosApplication.getInstance().remoteConfig
        // The non-null assertion throws if the drawable cannot be resolved.
        val iconResult = AppCompatResources.getDrawable(context, DrawableResources.tab_item_icon)!!

        val concatAdapter = ConcatAdapter()

        // Only the two top-list categories navigate; any other WorldCategory is ignored.
        val callback: (WorldCategory) -> Unit = { entry ->
            val navController = findNavController()
            when (entry) {
                WorldCategory.TOP_BY_GENRE -> navController.navigate(WorldPlayablesFragmentDirections.actionTopByGenre())
                WorldCategory.TOP_BY_COUNTRY -> navController.navigate(WorldPlayablesFragmentDirections.actionTopByCountry())
                else -> {}
            }
        }
        concatAdapter.addAdapter(WorldCategoriesAdapter(callback))

        val adapter = TabItemAdapter<Playable>(
            iconResult,
            remoteConfig.columnsNum,
            remoteConfig.trendingCountryItemStyle,
            remoteConfig.trendingGenreItemStyle,
            remoteConfig.itemSizing
        )
        tabAdapter = adapter

        adapter.setListener(object : TabItemAdapter.Listener<Playable> {
            override fun onHeaderAction() {}

            override fun onItemAction(item: Playable) {
                listViewModel.onItemAction(item)
            }

            override fun onItemClick(item: Playable) {
                trackPlayback(item)
                playablesViewModel.playItem(item, null)
            }

        })
        concatAdapter.addAdapter(adapter)

        val layoutManager = WrapContentGridLayoutManager(context, remoteConfig.columnsNum)
        // Positions here are global to the ConcatAdapter, so each is mapped to its wrapped adapter
        // and local index. With columnsNum 3, a category row gets all 3 spans, while a playable at
        // global position 5 behind, say, two category rows is asked of TabItemAdapter as local
        // position 3.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(i: Int): Int {
                val pair = concatAdapter.getWrappedAdapterAndPosition(i)
                val wrappedAdapter = pair.first
                val localPosition = pair.second
                // Category entries fill the whole row
                if (wrappedAdapter is WorldCategoriesAdapter) {
                    return layoutManager.spanCount
                }
                return adapter.getSpanSize(context.resources, localPosition)
            }
        }

        binding.recyclerView.apply {
            setHasFixedSize(true)
            // Keeps up to 30 off-screen item views bound, avoiding rebinding when scrolling back.
            setItemViewCacheSize(30)
        }

        // Applies the stored list option and loads adapter data before the adapter is attached.
        updateTabAdapter()

        // Releases adapter resources at view destruction and drops the reference used by
        // callbacks.
        doOnDestroyView {
            tabAdapter?.release()
            tabAdapter = null
        }

        binding.recyclerView.adapter = concatAdapter
        binding.recyclerView.layoutManager = layoutManager
    }

    private fun attachFullStory() {
        FullStoryTracker.trackView(binding.dynamicHeader)
    }

    fun observeViewState() {
        val context = requireContext()
        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed and resume with
        // the latest state for a new view.
        listViewModel.viewState.observe(viewLifecycleOwner) { state ->
            when (state) {
                ViewState.Loading -> {
                    binding.loadingIndicator.visibility = View.VISIBLE
                    binding.messageText.visibility = View.GONE
                    binding.recyclerView.visibility = View.GONE
                }
                is ViewState.Success<*> -> {
                    // The cast is unchecked: the list itself is not verified, and a wrong element
                    // type would only fail when an element is read as Playable.
                    @Suppress("UNCHECKED_CAST")
                    val items = state.data as List<Playable>
                    // Update list adapter items
                    binding.loadingIndicator.visibility = View.GONE
                    tabAdapter?.let { tabAdapter ->
                        tabAdapter.setItems(context, items)
                        // Reapplies the cached session state because setItems replaces the rows
                        // that carried any previous highlight.
                        tabAdapter.updatePlaybackState(isPlaying, sessionMapping)
                    }

                    // If items list is empty, display message
                    if (items.isEmpty()) {
                        binding.messageText.text = getString(StringResources.empty_list_message)
                        binding.messageText.visibility = View.VISIBLE
                    } else {
                        binding.messageText.visibility = View.GONE
                        binding.recyclerView.visibility = View.VISIBLE
                    }
                }
                is ViewState.Error -> {
                    // The recycler's visibility is left unchanged, so after Loading it stays
                    // hidden behind the error text.
                    binding.loadingIndicator.visibility = View.GONE
                    binding.messageText.text = getString(StringResources.error_message)
                    binding.messageText.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun setupMediaConnection() {
        // Callbacks hold the fragment only weakly, so a connection outliving the fragment does not
        // keep it in memory; each callback no-ops once it is collected.
        val weakThis = asWeakReference()
        mediaBrowserConnection = MediaBrowserConnection(
            requireContext(), MediaService2::class.java).also { mbc ->
            mbc.setConnectionListener(ConnectionCallback(weakThis))
            mbc.setPlaybackListener(MetadataCallback(weakThis))
        }
    }

    private fun trackPlayback(playable: Playable) {
        val usage = ITunerApp.getInstance().usageTracker
        // Logs the first play at most once: with sessionsCount 1 and nothing logged yet, the flag
        // is set and the event sent; any later click, or any click in a second session, returns
        // early.
        if (usage.sessionsCount() > 1 || usage.hasLoggedFirstPlay()) return
        usage.markFirstPlayLogged()
        analyticsTracker.logFirstPlay()
    }

    //region Adapter
    private fun updateTabAdapter() {
        tabAdapter?.let { adapter ->
            adapter.setListOption(PreferencesHelpers.getBoolean(context, StringResources.pref_key_list_option, true))
            adapter.reload(requireContext())
        }
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE" -> {
                    // User-selection updates are forwarded only when the list option preference is
                    // off; otherwise the broadcast is ignored.
                    if (!PreferencesHelpers.getBoolean(this@WorldPlayablesFragment.context, StringResources.pref_key_list_option, true)) {
                        tabAdapter?.onUserSelectedUpdate()
                    }
                }
                "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED" -> updateTabAdapter()
            }
        }
    }
    //endregion

    //region MediaBrowserConnection Callbacks
    private class ConnectionCallback(val owner: WeakReference<WorldPlayablesFragment>) :
        MediaBrowserConnection.ConnectionListener {
        /**
         * Seeds both values from the controller's current state, since the playback listener
         * reports only later changes.
         */
        override fun onConnected(mediaController: MediaControllerCompat) {
            owner.get()?.apply {
                isPlaying = PlaybackStateMapper.isPlaying(mediaController.playbackState)
                sessionMapping = MetadataMapper.map(mediaController.metadata)
                tabAdapter?.updatePlaybackState(isPlaying, sessionMapping)
            }
        }

        /**
         * Losing the session clears any playing highlight.
         */
        override fun onDisconnected() {
            owner.get()?.apply {
                isPlaying = false
                sessionMapping = null
                tabAdapter?.updatePlaybackState(isPlaying, sessionMapping)
            }
        }
    }

    private class MetadataCallback(val owner: WeakReference<WorldPlayablesFragment>) :
        MediaBrowserConnection.PlaybackListener {

        /**
         * A metadata change replaces only the mapping and keeps the cached isPlaying; the adapter
         * always receives both values.
         */
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            owner.get()?.apply {
                sessionMapping = MetadataMapper.map(metadata)
                tabAdapter?.updatePlaybackState(isPlaying, sessionMapping)
            }
        }

        /**
         * A playback-state change updates only isPlaying, pairing it with the last known mapping.
         */
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            owner.get()?.apply {
                isPlaying = PlaybackStateMapper.isPlaying(state)
                tabAdapter?.updatePlaybackState(isPlaying, sessionMapping)
            }
        }
    }
    //endregion
}
