/*
 * Hosts a screen whose list comes from FavoritesRecentsViewModel and follows the media service's
 * playback state. onViewCreated builds the media browser connection and its two listeners and sets
 * up the header, so it must run before onStart, which reloads data, connects and registers a
 * broadcast receiver. onStop undoes both the connection and the receiver. The listeners write the
 * shared fields isPlaying and currentPlayable, then updateSelectedItem pushes both to the view
 * model together.
 */
package com.tordato.countryradios.screens.favoritesrecents

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.garlano.android.weak
import com.garlano.fullstory.FSWrapper
import com.garlano.fullstory.page.FSWrapperPage
import com.garlano.ituner.MyApplication
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.media.service2.session.MediaMetadataUtils
import com.garlano.ituner.media.service2.session.PlaybackStateUtils
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.countryradios.base.customviews.MainActivityDynamicHeader
import com.tordato.countryradios.databinding.CrFragmentFavoritesRecentsBinding
import com.tordato.countryradios.screens.common.usecases.listingtype.ChangeListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.GetListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingType
import com.tordato.countryradios.screens.main.MainActivityViewModel
import java.lang.ref.WeakReference

class FavoritesRecentsFragment : Fragment() {

    companion object

    private val activityViewModel: MainActivityViewModel by activityViewModels()
    private val viewModel: FavoritesRecentsViewModel by viewModels()

    /**
     * Assigned in onCreateView; the non-null assertions there and in initTopButtons depend on
     * inflation having happened first.
     */
    private var binding: CrFragmentFavoritesRecentsBinding? = null

    private var fsPage: FSWrapperPage? = null

    /**
     * Assigned in onViewCreated before initTopButtons runs, since that method passes it to
     * ChangeListingTypeUseCase.
     */
    private lateinit var analyticsManager: AnalyticsManager2

    private lateinit var mediaBrowserConnection: MyMediaBrowserConnection
    /**
     * Last media id and loading-or-playing flag reported by the connection; the listeners
     * overwrite them and then call updateSelectedItem.
     */
    private var currentPlayable: MediaServiceMediaId? = null
    private var isPlaying = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = CrFragmentFavoritesRecentsBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        fsPage = FSWrapper.page("Favorites (menu tab)")

        analyticsManager = MyApplication.instance.analyticsManager

        // A new connection is made on each onViewCreated; both listeners reach the fragment only
        // through a WeakReference and do nothing once it has been collected.
        mediaBrowserConnection = MyMediaBrowserConnection(requireContext(), MediaService2::class.java)
        mediaBrowserConnection.setConnectionListener(ConnectionListener(weak))
        mediaBrowserConnection.addMediaControllerListener(DataListener(weak))

        initTopButtons()
        maskFullStoryElements()
    }

    override fun onStart() {
        super.onStart()
        viewModel.reloadAllData()

        // Connect to Media Service
        mediaBrowserConnection.connect()

        EventsHelper.registerReceiver(
            requireContext(),
            eventsReceiver,
            "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
            "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED"
        )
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
        // Pairs with connect in onStart, just as the receiver registered there is unregistered
        // below.
        mediaBrowserConnection.disconnect()

        EventsHelper.unregisterReceiver(requireContext(), eventsReceiver)
    }

    private fun maskFullStoryElements() {
        binding?.run {
            FSWrapper.unmask(dynamicHeader)
        }
    }

    fun initTopButtons(): MainActivityDynamicHeader {
        return binding!!.dynamicHeader.apply {
            this.setOnSearchClickListener {
                activityViewModel.userClickedSearchBar()
            }

            // Built once per call and captured by the listener, so every later selection reuses
            // this instance.
            val changeListingTypeUseCase = ChangeListingTypeUseCase(requireActivity().application, analyticsManager)
            listingType.setOnListTypeSelected {
                changeListingTypeUseCase(it)
            }
            val type = GetListingTypeUseCase(requireActivity().application)
            // Restores the stored type into the header with notifyListener = false, so this
            // initial value is not sent back to changeListingTypeUseCase; e.g. a stored GRID gives
            // useGrid = true.
            listingType.setListType(
                useGrid = when (type) {
                    ListingType.LIST -> false
                    ListingType.GRID -> true
                }, notifyListener = false
            )
        }
    }

    fun updateSelectedItem() {
        // Always sends both fields together, which is why each listener sets its field before
        // calling this.
        viewModel.playerStateChanged(isPlaying, currentPlayable)
    }

    private val eventsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A null intent gives a null action and, like any other action, matches no branch, so
            // it is ignored.
            when (intent?.action) {
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE" -> viewModel.userSelectableChanged()
                "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED" -> viewModel.listPresentationTypeChanged()
            }
        }
    }

    class ConnectionListener(private val owner: WeakReference<FavoritesRecentsFragment>) : MyMediaBrowserConnection.ConnectionListener {
        override fun onConnected(controller: MediaControllerCompat) {
            owner.get()?.apply {
                // On connect the fragment reads the controller's current state rather than waiting
                // for a change callback.
                isPlaying = PlaybackStateUtils.isLoadingOrPlaying(controller.playbackState)
                currentPlayable = MediaMetadataUtils.fromMetadataToId(controller.metadata)
                updateSelectedItem()
            }
        }

        override fun onDisconnected() {
            owner.get()?.apply {
                // Resetting to not playing and no media means the view model gets no current item
                // while disconnected.
                isPlaying = false
                currentPlayable = null
                updateSelectedItem()
            }
        }
    }

    class DataListener(private val owner: WeakReference<FavoritesRecentsFragment>) : MyMediaBrowserConnection.DataListener {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            owner.get()?.apply {
                // Only the media id changes here; isPlaying keeps its last value.
                currentPlayable = MediaMetadataUtils.fromMetadataToId(metadata)
                updateSelectedItem()
            }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            owner.get()?.apply {
                // The state parameter is not used; the flag is reread from the controller, and
                // nothing changes if no controller is present.
                mediaBrowserConnection.mediaController?.let {
                    isPlaying = PlaybackStateUtils.isLoadingOrPlaying(it.playbackState)
                    updateSelectedItem()
                }
            }
        }
    }
}
