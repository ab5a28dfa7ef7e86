/*
 * Shows a compact player bar that mirrors the media session's current item and playback state,
 * with buttons for play/pause, favorite, opening the full player, and upgrade or equalizer. The
 * media browser connection is built when the view is created, connected in onStart and
 * disconnected in onStop. A weakly held listener stores the controller on connect, clears it on
 * disconnect, and calls refreshUI on every metadata or playback change. Broadcasts and purchase
 * callbacks, registered only between onStart and onStop, also trigger refreshes. All displayed
 * content comes from the current controller, so the bar stays hidden until metadata is available.
 */
package com.tordato.countryradios.common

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
import android.view.animation.AnimationUtils
import androidx.fragment.app.Fragment
import com.garlano.android.fragment.viewBinding
import com.garlano.android.weak
import com.garlano.coreprovider.billing.BillingModule
import com.garlano.ituner.MyApplication
import com.garlano.ituner.ad.AdManager
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.billing.BillingUseCase
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.media.service2.session.MediaMetadataUtils
import com.garlano.ituner.media.service2.session.PlaybackStateUtils
import com.garlano.ituner.media.service2.session.mapping.MediaServicePlayable
import com.garlano.ituner.repositories.PlayableContentRepository
import com.garlano.ituner.utils.Utils
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.countryradios.databinding.CrFragmentMiniplayerBinding
import com.tordato.countryradios.screens.player.PlayerActivity
import java.lang.ref.WeakReference
import radio.online.portugal.R

class MiniPlayerFragment : Fragment() {

    private val billingModule: BillingModule by lazy {
        MyApplication.getInstance().billingModule
    }

    /**
     * The callback may arrive on any thread, so the refresh is posted to the main looper before it
     * touches views.
     */
    private val purchaseListener: BillingModule.PurchaseListener = object :
        BillingModule.PurchaseListener {
        override fun onAppPurchased() {
            val h = Handler(Looper.getMainLooper())
            h.post {
                refreshUI()
            }
        }
    }

    private val playableContentRepository: PlayableContentRepository by lazy {
        PlayableContentRepository.getInstance()
    }
    lateinit var mediaBrowserConnection: MyMediaBrowserConnection

    private var mediaController: MediaControllerCompat? = null

    private val eventsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A location update refreshes the whole bar. A user-selection update only re-checks
            // the favorite icon for the current media id, and does nothing when there is no
            // controller or no id.
            when (intent?.action) {
                "com.garlano.mytuner.location.LOCATION_UPDATED" -> refreshUI()
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE" -> {
                    val mediaMetadata =
                        (if (mediaController != null) mediaController!!.metadata else null)
                    val mediaId = MediaMetadataUtils.fromMetadataToId(mediaMetadata)
                    if (mediaId != null) {
                        updateFavoriteButton(playableContentRepository.isFavorite(mediaId))
                    }
                }
            }
        }
    }

    private var binding by viewBinding<CrFragmentMiniplayerBinding>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = CrFragmentMiniplayerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Selecting the text views lets single-line text scroll when the layout uses marquee
        // ellipsizing.
        startScrollingMetadata()
        // The connection must be created here, before onStart calls connect on the lateinit field.
        initializeMediaBrowser()

        binding.crPlayer.setOnClickListener {
            showPlayerScreen()
        }
        binding.ibIconMore.setOnClickListener {
            showPlayerScreen()
        }
        binding.ibIconPlay.setOnClickListener {
            togglePlay()
        }
        binding.ibIconFav.setOnClickListener {
            toggleFavorite()
        }
        binding.ibIconPro.setOnClickListener {
            purchaseAppOrShowEqualizer()
        }
    }

    override fun onStart() {
        super.onStart()
        // Connecting may finish later. Until onConnected sets the controller, the refresh below
        // can only hide the bar.
        mediaBrowserConnection.connect()
        refreshUI()
        // Re-applies the free or paid icon each time the fragment starts.
        checkEqualiser()

        EventsHelper.registerReceiver(
            requireActivity(), eventsReceiver,
            "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
            "com.garlano.mytuner.location.LOCATION_UPDATED"
        )

        // Removed again in onStop, so purchase refreshes only happen while the view is started.
        billingModule.addPurchaseListener(purchaseListener)
    }

    override fun onStop() {
        super.onStop()
        mediaBrowserConnection.disconnect()
        EventsHelper.unregisterReceiver(activity, eventsReceiver)

        billingModule.removePurchaseListener(purchaseListener)
    }

    override fun onResume() {
        super.onResume()

        refreshUI()
    }

    private fun startScrollingMetadata() {
        binding.tvTitle.isSelected = true
        binding.tvSubtitle.isSelected = true
    }

    private fun initializeMediaBrowser() {
        mediaBrowserConnection = MyMediaBrowserConnection(context, MediaService2::class.java)

        // One object serves as both connection and data listener, and it holds the fragment only
        // weakly, so callbacks that arrive after the fragment is gone do nothing.
        val listener = MediaSessionListener(this.weak)
        mediaBrowserConnection.setConnectionListener(listener)
        mediaBrowserConnection.addMediaControllerListener(listener)
    }

    fun refreshUI() {
        mediaController?.let { mediaController ->

            val imgResId = if (PlaybackStateUtils.isLoadingOrPlaying(mediaController.playbackState))
                R.drawable.mytuner_vec_pause else R.drawable.mytuner_vec_play
            binding.ibIconPlay.setImageResource(imgResId)

            val displayInfo = MediaMetadataUtils.fromMetadataToDisplayInfo(mediaController.metadata)
            if (displayInfo != null) {
                // Favorite state is read from the repository on each refresh, not from the
                // metadata.
                updateFavoriteButton(
                    playableContentRepository
                        .isFavorite(displayInfo.mediaId)
                )
                binding.tvTitle.text = displayInfo.title
                binding.tvSubtitle.text = displayInfo.subtitle
            }
        }

        // Runs even without a controller: no metadata hides the whole bar.
        val shouldBeVisible = (mediaController?.metadata != null)
        binding.crPlayer.visibility = if (shouldBeVisible) View.VISIBLE else View.GONE
        refreshLoading(PlaybackStateUtils.isLoading(mediaController?.playbackState))
    }

    private fun refreshLoading(isLoading: Boolean) {
        if (isLoading) {
            startConnectingAnimation()
        } else {
            stopConnectingAnimation()
        }
    }

    private fun checkEqualiser() {
        // The free branch leaves visibility as the layout sets it; only the paid branch forces the
        // button visible.
        if (AppSettingsManager.getInstance().isFree) {
            binding.ibIconPro.setImageResource(R.drawable.mytuner_vec_no_ads)
        } else {
            binding.ibIconPro.setImageResource(R.drawable.mytuner_vec_equalizer)
            binding.ibIconPro.visibility = View.VISIBLE
        }
    }

    private fun togglePlay() {
        if (mediaController != null) {
            // Only an actual playing state sends pause, so tapping while loading sends play.
            if (PlaybackStateUtils.isPlaying(mediaController!!.playbackState))
                mediaController!!.transportControls.pause()
            else
                mediaController!!.transportControls.play()
        }
        // Called on every tap, even when no controller is connected.
        AdManager.showInterstitial()
    }

    private fun toggleFavorite() {
        val transportControls: MediaControllerCompat.TransportControls? =
            if (mediaController != null)
                mediaController!!.transportControls
            else null

        val mediaId: MediaServicePlayable? =
            if (mediaController != null)
                MediaMetadataUtils.fromMetadataToPlayable(mediaController!!.metadata)
            else null

        // Requires both a controller and a playable item in the metadata; otherwise the tap does
        // nothing.
        if (transportControls != null && mediaId != null) {
            // Example: an item not yet favorited gives shouldFavorite = true, so the service is
            // asked to add it.
            val shouldFavorite = !playableContentRepository.isFavorite(mediaId.mediaId)
            transportControls.sendCustomAction(MediaService2.customActionFavorite(shouldFavorite), null)

            // The icon is updated right away rather than waiting for the repository; a later
            // user-selection broadcast re-checks it.
            updateFavoriteButton(shouldFavorite)
        }
    }


    private fun showPlayerScreen() = requireActivity().let {
        startActivity(PlayerActivity.start(it))
    }

    private fun purchaseAppOrShowEqualizer() {
        // Paid users get the equalizer dialog. Free users start the purchase flow with the pro URL
        // and the "pro_upgrade" label.
        if (!AppSettingsManager.getInstance().isFree) {
            Utils.showEqualizerDialog(requireActivity())
        } else {
            BillingUseCase.triggerAppPurchase(
                billingModule, requireActivity(), AppSettingsManager.getInstance().proUrl, "pro_upgrade"
            )
        }
    }

    private fun updateFavoriteButton(isFavorite: Boolean) {
        val drawableId =
            if (isFavorite)
                R.drawable.cr_grid_action_favorite_filled
            else
                R.drawable.cr_grid_action_favorite

        binding.ibIconFav.setImageResource(drawableId)
    }

    private fun startConnectingAnimation() {
        // Loaded again on every refresh while loading; clearAnimation in stopConnectingAnimation
        // ends the infinite rotation.
        val animation = AnimationUtils.loadAnimation(activity, R.anim.infinite_rotation)
        binding.ibIconPlayWrapper.startAnimation(animation)
    }

    private fun stopConnectingAnimation() {
        binding.ibIconPlayWrapper.clearAnimation()
    }

    private class MediaSessionListener constructor(
        val owner: WeakReference<MiniPlayerFragment>
    ) : MyMediaBrowserConnection.ConnectionListener,
        MyMediaBrowserConnection.DataListener {

        override fun onConnected() {
            owner.get()?.let {
                // Takes the controller from the connection, then refreshes so the bar appears as
                // soon as metadata exists.
                it.mediaController = it.mediaBrowserConnection.mediaController
                it.refreshUI()
            }
        }

        override fun onDisconnected() {
            // Only the controller is cleared. There is no refresh, so the views keep their last
            // state until the next refresh.
            owner.get()?.mediaController = null
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            owner.get()?.refreshUI()
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            owner.get()?.refreshUI()
        }
    }
}
