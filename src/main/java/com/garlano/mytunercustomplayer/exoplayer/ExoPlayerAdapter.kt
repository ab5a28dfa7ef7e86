/*
 * Adapts a Media3 ExoPlayer to the AbstractMediaPlayer interface and turns player callbacks into
 * OnStateListener and OnMetadataListener events. Callers set a stream URL with setDataSource, then
 * prepareAsync builds a media source for its content type, attaches the inner listener and starts
 * preparing. reset detaches the listener, and release tears everything down. The isPreparing flag
 * links both sides: it makes the first READY state report onPrepared and hides seeks made while
 * preparing. The current ICY title is cached from metadata callbacks and cleared whenever playback
 * leaves READY or BUFFERING.
 */
package com.garlano.mytunercustomplayer.exoplayer

import android.content.Context

import androidx.media3.common.C
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

import com.garlano.mytunercustomplayer.AbstractMediaPlayer
import com.garlano.mytunercustomplayer.equalizer.AbstractEqualizer

import timber.log.Timber
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.metadata.icy.IcyInfo
import com.garlano.mytunercustomplayer.exoplayer.exceptions.UnsupportedStreamTypeException

/**
 * disableVideoStreams is only read during construction, to switch off renderers of video type.
 */
class ExoPlayerAdapter(private val context: Context,
                       private val equalizer: AbstractEqualizer,
                       disableVideoStreams: Boolean) : AbstractMediaPlayer {

    private lateinit var exoPlayer: ExoPlayer
    private lateinit var playerListener: ExoPlayerListener

    private var isPreparing: Boolean = false
    private var isDestroyed: Boolean = false
    private var dataSource: String? = null

    private var onState: AbstractMediaPlayer.OnStateListener? = null
    private var onMetadata: AbstractMediaPlayer.OnMetadataListener? = null

    /**
     * Last ICY title seen; empty means none is known.
     */
    private var currentIcyMetadata = ""

    init {
        initializePlayer(disableVideoStreams)
    }

    /**
     * The inner listener is removed and cut off from this adapter before the player is released,
     * so any late callback finds a null adapter and returns.
     */
    override fun release() {
        destroyListeners()
        resetExternalListeners()
        equalizer.release()
        exoPlayer.release()
    }

    override fun setDataSource(streamUrl: String, metaTitle: String?, metaSubtitle: String?, metaImageUrl: String?) {
        this.dataSource = streamUrl
    }

    /**
     * setDataSource must come first; a null source makes the !! below throw.
     */
    override fun prepareAsync(shouldAutoPlay: Boolean, startPosition: Long) {
        resetMetadata()
        // The listener added here is the one that reset removes.
        registerListeners()

        isPreparing = true
        val mediaSource = buildMediaSourceFromUri(dataSource!!)
        exoPlayer.setMediaSources(listOf(mediaSource), false)

        exoPlayer.prepare()
        // A negative start position, such as -1, selects the media's default position; any other
        // value is a position in milliseconds.
        if (startPosition < 0) exoPlayer.seekToDefaultPosition() else exoPlayer.seekTo(startPosition)

        exoPlayer.playWhenReady = shouldAutoPlay
    }

    override fun play() {
        exoPlayer.playWhenReady = true
    }

    override fun pause() {
        exoPlayer.playWhenReady = false
    }

    /**
     * External listeners stay set, so a later setDataSource and prepareAsync resume reporting to
     * them.
     */
    override fun reset() {
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        exoPlayer.playWhenReady = false

        resetMetadata()
        unregisterListeners()
    }

    override fun seekTo(millis: Long) {
        exoPlayer.seekTo(millis)
    }

    override fun seekToDefaultPosition() {
        // Marks the player as preparing so this seek does not report onSeekComplete and the next
        // READY reports onPrepared again.
        isPreparing = true
        exoPlayer.seekToDefaultPosition()
    }

    override fun setVolume(volume: Float) {
        exoPlayer.volume = volume
    }

    /**
     * Buffering counts as playing when playback is requested. For example, BUFFERING with
     * playWhenReady true gives true, while READY with playWhenReady false gives false.
     */
    override fun isPlaying(): Boolean {
        val playWhenReady = exoPlayer.playWhenReady
        if (!playWhenReady) return false

        return when (exoPlayer.playbackState) {
            Player.STATE_BUFFERING, Player.STATE_READY -> true
            else -> false
        }
    }

    override fun isBuffering(): Boolean {
        val playbackState = exoPlayer.playbackState
        return playbackState == Player.STATE_BUFFERING
    }

    override fun getDuration(): Long {
        return exoPlayer.duration
    }

    override fun getCurrentPosition(): Long {
        return exoPlayer.currentPosition
    }

    override fun getIcyMetadata(): String {
        return currentIcyMetadata
    }

    override fun setOnStateListener(listener: AbstractMediaPlayer.OnStateListener?) {
        this.onState = listener
    }

    override fun setOnMetadataListener(listener: AbstractMediaPlayer.OnMetadataListener?) {
        this.onMetadata = listener
    }

    /**
     * Needs a player that already has an audio session; id 0 skips init and leaves the equalizer
     * inactive.
     */
    override fun initEqualizer() {
        val audioSessionId = exoPlayer.audioSessionId
        if (audioSessionId != 0) equalizer.init(audioSessionId)
    }

    override fun setEqualizerPreset(preset: Short) {
        equalizer.changePreset(preset)
    }

    private fun initializePlayer(disableVideo: Boolean) {
        val trackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(context, trackSelectionFactory)

        exoPlayer = ExoPlayer.Builder(context)
                .setTrackSelector(trackSelector)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build()

        if (disableVideo) {
            disableVideoStreams(trackSelector)
        }

        exoPlayer.playWhenReady = false
        playerListener = ExoPlayerListener(this)
    }

    /**
     * Walks the renderers by index and disables each one whose type is video.
     */
    private fun disableVideoStreams(trackSelector: DefaultTrackSelector) {
        val parameters = trackSelector.buildUponParameters()
        val rendererCount = exoPlayer.rendererCount
        for (i in 0..<rendererCount) {
            val trackType = exoPlayer.getRendererType(i)
            if (trackType == C.TRACK_TYPE_VIDEO) {
                parameters.setRendererDisabled(i, true)
            }
        }
        trackSelector.setParameters(parameters)
    }

    private fun resetMetadata() {
        currentIcyMetadata = ""
    }

    private fun resetExternalListeners() {
        onState = null
        onMetadata = null
    }

    private fun registerListeners() {
        exoPlayer.addListener(playerListener)
    }

    private fun unregisterListeners() {
        exoPlayer.removeListener(playerListener)
        resetMetadata()
    }

    private fun destroyListeners() {
        exoPlayer.removeListener(playerListener)
        playerListener.onDestroy()
        isDestroyed = true
    }

    /**
     * Holds a nullable back reference so that onDestroy can cut it; after that, each callback does
     * nothing.
     */
    class ExoPlayerListener(private var adapter: ExoPlayerAdapter?) : Player.Listener {

        fun onDestroy() {
            adapter = null
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            val adapter = this.adapter ?: return

            val playbackState = adapter.exoPlayer.playbackState

            // Only user-requested play or pause changes made while READY are reported; changes for
            // other reasons, or while in another state, are ignored.
            if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        adapter.onState?.onPlayPauseChanged()
                    }
                }
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            Timber.d("onPlaybackStateChanged() => " + playbackState)
            val adapter = this.adapter ?: return

            // IDLE or ENDED clears the cached title, while BUFFERING and READY keep it.
            if (playbackState != Player.STATE_READY && playbackState != Player.STATE_BUFFERING) {
                adapter.resetMetadata()
            }

            when (playbackState) {

                Player.STATE_IDLE -> {
                    adapter.isPreparing = false
                }

                Player.STATE_BUFFERING -> {
                    adapter.onState?.onBufferingChanged(true)
                }

                Player.STATE_READY -> {
                    // Only the first READY after preparing reports onPrepared. Later READY states,
                    // such as after a rebuffer, only report onBufferingChanged(false).
                    if (adapter.isPreparing) {
                        adapter.isPreparing = false
                        adapter.onState?.onPrepared()
                    }

                    adapter.onState?.onBufferingChanged(false)
                }

                Player.STATE_ENDED -> {
                    adapter.isPreparing = false
                    adapter.onState?.onCompletion()
                }

            }
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            val adapter = this.adapter ?: return
            // Only seek discontinuities count. Seeks made while isPreparing is still true, before
            // the first READY, are not reported.
            if (reason != Player.DISCONTINUITY_REASON_SEEK) return

            Timber.d("onSeekProcessed() isPreparing => " + adapter.isPreparing)
            if (!adapter.isPreparing)
                adapter.onState?.onSeekComplete()
        }

        override fun onPlayerError(error: PlaybackException) {
            val errorCode = error.errorCode
            Timber.e("onPlayerError() => " + error.errorCodeName)
            // Errors are reported with the source LOCAL, the Media3 error code and a fixed third
            // argument of 0.
            adapter?.onState?.onError("LOCAL", errorCode, 0)
        }

        override fun onMetadata(metadata: Metadata) {
            val adapter = this.adapter ?: return
            val icyMetadata = getIcyMetadataString(metadata)
            // The title is stored before listeners are notified, so a listener that calls
            // getIcyMetadata sees the new value.
            adapter.currentIcyMetadata = icyMetadata
            adapter.onMetadata?.onMetadataUpdate(icyMetadata)
        }

    }
}

/**
 * Chooses the media source factory from the content type inferred from the URI with its query
 * removed. For example, a path ending in .m3u8 followed by a query string is treated as HLS, but
 * the full URI, query included, is what gets played. HTTP-based sources follow redirects between
 * http and https. Any type other than the five handled throws UnsupportedStreamTypeException.
 */
fun buildMediaSourceFromUri(dataSourceURI: String): MediaSource {
    val defaultHttpDataSourceFactory = DefaultHttpDataSource.Factory()
        .setUserAgent(null)
        .setConnectTimeoutMs(DefaultHttpDataSource


            .DEFAULT_CONNECT_TIMEOUT_MILLIS)
        .setReadTimeoutMs(DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS)
        .setAllowCrossProtocolRedirects(true)
    val mediaURI = Uri.parse(dataSourceURI)
    val cleanMediaURI = mediaURI.buildUpon().clearQuery().build()
    val streamType =
        Util.inferContentType(cleanMediaURI)
    val errorHandlingPolicy = getErrorHandlingPolicy()
    return when (streamType) {
        C.TYPE_DASH -> {
            DashMediaSource.Factory(defaultHttpDataSourceFactory)
        }
        C.TYPE_SS -> {
            SsMediaSource.Factory(defaultHttpDataSourceFactory)
        }
        C.TYPE_HLS -> {
            HlsMediaSource.Factory(defaultHttpDataSourceFactory)
        }
        C.TYPE_RTSP -> {
            RtspMediaSource.Factory()
        }
        C.TYPE_OTHER -> {
            ProgressiveMediaSource.Factory(defaultHttpDataSourceFactory)
        }
        else -> {
            throw UnsupportedStreamTypeException(streamType)
        }
    }.setLoadErrorHandlingPolicy(errorHandlingPolicy).createMediaSource(MediaItem.fromUri(dataSourceURI))
}

private fun getErrorHandlingPolicy(): LoadErrorHandlingPolicy {
    // The argument is the minimum retry count for loadable errors, so a failing load is retried at
    // least that many times before it surfaces as an error.
    return DefaultLoadErrorHandlingPolicy(10)
}
/**
 * The last IcyInfo entry in the metadata decides the result, even when its title is null. Other
 * entry types are only logged. If no IcyInfo entry is found, or the last one has a null title, the
 * result is an empty string.
 */
fun getIcyMetadataString(metadata: Metadata): String {
    var icyTitle: String? = null
    for (i in 0 until metadata.length()) {


        when (val metadataEntry = metadata.get(i)) {

            is IcyInfo -> {
                icyTitle = metadataEntry.title
            }

            else -> {
                Timber.w("Unrecognized metadata format => ${metadataEntry.javaClass.name}")
            }
        }


    }
    return icyTitle ?: ""

}
