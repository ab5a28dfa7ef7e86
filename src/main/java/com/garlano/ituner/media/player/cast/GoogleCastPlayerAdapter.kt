/*
 * Adapts a Google Cast media player to the RemoteMediaPlayer interface so callers can drive a cast
 * session like a local player. setDataSource only stores the stream URL and metadata. They reach
 * the cast player when prepareAsync bundles them, so setDataSource must come first. Commands and
 * queries pass straight through, and cast events return through the inner listener to the current
 * state listener. Metadata, equalizer and volume calls are accepted but do nothing.
 */
package com.garlano.ituner.media.player.cast

import android.content.Context

import com.garlano.coreprovider.cast.GoogleCastMediaPlayer
import com.garlano.coreprovider.cast.GoogleCastMediaPlayer.MediaPlayerListener
import com.garlano.ituner.cast.RemoteMediaPlayer
import com.garlano.mytunercustomplayer.AbstractMediaPlayer.OnMetadataListener
import com.garlano.mytunercustomplayer.AbstractMediaPlayer.OnStateListener

import io.reactivex.Observable

class GoogleCastPlayerAdapter(val context: Context) : RemoteMediaPlayer {

    private var onState: OnStateListener? = null
    private var dataSource: String? = null
    private var metadataTitle: String? = null
    private var metadataSubtitle: String? = null
    private var metadataImageUrl: String? = null

    /**
     * prepareAsync attaches this same instance on every call. It reads onState when each event
     * arrives, so a state listener set after preparing still receives events.
     */
    private val castMediaPlayerListener = PlayerListener()
    private val castMediaPlayer = GoogleCastMediaPlayer(context)


    override fun release() {
        castMediaPlayer.release()
    }


    /**
     * Only records the values and sends nothing to the cast player. A later call overwrites all
     * four fields, so metadata passed as null clears what was stored before.
     */
    override fun setDataSource(streamUrl: String, metaTitle: String?, metaSubtitle: String?, metaImageUrl: String?) {
        dataSource = streamUrl
        metadataTitle = metaTitle
        metadataSubtitle = metaSubtitle
        metadataImageUrl = metaImageUrl
    }

    override fun prepareAsync(shouldAutoPlay: Boolean, startPosition: Long) {
        // Built from whatever setDataSource last stored; if it was never called, the URL and all
        // metadata are null here.
        val dataSourceInfo = GoogleCastMediaPlayer.DataSourceInfo(dataSource, metadataTitle, metadataSubtitle, metadataImageUrl)

        castMediaPlayer.setMediaListener(castMediaPlayerListener)
        castMediaPlayer.setDataSource(dataSourceInfo, shouldAutoPlay, startPosition)
    }

    override fun play() {
        castMediaPlayer.start()
    }

    override fun pause() {
        castMediaPlayer.pause()
    }

    override fun reset() {
        castMediaPlayer.reset()
    }

    override fun seekTo(millis: Long) {
        castMediaPlayer.seekTo(millis)
    }

    override fun seekToDefaultPosition() {
        castMediaPlayer.seekToDefaultPosition()
    }


    /**
     * The listener is discarded, so callers get no metadata updates from a cast session.
     */
    override fun setOnMetadataListener(listener: OnMetadataListener?) {}

    override fun setOnStateListener(listener: OnStateListener?) {
        this.onState = listener
    }

    override fun initEqualizer() {}

    override fun setEqualizerPreset(preset: Short) {}

    override fun setVolume(volume: Float) {}


    override fun isPlaying(): Boolean = castMediaPlayer.isPlaying

    override fun isBuffering(): Boolean = castMediaPlayer.isBuffering

    override fun getIcyMetadata(): String {
        return ""
    }

    override fun getDuration(): Long {
        return castMediaPlayer.duration
    }

    override fun getCurrentPosition(): Long {
        return castMediaPlayer.currentPosition
    }


    /**
     * Each cast status is matched to the remote enum by constant name. Both enums must share
     * names, or valueOf throws IllegalArgumentException when an unmatched status arrives.
     */
    override fun observeConnectionStatus(): Observable<RemoteMediaPlayer.ConnectionStatus> {
        // Translate the cast player's connection status into the remote player's one
        // The cast player's observable is a raw Java type; viewing it as Observable<*> types the map.
        return (castMediaPlayer.observeConnectionStatus() as Observable<*>).map { status ->
            RemoteMediaPlayer.ConnectionStatus.valueOf((status as GoogleCastMediaPlayer.ConnectionStatus).name)
        }
    }


    inner class PlayerListener : MediaPlayerListener {
        override fun onPrepared() {
            onState?.onPrepared()
        }

        override fun onBufferingChanged(isBuffering: Boolean) {
            onState?.onBufferingChanged(isBuffering)
        }

        override fun onPlayPauseChanged() {
            onState?.onPlayPauseChanged()
        }

        override fun onCompletion() {
            onState?.onCompletion()
        }

        override fun onError(errorType: Int, errorCode: Int) {
            // Cast errors are tagged with the fixed source "REMOTE" ahead of the cast error type
            // and code.
            onState?.onError("REMOTE", errorType, errorCode)
        }

        override fun onSeekComplete() {
            onState?.onSeekComplete()
        }
    }
}
