/*
 * Shows one home tab's list of items, with the content chosen by the tab type passed in the
 * fragment arguments. A view model loads the items, and its Loading, Success and Failed states
 * switch between the progress bar, the empty text and the list. A media browser connection is
 * connected in onStart and disconnected in onStop. It supplies the playback state and the current
 * playable, which the adapter uses to mark the selected item. Broadcast events and purchase
 * callbacks, registered only while the fragment is started, trigger reloads or layout refreshes.
 */
package com.tordato.countryradios.screens.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager

import com.garlano.android.fragment.observeOnDestroyView
import com.garlano.android.weak
import com.garlano.coreprovider.billing.BillingModule
import com.garlano.ituner.MyApplication
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.media.service2.session.PlaybackStateUtils
import com.garlano.ituner.media.service2.session.mapping.MapServiceToActivity
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem
import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.tordato.countryradios.base.adapters.CountryRadiosAdapter
import com.tordato.countryradios.base.ui.WrapContentGridLayoutManager
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.databinding.CrFragmentHomeTabItemBinding
import com.tordato.countryradios.screens.main.MainActivityViewModel
import com.google.firebase.crashlytics.FirebaseCrashlytics

import radio.online.portugal.R

import java.lang.ref.WeakReference

class HomeTabItemFragment : Fragment() {

    companion object {
        /**
         * Argument key for the tab type; onCreate reads it with !!, so the fragment must be
         * created with this string argument present.
         */
        const val ARGS_HOME_TAB_TYPE = "HomeTabItemFragment.ARGS_HOME_TAB_TYPE"
    }

    lateinit var binding: CrFragmentHomeTabItemBinding

    /**
     * Set once in onCreate; the values "NEAR_ME", "FAVORITES" and "RECENTS" pick the empty text,
     * and the first two also decide which broadcasts reload the list.
     */
    var homeTabType: String? = null
    private var usesLocationPermission = false

    /**
     * The factory runs on first access to viewModel, which happens from onViewCreated or later,
     * after onCreate has set homeTabType, so the !! holds; the country code comes from a string
     * resource.
     */
    private val viewModel: HomeTabItemViewModel by viewModels {
        val countryCode = requireContext().getString(R.string.cr_default_country)
        HomeTabItemViewModel.Factory(
            homeType = homeTabType!!,
            countryCode = countryCode,
        )
    }
    private val activityViewModel: MainActivityViewModel by activityViewModels()

    private var itemsAdapter: HomeTabItemAdapter? = null


    private val analyticsManager: AnalyticsManager2 by lazy {
        MyApplication.getInstance().analyticsManager
    }
    private val billingModule: BillingModule by lazy {
        MyApplication.getInstance().billingModule
    }
    /**
     * Posting to the main looper runs loadItems on the main thread whichever thread the billing
     * module calls back on.
     */
    private val purchaseListener = object : BillingModule.PurchaseListener {
        override fun onAppPurchased() {
            Handler(Looper.getMainLooper()).post {
                viewModel.loadItems()
            }
        }
    }

    /**
     * Built in onViewCreated, which runs before onStart, so the first start already finds it; the
     * ?. calls skip connect and disconnect while it is null.
     */
    var mediaBrowserConnection: MyMediaBrowserConnection? = null
    /**
     * Snapshot of playback written by the connection listeners and reapplied when new items
     * arrive, so a reload keeps the playing item marked.
     */
    private var isPlaying = false
    private var currentPlayable: Playable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        homeTabType = requireArguments().getString(ARGS_HOME_TAB_TYPE)!!
        // Only the near-me tab reacts to location updates.
        usesLocationPermission = (homeTabType == "NEAR_ME")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.cr_fragment_home_tab_item, container, false)
            .also { binding = CrFragmentHomeTabItemBinding.bind(it) }
    }

    override fun onStart() {
        super.onStart()
        mediaBrowserConnection?.connect()
        EventsHelper.registerReceiver(
            context,
            eventsReceiver,
            "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
            "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED",
            "com.garlano.mytuner.location.LOCATION_UPDATED",
        )
        // Each registration here is undone in onStop, so the receiver and the purchase listener
        // are active only between start and stop.
        billingModule.addPurchaseListener(purchaseListener)
    }

    override fun onStop() {
        super.onStop()
        mediaBrowserConnection?.disconnect()
        EventsHelper.unregisterReceiver(context, eventsReceiver)
        billingModule.removePurchaseListener(purchaseListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        binding.tvEmpty.text = when (homeTabType) {
            "NEAR_ME" ->
                getString(R.string.TRANS_HOME_EMPTY_NEAR_ME)
            "FAVORITES" ->
                getString(R.string.TRANS_HOME_EMPTY_FAVORITES)
            "RECENTS" ->
                getString(R.string.TRANS_HOME_EMPTY_RECENTS)
            else ->
                getString(R.string.TRANS_GENERAL_LIST_EMPTY)
        }

        val layoutManager = WrapContentGridLayoutManager(
            context,
            this@HomeTabItemFragment.resources.getInteger(R.integer.v_best_span_total)
        )
        // Each position's span width is asked from the adapter; until the adapter exists the
        // lookup answers 0.
        layoutManager.spanSizeLookup = lookup


        with(binding.rvList) {
            setHasFixedSize(true)
            setItemViewCacheSize(30)
        }

        // The adapter gets the same span count as the layout manager, read from the integer
        // resource.
        itemsAdapter = HomeTabItemAdapter(requireContext(), layoutManager.spanCount).apply {
            // Release the adapter's listener and ad requests together with the view
            this@HomeTabItemFragment.observeOnDestroyView {
                itemsAdapter?.onItemClickedListener = null
                itemsAdapter?.cancelNativeAdRequests()
                // Clearing the field turns the later ?. calls in the lookup, listeners and
                // receiver into no-ops after the view is gone.
                itemsAdapter = null
            }
            contentType = homeTabType
            onItemClickedListener = object : CountryRadiosAdapter.OnItemClickedListener {
                override fun onItemClicked(item: NavigationEntityItem) {
                    FirebaseCrashlytics.getInstance().log(
                        "HomeTabItem onItemClicked() =>   tabType=${homeTabType}  item=${
                            item.getTitle(
                                this@HomeTabItemFragment.context
                            )
                        }"
                    )

                    // For example, tab "FAVORITES" gives the label "HOMETAB:FAVORITES"; an empty
                    // tab type sends null.
                    val sourceLabel = if (homeTabType!!.isNotEmpty()) {
                        "HOMETAB:%s".format(homeTabType)
                    } else {
                        null
                    }
                    activityViewModel.userClickedItem(item, sourceLabel)
                }
                override fun onFavoriteClicked(item: NavigationEntityItem) {

                    // The call returns true when the toggle made the item a favorite, so only
                    // additions are reported to analytics, not removals.
                    val toggledOn = UserSelectedEntity.toggleAsFavoriteAndSync(
                        this@HomeTabItemFragment.context,
                        MyApplication.getInstance().daoSession,
                        item as UserSelectable
                    )
                    if (toggledOn) {
                        analyticsManager.addedToFavorites()
                    }
                }
            }
        }

        binding.rvList.layoutManager = layoutManager
        binding.rvList.adapter = itemsAdapter
        // Applies the stored grid or list preference before the first data arrives.
        updateAdapterLayout()

        viewModel.items.observe(
            viewLifecycleOwner,
            Observer { request ->
                when (request) {

                    // While loading, both the list and the empty text are hidden so only the
                    // progress bar shows.
                    AppAsyncRequest.Loading -> {
                        binding.pbLoading.visibility = View.VISIBLE
                        binding.tvEmpty.visibility = View.GONE
                        binding.rvList.visibility = View.GONE
                    }

                    is AppAsyncRequest.Success -> {
                        binding.pbLoading.visibility = View.GONE
                        // An empty success shows the empty text but still makes the list visible.
                        binding.tvEmpty.visibility = if (request.data.isEmpty()) View.VISIBLE else View.GONE
                        itemsAdapter?.let {
                            it.addItems(request.data)
                            // Selection is reapplied after adding items so that freshly added rows
                            // reflect the cached playback snapshot.
                            it.updateSelected(isPlaying, currentPlayable)
                        }
                        binding.rvList.visibility = View.VISIBLE
                    }

                    is AppAsyncRequest.Failed -> {
                        // A failure reuses the empty text rather than a separate error message.
                        binding.pbLoading.visibility = View.GONE
                        binding.tvEmpty.visibility = View.VISIBLE
                    }
                }
            }
        )

        // Both listeners hold the fragment through a WeakReference, so the connection never keeps
        // it reachable, and each callback does nothing once the fragment is collected.
        mediaBrowserConnection = MyMediaBrowserConnection(context, MediaService2::class.java).apply {
            val weak = this@HomeTabItemFragment.weak
            this.setConnectionListener(ConnectionListener(weak))
            this.addMediaControllerListener(DataListener(weak))
        }
    }

    /**
     * Listens for the connection to the media service coming up or going down.
     */
    class ConnectionListener(
        private val owner: WeakReference<HomeTabItemFragment>
    ) : MyMediaBrowserConnection.ConnectionListener {
        /**
         * On connect, the controller's current state seeds isPlaying and currentPlayable, so the
         * selection is right without waiting for a change callback.
         */
        override fun onConnected() {
            owner.get()?.run {
                mediaBrowserConnection?.mediaController?.run {
                    isPlaying = PlaybackStateUtils.isLoadingOrPlaying(playbackState)
                    currentPlayable = MapServiceToActivity.toPlayable(
                        metadata,
                        MyApplication.getInstance().daoSession
                    )
                }
                itemsAdapter?.updateSelected(isPlaying, currentPlayable)
            }
        }

        /**
         * On disconnect the snapshot is cleared, so no item stays marked as playing.
         */
        override fun onDisconnected() {
            owner.get()?.run {
                isPlaying = false
                currentPlayable = null
                itemsAdapter?.updateSelected(isPlaying, currentPlayable)
            }
        }
    }

    /**
     * Forwards metadata and playback-state changes into the fragment's snapshot and the adapter.
     */
    class DataListener(
        private val owner: WeakReference<HomeTabItemFragment>
    ) : MyMediaBrowserConnection.DataListener {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            owner.get()?.apply {
                // Only the playable is refreshed here; isPlaying keeps its last value. The value
                // is read from the controller rather than from the callback argument.
                currentPlayable = MapServiceToActivity.toPlayable(
                    mediaBrowserConnection!!.mediaController!!.metadata,
                    MyApplication.getInstance().daoSession
                )
                itemsAdapter?.updateSelected(isPlaying, currentPlayable)
            }
        }
        override fun onPlaybackStateChanged(playbackState: PlaybackStateCompat) {
            owner.get()?.apply {
                // Counts a loading state as playing, so an item is marked as soon as playback
                // starts buffering.
                isPlaying = PlaybackStateUtils.isLoadingOrPlaying(
                    mediaBrowserConnection!!.mediaController!!.playbackState
                )
                itemsAdapter?.updateSelected(isPlaying, currentPlayable)
            }
        }
    }

    private val lookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // The adapter decides how many columns a row takes, which lets list mode and grid mode
            // share one grid layout manager.
            return itemsAdapter?.getSpanSize(position) ?: 0
        }
    }

    private val eventsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A null intent or any other action is ignored.
            when (intent?.action) {

                "com.garlano.mytuner.events.USER_SELECTED_UPDATE" -> {
                    // Only if user favorites matter for this section
                    if (homeTabType == "FAVORITES") {
                        // The favorites tab's content depends on the user's selections, so it
                        // reloads. Other tabs only refresh visible rows, and only in list mode,
                        // where the grid preference is false; that preference defaults to true.
                        viewModel.loadItems()
                    } else {
                        // Just update adapter elements status
                        if (!PreferencesHelpers.getBooleanSetting(
                                this@HomeTabItemFragment.context,
                                R.string.pref_key_best_list_is_grid,
                                true
                            )
                        ) {
                            itemsAdapter?.updateAllViews()
                        }
                    }
                }
                "com.garlano.mytuner.location.LOCATION_UPDATED" -> {
                    if (usesLocationPermission) {
                        // A location change matters only to the near-me tab, whose items depend on
                        // position.
                        viewModel.loadItems()
                    }
                }
                "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED" -> updateAdapterLayout()
            }
        }
    }

    /**
     * Called from onViewCreated and on the presentation-type broadcast. It reads the grid
     * preference, defaulting to true, then reorders the items without animation; it does nothing
     * while the adapter is null.
     */
    fun updateAdapterLayout() {
        itemsAdapter?.let {
            it.isGridModeEnabled = PreferencesHelpers.getBooleanSetting(
                this@HomeTabItemFragment.context,
                R.string.pref_key_best_list_is_grid,
                true
            )
            it.reorderItems(animate = false)
        }
    }

}
