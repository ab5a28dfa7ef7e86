/*
 * The media browser service for radio and podcast playback. onCreate builds the media session, the
 * player, the in-car browser and a presenter wired to many repositories and use cases. Session
 * commands go to the presenter, and the presenter calls back through updateView, which pushes
 * metadata, actions and playback state to the session and picks the notification mode. Browse
 * requests load on the IO dispatcher and remember each item's parent, so a later play from media
 * id can rebuild a queue from it. Equalizer broadcasts and music-volume changes are also forwarded
 * to the presenter.
 */
package com.garlano.ituner.media.service2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.provider.Settings
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver
import androidx.preference.PreferenceManager
import com.garlano.ituner.MyApplication
import com.garlano.ituner.media.player.LocalRemotePlayer
import com.garlano.ituner.media.player.LocalRemotePlayerImpl
import com.garlano.ituner.media.service2.dependencies.audiofocus.AudioFocusManagerImpl
import com.garlano.ituner.media.service2.dependencies.crashreporter.CrashReporterImpl
import com.garlano.ituner.media.service2.dependencies.quality.RadioStatisticsRepositoryImpl
import com.garlano.ituner.media.service2.dependencies.radiobroadcasters.CrpPeruModifier
import com.garlano.ituner.media.service2.dependencies.reachability.ReachabilityVerifierImpl
import com.garlano.ituner.media.service2.dependencies.streams.MyTunerStreamSelector
import com.garlano.ituner.media.service2.dependencies.streams.parser.HttpPlaylistParser
import com.garlano.ituner.media.service2.dependencies.timestatistics.UpdatePlayTimeUseCaseImpl
import com.garlano.ituner.media.service2.dependencies.unavailable.UnavailableSoundImpl
import com.garlano.ituner.media.service2.mediabrowser.CarMediaBrowser
import com.garlano.ituner.media.service2.notification.ForegroundNotificationHelper
import com.garlano.ituner.media.service2.notification.MediaServiceNotificationManager
import com.garlano.ituner.media.service2.queue.PlaybackQueueManager
import com.garlano.ituner.media.service2.queue.PlaylistOrigin
import com.garlano.ituner.media.service2.session.MediaMetadataUtils
import com.garlano.ituner.media.service2.session.MusicMetadata
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.ituner.media.service2.state.ErrorState
import com.garlano.ituner.media.service2.state.PlayerState
import com.garlano.ituner.media.service2.state.toAndroid
import com.garlano.ituner.preference.Preferences
import com.garlano.ituner.repositories.AppContentRepository
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.PlayableContentRepository
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.ituner.repositories.search.SearchRepositoryImpl
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.usecases.playables.GetLastHeardStationUseCase
import com.garlano.ituner.usecases.playables.GetRemoteTopStationsUseCase
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.ituner.usecases.volume.UserVolumeChangedUseCase
import com.garlano.itunerlib.R
import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Thread of the session and its notification. */
internal val VIEW_DISPATCHER: CoroutineDispatcher get() = Dispatchers.Main

/** Thread the player was created on; every player call runs there. */
internal val NATIVE_PLAYER_DISPATCHER: CoroutineDispatcher get() = Dispatchers.Main

/** Database, network and statistics work. */
internal val BACKGROUND_DISPATCHER: CoroutineDispatcher get() = Dispatchers.IO

/** What the presenter shows: the media session state and the media notification. */
interface MediaService2View {
    fun updateView(
        playerState: PlayerState,
        position: Long,
        hasPrevious: Boolean,
        hasNext: Boolean,
        playable: Playable?,
        isFavorite: Boolean,
        duration: Long,
        metadata: MusicMetadata?,
        errorState: ErrorState,
        shouldKeepForeground: Boolean,
    )

    fun showPlayStartedSuccess()
}

/**
 * The playback service: owns the media session, the player and the in-car browse tree, and hands
 * every session command to [MediaService2Presenter].
 */
class MediaService2 : MediaBrowserServiceCompat(), MediaService2View {

    companion object {
        /**
         * Command name that onCommand accepts to start alarm playback.
         */
        const val COMMAND_PLAY_ALARM = "COMMAND_PLAY_ALARM"
        private const val CUSTOM_ACTION_FAVORITE = "tordato.media.action.FAVORITE"
        private const val CUSTOM_ACTION_UNFAVORITE = "tordato.media.action.UNFAVORITE"
        /**
         * Key of the play-from-media-id extra that carries the statistics open source.
         */
        private const val EXTRA_STATISTICS = "tordato.STATISTICS"
        /**
         * Open source reported to the presenter for plays started by the alarm.
         */
        private const val STATISTICS_ALARM = "ALARM"

        /** Custom session action that marks (true) or unmarks the current item as favourite. */
        @JvmStatic
        fun customActionFavorite(shouldFavorite: Boolean): String =
            if (shouldFavorite) CUSTOM_ACTION_FAVORITE else CUSTOM_ACTION_UNFAVORITE
    }

    /**
     * Coroutines run on the main thread, and SupervisorJob keeps one failed child from cancelling
     * the others. The scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * These lateinit fields are set in onCreate, and reading any of them earlier throws.
     */
    private lateinit var session: MediaSessionCompat
    private lateinit var presenter: MediaService2Presenter
    private lateinit var nativePlayer: LocalRemotePlayer
    private lateinit var notificationHelper: ForegroundNotificationHelper
    private lateinit var carMediaBrowser: CarMediaBrowser
    private lateinit var audioManager: AudioManager

    /** Parent node of every item the in-car browser listed, to rebuild its queue when played. */
    private val parentOfMediaId = HashMap<String, String>()
    /** Repeats the last session update with another favourite flag. */
    private var lastUpdate: ((Boolean) -> Unit)? = null
    /**
     * Holds -1 until onCreate reads the real music volume.
     */
    private var lastVolume = -1

    /**
     * The session must exist before its token is published and before the notification manager is
     * built, and the player must exist before the presenter receives it.
     */
    override fun onCreate() {
        super.onCreate()
        val app = application as MyApplication
        val analytics = app.analyticsManager
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        session = MediaSessionCompat(this, "MediaService2").apply {
            setCallback(SessionCallback())
            // Heart ratings match the RATING_HEART check in onSetRating.
            setRatingType(RatingCompat.RATING_HEART)
            isActive = true
        }
        // Makes the session reachable by browser clients connecting to this service.
        sessionToken = session.sessionToken
        notificationHelper = ForegroundNotificationHelper(this, MediaServiceNotificationManager(this, session.sessionToken))

        val countryContent = CountryContentRepository(GetLastLocationAny)
        val appContent = AppContentRepository(countryContent, UserContentRepository())
        // The device token is passed as a function, so it is read each time it is invoked rather
        // than once here.
        carMediaBrowser = CarMediaBrowser(this, appContent, SearchRepositoryImpl, GetLastLocationAny) { Preferences.getDeviceToken() }
        nativePlayer = LocalRemotePlayerImpl.create(this)
        // The service itself is passed as the view, so the presenter's state changes come back
        // through updateView.
        presenter = MediaService2Presenter(
            view = this,
            queueManager = PlaybackQueueManager(),
            playableContentRepository = PlayableContentRepository(),
            appContentRepository = appContent,
            nativePlayer = nativePlayer,
            streamSelector = MyTunerStreamSelector(HttpPlaylistParser()),
            reachabilityVerifier = ReachabilityVerifierImpl(this),
            crashReporter = CrashReporterImpl,
            audioFocusManager = AudioFocusManagerImpl(this),
            recentFavorites = RecentFavoritesUseCase(UserContentRepository(), PodcastsRepository, analytics),
            unavailableSound = UnavailableSoundImpl(this),
            appUsageTrackerModule = app.appUsageTrackerModule,
            updatePlayTimeUseCase = UpdatePlayTimeUseCaseImpl(app.appUsageTrackerModule, analytics),
            radioStatisticsRepository = RadioStatisticsRepositoryImpl(),
            streamModifier = CrpPeruModifier(app),
            analyticsManager = analytics,
            userVolumeChangedUseCase = UserVolumeChangedUseCase(CrashReporterImpl),
            getRemoteTopStations = GetRemoteTopStationsUseCase(app.homeTabsRepository, countryContent),
        )

        EventsHelper.registerReceiver(this, equalizerReceiver, EventsHelper.EVENT_PREF_EQUALIZER_PRESET_CHANGED)
        // The baseline volume is read before the observer is registered, so the first change is
        // compared against a real value.
        lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // notifyForDescendants is true, so changes under any system setting URI reach the volume
        // observer, which filters them itself.
        contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Media button intents are routed into the session callback.
        MediaButtonReceiver.handleIntent(session, intent)
        // START_NOT_STICKY means the system does not restart the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Listeners are removed first, so no broadcast or volume change reaches the presenter
        // while it is being torn down.
        contentResolver.unregisterContentObserver(volumeObserver)
        EventsHelper.unregisterReceiver(this, equalizerReceiver)
        presenter.onDestroy()
        // Cancelling drops pending browse loads, whose results are then never sent, as well as any
        // pending alarm lookup.
        scope.cancel()
        session.isActive = false
        session.release()
        super.onDestroy()
    }

    // == BROWSING (in-car and other media browsers) == //

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot =
        BrowserRoot(CarMediaBrowser.BROWSABLE_ROOT, null)

    /**
     * Remembers the parent node of every listed item. When the same item is listed under another
     * parent, the last listing wins.
     */
    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        sendItems(result) {
            carMediaBrowser.loadNode(parentId)?.onEach { item -> item.mediaId?.let { parentOfMediaId[it] = parentId } }
        }
    }

    /**
     * Search results are not added to parentOfMediaId, so playing one falls back to a podcast
     * origin or to none.
     */
    override fun onSearch(query: String, extras: Bundle?, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        sendItems(result) { carMediaBrowser.search(query) }
    }

    private fun sendItems(
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>,
        load: () -> List<MediaBrowserCompat.MediaItem>?,
    ) {
        // Detaching lets the result be sent after this method returns.
        result.detach()
        scope.launch {
            // load runs on the IO dispatcher, and any exception it throws becomes a null result.
            val items = withContext(BACKGROUND_DISPATCHER) { runCatching(load).getOrNull() }
            // The result is sent back on the main thread, and a null list is sent as null.
            result.sendResult(items?.toMutableList())
        }
    }

    // == VIEW == //

    override fun updateView(
        playerState: PlayerState,
        position: Long,
        hasPrevious: Boolean,
        hasNext: Boolean,
        playable: Playable?,
        isFavorite: Boolean,
        duration: Long,
        metadata: MusicMetadata?,
        errorState: ErrorState,
        shouldKeepForeground: Boolean,
    ) {
        // Captures every argument, so setFavorite can redraw with only the favourite flag changed.
        lastUpdate = { favorite ->
            updateView(playerState, position, hasPrevious, hasNext, playable, favorite, duration, metadata, errorState, shouldKeepForeground)
        }
        // Metadata is built even without a playable, but the next step then clears the session
        // metadata.
        val mediaMetadata = MediaMetadataUtils.toMetadata(this, MediaMetadataCompat.Builder(), playable, duration, metadata)
            .putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newHeartRating(isFavorite))
            .build()
        session.setMetadata(if (playable != null) mediaMetadata else null)

        // These actions are always offered. Skip actions depend on the queue, and seeking is
        // offered only for podcast episodes. For example, a radio with hasNext true and
        // hasPrevious false adds only SKIP_TO_NEXT.
        var actions = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or
            PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH or
            PlaybackStateCompat.ACTION_SET_RATING
        if (hasNext) actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
        if (hasPrevious) actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
        if (playable is PodcastEpisode) actions = actions or PlaybackStateCompat.ACTION_SEEK_TO
        val stateBuilder = PlaybackStateCompat.Builder()
            .setActions(actions)
            .setState(playerState.toAndroid(), position, 1f)
        // The error message is set only in the ERROR state, using the code and name from
        // errorState.
        if (playerState == PlayerState.ERROR) stateBuilder.setErrorMessage(errorState.toAndroid(), errorState.name)
        if (playable != null) {
            val label = getString(R.string.TRANS_HOME_HEADER_FAVORITES)
            val icon = if (isFavorite) R.drawable.ic_favorite_full else R.drawable.ic_favorite_empty
            // The button offers the opposite of the current state: a favourite shows a full heart
            // and sends the unfavourite action.
            stateBuilder.addCustomAction(customActionFavorite(!isFavorite), label, icon)
        }
        val state = stateBuilder.build()
        session.setPlaybackState(state)

        val displayInfo = if (playable != null) MediaMetadataUtils.fromMetadataToDisplayInfo(mediaMetadata) else null
        // For example, IDLE with shouldKeepForeground false removes the notification, IDLE with it
        // true shows the foreground notification, and PLAYING with it false shows the
        // non-foreground notification.
        when {
            displayInfo == null || playerState == PlayerState.STOPPED ||
                (playerState == PlayerState.IDLE && !shouldKeepForeground) -> notificationHelper.destroyNotification()
            shouldKeepForeground -> notificationHelper.showForegroundNotification(state, displayInfo)
            else -> notificationHelper.showNonForegroundNotification(state, displayInfo)
        }
    }

    override fun showPlayStartedSuccess() {
        EventsHelper.sendEvent(this, EventsHelper.EVENT_PLAYABLE_START_SUCCESS)
    }

    private fun setFavorite(isFavorite: Boolean) {
        // The presenter's state changes first. Before the first updateView, lastUpdate is null and
        // nothing is redrawn.
        presenter.setCurrentIsFavorite(isFavorite)
        lastUpdate?.invoke(isFavorite)
    }

    // == SESSION COMMANDS == //

    private fun playFromMediaId(mediaId: String?, statisticsOpenSource: String?) {
        // A media id that cannot be parsed is ignored silently.
        val id = MediaServiceMediaId.fromMediaId(mediaId) ?: return
        // The raw id string is the same key that onLoadChildren stored.
        val parentId = parentOfMediaId[mediaId]
        // The browse parent wins. Otherwise a podcast episode queues its own podcast, and anything
        // else has no origin.
        val origin = when {
            parentId != null -> carMediaBrowser.mapParentIdToPlaylist(parentId)
            id is MediaServiceMediaId.PodcastEpisodeId -> PlaylistOrigin.Podcast(id.podcastId)
            else -> PlaylistOrigin.None
        }
        presenter.prepareAndPlay(id, statisticsOpenSource, origin)
    }

    /** The radio chosen in the alarm settings; "0" (or an unknown id) means the last heard one. */
    private fun playAlarm() {
        // The preference and the database are read on the IO dispatcher, and play starts back on
        // the main thread.
        scope.launch {
            val radio: Radio? = withContext(BACKGROUND_DISPATCHER) {
                val app = application as MyApplication
                // A missing or non-numeric value, such as "abc", turns into 0 and falls back to
                // the last heard station.
                val chosenId = PreferenceManager.getDefaultSharedPreferences(app)
                    .getString(getString(R.string.pref_key_alarm_radio), "0")?.toLongOrNull() ?: 0L
                // A failed lookup yields null, and then nothing plays.
                runCatching {
                    (if (chosenId != 0L) Radio.get(app.daoSession, chosenId) else null) ?: GetLastHeardStationUseCase.invoke()
                }.getOrNull()
            }
            radio?.let { playFromMediaId(it.mediaID, STATISTICS_ALARM) }
        }
    }

    /**
     * Every transport command is passed to the presenter on the session's callback thread.
     */
    private inner class SessionCallback : MediaSessionCompat.Callback() {
        override fun onPlay() = presenter.play()
        override fun onPause() = presenter.pause()
        override fun onStop() = presenter.stop()
        override fun onSkipToNext() = presenter.skipToNext()
        override fun onSkipToPrevious() = presenter.skipToPrevious()
        override fun onSeekTo(pos: Long) = presenter.seekTo(pos)
        /**
         * A null query is passed on as an empty string.
         */
        override fun onPlayFromSearch(query: String?, extras: Bundle?) = presenter.prepareAndPlayFromSearch(query.orEmpty())

        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) =
            playFromMediaId(mediaId, extras?.getString(EXTRA_STATISTICS))

        override fun onSetRating(rating: RatingCompat?) {
            // A null rating or a rating of another style is ignored.
            if (rating?.ratingStyle == RatingCompat.RATING_HEART) setFavorite(rating.hasHeart())
        }

        override fun onCustomAction(action: String?, extras: Bundle?) {
            // Unknown custom actions are ignored.
            when (action) {
                CUSTOM_ACTION_FAVORITE -> setFavorite(true)
                CUSTOM_ACTION_UNFAVORITE -> setFavorite(false)
            }
        }

        override fun onCommand(command: String?, extras: Bundle?, cb: ResultReceiver?) {
            // Any other command is ignored, and cb is never called.
            if (command == COMMAND_PLAY_ALARM) playAlarm()
        }
    }

    // == EQUALIZER AND VOLUME == //

    private val equalizerReceiver = object : BroadcastReceiver() {
        // The preset comes from preferences, not from the intent. An unset key passes the default
        // -1 on, and only a value that cannot be parsed stops here.
        override fun onReceive(context: Context, intent: Intent) {
            val preset = PreferencesHelpers.getStringSetting(context, R.string.pref_key_eq, "-1")?.toShortOrNull() ?: return
            scope.launch {
                // An equalizer set-up failure is swallowed, so the preset is still passed to the
                // presenter.
                runCatching { nativePlayer.initEqualizer() }
                presenter.setEqualizerPreset(preset)
            }
        }
    }

    /** System volume changes of the music stream, reported as play statistics. */
    private val volumeObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        // This fires for any system setting change, so it returns unless the music volume actually
        // moved.
        override fun onChange(selfChange: Boolean) {
            val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            if (volume == lastVolume) return
            // Clamped to at least 1 to avoid dividing by zero. For example, volume 7 of 15 after 5
            // reports about 0.467 with increased true.
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
            presenter.onVolumeChanged(volume.toFloat() / max, volume > lastVolume)
            // Updated only after reporting, so the direction compares against the previous level.
            lastVolume = volume
        }
    }
}
