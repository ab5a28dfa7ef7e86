/*
 * Wires a whole cast flow inside the test process. CastContext's construction registers a route
 * provider and a MediaRouter callback; selecting the route calls ShadowSessionManager.start, which
 * after LAUNCH_MS connects the session's RemoteMediaClient to StandInCastDevice, and unselecting
 * calls end. StandInCastDevice is one process-wide object whose media, player state, position,
 * volume and connected client all sessions share; getSharedInstance resets it for each new
 * application. Commands change its state under its lock, and each change is posted to the main
 * looper as a status callback or a route republish, so the app sees it only once the looper runs.
 */
package com.tordato.countryradios

import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.mediarouter.media.MediaRouteDescriptor
import androidx.mediarouter.media.MediaRouteProvider
import androidx.mediarouter.media.MediaRouteProviderDescriptor
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadOptions
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.cast.framework.media.RemoteMediaClient.MediaChannelResult
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.BasePendingResult
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/**
 * Test shadows, one stand-in for casting: the Cast framework (play-services-cast-framework) works
 * through Play services' cast module and a Chromecast on the network, which the app's host,
 * Robolectric, lacks. These stand in for the framework's entry points the app calls, backed by one
 * stand-in receiver device, [StandInCastDevice]:
 * - [CastContext]: getSharedInstance reads the OptionsProvider that the manifest's meta-data names
 *   (without it, it fails as the framework does) and asks it for the CastOptions; their receiver
 *   application id makes the route selector the cast button uses.
 * - the media route: the device is offered to the app's MediaRouter as a route for that receiver,
 *   so the cast button shows it in its dialog; picking it starts a [CastSession], stopping the cast
 *   (or [SessionManager.endCurrentSession]) ends it, and the [SessionManager] tells its listeners
 *   (starting, started, ending, ended) as the framework does.
 * - [CastSession] (a subclass, [StandInCastSession]): its [RemoteMediaClient] and the device's volume.
 * - [RemoteMediaClient]: load, play, pause, stop and seek go to the device, which reports its status
 *   to the client's callbacks, and getMediaStatus answers from it.
 */
@Implements(CastContext::class)
class ShadowCastContext {
    /**
     * Set once by __constructor__; the getters below answer from these, so they are valid only
     * after construction.
     */
    private lateinit var options: CastOptions
    private lateinit var selector: MediaRouteSelector
    private lateinit var sessionManager: SessionManager
    /** Held as the framework holds it: the media router keeps its routers only weakly. */
    private lateinit var router: MediaRouter

    /**
     * Replaces the real constructor entirely: the providers, zzbd and zzn arguments are ignored,
     * and the framework's own SessionManager is built reflectively with a null zzam so that
     * ShadowSessionManager carries its behaviour.
     */
    @Implementation
    fun __constructor__(
        context: Context, options: CastOptions, providers: List<*>?,
        routes: com.google.android.gms.internal.cast.zzbd?, client: com.google.android.gms.cast.internal.zzn?,
    ) {
        this.options = options
        // The control category derived from the receiver application id is the one key that both
        // the route's control filter and the selector use, so the device's route matches the
        // selector the cast button uses.
        val category = CastMediaControlIntent.categoryForCast(options.receiverApplicationId)
        selector = MediaRouteSelector.Builder().addControlCategory(category).build()
        sessionManager = ReflectionHelpers.callConstructor(
            SessionManager::class.java,
            from(com.google.android.gms.cast.framework.zzam::class.java, null), from(Context::class.java, context),
        )
        // The shadow's options must be set before any route is selected, because start() builds
        // each CastSession from them.
        val sessions = Shadow.extract<ShadowSessionManager>(sessionManager).also { it.options = options }
        router = MediaRouter.getInstance(context).apply {
            addProvider(StandInRouteProvider(context, category))
            addCallback(selector, object : MediaRouter.Callback() {
                override fun onRouteSelected(router: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) {
                    // Any other route the router reports is ignored, so only the device's route
                    // starts a session.
                    if (route.matchesSelector(selector)) sessions.start(category)
                }

                override fun onRouteUnselected(router: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) {
                    // Only an explicit stop (UNSELECT_REASON_STOPPED) also stops the receiver; any
                    // other reason, such as disconnected, leaves its media loaded for a later
                    // session.
                    if (route.matchesSelector(selector)) sessions.end(reason == MediaRouter.UNSELECT_REASON_STOPPED)
                }
            })
        }
    }

    @Implementation fun getCastOptions(): CastOptions = options

    @Implementation fun getMergedSelector(): MediaRouteSelector = selector

    @Implementation fun getSessionManager(): SessionManager = sessionManager

    companion object {
        /**
         * shared is the context built last and sharedIn the application it was built for;
         * Robolectric gives each test a new application, which makes the cached instance stale.
         */
        private var shared: CastContext? = null
        private var sharedIn: Context? = null

        /**
         * Comparing the application context by identity returns the cached instance only within
         * the same application; otherwise a new one is built from the manifest.
         */
        @JvmStatic
        @Implementation
        fun getSharedInstance(context: Context): CastContext {
            val app = context.applicationContext
            shared?.takeIf { sharedIn === app }?.let { return it }
            val key = CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY
            // metaData? covers a missing bundle and getString a missing key; either way the result
            // is null and reaches the throw.
            val name = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData?.getString(key)
                ?: throw IllegalStateException("The fully qualified name of the implementation of OptionsProvider must be provided as a metadata in the AndroidManifest.xml with key $key.")
            // The provider class must have an accessible no-argument constructor, or the
            // reflective call throws.
            val provider = Class.forName(name).asSubclass(OptionsProvider::class.java).getDeclaredConstructor().newInstance()
            // A new app process (the next test): the device starts afresh, and so does the media router, whose
            // routes and receivers belonged to the last one.
            StandInCastDevice.reset()
            ReflectionHelpers.setStaticField(MediaRouter::class.java, "sGlobal", null)
            // This constructor call is intercepted by __constructor__ above, which receives these
            // arguments; the cache is updated only after it returns, so a failing construction
            // leaves the previous values in place.
            return ReflectionHelpers.callConstructor(
                CastContext::class.java,
                from(Context::class.java, app), from(CastOptions::class.java, provider.getCastOptions(app)),
                from(List::class.java, provider.getAdditionalSessionProviders(app)),
                from(com.google.android.gms.internal.cast.zzbd::class.java, null),
                from(com.google.android.gms.cast.internal.zzn::class.java, null),
            ).also { shared = it; sharedIn = app }
        }

        /**
         * Returns null rather than building one: without a context there is no manifest to read,
         * and an instance from an earlier application doesn't count.
         */
        @JvmStatic
        @Implementation
        fun getSharedInstance(): CastContext? = shared?.takeIf { sharedIn === RuntimeEnvironment.getApplication() }
    }
}

/** The cast framework's session manager (see [ShadowCastContext]): one cast session at a time, on the device. */
@Implements(SessionManager::class)
class ShadowSessionManager {
    /**
     * A CopyOnWriteArrayList iterates a snapshot, so listeners may add or remove themselves while
     * they are being notified.
     */
    private val listeners = CopyOnWriteArrayList<SessionManagerListener<CastSession>>()
    private lateinit var context: Context
    lateinit var options: CastOptions
    /**
     * Null when no session is current; start and end replace it, and the delayed start compares
     * against it.
     */
    @Volatile private var current: CastSession? = null
    private var sessions = 0

    @Implementation
    fun __constructor__(module: com.google.android.gms.cast.framework.zzam?, context: Context) {
        this.context = context
    }

    @Suppress("UNCHECKED_CAST")
    @Implementation
    fun <T : Session> addSessionManagerListener(listener: SessionManagerListener<T>, type: Class<T>) {
        // A listener registered for a broader type such as Session also hears cast sessions, since
        // isAssignableFrom accepts supertypes of CastSession; listeners for other session types
        // are ignored, and a second registration of the same listener adds nothing.
        if (type.isAssignableFrom(CastSession::class.java)) listeners.addIfAbsent(listener as SessionManagerListener<CastSession>)
    }

    @Implementation
    fun <T : Session> removeSessionManagerListener(listener: SessionManagerListener<T>, type: Class<T>) {
        // Removes regardless of type; the cast to Any lets the typed listener be matched against
        // the list's element type.
        listeners.remove(listener as Any)
    }

    @Implementation fun getCurrentCastSession(): CastSession? = current

    /** Ends the session as the user's "Stop casting" does: the route is let go, and so the session. */
    @Implementation
    fun endCurrentSession(stopCasting: Boolean) {
        // With no current session nothing is unselected and no ending callbacks fire. Otherwise
        // unselecting the route makes the MediaRouter callback in ShadowCastContext call end, with
        // stopCasting mapped to the stopped reason.
        if (current != null) {
            MediaRouter.getInstance(context).unselect(if (stopCasting) MediaRouter.UNSELECT_REASON_STOPPED else MediaRouter.UNSELECT_REASON_DISCONNECTED)
        }
    }

    /** The device's route was picked: a session starts, and is connected once the receiver is up. */
    fun start(category: String) {
        val id = "stand-in-session-${++sessions}"
        val session = StandInCastSession(context, category, id, options)
        current = session
        // Listeners hear onSessionStarting at once, while the client isn't connected yet, so
        // getRemoteMediaClient returns null until the delayed step runs.
        listeners.forEach { it.onSessionStarting(session) }
        Handler(Looper.getMainLooper()).postDelayed({
            // If the session ended or another one started during the delay, this one is dropped
            // without connecting and without an onSessionStarted.
            if (current !== session) return@postDelayed
            // Connecting before onSessionStarted means listeners can use the session's media
            // client as soon as they hear that it started.
            StandInCastDevice.connect(session.client)
            listeners.forEach { it.onSessionStarted(session, id) }
        }, StandInCastDevice.LAUNCH_MS)
    }

    /** The route was let go: the session ends; when the cast was stopped, the receiver stops too. */
    fun end(stopCasting: Boolean) {
        // Returns without callbacks when no session is current, so a second unselect does nothing.
        val session = current ?: return
        listeners.forEach { it.onSessionEnding(session) }
        // Ending listeners run while the client is still connected and can still send commands.
        // After this, getRemoteMediaClient returns null and requests fail. onSessionEnded then
        // gets error code 0.
        StandInCastDevice.disconnect(stopCasting)
        current = null
        listeners.forEach { it.onSessionEnded(session, 0) }
    }
}

/**
 * A cast session (see [ShadowCastContext]): the framework's CastSession, whose Play services parts come
 * up empty here (Robolectric can't shadow its constructor: the instrumented copy fails to verify), with
 * its media client and the device's volume.
 */
private class StandInCastSession(context: Context, category: String, id: String, options: CastOptions) :
    CastSession(context, category, id, options, null, null) {
    /**
     * Built reflectively with a null zzas, which ShadowRemoteMediaClient's __constructor__
     * ignores. The same client object serves the whole session, and it is how the device
     * recognises which session is connected.
     */
    val client: RemoteMediaClient = ReflectionHelpers.callConstructor(
        RemoteMediaClient::class.java, from(com.google.android.gms.cast.internal.zzas::class.java, null),
    )

    /** As the framework's: none until the session is connected. */
    override fun getRemoteMediaClient(): RemoteMediaClient? = client.takeIf { StandInCastDevice.isConnectedTo(it) }

    /** The media channel's messages reach the client straight from the device (its status reports). */
    override fun setMessageReceivedCallbacks(namespace: String, callbacks: Cast.MessageReceivedCallback) = Unit

    /**
     * Volume lives on the device rather than the session, so it carries over from one session to
     * the next until a reset, and setVolume clamps it to 0..1.
     */
    override fun getVolume(): Double = StandInCastDevice.volume

    override fun setVolume(volume: Double) = StandInCastDevice.setVolume(volume)
}

/** A session's media client (see [ShadowCastContext]): the commands go to the device, its status comes back. */
@Implements(RemoteMediaClient::class)
class ShadowRemoteMediaClient {
    /**
     * The real client is the identity the device compares against to decide whether this client's
     * session is the connected one.
     */
    @RealObject private lateinit var realClient: RemoteMediaClient
    private val callbacks = CopyOnWriteArrayList<RemoteMediaClient.Callback>()

    @Implementation
    fun __constructor__(channel: com.google.android.gms.cast.internal.zzas?) = Unit

    @Implementation fun registerCallback(callback: RemoteMediaClient.Callback) { callbacks.addIfAbsent(callback) }

    @Implementation fun unregisterCallback(callback: RemoteMediaClient.Callback) { callbacks.remove(callback) }

    @Implementation fun getNamespace(): String = RemoteMediaClient.NAMESPACE

    /**
     * Autoplay and start position come from the load options. The result is set only when the
     * device's fetch finishes, so the pending result stays open until the first audio arrives or
     * the stream fails.
     */
    @Implementation
    fun load(media: MediaInfo, options: MediaLoadOptions): PendingResult<MediaChannelResult> =
        request { StandInCastDevice.load(media, options.autoplay, options.playPosition, it) }

    /**
     * play, pause and stop succeed at once even when the device ignores them; for example, play on
     * an idle player only reports the status again.
     */
    @Implementation fun play(): PendingResult<MediaChannelResult> = request { StandInCastDevice.play(); it(Status.RESULT_SUCCESS) }

    @Implementation fun pause(): PendingResult<MediaChannelResult> = request { StandInCastDevice.pause(); it(Status.RESULT_SUCCESS) }

    @Implementation fun stop(): PendingResult<MediaChannelResult> = request { StandInCastDevice.stop(); it(Status.RESULT_SUCCESS) }

    /**
     * An infinite seek (the live edge) passes null, which leaves the position unchanged.
     */
    @Implementation
    fun seek(options: MediaSeekOptions): PendingResult<MediaChannelResult> =
        request { StandInCastDevice.seek(if (options.isSeekToInfinite) null else options.position); it(Status.RESULT_SUCCESS) }

    /**
     * Null while this client isn't the connected one, even if the device still holds media from an
     * earlier session.
     */
    @Implementation fun getMediaStatus(): MediaStatus? = StandInCastDevice.status().takeIf { StandInCastDevice.isConnectedTo(realClient) }

    /**
     * Both fall back to 0 with no status. The position keeps growing while playing, because the
     * device adds the time elapsed since its last state change.
     */
    @Implementation fun getStreamDuration(): Long = getMediaStatus()?.mediaInfo?.streamDuration ?: 0L

    @Implementation fun getApproximateStreamPosition(): Long = getMediaStatus()?.streamPosition ?: 0L

    /** The device's status report, as its media status message reaches the client's callbacks. */
    fun statusUpdated() = callbacks.forEach { it.onStatusUpdated() }

    /** A request to the device, answered when it has carried it out (a client whose session ended is refused). */
    private fun request(send: ((Status) -> Unit) -> Unit): PendingResult<MediaChannelResult> {
        val pending = Request()
        // A disconnected client gets a failed result at once and the device is never touched; a
        // connected one gives the device a completion that sets the result when the device calls
        // it.
        if (StandInCastDevice.isConnectedTo(realClient)) send { pending.setResult(Request.result(it)) }
        else pending.setResult(Request.result(Status(RemoteMediaClient.STATUS_FAILED)))
        return pending
    }

    /**
     * Results are delivered on the main looper; createFailedResult supplies the result when the
     * pending result fails without one being set, carrying the given status.
     */
    private class Request : BasePendingResult<MediaChannelResult>(Looper.getMainLooper()) {
        override fun createFailedResult(status: Status) = result(status)

        companion object {
            // Results carry only a status: no custom data and no media error.
            fun result(status: Status) = object : MediaChannelResult {
                override fun getStatus() = status
                override fun getCustomData(): JSONObject? = null
                override fun getMediaError(): MediaError? = null
            }
        }
    }
}

/**
 * The one stand-in receiver device (a Chromecast running the default media receiver). It keeps what
 * the app sends it: the loaded media (URL and title), play, pause and stop, the seek position and the
 * volume. On a load it fetches the stream as a receiver plays it: once the first audio arrives it
 * plays (or stays paused), a stream it can't open ends in IDLE with an error, and while it plays it
 * keeps receiving the stream. Each change is reported to the connected session's client on the main
 * looper, as a receiver's status messages arrive.
 */
object StandInCastDevice {
    const val NAME = "Stand-in Chromecast"
    /** How long the receiver application takes to come up when a session starts. */
    const val LAUNCH_MS = 500L
    /**
     * The words describe() prints for each player state.
     */
    private val STATES = mapOf(
        MediaStatus.PLAYER_STATE_IDLE to "IDLE", MediaStatus.PLAYER_STATE_PLAYING to "PLAYING",
        MediaStatus.PLAYER_STATE_PAUSED to "PAUSED", MediaStatus.PLAYER_STATE_BUFFERING to "BUFFERING",
        MediaStatus.PLAYER_STATE_LOADING to "LOADING",
    )

    /**
     * The connected client, or null between sessions; like the other fields, it is read and
     * written under the object's lock.
     */
    private var client: RemoteMediaClient? = null
    private var media: MediaInfo? = null
    /**
     * Volatile because the fetch thread's streaming loop reads it without taking the lock.
     */
    @Volatile private var state = MediaStatus.PLAYER_STATE_IDLE
    private var idleReason = MediaStatus.IDLE_REASON_NONE
    /** The media loaded last: a stream fetch for an older one stops. */
    @Volatile private var loads = 0
    /**
     * position is the stream position at the moment playingSince; while PLAYING, the current
     * position adds the time since then.
     */
    private var position = 0L
    private var playingSince = 0L
    /**
     * Read without the lock by the session and the route provider; it starts at 0.5 and returns to
     * it on reset. onRouteChange holds a single listener: the latest route provider replaces it,
     * and reset clears it.
     */
    @Volatile var volume = 0.5
        private set
    /** The route's listener: the route shows the device's volume and whether a session is connected. */
    var onRouteChange: (() -> Unit)? = null

    @Synchronized
    fun reset() {
        // The client is cleared, so any report queued before the reset finds no connected client
        // and is dropped; the loads increment ends any running fetch.
        client = null; media = null; state = MediaStatus.PLAYER_STATE_IDLE; idleReason = MediaStatus.IDLE_REASON_NONE
        loads++; position = 0; volume = 0.5; onRouteChange = null
    }

    @Synchronized fun isConnectedTo(client: RemoteMediaClient) = this.client === client

    @Synchronized fun isConnected() = client != null

    /**
     * Connecting sends no status; the client first hears the device's state at its next change.
     */
    @Synchronized fun connect(client: RemoteMediaClient) { this.client = client; routeChanged() }

    /** The sender leaves; when it stopped the cast, the receiver application stops and its media with it. */
    @Synchronized
    fun disconnect(stopReceiver: Boolean) {
        // The client is cleared first, so the IDLE/CANCELED state set on a stop is reported to no
        // one; route listeners hear the disconnect either way.
        client = null
        routeChanged()
        if (stopReceiver) { media = null; setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED); loads++ }
    }

    @Synchronized
    fun load(media: MediaInfo, autoplay: Boolean, from: Long, done: (Status) -> Unit) {
        // The new load number is captured before the thread starts, so the fetch can tell whether
        // a later load replaced it; a negative start position is clamped to 0.
        val load = ++loads
        this.media = media
        position = from.coerceAtLeast(0)
        setState(MediaStatus.PLAYER_STATE_LOADING)
        // Fetching runs on a daemon thread, so a blocking connect or read holds neither the lock
        // nor the main looper and doesn't keep the JVM alive.
        thread(name = "stand-in-cast-device", isDaemon = true) { fetch(load, media, autoplay, done) }
    }

    /**
     * Playing resumes only from PAUSED with media loaded; in any other state the current status is
     * reported again.
     */
    @Synchronized fun play() { if (media != null && state == MediaStatus.PLAYER_STATE_PAUSED) setState(MediaStatus.PLAYER_STATE_PLAYING) else report() }

    /**
     * Only PLAYING can pause; in any other state the status is simply reported again.
     */
    @Synchronized fun pause() { if (state == MediaStatus.PLAYER_STATE_PLAYING) setState(MediaStatus.PLAYER_STATE_PAUSED) else report() }

    /**
     * Stop without media does nothing, not even a report. Otherwise it ends the current fetch and
     * keeps the media, so status() still returns it, as IDLE with reason CANCELED.
     */
    @Synchronized fun stop() { if (media != null) { loads++; setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED) } }

    /** To a position, or to the live edge (null), where a live stream's position goes on as it was. */
    @Synchronized
    fun seek(to: Long?) {
        // Setting the position also restarts playingSince, so later positions count from the seek;
        // while paused, the new position stays as given.
        if (to != null) {
            position = to
            playingSince = SystemClock.elapsedRealtime()
        }
        report()
    }

    @Synchronized
    fun setVolume(level: Double) {
        // Levels outside 0..1 are clamped: 0.95 raised by two route steps (0.1) gives 1.05, stored
        // as 1.0.
        volume = level.coerceIn(0.0, 1.0)
        routeChanged()
        report()
    }

    /** The status a receiver reports: null before any media was loaded. */
    @Synchronized
    fun status(): MediaStatus? = media?.let {
        // The session id is the load counter, so it changes with every load or stop; the position
        // is computed at the moment the status is built.
        MediaStatus.Builder().setMediaInfo(it).setMediaSessionId(loads.toLong()).setPlayerState(state)
            .setIdleReason(idleReason).setStreamPosition(position()).setStreamVolume(volume).setPlaybackRate(1.0).build()
    }

    /** What the device plays, for the run's print: "PLAYING Norte Pop http://… on Stand-in Chromecast, volume 0.5". */
    @Synchronized
    fun describe(): String? {
        // Null only when no client is connected and no media is loaded.
        if (client == null && media == null) return null
        val title = media?.metadata?.getString(MediaMetadata.KEY_TITLE).orEmpty()
        val url = media?.contentUrl ?: media?.contentId.orEmpty()
        // Runs of spaces left by a missing title or URL collapse into one, so a PAUSED item with
        // no title prints the state word, then the URL, then the device and volume.
        return "${STATES[state]} $title $url".replace(Regex(" +"), " ").trim() + " on $NAME, volume %.1f".format(volume)
    }

    /**
     * For example, with position 2000 and playingSince 10000, a call at 13500 while PLAYING gives
     * 5500; in any other state it gives 2000.
     */
    private fun position(): Long =
        position + if (state == MediaStatus.PLAYER_STATE_PLAYING) SystemClock.elapsedRealtime() - playingSince else 0

    private fun setState(newState: Int, reason: Int = MediaStatus.IDLE_REASON_NONE) {
        // The elapsed time is folded into the position before the state changes, so time spent
        // playing is kept and time in other states isn't counted: pausing at 13500 in the example
        // above stores 5500 and keeps it.
        position = position()
        playingSince = SystemClock.elapsedRealtime()
        state = newState
        idleReason = reason
        report()
    }

    /**
     * Posted to the main looper, so the route is republished after the current locked call has
     * returned.
     */
    private fun routeChanged() { onRouteChange?.let { Handler(Looper.getMainLooper()).post(it) } }

    private fun report() {
        val to = client ?: return
        // The check runs again when the post runs, so a status queued for a client that has since
        // disconnected or been replaced is dropped.
        Handler(Looper.getMainLooper()).post { if (isConnectedTo(to)) Shadow.extract<ShadowRemoteMediaClient>(to).statusUpdated() }
    }

    /** Receives the stream as a receiver plays it, while this media stays loaded. */
    private fun fetch(load: Int, media: MediaInfo, autoplay: Boolean, done: (Status) -> Unit) {
        val buffer = ByteArray(4096)
        val stream = runCatching {
            // The URL is contentUrl, falling back to contentId; connect and read each time out
            // after 5 seconds, and any failure to open leaves the stream null.
            URL(media.contentUrl ?: media.contentId).openConnection().apply { connectTimeout = 5000; readTimeout = 5000 }.getInputStream()
        }.getOrNull()
        // Started means that the first read returned at least one byte; an empty stream or a
        // failed read counts as not started.
        val started = stream != null && runCatching { stream.read(buffer) > 0 }.getOrDefault(false)
        Handler(Looper.getMainLooper()).post {
            synchronized(this) {
                // A newer load, stop or reset since this fetch began discards its outcome, and
                // done isn't called for it.
                if (load != loads) return@post
                if (started) setState(if (autoplay) MediaStatus.PLAYER_STATE_PLAYING else MediaStatus.PLAYER_STATE_PAUSED)
                else setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR)
                // done runs after the new state is set and its report posted, still under the lock
                // on the main thread.
                done(if (started) Status.RESULT_SUCCESS else Status(RemoteMediaClient.STATUS_FAILED))
            }
        }
        // use closes the stream however the loop ends; when opening failed, nothing more happens.
        stream?.use {
            val ended = runCatching {
                // While PLAYING it reads continuously, keeping the stream flowing; in any other
                // state, including LOADING before the posted start runs, it polls every 100 ms
                // without reading. A read of -1 means the stream ended.
                while (load == loads) if (state == MediaStatus.PLAYER_STATE_PLAYING) { if (it.read(buffer) < 0) return@runCatching true } else Thread.sleep(100)
                false
            }
            synchronized(this) {
                // Only while this load is still current: a stream end gives IDLE/FINISHED and an
                // exception while reading gives IDLE/ERROR. When the loop left because the load
                // changed, the check fails and nothing is set.
                if (load == loads) setState(MediaStatus.PLAYER_STATE_IDLE, if (ended.getOrNull() == true) MediaStatus.IDLE_REASON_FINISHED else MediaStatus.IDLE_REASON_ERROR)
            }
        }
    }
}

/**
 * The device's route (see [ShadowCastContext]), for the receiver the options name: connecting once
 * picked, connected while a session is, with the device's volume.
 */
private class StandInRouteProvider(context: Context, private val category: String) : MediaRouteProvider(context) {
    /**
     * True between selection and unselection; the route shows as connecting until the device has a
     * connected client.
     */
    private var picked = false

    init {
        // Publishing in init makes the route available as soon as the router gets the provider;
        // the device's route listener is then replaced, so only the latest provider follows the
        // device.
        publish()
        StandInCastDevice.onRouteChange = ::publish
    }

    private fun publish() {
        // Rebuilds the whole descriptor each time. Volume is given in VOLUME_STEPS steps, so a
        // device volume of 0.5 shows as 10 of 20.
        descriptor = MediaRouteProviderDescriptor.Builder().addRoute(
            MediaRouteDescriptor.Builder(ROUTE_ID, StandInCastDevice.NAME)
                .setDescription("Chromecast stand-in")
                .addControlFilter(IntentFilter().apply { addCategory(category) })
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                .setVolumeMax(VOLUME_STEPS)
                .setVolume((StandInCastDevice.volume * VOLUME_STEPS).roundToInt())
                .setConnectionState(
                    when {
                        // Connected is checked first, since it means the session has started;
                        // picked alone shows connecting during the launch delay.
                        StandInCastDevice.isConnected() -> MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTED
                        picked -> MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTING
                        else -> MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED
                    }
                )
                .build()
        ).build()
    }

    override fun onCreateRouteController(routeId: String): RouteController = object : RouteController() {
        override fun onSelect() { picked = true; publish() }
        override fun onUnselect(reason: Int) { picked = false; publish() }
        // Router volumes come in steps: setting 7 gives 7 / 20 = 0.35, and an update adds delta /
        // 20 to the current volume, which setVolume clamps to 0..1.
        override fun onSetVolume(volume: Int) = StandInCastDevice.setVolume(volume.toDouble() / VOLUME_STEPS)
        override fun onUpdateVolume(delta: Int) = StandInCastDevice.setVolume(StandInCastDevice.volume + delta.toDouble() / VOLUME_STEPS)
    }

    companion object {
        const val ROUTE_ID = "stand-in-chromecast"
        const val VOLUME_STEPS = 20
    }
}
