/*
 * Binds the player screen to the media session. A browser connection to MediaService2 is made when
 * the view is created, connected in onStart and dropped in onStop. Every connect, playback-state
 * or metadata callback leads to refreshUI, which redraws the whole screen from the controller's
 * current state. Taps go the other way, as transport-control calls (play, pause, seek, heart
 * rating) on that controller; volume skips the session and goes straight to AudioManager. For
 * seekable items, a main-thread handler re-runs updateProgress every second while playing. The
 * binding is nulled in onDestroyView, so later callbacks check it first.
 */
package com.tordato.countryradios.screens.player

import android.content.Context
import android.media.AudioManager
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
import android.widget.SeekBar
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.garlano.android.weak
import com.garlano.coreprovider.cast.GoogleCastMediaButton
import com.garlano.ituner.ad.AdManager
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.media.service2.session.MediaMetadataUtils
import com.garlano.ituner.media.service2.session.PlaybackStateUtils
import com.garlano.ituner.repositories.PlayableContentRepository
import com.garlano.ituner.utils.Utils
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.squareup.picasso.Picasso
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.R
import com.tordato.countryradios.databinding.ActivitySlidingPlayerBinding
import com.tordato.countryradios.screens.preferences.SettingsDialogActivity
import com.tordato.picasso.transformations.BlurTransformation
import java.lang.ref.WeakReference

/**
 * The full player: current playable and song, play/pause, favourite, share, alarm settings, volume,
 * podcast progress, cast button, clock mode and the MREC slot. Its host closes it through
 * [SlidingPanelActionListener].
 */
class SlidingPlayerFragment : Fragment() {

    /**
     * Implemented by the host activity. The close button casts the activity to this with as?, so a
     * host without it makes the tap do nothing.
     */
    interface SlidingPanelActionListener {
        fun closePanel()
    }

    /**
     * Non-null only between onCreateView and onDestroyView; session and handler callbacks that
     * arrive outside that window see null and return early.
     */
    private var binding: ActivitySlidingPlayerBinding? = null
    /**
     * Created in onViewCreated; onStart and onStop use it and so depend on the view having been
     * created first.
     */
    private lateinit var mediaBrowserConnection: MyMediaBrowserConnection
    private val playableContentRepository by lazy { PlayableContentRepository() }
    /**
     * Lazy because requireContext throws before the fragment is attached; the first read happens
     * in onViewCreated.
     */
    private val audioManager by lazy { requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    /**
     * Carries only the once-a-second progress tick, so removeCallbacksAndMessages(null) cancels
     * exactly that chain and nothing else.
     */
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Last artwork URL handed to Picasso; refreshUI runs on every playback-state change, and this
     * lets it skip reloading three images when the URL is the same.
     */
    private var lastArtworkUrl: String? = null

    /**
     * Read again on each use rather than cached, so it follows the connection's current
     * controller; callers treat null as not connected and do nothing.
     */
    private val mediaController: MediaControllerCompat?
        get() = mediaBrowserConnection.mediaController

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = ActivitySlidingPlayerBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // onCreateView has just set binding, so the assertion holds here.
        val binding = binding!!
        // The listener reaches the fragment only through a WeakReference, so the connection's hold
        // on the listener does not keep the fragment alive.
        val listener = SessionListener(weak)
        mediaBrowserConnection = MyMediaBrowserConnection(requireContext(), MediaService2::class.java)
        // One object serves as both connection and data listener; both are registered before
        // connect() in onStart, so the first onConnected is not missed.
        mediaBrowserConnection.setConnectionListener(listener)
        mediaBrowserConnection.addMediaControllerListener(listener)

        // A TextView scrolls with marquee ellipsizing only while it is selected; this turns that
        // on for long titles.
        binding.tvSpDetailTitle.isSelected = true
        binding.tvSpDetailSongTitle.isSelected = true
        binding.ibSpIconClose.setOnClickListener { (activity as? SlidingPanelActionListener)?.closePanel() }
        binding.ibSpDetailPlay.setOnClickListener { togglePlay() }
        binding.ibSpStationFavs.setOnClickListener { toggleFavorite() }
        binding.ibSpStationShare.setOnClickListener { share() }
        binding.ibSpAlarm.setOnClickListener { startActivity(SettingsDialogActivity.startIntent(requireContext())) }
        GoogleCastMediaButton.setup(requireContext().applicationContext, binding.ibSpChromecast)

        // The bar's range is the stream's own index range, so progress maps one-to-one onto the
        // volume: with a maximum of 15, progress 7 sets index 7.
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        binding.sbVolume.max = maxVolume
        binding.sbVolume.setOnSeekBarChangeListener(object : SeekBarListener() {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress set from code (onStart, stepVolume) also fires this callback; the
                // fromUser check keeps those from writing the volume back. Flags 0 change the
                // volume without showing the system volume panel.
                if (fromUser) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
            }
        })
        binding.ivVolumeDown.setOnClickListener { stepVolume(-1) }
        binding.ivVolumeUp.setOnClickListener { stepVolume(1) }
        binding.sbPlayableProgress.setOnSeekBarChangeListener(object : SeekBarListener() {
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The bar counts whole seconds (see updateProgress), so this converts back to
                // milliseconds: progress 90 seeks to 90000 ms. Seeking happens only when the
                // finger lifts, not on every drag step.
                mediaController?.transportControls?.seekTo(seekBar.progress * 1000L)
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Connects even when there is no binding; onStop always disconnects, so the two stay
        // paired.
        mediaBrowserConnection.connect()
        val binding = binding ?: return
        // The clock-mode preference is read on each start, so a change made in settings shows when
        // the user comes back.
        binding.clockMode.applyClockModeElements(
            PreferencesHelpers.getBooleanSetting(context, R.string.pref_key_clock_mode, false)
        )
        // The volume may have changed through hardware keys while the screen was stopped. Setting
        // progress from code does not write the volume (fromUser is false).
        binding.sbVolume.progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Draws from whatever the controller has now; before connection this gives the empty
        // state, and onConnected redraws later.
        refreshUI()
    }

    override fun onResume() {
        super.onResume()
        // Requested once the activity has started: its observer starts AdManager after the
        // fragments' onStart, and MREC banners run only while AdManager runs.
        val binding = binding ?: return
        // MREC banners run only when the remote UI config enables them for the player.
        if (CountryRadiosApplication.instance.uiRemoteConfig.enablePlayerMREC) {
            AdManager.startMrecBanners(requireActivity(), binding.spinningAdContainer)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the start in onResume, so banners run only while the fragment is resumed.
        AdManager.stopMrecBanners()
    }

    override fun onStop() {
        super.onStop()
        // Cancels the pending tick before disconnecting, so no tick reads a controller that has
        // gone.
        progressHandler.removeCallbacksAndMessages(null)
        mediaBrowserConnection.disconnect()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references after the view is gone; every later path checks for null.
        binding = null
    }

    /**
     * Starts from the live stream volume, not the bar, adds the step and clamps to [0, max]: at
     * max 15 and volume 15, +1 stays 15; at 0, -1 stays 0. The bar is then set to match.
     */
    private fun stepVolume(direction: Int) {
        val binding = binding ?: return
        val volume = (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + direction)
            .coerceIn(0, binding.sbVolume.max)
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
        binding.sbVolume.progress = volume
    }

    private fun togglePlay() {
        val controller = mediaController ?: return
        // Loading counts as playing, so a tap while buffering pauses rather than asking to play
        // again; the play icon in refreshUI follows the same rule.
        if (PlaybackStateUtils.isLoadingOrPlaying(controller.playbackState)) {
            controller.transportControls.pause()
        } else {
            controller.transportControls.play()
        }
    }

    private fun toggleFavorite() {
        val controller = mediaController ?: return
        // Without a current item, or when the metadata yields no id, the tap does nothing.
        val id = MediaMetadataUtils.fromMetadataToId(controller.metadata) ?: return
        // Inverts the state the repository holds now. The session gets the new value as a heart
        // rating, and the icon changes at once rather than waiting for a callback.
        val isFavorite = !playableContentRepository.isFavorite(id)
        controller.transportControls.setRating(RatingCompat.newHeartRating(isFavorite))
        updateFavorite(isFavorite)
    }

    private fun share() {
        // Shares the current item's title under the app name; with no item, nothing happens.
        val playable = MediaMetadataUtils.fromMetadataToPlayable(mediaController?.metadata) ?: return
        Utils.share(requireContext(), getString(R.string.app_name), playable.title)
    }

    private fun updateFavorite(isFavorite: Boolean) {
        binding?.ibSpStationFavs?.setImageResource(
            if (isFavorite) R.drawable.icon_player_favorite_yes_v2 else R.drawable.icon_player_favorite_no_v2
        )
    }

    private fun refreshUI() {
        val binding = binding ?: return
        val controller = mediaController
        val state = controller?.playbackState
        val playable = MediaMetadataUtils.fromMetadataToPlayable(controller?.metadata)

        // Shows the spinner only while loading; the play icon below shows pause during loading as
        // well.
        binding.ibSpDetailLoading.isVisible = PlaybackStateUtils.isLoading(state)
        binding.ibSpDetailPlay.setImageResource(
            if (PlaybackStateUtils.isLoadingOrPlaying(state)) R.drawable.icon_player_pause else R.drawable.icon_player_play
        )
        // With no current item, the texts are cleared and the progress row is hidden. The images
        // and the favourite icon are left as they were.
        if (playable == null) {
            binding.tvSpDetailTitle.text = null
            binding.tvSpDetailSubtitle.text = null
            binding.tvSpDetailSongTitle.text = null
            binding.spRlProgressContainer.isVisible = false
            return
        }
        binding.tvSpDetailTitle.text = playable.title
        // The artist of the current song wins over the item's own subtitle; for example, a radio
        // with song metadata shows the artist.
        binding.tvSpDetailSubtitle.text = playable.metadata?.artist ?: playable.subtitle
        binding.tvSpDetailSongTitle.text = playable.metadata?.song
        updateFavorite(playableContentRepository.isFavorite(playable.mediaId))

        // A blank album cover counts as missing: "" falls back to the item's own artwork, while a
        // real cover URL is used for both the large artwork and the blurred background.
        val artworkUrl = playable.metadata?.albumCoverUrl?.takeIf { it.isNotBlank() } ?: playable.artworkUrl
        if (artworkUrl != lastArtworkUrl && artworkUrl.isNotBlank()) {
            lastArtworkUrl = artworkUrl
            // The station image always uses the item's own artwork, with a placeholder, even when
            // the large artwork shows an album cover.
            Picasso.get().load(playable.artworkUrl).placeholder(R.drawable.mytuner_vec_placeholder_stations).into(binding.ivSpStation)
            Picasso.get().load(artworkUrl).into(binding.ivSpArtwork)
            Picasso.get().load(artworkUrl).transform(BlurTransformation(0, 0, 20, true)).into(binding.playerBackground.ivBlurred)
        }

        // Podcast episodes show their progress and can be sought; radios cannot.
        binding.spRlProgressContainer.isVisible = playable.isSeekable
        // Clears any running tick first, so a refresh never leaves two one-second chains going.
        progressHandler.removeCallbacksAndMessages(null)
        if (playable.isSeekable) updateProgress(playable.durationMs)
    }

    /**
     * state.position is the position at lastPositionUpdateTime; while playing, the elapsed time
     * times the speed is added. For example, 30000 ms recorded 2500 ms ago at speed 1.0 gives
     * 32500 ms, shown as 32 s on the bar and the label.
     */
    private fun updateProgress(durationMs: Long) {
        val binding = binding ?: return
        val state = mediaController?.playbackState ?: return
        var position = state.position
        if (state.state == PlaybackStateCompat.STATE_PLAYING) {
            position += ((android.os.SystemClock.elapsedRealtime() - state.lastPositionUpdateTime) * state.playbackSpeed).toLong()
        }
        // Whole seconds, and a negative (unknown) duration becomes 0; for example, 185999 ms gives
        // 185.
        val durationSecs = (durationMs / 1000).coerceAtLeast(0)
        binding.sbPlayableProgress.max = durationSecs.toInt()
        binding.sbPlayableProgress.progress = (position / 1000).toInt()
        binding.tvElapsed.text = Utils.makeTimeString(position / 1000)
        binding.tvDuration.text = Utils.makeTimeString(durationSecs)
        // Only a playing state reschedules itself; a paused or buffering state is drawn once, and
        // the next state callback redraws it.
        if (state.state == PlaybackStateCompat.STATE_PLAYING) {
            progressHandler.postDelayed({ updateProgress(durationMs) }, 1000)
        }
    }

    /**
     * No-op base for SeekBar listeners, so the anonymous listeners override only the callback they
     * need.
     */
    private open class SeekBarListener : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }

    /**
     * Turns every connection and data event into a full refreshUI; once the fragment is collected,
     * get() returns null and events are dropped.
     */
    private class SessionListener(val owner: WeakReference<SlidingPlayerFragment>) :
        MyMediaBrowserConnection.ConnectionListener, MyMediaBrowserConnection.DataListener {
        override fun onConnected(controller: MediaControllerCompat) {
            owner.get()?.refreshUI()
        }

        override fun onDisconnected() {}

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            owner.get()?.refreshUI()
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            owner.get()?.refreshUI()
        }
    }
}
