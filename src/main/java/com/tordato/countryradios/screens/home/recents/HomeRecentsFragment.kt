/*
 * Shows the user's recent items in a list and highlights the one the media service is currently
 * loading or playing. The view model's items feed drives the loading, empty, error and list
 * states. A media browser connection reports playback changes through two listener classes that
 * hold the fragment weakly; they store isPlaying and currentPlayable and push them to the adapter.
 * onViewCreated builds the adapter and connection. onStart connects and registers the broadcast
 * and purchase listeners, and onStop undoes each of these, so they are active only while the
 * fragment is started.
 */
package com.tordato.countryradios.screens.home.recents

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
import com.garlano.android.fragment.observeOnDestroyView
import com.garlano.android.weak
import com.garlano.coreprovider.billing.BillingModule
import com.garlano.coreprovider.billing.model.AppSkuPrice
import com.garlano.fullstory.FSWrapper
import com.garlano.fullstory.page.FSWrapperPage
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
import com.tordato.countryradios.screens.home.tabitem.HomeTabItemAdapter
import com.tordato.countryradios.screens.main.MainActivityViewModel
import java.lang.ref.WeakReference

class HomeRecentsFragment : Fragment() {

    /**
     * Set in onCreateView, so it must not be read before the view exists.
     */
    lateinit var binding: CrFragmentHomeTabItemBinding

    val viewModel: HomeRecentsViewModel by viewModels()

    private val activityViewModel: MainActivityViewModel by activityViewModels()

    /**
     * Resolved on first access, which is in onStart, rather than at construction.
     */
    private val billingModule: BillingModule by lazy {
        MyApplication.getInstance().billingModule
    }

    /**
     * Created in configureRecyclerView and nulled when the view is destroyed, so every use goes
     * through a safe call.
     */
    var itemsAdapter: HomeTabItemAdapter? = null
    var fsPage: FSWrapperPage? = null

    var mediaBrowserConnection: MyMediaBrowserConnection? = null
    /**
     * Last playback state reported by the connection, kept here so a newly loaded list can get its
     * selection reapplied in observeViewModel.
     */
    var isPlaying = false
    var currentPlayable: MediaServiceMediaId? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding =
            CrFragmentHomeTabItemBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Created once per view; onResume calls started on it and onPause calls ended.
        fsPage = FSWrapper.page("Recent (national tab)")
        configureRecyclerView()
        updateAdapterLayout()
        observeViewModel()
        // The connection keeps the listeners, so they hold only a weak reference and do not keep
        // the fragment alive.
        val weak = weak(this)
        // Built here but connected only in onStart, and disconnected in onStop.
        mediaBrowserConnection = MyMediaBrowserConnection(requireContext(), MediaService2::class.java).apply {
            setConnectionListener(ConnectionListener(weak))
            addMediaControllerListener(DataListener(weak))
        }
    }

    override fun onStart() {
        super.onStart()

        mediaBrowserConnection?.connect()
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
        fsPage?.started()
    }

    override fun onPause() {
        super.onPause()
        fsPage?.ended()
    }

    override fun onStop() {
        super.onStop()

        mediaBrowserConnection?.disconnect()
        // Unregisters the receiver that onStart registered, keeping the two calls paired on each
        // start and stop.
        EventsHelper.unregisterReceiver(
            requireContext(),
            eventsReceiver
        )
        // Removes the listener added in onStart, so purchases no longer trigger reloads while the
        // fragment is stopped.
        billingModule.removePurchaseListener(purchaseListener)
    }

    private fun configureRecyclerView() {
        binding.rvList.apply {
            setHasFixedSize(true)
            setItemViewCacheSize(30)
            itemsAdapter = PlayableAdapters.bindHomeTabItemAdapter(requireContext(), this)
            // Runs when the view is destroyed. It detaches the click listener and releases the
            // adapter so no callback reaches a dead view.
            observeOnDestroyView {
                itemsAdapter?.onItemActionListener = (null)
                itemsAdapter?.onDestroy()
                itemsAdapter = null
            }
        }
        itemsAdapter?.onItemActionListener = (object : HomeTabItemAdapter.OnItemActionListener<UserSelectable> {
            override fun onItemClicked(item: UserSelectable) {
                // Produces the trigger text "HOMETAB:RECENTS", which is passed along with the
                // clicked item.
                val routineTrigger = String.format("HOMETAB:%s", "RECENTS")
                activityViewModel.userClickedItem(item, routineTrigger)
            }

            override fun onFavoriteClicked(item: UserSelectable) {
                viewModel.toggleFavorite(item)
            }

            // Long clicks are accepted but do nothing on this tab.
            override fun onItemLongClicked() {
            }
        })
    }

    private fun updateAdapterLayout() {
        itemsAdapter?.apply {
            // Grid layout is read from preferences and defaults to true when the setting is
            // absent.
            isGridModeEnabled = PreferencesHelpers.getBooleanSetting(
                context, R.string.pref_key_best_list_is_grid, true
            )
            refreshLayoutForNativeAds(requireContext())
        }
    }

    private fun observeViewModel() {
        val context = requireContext()
        // Bound to the view lifecycle, so updates stop when the view is destroyed, even if the
        // fragment lives on.
        viewModel.items.observe(viewLifecycleOwner) { items ->
            if (items == AppAsyncRequest.Loading) {
                binding.pbLoading.visibility = View.VISIBLE
                binding.tvEmpty.visibility = View.GONE
                binding.rvList.visibility = View.GONE
            } else if (items is AppAsyncRequest.Success) {
                binding.pbLoading.visibility = View.GONE
                binding.tvEmpty.apply {
                    setText(R.string.TRANS_HOME_EMPTY_RECENTS)
                    // With an empty result, the empty message is shown while the list itself stays
                    // visible.
                    visibility = if (items.data.isEmpty()) View.VISIBLE else View.GONE
                }
                itemsAdapter?.apply {
                    setItems(context, items.data)
                    // New items lose their highlight, so the stored playback state is applied
                    // again after setItems.
                    updateSelected(isPlaying, currentPlayable)
                }
                binding.rvList.visibility = View.VISIBLE
            } else if (items is AppAsyncRequest.Failed) {
                // On failure, the spinner is hidden and the database error text replaces the empty
                // message.
                binding.pbLoading.visibility = View.GONE
                binding.tvEmpty.apply {
                    setText(R.string.TRANS_DATABASE_ERROR)
                    visibility = View.VISIBLE
                }
            }
        }
    }


    private val eventsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts without an action are ignored. Each of the two registered actions
            // triggers its own refresh: a reload of the data or a re-read of the list layout.
            intent?.action?.also { action ->
                if (action == "com.garlano.mytuner.events.USER_SELECTED_UPDATE") {
                    viewModel.loadItems()
                } else if (action == "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED") {
                    updateAdapterLayout()
                }
            }
        }
    }

    private val purchaseListener: BillingModule.PurchaseListener =
        object : BillingModule.PurchaseListener {
            override fun onAppPurchased(app: AppSkuPrice?, inventoryListening: Boolean) {
                // The reload is posted to the main looper, so it runs on the main thread whichever
                // thread delivers the callback.
                Handler(Looper.getMainLooper()).post { viewModel.loadItems() }
            }
        }

    /**
     * A nested class rather than an inner one, holding the fragment weakly. Once the reference is
     * cleared, get returns null and the callback does nothing.
     */
    class ConnectionListener(val owner: WeakReference<*>) :
        MyMediaBrowserConnection.ConnectionListener {
        override fun onConnected(mediaController: MediaControllerCompat) {
            (owner.get() as HomeRecentsFragment?)?.apply {
                // Reads the controller's current state on connect, so the highlight is correct
                // before any change events arrive.
                isPlaying = PlaybackStateUtils.isLoadingOrPlaying(mediaController.playbackState)
                currentPlayable =
                    MediaMetadataUtils.fromMetadataToId(mediaController.metadata)
                itemsAdapter?.updateSelected(isPlaying, currentPlayable)
            }
        }

        override fun onDisconnected() {
            (owner.get() as HomeRecentsFragment?)?.apply {
                // After a disconnect, nothing is treated as playing, which clears the highlight.
                isPlaying = false
                currentPlayable = null
                itemsAdapter?.updateSelected(isPlaying, currentPlayable)
            }
        }
    }

    class DataListener(val owner: WeakReference<*>) :
        MyMediaBrowserConnection.DataListener {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            (owner.get() as HomeRecentsFragment?)?.apply {
                // A metadata change replaces only the current item and keeps the last known
                // playing flag.
                currentPlayable = MediaMetadataUtils.fromMetadataToId(metadata)
                itemsAdapter?.updateSelected(isPlaying, currentPlayable)
            }
        }

        override fun onPlaybackStateChanged(playbackState: PlaybackStateCompat?) {
            (owner.get() as HomeRecentsFragment?)?.apply {
                // A playback change updates only the flag. Loading counts as playing, so an item
                // is highlighted while it buffers.
                isPlaying = PlaybackStateUtils.isLoadingOrPlaying(playbackState)
                itemsAdapter?.updateSelected(isPlaying, currentPlayable)
            }
        }
    }
}
