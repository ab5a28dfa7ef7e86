/*
 * Links every MediaController the app creates to the one MediaSessionCompat held in the companion.
 * Reads go straight to the session's internal state by reflection, commands are posted to the
 * session's callback on the main looper, and changes reach controllers only when dispatch runs.
 * Controllers register themselves in a weak list when constructed, so any the app drops are
 * forgotten. Each one remembers the metadata and state objects it last heard, so an unchanged
 * object isn't delivered twice.
 */
package com.tordato.countryradios

import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.Rating
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import java.lang.ref.WeakReference
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.util.ReflectionHelpers

/**
 * Test shadow: Robolectric's MediaController is tied to no session, so the app's controllers would
 * neither hear the playback service's session nor reach it. This one does what the system's session
 * service does between them and the session of the playback service AppDriver binds (the app has
 * one): metadata and state are the session's, their changes reach the controllers' callbacks (when
 * [dispatch] runs, as AppDriver does while the app runs), and [ShadowSessionTransportControls] hand
 * the commands to the session's callback, as do [sendCommand] and [dispatchMediaButtonEvent] (a media
 * button goes to the session's platform callback, which turns it into play, pause or stop).
 */
@Implements(MediaController::class)
class ShadowSessionMediaController : ShadowMediaController() {
    /**
     * The objects last delivered to this controller, compared by identity in dispatch.
     */
    private var heardMetadata: MediaMetadataCompat? = null
    private var heardState: PlaybackStateCompat? = null

    @Implementation
    override fun __constructor__(context: Context, token: MediaSession.Token) {
        super.__constructor__(context, token)
        // Weak references, so this list doesn't keep a controller alive; cleared entries are
        // pruned in dispatch.
        synchronized(controllers) { controllers += WeakReference(this) }
    }

    /**
     * Both read from the session rather than from this controller, so every controller sees the
     * same values, and null when no session is set.
     */
    @Implementation
    override fun getMetadata(): MediaMetadata? = metadata()?.mediaMetadata as MediaMetadata?

    @Implementation
    override fun getPlaybackState(): PlaybackState? = state()?.playbackState as PlaybackState?

    @Implementation
    fun sendCommand(command: String, args: Bundle?, cb: ResultReceiver?) = send { onCommand(command, args, cb) }

    @Implementation
    fun dispatchMediaButtonEvent(keyEvent: KeyEvent): Boolean {
        val button = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent)
        // Inside send's lambda, this is the session's MediaSessionCompat.Callback, whose
        // mCallbackFwk field is read when the post runs.
        send { ReflectionHelpers.getField<MediaSession.Callback>(this, "mCallbackFwk").onMediaButtonEvent(button) }
        // Returns whether a session is set, although the event is handled later; with no session,
        // send drops it.
        return session != null
    }

    companion object {
        /** The playback service's session (AppDriver sets it when it binds the service). */
        @JvmStatic
        var session: MediaSessionCompat? = null
        private val controllers = mutableListOf<WeakReference<ShadowSessionMediaController>>()

        /**
         * mImpl is the compat session's implementation; every read below goes through it and
         * yields null when no session is set.
         */
        private val impl: Any? get() = session?.let { ReflectionHelpers.getField<Any>(it, "mImpl") }
        fun metadata(): MediaMetadataCompat? = impl?.let { ReflectionHelpers.getField(it, "mMetadata") }
        fun state(): PlaybackStateCompat? = impl?.let { ReflectionHelpers.callInstanceMethod(it, "getPlaybackState") }

        /** A controller's command, handed to the session's callback on the main thread. */
        fun send(command: MediaSessionCompat.Callback.() -> Unit) {
            // With no session or no callback set, the command is dropped without a trace.
            val callback = impl?.let { ReflectionHelpers.callInstanceMethod<MediaSessionCompat.Callback?>(it, "getCallback") } ?: return
            // Posted, so commands run in order on the main looper, whichever thread sent them.
            Handler(Looper.getMainLooper()).post { callback.command() }
        }

        /** Tells each controller's callbacks of the session's metadata and state changes since the last call. */
        fun dispatch() {
            // Prunes collected controllers and takes strong references under the lock, then
            // notifies outside it, so a callback may create controllers.
            val live = synchronized(controllers) { controllers.removeAll { it.get() == null }; controllers.mapNotNull { it.get() } }
            val metadata = metadata()
            val state = state()
            for (controller in live) {
                // Compared by identity: a new object with equal content still triggers a callback,
                // while the same object triggers none. A controller created after the last
                // dispatch hears the current values at the next one.
                if (metadata !== controller.heardMetadata) {
                    controller.heardMetadata = metadata
                    // The callbacks are copied first, so a callback may unregister during the
                    // loop.
                    controller.callbacks.toList().forEach { it.onMetadataChanged(metadata?.mediaMetadata as MediaMetadata?) }
                }
                if (state !== controller.heardState) {
                    controller.heardState = state
                    controller.callbacks.toList().forEach { it.onPlaybackStateChanged(state?.playbackState as PlaybackState?) }
                }
            }
        }
    }
}

/** Test shadow: a controller's transport controls reach the playback service's session (see [ShadowSessionMediaController]). */
@Implements(MediaController.TransportControls::class)
class ShadowSessionTransportControls {
    /**
     * Each control calls the compat callback method of the same meaning, on the main looper;
     * setRating converts the platform rating with RatingCompat.fromRating first.
     */
    @Implementation fun play() = ShadowSessionMediaController.send { onPlay() }
    @Implementation fun pause() = ShadowSessionMediaController.send { onPause() }
    @Implementation fun stop() = ShadowSessionMediaController.send { onStop() }
    @Implementation fun seekTo(position: Long) = ShadowSessionMediaController.send { onSeekTo(position) }
    @Implementation fun playFromMediaId(mediaId: String, extras: Bundle?) = ShadowSessionMediaController.send { onPlayFromMediaId(mediaId, extras) }
    @Implementation fun setRating(rating: Rating?) = ShadowSessionMediaController.send { onSetRating(RatingCompat.fromRating(rating)) }
    @Implementation fun sendCustomAction(action: String, args: Bundle?) = ShadowSessionMediaController.send { onCustomAction(action, args) }
}
