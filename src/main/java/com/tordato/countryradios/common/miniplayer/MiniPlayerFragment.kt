/*
 * Shows a compact player strip that mirrors a media session's current item and playback state and
 * lets the user play or pause, mark a favourite, open the full player, or buy the upgrade or open
 * the equalizer. onViewCreated builds the browser connection and click handlers; onStart connects
 * it and registers a broadcast receiver and a purchase listener, and onStop undoes those three.
 * Session callbacks, location broadcasts and purchase results all funnel into refreshUI. refreshUI
 * reads the controller's metadata and state and falls back to the auto-play radio as a placeholder
 * when the session has no item.
 */
package com.tordato.countryradios.common.miniplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

import com.garlano.android.weak
import com.garlano.coreprovider.billing.BillingModule
import com.garlano.coreprovider.billing.model.AppSkuPrice
import com.garlano.ituner.MyApplication
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.billing.BillingUseCase
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.media.service2.session.PlaybackStateUtils
import com.garlano.ituner.media.service2.session.MediaMetadataUtils
import com.garlano.ituner.media.service2.session.mapping.MediaServiceDisplayPlayable
import com.garlano.ituner.repositories.PlayableContentRepository
import com.garlano.ituner.utils.Utils
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.R
import com.tordato.countryradios.common.usecases.ClickedPlayUseCase
import com.tordato.countryradios.screens.player.SlidingPlayerActivity
import com.squareup.picasso.Picasso

import java.lang.ref.WeakReference

class MiniPlayerFragment : Fragment() {

    /**
     * Assigned in initializeMediaBrowser from onViewCreated; onStart, onStop and the
     * mediaController getter read it, so they must not run before the view is created.
     */
    lateinit var mediaBrowserConnection: MyMediaBrowserConnection
    private val billingModule by lazy {  MyApplication.getInstance().billingModule }
    val playableContentRepository by lazy { PlayableContentRepository() }
    /**
     * Read once at construction; its current value supplies the placeholder item and the radio to
     * start when the session has no metadata, and its changes are observed after connecting.
     */
    val autoPlayRadio = CountryRadiosApplication.instance.autoPlayRadio

    /**
     * Null until onCreateView; refreshUI returns early while it is null, and other callers use
     * safe calls or the non-null assertion after the view exists.
     */
    var binding: MiniPlayerABtestView? =
        null

    /**
     * May be null when the connection has not supplied a controller, in which case refreshUI,
     * togglePlay and toggleFavorite skip all controller work.
     */
    private val mediaController: MediaControllerCompat?
        get() = mediaBrowserConnection.mediaController

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = MiniPlayerABtestView(inflater.context)
        this.binding = binding
        return binding
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)
        // The item group stays invisible until refreshUI finds a display item and shows it.
        binding!!.apply {
            hasPlayableGroup.visibility = View.INVISIBLE
            startScrollingMetadata(this)
        }

        // Must come before onStart, whose connect call needs the lateinit connection.
        initializeMediaBrowser()

        binding!!.root.setOnClickListener { showPlayerScreen() }
        binding!!.ibIconMore.setOnClickListener { showPlayerScreen() }
        binding!!.ibIconPlay.setOnClickListener { togglePlay() }
        binding!!.ibIconFav.setOnClickListener { toggleFavorite(binding!!) }
        binding!!.ibIconPro.setOnClickListener { purchaseAppOrShowEqualizer() }
    }

    override fun onStart() {
        super.onStart()
        mediaBrowserConnection.connect()
        // The controller may not exist yet at this point, so this refresh can show only the
        // placeholder; onConnected refreshes again once the session is reachable.
        refreshUI()
        binding?.let { checkEqualiser(it) }

        EventsHelper.registerReceiver(requireActivity(), eventsReceiver,
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
                "com.garlano.mytuner.location.LOCATION_UPDATED")

        billingModule.addPurchaseListener(purchaseListener)
    }

    override fun onStop() {
        super.onStop()
        mediaBrowserConnection.disconnect()

        EventsHelper.unregisterReceiver(requireActivity(), eventsReceiver)

        billingModule.removePurchaseListener(purchaseListener)
    }

    override fun onResume() {
        super.onResume()
        refreshUI()
    }

    fun startScrollingMetadata(binding: MiniPlayerABtestView) {
        // Android marquee text only scrolls while the view is selected, so both text lines are
        // marked selected.
        binding.tvTitle.isSelected = true
        binding.tvSubtitle.isSelected = true
    }

    private fun initializeMediaBrowser() {
        // One listener object serves as both connection listener and data listener, and it reaches
        // the fragment through a weak reference, so callbacks arriving after the fragment is gone
        // do nothing.
        val mediaControllerHandler = MediaSessionListener(weak)
        mediaBrowserConnection =
            MyMediaBrowserConnection(requireContext(), MediaService2::class.java)
        mediaBrowserConnection.setConnectionListener(mediaControllerHandler)
        mediaBrowserConnection.addMediaControllerListener(mediaControllerHandler)
    }

    private fun refreshUI() {
        val binding = this.binding ?: return

        val controller = this.mediaController
        val metadata = controller?.metadata
        val state = controller?.playbackState?.state
        // Null only when the session has no usable metadata and the auto-play radio has no value.
        val displayItem = MediaMetadataUtils.fromMetadataToDisplayInfo(metadata) ?: getPlayerPlaceholder()

        // With no controller the state is null and matches no branch, so the animations are left
        // as they were.
        when (state) {
            PlaybackStateCompat.STATE_BUFFERING -> {
                binding.hideErrorAnimation()
                binding.startLoadingNewItemAnimation()
            }
            PlaybackStateCompat.STATE_PLAYING -> {
                binding.startPlayingSoundAnimation()
            }
            PlaybackStateCompat.STATE_ERROR -> {
                binding.stopAllPlayAnimations()
                binding.showErrorAnimation()
            }
            PlaybackStateCompat.STATE_PAUSED,
            PlaybackStateCompat.STATE_STOPPED,
            -> {
                binding.stopAllPlayAnimations()
            }
            PlaybackStateCompat.STATE_CONNECTING,
            PlaybackStateCompat.STATE_FAST_FORWARDING,
            PlaybackStateCompat.STATE_NONE,
            PlaybackStateCompat.STATE_REWINDING,
            PlaybackStateCompat.STATE_SKIPPING_TO_NEXT,
            PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS,
            -> {
            }
        }

        if (controller != null) {
            binding.changePlayPauseIcon(PlaybackStateUtils.isLoadingOrPlaying(controller.playbackState))

            if (displayItem != null) {
                binding.hasPlayableGroup.visibility = View.VISIBLE

                // A blank artwork URL skips the load entirely, so the previous image stays in
                // place.
                if (displayItem.artworkUrl.isNotBlank()) {
                    Picasso.get()
                        .load(displayItem.artworkUrl)
                        .placeholder(R.drawable.icon_stations_white)
                        .into(binding.playableIcon)
                }

                updateFavoriteButton(binding, playableContentRepository.isFavorite(displayItem.mediaId))

                binding.tvTitle.text = displayItem.title
                binding.tvSubtitle.text = displayItem.subtitle

            } else {
                Picasso.get()
                    .load(R.drawable.icon_stations_white)
                    .into(binding.playableIcon)
            }
        }

        // Example: with no controller but an auto-play radio set, the placeholder is non-null, so
        // the strip is shown even though the controller block above did not update its title or
        // icons.
        binding.root.visibility = if (displayItem == null) View.GONE else View.VISIBLE
    }

    fun checkEqualiser(binding: MiniPlayerABtestView) {
        // Paid users, those not marked free, get the alternate icon; free users keep the default.
        binding.changeAdsIcon(!AppSettingsManager.isFree())
    }

    fun togglePlay() {
        val controller = this.mediaController
        // Tracks whether a play request was actually sent; only then is the click recorded.
        var isForeground = true

        if (controller == null) {
            isForeground = false
        } else {
            val state = controller.playbackState

            if (PlaybackStateUtils.isPlaying(state)) {
                controller.transportControls.pause()
                isForeground = false
            } else {
                // The loading animation starts optimistically, before the session reports
                // buffering.
                binding?.hideErrorAnimation()
                binding?.startLoadingNewItemAnimation()

                // With metadata the session already has an item to resume; without it the
                // auto-play radio is started by its ID, with an extra naming the mini player as
                // the source.
                if (controller.metadata != null) {
                    // Just play
                    controller.transportControls.play()
                } else {
                    // Play last radio
                    if (autoPlayRadio.value != null) {
                        controller.transportControls
                            .playFromMediaId(autoPlayRadio.value!!.mediaID,
                                bundleOf("tordato.STATISTICS" to "MINI_PLAYER"))
                    } else {
                        isForeground = false // No data
                    }

                }
            }
        }

        // Launched in the lifecycle scope, so the use case is cancelled if the fragment's
        // lifecycle ends first.
        if (isForeground) lifecycleScope.launch { ClickedPlayUseCase(CountryRadiosApplication.instance)() }
    }

    fun toggleFavorite(binding: MiniPlayerABtestView) {
        val transportControls = if (mediaController != null) mediaController!!.transportControls else null
        val itemId = if (mediaController != null) MediaMetadataUtils.fromMetadataToId(mediaController!!.metadata) else null

        if (transportControls != null && itemId != null) {
            // The new value is the opposite of what the repository holds now. It is sent to the
            // session as a heart rating, and the icon is updated at once without waiting for the
            // session to confirm.
            val isFavoriteChange = playableContentRepository.isFavorite(itemId).not()
            transportControls.setRating(RatingCompat.newHeartRating(isFavoriteChange))
            updateFavoriteButton(binding, isFavoriteChange)
        }
    }

    fun showPlayerScreen() {
        val activity = requireActivity()
        (activity.application as MyApplication).analyticsManager.openedPlayerDetail()
        startActivity(SlidingPlayerActivity.startIntent(activity))
    }

    fun purchaseAppOrShowEqualizer() {
        // Paid users get the equalizer dialog; free users are sent into the purchase flow for the
        // pro upgrade.
        if (!AppSettingsManager.isFree()) {
            Utils.showEqualizerDialog(requireActivity())
        } else {
            BillingUseCase
                .triggerAppPurchase(billingModule, requireActivity(), "pro_upgrade")
        }
    }

    class MediaSessionListener(
        val owner: WeakReference<MiniPlayerFragment>) : MyMediaBrowserConnection.ConnectionListener, MyMediaBrowserConnection.DataListener {

        override fun onConnected(controller: MediaControllerCompat) {
            // The lambda parameter named activity is the fragment itself. If the session has no
            // current item, refreshes are tied to changes of the auto-play radio for the view's
            // lifetime, so the placeholder appears once that radio is known.
            owner.get()?.let { activity ->
                val metadata = controller.metadata
                val metadataItem = MediaMetadataUtils.fromMetadataToId(metadata)

                if (metadataItem != null) {
                    activity.refreshUI()
                } else  {
                    activity.autoPlayRadio.observe(activity.viewLifecycleOwner) {
                        activity.refreshUI()
                    }
                }
            }
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            owner.get()?.refreshUI()
        }

        override fun onPlaybackStateChanged(playbackState: PlaybackStateCompat?) {
            owner.get()?.refreshUI()
        }

        /**
         * Disconnection does nothing, so the strip keeps showing the last state it drew.
         */
        override fun onDisconnected() {}
    }

    /**
     * Registered in onStart and unregistered in onStop for the two actions it handles.
     */
    val eventsReceiver = object : BroadcastReceiver() {


        override fun onReceive(context: Context?, intent: Intent?) {

            when (intent?.action) {
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE" -> {
                    // A user-selection update only re-reads the favourite state of the current
                    // item; it skips the full refresh.
                    val currentMetadata = this@MiniPlayerFragment.mediaController?.metadata
                    val itemId = MediaMetadataUtils.fromMetadataToId(currentMetadata)
                    val binding = this@MiniPlayerFragment.binding

                    if (itemId != null && binding != null) {
                        val isFavorite = playableContentRepository.isFavorite(itemId)
                        updateFavoriteButton(binding, isFavorite)
                    }
                }
                "com.garlano.mytuner.location.LOCATION_UPDATED" -> refreshUI()
            }
        }
    }

    val purchaseListener =
        object : BillingModule.PurchaseListener {
            override fun onAppPurchased(priceValue: AppSkuPrice?, result: Boolean) {
                // refreshUI touches views, so it is posted to the main looper instead of running
                // on whatever thread delivers the billing callback.
                Handler(Looper.getMainLooper()).post { refreshUI() }
            }

        }

    fun updateFavoriteButton(binding: MiniPlayerABtestView, isFavorite: Boolean) {
        binding.changeIsFavoriteIcon(isFavorite)
    }

    fun getPlayerPlaceholder(): MediaServiceDisplayPlayable? {
        // Returns display info built from the auto-play radio when it has a value, otherwise null,
        // which hides the strip in refreshUI.
        autoPlayRadio.value?.let {
            return MediaMetadataUtils.toDisplayInfo(it, null)
        }

        return null
    }
}
