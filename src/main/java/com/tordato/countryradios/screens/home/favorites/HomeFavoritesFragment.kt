/*
 * Shows the user's favorite stations in a recycler view and highlights whichever one the media
 * service is currently playing or loading. The list comes from the `items` LiveData of
 * `HomeFavoritesViewModel`, which is rendered as loading, success or failure states. It is
 * reloaded when a user-selection broadcast arrives or a purchase completes, and it is re-laid out
 * when the presentation-type broadcast arrives. Playback state arrives through a media browser
 * connection whose listeners hold the fragment only weakly and write `isPlaying` and
 * `currentPlayable`, which every list refresh reapplies. Setup happens in `onViewCreated`, while
 * connecting and registering happen in `onStart` and are undone in `onStop`.
 */
package com.tordato.countryradios.screens.home.favorites

import com.garlano.ituner.MyApplication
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
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.garlano.android.fragment.observeOnDestroyView
import com.garlano.android.weak
import com.garlano.coreprovider.billing.BillingModule
import com.garlano.coreprovider.billing.model.AppSkuPrice
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.media.service2.session.MediaMetadataUtils
import com.garlano.ituner.media.service2.session.PlaybackStateUtils
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.tordato.countryradios.R
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.databinding.CrFragmentHomeTabItemBinding
import com.tordato.countryradios.screens.common.adapters.PlayableAdapters
import com.tordato.countryradios.screens.favoritesrecents.FavoritesRecentsFragmentDirections
import com.tordato.countryradios.screens.home.tabitem.HomeTabItemAdapter
import com.tordato.countryradios.screens.main.MainActivityViewModel
import java.lang.ref.WeakReference

class HomeFavoritesFragment : Fragment() {
    val viewModel: HomeFavoritesViewModel by viewModels()
    private val activityViewModel: MainActivityViewModel by activityViewModels()

    lateinit var binding: CrFragmentHomeTabItemBinding

    /**
     * Cached playback state, written by the media listeners and reapplied after each successful
     * load, so the highlight survives a `setItems` call that replaces the data.
     */
    public var currentPlayable: MediaServiceMediaId? = null
    public var isPlaying = false
    /**
     * Created in `configureRecyclerView` and set back to null when the view is destroyed, so every
     * use goes through `?.` and quietly skips when no view exists.
     */
    var itemsAdapter: HomeTabItemAdapter? = null
    /**
     * The application's billing module, set up once when the app starts.
     */
    private val billingModule: BillingModule by lazy {
        MyApplication.getInstance().billingModule
    }
    /**
     * Registered in `onStart` and removed in `onStop`, so a purchase reloads the list only while
     * the fragment is started.
     */
    private val purchaseListener =
        object : BillingModule.PurchaseListener {
            override fun onAppPurchased(
                sku: AppSkuPrice?,
                firstTimePurchase: Boolean,
            ) {
                // Posting to the main looper makes `loadItems` run on the main thread, whatever
                // thread the billing module calls back on.
                Handler(Looper.getMainLooper()).post {
                    viewModel.loadItems()
                }
            }
        }
    private var mediaBrowserConnection: MyMediaBrowserConnection? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = CrFragmentHomeTabItemBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        // The adapter must exist before the layout update and before the observer delivers data;
        // otherwise those `itemsAdapter?.` calls would do nothing.
        configureRecyclerView()
        updateAdapterLayout()
        observeViewModel()

        // The listeners get this `WeakReference` rather than the fragment itself, so the
        // connection does not keep the fragment alive.
        val weak = weak
        // A new connection is built with each view, but it only connects in `onStart`.
        mediaBrowserConnection =
            MyMediaBrowserConnection(requireContext(), MediaService2::class.java).also {
                it.setConnectionListener(ConnectionListener(weak))
                it.addMediaControllerListener(DataListener(weak))
            }
    }

    override fun onStart() {
        super.onStart()
        // Each registration here is paired with an undo in `onStop`.
        mediaBrowserConnection?.connect()
        EventsHelper.registerReceiver(
            requireContext(),
            eventsReceiver,
            "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
            "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED",
        )
        billingModule.addPurchaseListener(purchaseListener)
    }

    override fun onStop() {
        super.onStop()
        mediaBrowserConnection?.disconnect()
        EventsHelper.unregisterReceiver(requireContext(), eventsReceiver)
        billingModule.removePurchaseListener(purchaseListener)
    }

    fun configureRecyclerView() {
        binding.rvList.setHasFixedSize(true)
        // Keeps up to 30 off-screen item views bound instead of recycling them.
        binding.rvList.setItemViewCacheSize(30)
        itemsAdapter =
            PlayableAdapters.bindHomeTabItemAdapter(requireContext(), binding.rvList).apply {
                // When the view is destroyed, this detaches the click listener, releases the
                // adapter and clears the field, so later media or broadcast callbacks find no
                // adapter to touch.
                observeOnDestroyView {
                    itemsAdapter?.onItemActionListener = (null)
                    itemsAdapter?.onDestroy()
                    itemsAdapter = null
                }
                onItemActionListener = (
                    object : HomeTabItemAdapter.OnItemActionListener<UserSelectable> {
                        override fun onItemClicked(item: UserSelectable) {
                            // Produces the origin tag "HOMETAB:FAVORITES", which is passed along
                            // with the clicked item.
                            val rateOriginAtHomeTab = "HOMETAB:%s".format("FAVORITES")
                            activityViewModel.userClickedItem(item, rateOriginAtHomeTab)
                        }

                        // A long press on any item opens the reorder-favorites screen rather than
                        // acting on that item.
                        override fun onItemLongClicked() {
                            findNavController().navigate(
                                FavoritesRecentsFragmentDirections.actionGlobalToReorderFavorites(),
                            )
                        }

                        override fun onFavoriteClicked(item: UserSelectable) {
                            viewModel.toggleFavorite(item)
                        }
                    }
                )
            }
    }

    fun updateAdapterLayout() {
        itemsAdapter?.apply {
            // Grid mode is the default when the preference has never been set.
            isGridModeEnabled = (
                PreferencesHelpers.getBooleanSetting(
                    this@HomeFavoritesFragment.context,
                    R.string.pref_key_best_list_is_grid,
                    true,
                )
            )
            refreshLayoutForNativeAds(requireContext())
        }
    }

    private val eventsReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                c: Context?,
                i: Intent?,
            ) {
                // Any other action, or a null intent, is ignored.
                when (i?.action) {
                    "com.garlano.mytuner.events.USER_SELECTED_UPDATE" -> {
                        viewModel.loadItems()
                    }
                    "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED" -> {
                        updateAdapterLayout()
                    }
                }
            }
        }

    private fun observeViewModel() {
        val context = requireContext()
        // Bound to `viewLifecycleOwner`, so updates stop when the view is destroyed even if the
        // fragment itself lives on.
        viewModel.items.observe(viewLifecycleOwner) {
            when (it) {
                AppAsyncRequest.Loading -> {
                    binding.pbLoading.visibility = View.VISIBLE
                    binding.tvEmpty.visibility = View.GONE
                    binding.rvList.visibility = View.GONE
                }
                is AppAsyncRequest.Success -> {
                    binding.pbLoading.visibility = View.GONE

                    binding.tvEmpty.text =
                        getString(
                            R.string.TRANS_HOME_EMPTY_FAVORITES,
                        )
                    // With an empty list, the empty text is shown and the recycler view is still
                    // made visible, holding no rows.
                    binding.tvEmpty.visibility = if (it.data.isEmpty()) View.VISIBLE else View.GONE
                    itemsAdapter?.apply {
                        setItems(context, it.data)
                        // The highlight is reapplied from the cached state because the adapter has
                        // just received new items.
                        updateSelected(isPlaying, currentPlayable)
                    }
                    binding.rvList.visibility = View.VISIBLE
                }
                is AppAsyncRequest.Failed -> {
                    binding.pbLoading.visibility = View.GONE
                    binding.tvEmpty.text = getString(R.string.TRANS_DATABASE_ERROR)
                    binding.tvEmpty.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Listens for connection changes; if the fragment has already been collected, each callback
     * returns without doing anything.
     */
    class ConnectionListener(private val owner: WeakReference<HomeFavoritesFragment>) :
        MyMediaBrowserConnection.ConnectionListener {
        override fun onConnected(mediaController: MediaControllerCompat) {
            val fragment = owner.get() ?: return
            fragment.apply {
                // On connecting, the fragment reads the controller's current state, so the
                // highlight is correct even when nothing changes afterwards.
                isPlaying = PlaybackStateUtils.isLoadingOrPlaying(mediaController.playbackState)
                currentPlayable = MediaMetadataUtils.fromMetadataToId(mediaController.metadata)
                itemsAdapter?.updateSelected(isPlaying, currentPlayable)
            }
        }

        override fun onDisconnected() {
            val fragment = owner.get() ?: return
            fragment.apply {
                // After a disconnect, nothing counts as playing and every highlight is cleared.
                isPlaying = false
                currentPlayable = null
                itemsAdapter?.updateSelected(isPlaying, currentPlayable)
            }
        }
    }

    /**
     * Handles playback changes after connection: each callback updates only its own field and
     * reuses the other cached value when refreshing the highlight.
     */
    class DataListener(private val owner: WeakReference<HomeFavoritesFragment>) :
        MyMediaBrowserConnection.DataListener {
        override fun onMetadataChanged(mediaMetadataCompat: MediaMetadataCompat?) {
            val fragment = owner.get() ?: return
            fragment.apply {
                currentPlayable = MediaMetadataUtils.fromMetadataToId(mediaMetadataCompat)
                itemsAdapter?.updateSelected(isPlaying, currentPlayable)
            }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            val fragment = owner.get() ?: return
            fragment.apply {
                isPlaying = PlaybackStateUtils.isLoadingOrPlaying(state)
                itemsAdapter?.updateSelected(isPlaying, currentPlayable)
            }
        }
    }
}
